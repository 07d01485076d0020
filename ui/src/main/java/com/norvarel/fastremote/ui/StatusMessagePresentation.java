package com.norvarel.fastremote.ui;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Status bar text presentation. */
final class StatusMessagePresentation {

  private static final int MAX_STATUS_SUMMARY_COLUMNS = 100;
  private static final int MAX_DIAGNOSTIC_MESSAGE_CHARS = 2_000;
  private static final int MAX_AI_FAILURE_CHARS = 600;

  private StatusMessagePresentation() {}

  static String summary(String message) {
    return boundedByDisplayColumns(safeSingleLine(message), MAX_STATUS_SUMMARY_COLUMNS);
  }

  static String diagnostic(String message) {
    return boundedByCodePoints(safeSingleLine(message), MAX_DIAGNOSTIC_MESSAGE_CHARS);
  }

  static String aiFailure(String message, String fallback) {
    var safeMessage = Objects.requireNonNull(message, "message");
    var lowered = safeMessage.toLowerCase(Locale.ROOT);
    // 一旦出现文档起点或图片 data URI，就用概括取代完整正文。
    if (firstPayloadStart(lowered) >= 0 || lowered.contains("data:image/")) {
      return Objects.requireNonNull(fallback, "fallback");
    }
    return boundedByCodePoints(safeSingleLine(safeMessage), MAX_AI_FAILURE_CHARS);
  }

  private static String safeSingleLine(String message) {
    var safe = Objects.requireNonNull(message, "message")
        .replaceAll("[\\r\\n\\t\\u0000-\\u001F]+", " ")
        .replaceAll("\\s{2,}", " ").strip();
    // 状态栏只应呈现余下的紧凑诊断，不能渲染 HTML 文档。
    var payloadStart = firstPayloadStart(safe.toLowerCase(Locale.ROOT));
    if (payloadStart >= 0) {
      safe = safe.substring(0, payloadStart).strip();
    }
    return safe;
  }

  private static String boundedByCodePoints(String safe, int maximumCharacters) {
    if (safe.isEmpty()) {
      return "";
    }
    var codePoints = safe.codePointCount(0, safe.length());
    if (codePoints <= maximumCharacters) {
      return safe;
    }
    var end = safe.offsetByCodePoints(0, maximumCharacters - 1);
    return safe.substring(0, end).stripTrailing() + '\u2026';
  }

  private static String boundedByDisplayColumns(String safe, int maximumColumns) {
    if (safe.isEmpty()) {
      return "";
    }
    if (displayColumns(safe) <= maximumColumns) {
      return safe;
    }
    var end = 0;
    var columns = 0;
    var contentColumns = maximumColumns - 1;
    while (end < safe.length()) {
      var codePoint = safe.codePointAt(end);
      var width = displayColumns(codePoint);
      if (columns + width > contentColumns) {
        break;
      }
      columns += width;
      end += Character.charCount(codePoint);
    }
    return safe.substring(0, end).stripTrailing() + '\u2026';
  }

  private static int displayColumns(String value) {
    var columns = 0;
    for (var offset = 0; offset < value.length(); ) {
      var codePoint = value.codePointAt(offset);
      columns += displayColumns(codePoint);
      offset += Character.charCount(codePoint);
    }
    return columns;
  }

  private static int displayColumns(int codePoint) {
    var type = Character.getType(codePoint);
    if (type == Character.NON_SPACING_MARK
        || type == Character.COMBINING_SPACING_MARK
        || type == Character.ENCLOSING_MARK
        || codePoint == 0x200D) {
      return 0;
    }
    var script = Character.UnicodeScript.of(codePoint);
    if (script == Character.UnicodeScript.HAN
        || script == Character.UnicodeScript.HANGUL
        || script == Character.UnicodeScript.HIRAGANA
        || script == Character.UnicodeScript.KATAKANA
        || script == Character.UnicodeScript.BOPOMOFO
        || (codePoint >= 0x2E80 && codePoint <= 0x303F)
        || (codePoint >= 0xFE10 && codePoint <= 0xFE6F)
        || (codePoint >= 0xFF01 && codePoint <= 0xFF60)
        || (codePoint >= 0xFFE0 && codePoint <= 0xFFE6)
        || (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)) {
      return 2;
    }
    return 1;
  }

  private static int firstPayloadStart(String lowered) {
    var result = -1;
    for (var marker : List.of("<!doctype", "<html", "<head", "<body", "<style", "<script")) {
      var index = lowered.indexOf(marker);
      if (index >= 0 && (result < 0 || index < result)) {
        result = index;
      }
    }
    return result;
  }
}
