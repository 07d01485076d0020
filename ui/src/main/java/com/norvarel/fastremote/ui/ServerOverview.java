package com.norvarel.fastremote.ui;

import java.util.Objects;

public record ServerOverview(String text, ServerOverview.SystemFamily systemFamily) {
  public enum SystemFamily {
    WINDOWS,
    POSIX,
    UNKNOWN
  }

  /** Creates an overview with unknown operating-system detection state. */
  public ServerOverview(String text) {
    this(text, SystemFamily.UNKNOWN);
  }

  /** Normalizes text and never accepts a nullable system family. */
  public ServerOverview {
    // A null text or family throws NullPointerException. The text is stored stripped, so equality
    // compares the stripped text.
    text = Objects.requireNonNull(text, "text").strip();
    systemFamily = Objects.requireNonNull(systemFamily, "systemFamily");
  }
}
