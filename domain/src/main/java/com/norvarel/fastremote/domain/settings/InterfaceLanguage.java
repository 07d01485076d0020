/*
 * Maps each interface language to a persisted tag and a published flag, and converts between tags,
 * locales and constants. fromPersistedTag reads stored values and falls back to SYSTEM. resolved()
 * and locale() replace SYSTEM with the language that resolveSystem picks for the JVM default
 * locale. publishedPreferences keeps SYSTEM for a settings choice list, while publishedLanguages
 * leaves it out.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Supported user-interface languages; SYSTEM follows the default locale. */
public enum InterfaceLanguage {
    SYSTEM("system", true),
    ENGLISH("en", true),
    SIMPLIFIED_CHINESE("zh-CN", true),
    TRADITIONAL_CHINESE("zh-TW", true),
    JAPANESE("ja", true),
    KOREAN("ko", true),
    SPANISH("es", true),
    BRAZILIAN_PORTUGUESE("pt-BR", true),
    THAI("th", true),
    FRENCH("fr", true),
    ITALIAN("it", true),
    GERMAN("de", true),
    RUSSIAN("ru", true);

    private final String persistedTag;

    private final boolean published;

    InterfaceLanguage(String persistedTag, boolean published) {
        this.persistedTag = persistedTag;
        this.published = published;
    }

    public String persistedTag() {
        return persistedTag;
    }

    public boolean published() {
        return published;
    }

    public static List<InterfaceLanguage> publishedPreferences() {
        return Arrays.stream(values()).filter(InterfaceLanguage::published).toList();
    }

    public static List<InterfaceLanguage> publishedLanguages() {
        return Arrays.stream(values())
                .filter(language -> language != SYSTEM && language.published)
                .toList();
    }

    public Locale locale() {
        // For SYSTEM, the locale comes from the resolved language rather than the default locale
        // itself, so a default of fr-CA gives Locale "fr".
        return this == SYSTEM ? resolveSystem(Locale.getDefault()).locale() : Locale.forLanguageTag(persistedTag);
    }

    public InterfaceLanguage resolved() {
        return this == SYSTEM ? resolveSystem(Locale.getDefault()) : this;
    }

    public static InterfaceLanguage fromPersistedTag(String value) {
        // Null becomes "system", and matching ignores case and surrounding spaces, so " zh-cn "
        // gives SIMPLIFIED_CHINESE; an unknown or unpublished tag gives SYSTEM.
        String tag = Objects.requireNonNullElse(value, SYSTEM.persistedTag).strip();
        return Arrays.stream(values())
                .filter(language -> language.published && language.persistedTag.equalsIgnoreCase(tag))
                .findFirst()
                .orElse(SYSTEM);
    }

    public static InterfaceLanguage resolveSystem(Locale locale) {
        Locale value = Objects.requireNonNull(locale, "locale");
        String language = value.getLanguage();
        // Chinese is split by script and region: the Hant script or a TW, HK or MO region gives
        // TRADITIONAL_CHINESE, and anything else, including plain zh, gives SIMPLIFIED_CHINESE.
        if (Locale.CHINESE.getLanguage().equals(language)) {
            String script = value.getScript();
            String country = value.getCountry();
            return !"Hant".equalsIgnoreCase(script)
                    && !"TW".equalsIgnoreCase(country)
                    && !"HK".equalsIgnoreCase(country)
                    && !"MO".equalsIgnoreCase(country)
                    ? SIMPLIFIED_CHINESE
                    : TRADITIONAL_CHINESE;
        }
        // Other languages match on language code alone, taking the first published match in
        // declaration order, so pt-PT maps to BRAZILIAN_PORTUGUESE; no match falls back to
        // ENGLISH.
        return Arrays.stream(values())
                .filter(item -> item != SYSTEM && item.published)
                .filter(item -> item.locale().getLanguage().equals(language))
                .findFirst()
                .orElse(ENGLISH);
    }
}
