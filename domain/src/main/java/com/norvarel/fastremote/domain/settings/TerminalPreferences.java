/*
 * Holds the validated terminal settings as an immutable record. The compact constructor strips the
 * font family, copies the imported palette list and rejects out-of-range sizes, counts or missing
 * values, so every instance that exists satisfies those rules. A chain of shorter constructors
 * fills omitted trailing fields with defaults and ends in the canonical constructor, so the checks
 * run on every path. The with-methods rebuild a copy through that same constructor with one field
 * changed. Static helpers supply the default preferences and locale-dependent default font family
 * names.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public record TerminalPreferences(TerminalColorScheme colorScheme,
                                  String fontFamily,
                                  int fontSize,
                                  TerminalCursorShape cursorShape,
                                  boolean cursorBlink,
                                  Optional<TerminalColorPalette> customColorPalette,
                                  List<TerminalColorPalette> importedColorPalettes,
                                  TerminalType terminalType,
                                  int initialColumns,
                                  int initialRows,
                                  boolean openHyperlinksOnClick,
                                  RemoteProbeSettings remoteProbeSettings,
                                  TextAppearance textAppearance,
                                  boolean highlightHyperlinksOnHover) {
  public static final String DEFAULT_TERMINAL_FONT_FAMILY = "JetBrains Mono NL";
  /**
   * These constants bound the numeric fields, but the exception messages in the constructor repeat
   * the limits as literals, so a changed constant leaves its message stating the old range.
   */
  public static final int MIN_FONT_SIZE = 9;
  public static final int MAX_FONT_SIZE = 32;
  public static final int MIN_INITIAL_COLUMNS = 20;
  public static final int MAX_INITIAL_COLUMNS = 500;
  public static final int MIN_INITIAL_ROWS = 5;
  public static final int MAX_INITIAL_ROWS = 200;
  public static final int DEFAULT_INITIAL_COLUMNS = 140;
  public static final int DEFAULT_INITIAL_ROWS = 32;

  public TerminalPreferences {
    // Checks run in order and the first failure wins: null checks throw NullPointerException with
    // the field name as message, and range, count and uniqueness checks throw
    // IllegalArgumentException.
    Objects.requireNonNull(textAppearance, "textAppearance");
    Objects.requireNonNull(colorScheme, "colorScheme");
    // Surrounding whitespace is stripped before measuring, so "  Mono  " is stored as "Mono" and a
    // whitespace-only name becomes empty and is rejected; the 128-character limit applies to the
    // stripped text.
    fontFamily = Objects.requireNonNull(fontFamily, "fontFamily").strip();
    if (fontFamily.isEmpty() || fontFamily.length() > 128) throw new IllegalArgumentException("fontFamily must contain 1 to 128 characters");
    if (fontSize < MIN_FONT_SIZE || fontSize > MAX_FONT_SIZE) throw new IllegalArgumentException("fontSize must be between 9 and 32");
    Objects.requireNonNull(cursorShape, "cursorShape");
    // The Optional itself must be non-null; an empty Optional is allowed unless the scheme is
    // CUSTOM.
    customColorPalette = Objects.requireNonNull(customColorPalette, "customColorPalette");
    // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to the
    // caller's list do not reach the record.
    importedColorPalettes = List.copyOf(Objects.requireNonNull(importedColorPalettes, "importedColorPalettes"));
    if (importedColorPalettes.size() > 1000) {
      throw new IllegalArgumentException("At most 1000 imported palettes are supported");
    }
    // Names are compared with equals through distinct: if any two palettes share a name the
    // distinct count falls below the list size, e.g. palettes named A, B, A give 2 against 3.
    if (importedColorPalettes.stream().map(TerminalColorPalette::name).distinct().count() != importedColorPalettes.size()) {
      throw new IllegalArgumentException("Imported palette names must be unique");
    }
    if (colorScheme == TerminalColorScheme.CUSTOM && customColorPalette.isEmpty()) {
      throw new IllegalArgumentException("CUSTOM color scheme requires a custom palette");
    }
    Objects.requireNonNull(terminalType, "terminalType");
    // Both bounds are inclusive: 20 and 500 columns, or 5 and 200 rows, are accepted, while 19 or
    // 501 columns are not.
    if (initialColumns < MIN_INITIAL_COLUMNS || initialColumns > MAX_INITIAL_COLUMNS) {
      throw new IllegalArgumentException("initialColumns must be between 20 and 500");
    }
    if (initialRows < MIN_INITIAL_ROWS || initialRows > MAX_INITIAL_ROWS) {
      throw new IllegalArgumentException("initialRows must be between 5 and 200");
    }
    Objects.requireNonNull(remoteProbeSettings, "remoteProbeSettings");
  }

  /**
   * This constructor adds the terminal text defaults (zero line and letter spacing), and the next
   * one adds hover highlighting enabled before reaching the canonical constructor.
   */
  public TerminalPreferences(TerminalColorScheme colorScheme, String fontFamily, int fontSize,
                             TerminalCursorShape cursorShape, boolean cursorBlink,
                             Optional<TerminalColorPalette> customColorPalette,
                             List<TerminalColorPalette> importedColorPalettes,
                             TerminalType terminalType,
                             int initialColumns,
                             int initialRows,
                             boolean openHyperlinksOnClick,
                             RemoteProbeSettings remoteProbeSettings) {
    this(colorScheme, fontFamily, fontSize, cursorShape, cursorBlink,
        customColorPalette, importedColorPalettes, terminalType, initialColumns,
        initialRows, openHyperlinksOnClick, remoteProbeSettings,
        TextAppearance.terminalDefaults());
  }

  public TerminalPreferences(TerminalColorScheme colorScheme, String fontFamily, int fontSize,
                             TerminalCursorShape cursorShape, boolean cursorBlink,
                             Optional<TerminalColorPalette> customColorPalette,
                             List<TerminalColorPalette> importedColorPalettes,
                             TerminalType terminalType,
                             int initialColumns,
                             int initialRows,
                             boolean openHyperlinksOnClick,
                             RemoteProbeSettings remoteProbeSettings,
                             TextAppearance textAppearance) {
    this(colorScheme, fontFamily, fontSize, cursorShape, cursorBlink,
        customColorPalette, importedColorPalettes, terminalType, initialColumns,
        initialRows, openHyperlinksOnClick, remoteProbeSettings, textAppearance,
        true);
  }

  /**
   * Omitting remote probe settings uses RemoteProbeSettings.defaults(); the ten-argument form
   * below also sets opening hyperlinks on click to true.
   */
  public TerminalPreferences(TerminalColorScheme colorScheme, String fontFamily, int fontSize,
                             TerminalCursorShape cursorShape, boolean cursorBlink,
                             Optional<TerminalColorPalette> customColorPalette,
                             List<TerminalColorPalette> importedColorPalettes,
                             TerminalType terminalType,
                             int initialColumns,
                             int initialRows,
                             boolean openHyperlinksOnClick) {
    this(colorScheme, fontFamily, fontSize, cursorShape, cursorBlink,
        customColorPalette, importedColorPalettes, terminalType, initialColumns,
        initialRows, openHyperlinksOnClick, RemoteProbeSettings.defaults());
  }

  public TerminalPreferences(TerminalColorScheme colorScheme, String fontFamily, int fontSize,
                             TerminalCursorShape cursorShape, boolean cursorBlink,
                             Optional<TerminalColorPalette> customColorPalette,
                             List<TerminalColorPalette> importedColorPalettes,
                             TerminalType terminalType,
                             int initialColumns,
                             int initialRows) {
    this(colorScheme, fontFamily, fontSize, cursorShape, cursorBlink,
        customColorPalette, importedColorPalettes, terminalType, initialColumns,
        initialRows, true, RemoteProbeSettings.defaults());
  }

  /**
   * Omitting the terminal fields selects xterm-256color with 140 columns and 32 rows.
   */
  public TerminalPreferences(TerminalColorScheme colorScheme, String fontFamily, int fontSize,
                             TerminalCursorShape cursorShape, boolean cursorBlink,
                             Optional<TerminalColorPalette> customColorPalette,
                             List<TerminalColorPalette> importedColorPalettes) {
    this(colorScheme, fontFamily, fontSize, cursorShape, cursorBlink,
        customColorPalette, importedColorPalettes, TerminalType.XTERM_256COLOR,
        DEFAULT_INITIAL_COLUMNS, DEFAULT_INITIAL_ROWS);
  }

  /**
   * An empty imported-palette list is passed; the five-argument form also passes no custom
   * palette, so it throws when the scheme is CUSTOM.
   */
  public TerminalPreferences(TerminalColorScheme colorScheme, String fontFamily, int fontSize,
                             TerminalCursorShape cursorShape, boolean cursorBlink,
                             Optional<TerminalColorPalette> customColorPalette) {
    this(colorScheme, fontFamily, fontSize, cursorShape, cursorBlink, customColorPalette, List.of());
  }

  public TerminalPreferences(TerminalColorScheme colorScheme, String fontFamily, int fontSize,
                             TerminalCursorShape cursorShape, boolean cursorBlink) {
    this(colorScheme, fontFamily, fontSize, cursorShape, cursorBlink, Optional.empty(), List.of());
  }

  /**
   * Rebuilds through the canonical constructor, so the new appearance is null-checked and every
   * other field is re-validated unchanged; the current instance is not modified.
   */
  public TerminalPreferences withTextAppearance(TextAppearance appearance) {
    return new TerminalPreferences(colorScheme, fontFamily, fontSize,
        cursorShape, cursorBlink, customColorPalette, importedColorPalettes,
        terminalType, initialColumns, initialRows, openHyperlinksOnClick,
        remoteProbeSettings, appearance, highlightHyperlinksOnHover);
  }

  public TerminalPreferences withHighlightHyperlinksOnHover(boolean enabled) {
    return new TerminalPreferences(colorScheme, fontFamily, fontSize,
        cursorShape, cursorBlink, customColorPalette, importedColorPalettes,
        terminalType, initialColumns, initialRows, openHyperlinksOnClick,
        remoteProbeSettings, textAppearance, enabled);
  }

  /**
   * Dark scheme, bundled font at size 14, blinking vertical bar and no palettes; going through the
   * twelve-argument constructor it also gets zero text spacing and hover highlighting on.
   */
  public static TerminalPreferences defaults() {
    return new TerminalPreferences(TerminalColorScheme.FAST_DARK, DEFAULT_TERMINAL_FONT_FAMILY, 14,
        TerminalCursorShape.VERTICAL_BAR, true, Optional.empty(), List.of(),
        TerminalType.XTERM_256COLOR, DEFAULT_INITIAL_COLUMNS, DEFAULT_INITIAL_ROWS,
        true, RemoteProbeSettings.defaults());
  }

  /**
   * The locale must be non-null but does not affect the result: every locale yields the same
   * bundled family.
   */
  static String defaultBundledFontFamily(Locale locale) {
    Objects.requireNonNull(locale, "locale");
    return DEFAULT_TERMINAL_FONT_FAMILY;
  }

  /**
   * The locale is first mapped to an interface language; four languages get their own family name,
   * and every other resolved language falls to the default branch.
   */
  public static String defaultInterfaceFontFamily(Locale locale) {
    return switch (InterfaceLanguage.resolveSystem(
        Objects.requireNonNull(locale, "locale"))) {
      case TRADITIONAL_CHINESE -> "HarmonyOS Sans TC";
      case JAPANESE -> "Noto Sans CJK JP";
      case KOREAN -> "Noto Sans CJK KR";
      case THAI -> "Noto Sans Thai";
      default -> "HarmonyOS Sans SC";
    };
  }
}
