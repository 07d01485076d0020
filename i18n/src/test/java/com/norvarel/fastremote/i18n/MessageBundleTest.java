/*
 * Checks the message bundles against the code that uses them. The first test walks every main
 * .java and .fxml file under the parent directory and collects the keys passed to text calls,
 * quoted legacy keys and FXML %key references. The English bundle must hold all of them, and must
 * have {0} in keys whose calls pass arguments. The second test reads each published non-English
 * language's own properties file and compares its keys and placeholders with English. Both tests
 * require legacy. keys to render as the key itself.
 */
package com.norvarel.fastremote.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvarel.fastremote.domain.settings.InterfaceLanguage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Scans the main sources of every module beside this one for the message keys they use.
 */
class MessageBundleTest {

  /**
   * Matches Texts.text, localizer.text or localizer().text with a literal key. Group 2 is what
   * follows the key: a closing paren or an empty new Object[0] both mean no arguments, while a
   * bare comma means arguments follow.
   */
  private static final Pattern TEXT_CALL =
      Pattern.compile("(?:Texts|localizer(?:\\(\\))?)\\.text\\(\\s*\"([^\"]+)\"\\s*(\\)|,\\s*new Object\\[0\\]\\s*\\)|,)");
  /**
   * A quoted string of the form legacy.<letters>.<16 hex digits> counts as a used key, even when
   * it is not passed to a text call directly.
   */
  private static final Pattern HIDDEN_KEY = Pattern.compile("\"(legacy\\.[a-z]+\\.[0-9a-f]{16})\"");
  /**
   * In FXML, a quoted "%key" value names a resource key.
   */
  private static final Pattern FXML_KEY = Pattern.compile("\"%([^\"]+)\"");

  @Test
  void bundleHoldsEveryKeyTheSourcesUseWithTheirPlaceholders() throws IOException {
    ResourceBundle bundle = Localizer.forLanguage(InterfaceLanguage.ENGLISH).bundle();
    Set<String> used = new TreeSet<>();
    Set<String> withArguments = new TreeSet<>();
    // Walking from .. only reaches the sibling modules when the working directory is this module;
    // the action.copy check below catches a wrong directory.
    try (Stream<Path> files = Files.walk(Path.of(".."))) {
      for (Path file : files.filter(MessageBundleTest::mainSource).toList()) {
        String source = Files.readString(file);
        Matcher call = TEXT_CALL.matcher(source);
        while (call.find()) {
          used.add(call.group(1));
          // Legacy keys are left out of the placeholder check because they render as the bare key.
          if (call.group(2).equals(",") && !call.group(1).startsWith("legacy.")) {
            withArguments.add(call.group(1));
          }
        }
        // FXML files are scanned only for %key references and Java files only for hidden legacy
        // keys; both were already scanned for text calls above.
        for (Pattern pattern : file.toString().endsWith(".fxml") ? List.of(FXML_KEY) : List.of(HIDDEN_KEY)) {
          Matcher key = pattern.matcher(source);
          while (key.find()) {
            used.add(key.group(1));
          }
        }
      }
    }
    // action.copy is a known key, so if it is absent the walk found no sources; without this
    // check, an empty walk would pass every assertion.
    assertTrue(used.contains("action.copy"), "the module sources were not found");
    assertEquals(List.of(), used.stream().filter(key -> !bundle.containsKey(key)).toList(), "missing keys");
    assertEquals(List.of(), withArguments.stream()
        .filter(key -> bundle.containsKey(key) && !bundle.getString(key).contains("{0}")).toList(),
        "keys called with arguments but without {0}");
    for (String hidden : used.stream().filter(key -> key.startsWith("legacy.")).toList()) {
      assertEquals(hidden, Localizer.forLanguage(InterfaceLanguage.ENGLISH).text(hidden));
    }
  }

  @Test
  void everyPublishedLanguageHasItsOwnBundleWithEveryReadableKeyAndItsPlaceholders() throws IOException {
    ResourceBundle base = Localizer.forLanguage(InterfaceLanguage.ENGLISH).bundle();
    // Counts MessageFormat braces such as {0} and printf-style %d.
    Pattern placeholder = Pattern.compile("\\{[^}]*\\}|%d");
    for (InterfaceLanguage language : InterfaceLanguage.publishedLanguages()) {
      if (language == InterfaceLanguage.ENGLISH) {
        continue;
      }
      Localizer localizer = Localizer.forLanguage(language);
      assertEquals(language.locale(), localizer.bundle().getLocale(), language.persistedTag());
      Properties own = new Properties();
      // Reads the language's file directly and as UTF-8, so keys that would come from English
      // through bundle lookup do not hide gaps.
      try (var input = Localizer.class.getResourceAsStream("messages_" + language.locale() + ".properties")) {
        own.load(new InputStreamReader(input, StandardCharsets.UTF_8));
      }
      List<String> wrong = new ArrayList<>();
      for (String key : base.keySet()) {
        // A key is wrong when its presence in the file matches its legacy status, meaning a
        // readable key is missing or a legacy key is present. It is also wrong when its sorted
        // placeholder list differs from the English one.
        if (key.startsWith("legacy.") == own.containsKey(key)
            || own.containsKey(key) && !placeholders(placeholder, own.getProperty(key))
                .equals(placeholders(placeholder, base.getString(key)))) {
          wrong.add(key);
        }
      }
      assertEquals(List.of(), wrong, language.persistedTag());
      // The file omits the legacy keys, yet the localizer's bundle must still expose exactly as
      // many keys as English.
      assertEquals(base.keySet().size(), localizer.bundle().keySet().size(), language.persistedTag());
      String hidden = base.keySet().stream().filter(key -> key.startsWith("legacy.")).findFirst().orElseThrow();
      assertEquals(hidden, localizer.text(hidden));
    }
  }

  /**
   * Sorting lets a translation reorder its placeholders and still compare equal; duplicates are
   * kept, so the counts must match too.
   */
  private static List<String> placeholders(Pattern pattern, String value) {
    return pattern.matcher(value).results().map(MatchResult::group).sorted().toList();
  }

  /**
   * Backslashes become slashes so the /src/main/ check also works with Windows paths.
   */
  private static boolean mainSource(Path file) {
    String name = file.toString().replace('\\', '/');
    return name.contains("/src/main/") && (name.endsWith(".java") || name.endsWith(".fxml"));
  }
}
