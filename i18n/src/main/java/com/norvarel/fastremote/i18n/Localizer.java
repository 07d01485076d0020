/*
 * Loads the message bundle for one interface language and formats messages, numbers, dates, byte
 * sizes and durations in that language's locale. The constructor turns the preference into a
 * concrete language through resolved() and takes the locale from it; every formatter below uses
 * that locale. text looks a key up in the localized bundle and falls back to English, and
 * translateExternalText and formatDuration both build their output through text. All state is
 * final, so one instance can be shared once built.
 */
package com.norvarel.fastremote.i18n;

import com.norvarel.fastremote.domain.settings.InterfaceLanguage;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Owns the selected language and the locale-sensitive formatters.
 */
public final class Localizer {

  public static final String BUNDLE_NAME = "com.norvarel.fastremote.i18n.messages";

  private final InterfaceLanguage preference;
  private final InterfaceLanguage resolvedLanguage;
  private final Locale locale;
  private final ResourceBundle bundle;

  private Localizer(InterfaceLanguage preference) {
    this.preference = Objects.requireNonNull(preference, "preference");
    this.resolvedLanguage = preference.resolved();
    this.locale = resolvedLanguage.locale();
    // The no-fallback control stops the lookup from using the JVM default locale when this locale
    // has no bundle, so a missing translation never shows another language by accident.
    this.bundle = ResourceBundle.getBundle(
        BUNDLE_NAME,
        locale,
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
  }

  public static Localizer forLanguage(InterfaceLanguage language) {
    return new Localizer(language);
  }

  public static Localizer systemDefault() {
    return new Localizer(InterfaceLanguage.SYSTEM);
  }

  public InterfaceLanguage preference() {
    return preference;
  }

  public InterfaceLanguage resolvedLanguage() {
    return resolvedLanguage;
  }

  public Locale locale() {
    return locale;
  }

  public ResourceBundle bundle() {
    return bundle;
  }

  /**
   * Resolves the message for the key and formats it with the arguments, if any.
   */
  public String text(String key, Object... arguments) {
    Objects.requireNonNull(key, "key");
    String pattern;
    try {
      pattern = bundle.getString(key);
    } catch (MissingResourceException missing) {
      // Fall back to the English bundle when the localized one lacks the key.
      ResourceBundle english = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);
      // If English also lacks the key, the MissingResourceException from this call reaches the
      // caller.
      pattern = english.getString(key);
    }
    // With no arguments the pattern is returned as stored, so MessageFormat quoting such as '' or
    // '{' is only unescaped when arguments are passed.
    return arguments.length == 0 ? pattern : new MessageFormat(pattern, locale).format(arguments);
  }

  /**
   * Replaces known catalogue literals in the value with their localized texts;
   * all other characters are copied unchanged.
   */
  public String translateExternalText(String value) {
    if (value == null || value.isBlank()) {
      return value;
    }
    StringBuilder out = new StringBuilder(value.length());
    // Scans left to right, at each position trying the entries in catalogue order; the first
    // source found there wins, so an earlier entry shadows a later one that starts the same way.
    for (int i = 0; i < value.length(); ) {
      ExternalTextCatalog.Entry match = null;
      for (ExternalTextCatalog.Entry entry : ExternalTextCatalog.ENTRIES) {
        if (value.startsWith(entry.source(), i)) {
          match = entry;
          break;
        }
      }
      if (match == null) {
        // Unmatched text advances by whole code points so surrogate pairs are copied intact.
        int codePoint = value.codePointAt(i);
        out.appendCodePoint(codePoint);
        i += Character.charCount(codePoint);
      } else {
        out.append(text(match.key()));
        // Skips the whole matched literal, so replaced text is never scanned again.
        i += match.source().length();
      }
    }
    return out.toString();
  }

  public String formatNumber(long value) {
    return NumberFormat.getIntegerInstance(locale).format(value);
  }

  public String formatDateTime(Instant value, ZoneId zone) {
    Objects.requireNonNull(value, "value");
    // An Instant has no calendar fields, so the zone is needed to turn it into a local date and
    // time before formatting.
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        .withLocale(locale)
        .withZone(Objects.requireNonNull(zone, "zone"))
        .format(value);
  }

  public String formatDateTime(LocalDateTime value) {
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        .withLocale(locale)
        .format(Objects.requireNonNull(value, "value"));
  }

  public String formatTime(LocalTime value) {
    return DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)
        .withLocale(locale)
        .format(Objects.requireNonNull(value, "value"));
  }

  /** Formats a byte count using binary prefixes. */
  public String formatBytes(long bytes) {
    // Negative counts are shown as 0 B.
    long safe = Math.max(0L, bytes);
    String[] units = new String[] {"B", "KiB", "MiB", "GiB", "TiB"};
    double value = safe;
    int unit = 0;
    // Divides until below 1024 or at TiB, for example 1536 becomes 1.5 with KiB; anything of 1024
    // TiB or more stays in TiB.
    while (value >= 1024.0 && unit < units.length - 1) {
      value /= 1024.0;
      unit++;
    }
    NumberFormat number = NumberFormat.getNumberInstance(locale);
    // Plain bytes get no decimals, larger units exactly one, so 1023 prints as 1,023 B in an
    // English locale.
    number.setMinimumFractionDigits(unit == 0 ? 0 : 1);
    number.setMaximumFractionDigits(unit == 0 ? 0 : 1);
    return number.format(value) + " " + units[unit];
  }

  public String formatDuration(Duration duration) {
    long milliseconds = Math.max(0L, Objects.requireNonNull(duration, "duration").toMillis());
    // Durations under one second, including negative ones clamped to zero, use the millisecond
    // message.
    if (milliseconds < 1_000L) {
      return text("duration.milliseconds", milliseconds);
    }
    NumberFormat seconds = NumberFormat.getNumberInstance(locale);
    seconds.setMinimumFractionDigits(2);
    seconds.setMaximumFractionDigits(2);
    // For example 1234 ms becomes 1.234 and is printed with two decimals as 1.23; the already
    // formatted string is passed to the message.
    return text("duration.seconds", seconds.format(milliseconds / 1_000.0));
  }

  /** Formats the duration as hours:minutes:seconds with two-digit fields. */
  public String formatClockDuration(Duration duration) {
    // Sub-second parts are dropped by toSeconds.
    long totalSeconds = Math.max(0L, Objects.requireNonNull(duration, "duration").toSeconds());
    NumberFormat field = NumberFormat.getIntegerInstance(locale);
    // Grouping is off so a large hour count prints without separators; hours are not wrapped, so
    // 90061 seconds gives 25:01:01.
    field.setGroupingUsed(false);
    field.setMinimumIntegerDigits(2);
    return field.format(totalSeconds / 3_600L) + ":"
        + field.format((totalSeconds / 60L) % 60L) + ":"
        + field.format(totalSeconds % 60L);
  }
}
