/*
 * Holds one shared Localizer for static callers, starting with Simplified Chinese until configure
 * replaces it.
 */
package com.norvarel.fastremote.i18n;

import com.norvarel.fastremote.domain.settings.InterfaceLanguage;

import java.util.Objects;

/**
 * Application-wide static facade over the currently configured {@link Localizer}.
 */
public final class Texts {

  /**
   * Volatile so a configure on one thread is seen by later calls on other threads.
   */
  private static volatile Localizer localizer =
      Localizer.forLanguage(InterfaceLanguage.SIMPLIFIED_CHINESE);

  private Texts() {
  }

  public static void configure(Localizer selected) {
    localizer = Objects.requireNonNull(selected, "selected");
  }

  public static String text(String key, Object... arguments) {
    return localizer.text(key, arguments);
  }

  public static String translateExternalText(String value) {
    return localizer.translateExternalText(value);
  }

  public static Localizer localizer() {
    return localizer;
  }
}
