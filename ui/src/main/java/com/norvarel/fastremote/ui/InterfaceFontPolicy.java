/*
 * Tags an interface root with style classes for the operating system and the active language, then
 * loads the matching bundled font and sets it as the root's inline font family. apply is the entry
 * point. It drops any earlier locale- and platform- classes so repeated calls leave one of each.
 * It then picks a family from the lowercased language tag, registers that font once per process
 * and rewrites the root's inline style. A font that cannot be loaded surfaces as
 * IllegalStateException instead of a silent fallback.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javafx.scene.Parent;
import javafx.scene.text.Font;

/**
 * Applies platform and locale style classes and a bundled font family to the interface root.
 */
public final class InterfaceFontPolicy {

    /**
     * Key in the root's properties map for the last font declaration inserted, so a later call can
     * remove exactly that text from the inline style.
     */
    private static final String APPLIED_DECLARATION_KEY = InterfaceFontPolicy.class.getName() + ".fontDeclaration";
    static final String HARMONY_SC_FAMILY = "HarmonyOS Sans SC";
    static final String HARMONY_TC_FAMILY = "HarmonyOS Sans TC";
    static final String NOTO_JP_FAMILY = "Noto Sans CJK JP";
    static final String NOTO_KR_FAMILY = "Noto Sans CJK KR";
    static final String NOTO_THAI_FAMILY = "Noto Sans Thai";

    private static final String FONT_ROOT = "/com/norvarel/fastremote/terminal/fonts/";
    /**
     * Families already registered with JavaFX, read and written only inside the synchronized
     * loaders, so each font file is loaded at most once per process.
     */
    private static final Set<String> loadedFontFamilies = new HashSet<>();

    private InterfaceFontPolicy() {
    }

    public static void apply(Parent root) {
        Objects.requireNonNull(root, "root");
        root.getStyleClass().removeIf(style -> style.startsWith("locale-") || style.startsWith("platform-"));
        root.getStyleClass().add(platformStyleClass(System.getProperty("os.name", "")));
        String languageTag = Texts.localizer().resolvedLanguage().persistedTag().toLowerCase(Locale.ROOT);
        root.getStyleClass().add("locale-" + languageTag);
        String family = interfaceFontFamily(languageTag);
        loadBundledFont(family);
        applyFontFamily(root, family);
    }

    /**
     * Checks "mac" before "win", so the first match decides; a name containing neither, including
     * an empty one, maps to platform-linux.
     */
    static String platformStyleClass(String osName) {
        String normalized = Objects.requireNonNull(osName, "osName").toLowerCase(Locale.ROOT);
        if (normalized.contains("mac")) {
            return "platform-macos";
        }
        if (normalized.contains("win")) {
            return "platform-windows";
        }
        return "platform-linux";
    }

    /**
     * Matches whole tags only: "zh-TW" lowercases to "zh-tw" and selects the traditional family,
     * while "ja-jp" or any unlisted tag falls to the default family.
     */
    static String interfaceFontFamily(String languageTag) {
        return switch (Objects.requireNonNull(languageTag, "languageTag").toLowerCase(Locale.ROOT)) {
            case "zh-tw" -> HARMONY_TC_FAMILY;
            case "ja" -> NOTO_JP_FAMILY;
            case "ko" -> NOTO_KR_FAMILY;
            case "th" -> NOTO_THAI_FAMILY;
            default -> HARMONY_SC_FAMILY;
        };
    }

    static synchronized void loadBundledFonts() {
        loadBundledFont(HARMONY_SC_FAMILY);
        loadBundledFont(HARMONY_TC_FAMILY);
        loadBundledFont(NOTO_JP_FAMILY);
        loadBundledFont(NOTO_KR_FAMILY);
        loadBundledFont(NOTO_THAI_FAMILY);
    }

    static synchronized void loadBundledFont(String family) {
        if (loadedFontFamilies.contains(family)) {
            return;
        }
        // The family is recorded only after loadFont returns, so a load that throws is not
        // remembered and a later call tries again.
        loadFont(fontFileName(family), family);
        loadedFontFamilies.add(family);
    }

    static String fontFileName(String family) {
        return switch (Objects.requireNonNull(family, "family")) {
            case HARMONY_SC_FAMILY -> "HarmonyOS_Sans_SC.ttf";
            case HARMONY_TC_FAMILY -> "HarmonyOS_Sans_TC.ttf";
            case NOTO_JP_FAMILY -> "NotoSansCJKjp-Regular.otf";
            case NOTO_KR_FAMILY -> "NotoSansCJKkr-Regular.otf";
            case NOTO_THAI_FAMILY -> "NotoSansThai-Regular.ttf";
            default -> throw new IllegalArgumentException("Unsupported interface font family: " + family);
        };
    }

    /**
     * The resource is located relative to FONT_ROOT; a missing file and a failed registration are
     * reported as separate IllegalStateException messages.
     */
    private static void loadFont(String fileName, String expectedFamily) {
        URL resource = InterfaceFontPolicy.class.getResource(FONT_ROOT + fileName);
        if (resource == null) {
            throw new IllegalStateException("Bundled interface font is missing: " + fileName);
        }
        // The returned Font is used to confirm that the file registers the expected family name; a
        // null result or a different family name is treated as a failure.
        Font font = Font.loadFont(resource.toExternalForm(), 14);
        if (font == null || !expectedFamily.equals(font.getFamily())) {
            throw new IllegalStateException("Unable to register bundled interface font: " + expectedFamily);
        }
    }

    /**
     * For example, a style "-fx-padding: 4;" that holds an earlier declaration for family A loses
     * that text first, then gains the new one: "-fx-padding: 4; -fx-font-family: \"B\";". Any
     * other inline rules are kept.
     */
    private static void applyFontFamily(Parent root, String family) {
        Object previous = root.getProperties().remove(APPLIED_DECLARATION_KEY);
        String current = root.getStyle() == null ? "" : root.getStyle();
        if (previous instanceof String declaration) {
            current = current.replace(declaration, "");
        }
        // Quotes are removed from the family so it cannot close the quoted CSS value early.
        String declaration = "-fx-font-family: \"" + family.replace("\"", "") + "\";";
        root.getProperties().put(APPLIED_DECLARATION_KEY, declaration);
        root.setStyle((current.strip() + " " + declaration).strip());
    }
}
