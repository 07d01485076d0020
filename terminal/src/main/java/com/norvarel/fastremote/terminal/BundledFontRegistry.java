/*
 * Registers six font files shipped on the classpath with JavaFX, then maps the UI language or a
 * character's Unicode script to one of their family names. Every method that returns a Font calls
 * load first, so the first such call registers the files and fails fast if one is missing or
 * registers under an unexpected family name. The two family-choosing methods only return names and
 * do not load anything themselves.
 */
package com.norvarel.fastremote.terminal;

import com.norvarel.fastremote.i18n.Texts;

import java.net.URL;
import java.util.Objects;

import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/** Registers the bundled fonts and picks font families by UI language and script. */
public final class BundledFontRegistry {

    public static final String HARMONY_OS_SANS_FAMILY = "HarmonyOS Sans SC";
    public static final String HARMONY_OS_SANS_TC_FAMILY = "HarmonyOS Sans TC";
    public static final String NOTO_SANS_CJK_JP_FAMILY = "Noto Sans CJK JP";
    public static final String NOTO_SANS_CJK_KR_FAMILY = "Noto Sans CJK KR";
    public static final String NOTO_SANS_THAI_FAMILY = "Noto Sans Thai";
    public static final String BUNDLED_MONOSPACE_FAMILY = "JetBrains Mono NL";

    private static final String HARMONY_FONT_RESOURCE =
            "/com/norvarel/fastremote/terminal/fonts/HarmonyOS_Sans_SC.ttf";
    private static final String HARMONY_TC_FONT_RESOURCE =
            "/com/norvarel/fastremote/terminal/fonts/HarmonyOS_Sans_TC.ttf";
    private static final String NOTO_JP_FONT_RESOURCE =
            "/com/norvarel/fastremote/terminal/fonts/NotoSansCJKjp-Regular.otf";
    private static final String NOTO_KR_FONT_RESOURCE =
            "/com/norvarel/fastremote/terminal/fonts/NotoSansCJKkr-Regular.otf";
    private static final String NOTO_THAI_FONT_RESOURCE =
            "/com/norvarel/fastremote/terminal/fonts/NotoSansThai-Regular.ttf";
    private static final String MONOSPACE_FONT_RESOURCE =
            "/com/norvarel/fastremote/terminal/fonts/JetBrainsMonoNL-Regular.ttf";

    /**
     * Set only after all six fonts are registered; if any loadFont call throws, it stays false and
     * the next load call registers the whole set again.
     */
    private static boolean loaded;

    private BundledFontRegistry() { }

    /**
     * Synchronized so that concurrent first callers cannot register the fonts twice; later calls
     * return at the check below.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loadFont(HARMONY_FONT_RESOURCE, HARMONY_OS_SANS_FAMILY);
        loadFont(HARMONY_TC_FONT_RESOURCE, HARMONY_OS_SANS_TC_FAMILY);
        loadFont(NOTO_JP_FONT_RESOURCE, NOTO_SANS_CJK_JP_FAMILY);
        loadFont(NOTO_KR_FONT_RESOURCE, NOTO_SANS_CJK_KR_FAMILY);
        loadFont(NOTO_THAI_FONT_RESOURCE, NOTO_SANS_THAI_FAMILY);
        loadFont(MONOSPACE_FONT_RESOURCE, BUNDLED_MONOSPACE_FAMILY);
        loaded = true;
    }

    /**
     * Throws IllegalStateException when the resource is absent or JavaFX returns null or a family
     * other than expectedFamily, so a family constant that does not match its file fails on first
     * load. The size 14 is used only for this call; callers choose their own size through
     * Font.font.
     */
    private static void loadFont(String resourcePath, String expectedFamily) {
        URL url = BundledFontRegistry.class.getResource(resourcePath);
        if (url == null) {
            throw new IllegalStateException("Bundled font is missing: " + resourcePath);
        }
        Font font = Font.loadFont(url.toExternalForm(), 14.0);
        if (font == null || !expectedFamily.equals(font.getFamily())) {
            throw new IllegalStateException("Unable to register bundled font family: "
                    + expectedFamily);
        }
    }

    public static Font harmonyFont(double size) {
        load();
        return Font.font(harmonyFamily(), size);
    }

    public static Font harmonyFont(double size, FontWeight weight, FontPosture posture) {
        load();
        return Font.font(harmonyFamily(),
                Objects.requireNonNull(weight, "weight"),
                Objects.requireNonNull(posture, "posture"),
                size);
    }

    /**
     * Four languages get a dedicated family; every other resolved language falls back to the
     * HarmonyOS Sans SC family.
     */
    public static String harmonyFamily() {
        return switch (Texts.localizer().resolvedLanguage()) {
            case TRADITIONAL_CHINESE -> HARMONY_OS_SANS_TC_FAMILY;
            case JAPANESE -> NOTO_SANS_CJK_JP_FAMILY;
            case KOREAN -> NOTO_SANS_CJK_KR_FAMILY;
            case THAI -> NOTO_SANS_THAI_FAMILY;
            default -> HARMONY_OS_SANS_FAMILY;
        };
    }

    /**
     * Kana and Hangul map straight to the Japanese and Korean fonts, while Han ideographs follow
     * the UI language; for example, a Han character under a Korean UI gets Noto Sans CJK KR. Thai
     * has no case in the inner switch, so a Han character under a Thai UI gets the SC family, as
     * does every other script.
     */
    public static String terminalFallbackFamily(int codePoint) {
        return switch (Character.UnicodeScript.of(codePoint)) {
            case HANGUL -> NOTO_SANS_CJK_KR_FAMILY;
            case HIRAGANA, KATAKANA -> NOTO_SANS_CJK_JP_FAMILY;
            case THAI -> NOTO_SANS_THAI_FAMILY;
            case HAN -> switch (Texts.localizer().resolvedLanguage()) {
                case TRADITIONAL_CHINESE -> HARMONY_OS_SANS_TC_FAMILY;
                case JAPANESE -> NOTO_SANS_CJK_JP_FAMILY;
                case KOREAN -> NOTO_SANS_CJK_KR_FAMILY;
                default -> HARMONY_OS_SANS_FAMILY;
            };
            default -> HARMONY_OS_SANS_FAMILY;
        };
    }

    public static Font bundledMonospaceFont(double size) {
        load();
        return Font.font(BUNDLED_MONOSPACE_FAMILY, size);
    }

    /**
     * The name is stripped and compared case-insensitively with the installed families; for
     * example, " mono " becomes "mono" and matches an installed "Mono". The stripped text as given
     * is passed to Font.font, and a name with no match yields the bundled monospace font at the
     * same size.
     */
    public static Font terminalPrimaryFont(String family, double size) {
        load();
        String requested = Objects.requireNonNull(family, "family").strip();
        return Font.getFamilies().stream().anyMatch(requested::equalsIgnoreCase)
                ? Font.font(requested, size)
                : bundledMonospaceFont(size);
    }
}
