/*
 * Maps file names to language keys using a table filled once in a static block, and keeps JavaFX
 * code areas styled by computing style spans on one shared background thread. install attaches an
 * AreaBinding, which debounces text changes and hands a snapshot of the text and the language to
 * the worker. The binding then applies the resulting spans on the FX thread, but only if no newer
 * change or restyle has happened in the meantime. compute is the synchronous path for callers that
 * style text directly. The display-name map drives the language menu, and its keys are the same
 * language keys that the extension table maps to.
 */
package com.norvarel.fastremote.ui;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpans;

/**
 * Front end of TextMateSyntaxHighlighter: picks the language from a file name and keeps a code
 * area styled with the classes comment, string, number, function, property and keyword.
 */
final class SyntaxHighlighting {
    /**
     * Only the first 1 Mi characters are styled; the rest stays plain.
     */
    private static final int LIMIT = 1024 * 1024;
    /**
     * Map.ofEntries builds an immutable map that rejects duplicate keys when the class loads. Its
     * keys are the language keys that supportedLanguages returns.
     */
    private static final Map<String, String> DISPLAY_NAMES = Map.ofEntries(
        Map.entry("java", "Java"), Map.entry("groovy", "Groovy"), Map.entry("js", "JavaScript"),
        Map.entry("ts", "TypeScript"), Map.entry("py", "Python"), Map.entry("rb", "Ruby"),
        Map.entry("php", "PHP"), Map.entry("go", "Go"), Map.entry("rs", "Rust"), Map.entry("c", "C"),
        Map.entry("cpp", "C++"), Map.entry("cs", "C#"), Map.entry("swift", "Swift"), Map.entry("dart", "Dart"),
        Map.entry("r", "R"), Map.entry("sh", "Shell"), Map.entry("ps1", "PowerShell"), Map.entry("bat", "Batch"),
        Map.entry("pl", "Perl"), Map.entry("lua", "Lua"), Map.entry("json", "JSON"), Map.entry("xml", "XML"),
        Map.entry("html", "HTML"), Map.entry("css", "CSS"), Map.entry("yaml", "YAML"), Map.entry("ini", "INI"),
        Map.entry("properties", "Properties"), Map.entry("docker", "Dockerfile"), Map.entry("make", "Makefile"),
        Map.entry("diff", "Diff"), Map.entry("md", "Markdown")
    );
    /**
     * Lower-case extensions, whole file names without one, and the language names of Markdown code
     * fences (AiChatView asks for "code." plus the fence's language).
     */
    private static final Map<String, String> EXTENSIONS = new HashMap<>();
    /**
     * One daemon worker styles every editor, so the FX thread never tokenizes.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon(true).name("fastremote-syntax-highlighting").factory());

    static {
        // Each call puts every listed name into the table, and a later put overwrites an earlier
        // one. A name listed under two languages would therefore belong to the one registered
        // last.
        extensions("java", "java");
        extensions("groovy", "groovy", "gvy", "gradle");
        extensions("js", "js", "mjs", "cjs", "jsx", "javascript");
        extensions("ts", "ts", "mts", "cts", "tsx", "typescript");
        extensions("py", "py", "pyw", "python");
        extensions("rb", "rb", "ruby");
        extensions("php", "php");
        extensions("go", "go", "golang");
        extensions("rs", "rs", "rust");
        extensions("c", "c", "h");
        extensions("cpp", "cpp", "cc", "cxx", "hpp", "hh", "hxx", "c++");
        extensions("cs", "cs", "csharp", "c#");
        extensions("swift", "swift");
        extensions("dart", "dart");
        extensions("r", "r");
        // Names such as bashrc and profile catch dotfiles: for ".bashrc" the last dot is the first
        // character, which leaves "bashrc".
        extensions("sh", "sh", "bash", "zsh", "ksh", "shell", "bashrc", "zshrc", "profile");
        extensions("ps1", "ps1", "psm1", "psd1", "powershell");
        extensions("bat", "bat", "cmd", "batch");
        extensions("pl", "pl", "pm", "perl");
        extensions("lua", "lua");
        extensions("json", "json", "jsonc");
        extensions("xml", "xml", "xsd", "xsl", "xslt", "svg", "plist");
        extensions("html", "html", "htm", "xhtml");
        extensions("css", "css");
        extensions("yaml", "yaml", "yml");
        extensions("ini", "ini", "cfg", "conf");
        extensions("properties", "properties", "env");
        // dockerfile, containerfile, makefile and gnumakefile are whole lowercased names; they are
        // found because a name without a dot is looked up in full.
        extensions("docker", "dockerfile", "containerfile", "docker");
        extensions("make", "makefile", "gnumakefile", "mk", "make");
        extensions("diff", "diff", "patch");
        extensions("md", "md", "markdown");
    }

    private SyntaxHighlighting() {
    }

    /**
     * The language key for a file name, judged by its extension or, without one, by the whole
     * name ("Dockerfile", "Makefile"); null when none is highlighted.
     */
    static String language(String fileName) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf returns -1 when there is no dot, so the +1 starts the substring at 0 and the
        // whole name is used. For example, "App.Java" gives "java", "Makefile" gives "makefile",
        // and "code.python" gives "python", which maps to "py". A trailing dot leaves an empty
        // string that matches nothing.
        String name = fileName.toLowerCase(Locale.ROOT);
        return EXTENSIONS.get(name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * Never null: a language without a working grammar gives one unstyled span.
     */
    static StyleSpans<Collection<String>> compute(String text, String language) {
        StyleSpans<Collection<String>> spans = TextMateSyntaxHighlighter.compute(text, language, LIMIT);
        // Falls back to a single span with no classes covering the whole text, so the spans always
        // match the text length.
        return spans == null ? StyleSpans.singleton(Collections.emptyList(), text.length()) : spans;
    }

    /**
     * Restyles the area 150 ms after its text stops changing, starting from the language of the
     * file name.
     */
    static Binding install(CodeArea area, String fileName) {
        // install does not style the area itself: nothing is applied until the text first changes
        // or refresh or setLanguage is called.
        return new AreaBinding(area, language(fileName));
    }

    /**
     * The menu's languages, ordered by display name.
     */
    static List<String> supportedLanguages() {
        // Keys are sorted by their display names, ignoring case, so the list follows what the menu
        // shows and not the keys.
        return DISPLAY_NAMES.keySet().stream()
            .sorted(Comparator.comparing(DISPLAY_NAMES::get, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    static String displayName(String language) {
        // An unknown key is returned unchanged as its own display name.
        return DISPLAY_NAMES.getOrDefault(language, language);
    }

    private static void extensions(String language, String... extensions) {
        for (String extension : extensions) {
            EXTENSIONS.put(extension, language);
        }
    }

    /** The highlighting of one code area. */
    interface Binding {
        /**
         * null when the area is not highlighted.
         */
        String language();

        void setLanguage(String language);

        /**
         * Restyles at once.
         */
        void refresh();
    }

    /**
     * The listener, refresh and the span consumer all touch generation and language on the FX
     * thread. Only the captured text and the chosen language go to the worker.
     */
    private static final class AreaBinding implements Binding {
        private final CodeArea area;
        /**
         * Each area has its own session, and the shared worker uses that session for every restyle
         * of this area.
         */
        private final TextMateSyntaxHighlighter.Session session = TextMateSyntaxHighlighter.session();
        private final PauseTransition debounce = new PauseTransition(Duration.millis(150));
        private String language;
        /**
         * Bumped on every text change and restyle, so spans computed for older text are dropped.
         */
        private long generation;

        private AreaBinding(CodeArea area, String language) {
            this.area = area;
            this.language = language;
            // When 150 ms pass without another change, the pause ends and runs a full refresh.
            debounce.setOnFinished(event -> refresh());
            area.textProperty().addListener((observable, before, after) -> {
                // The bump invalidates any restyle still in flight for the old text. playFromStart
                // restarts the 150 ms wait, so continuous typing keeps postponing the restyle.
                generation++;
                debounce.playFromStart();
            });
        }

        @Override
        public String language() {
            return language;
        }

        @Override
        public void setLanguage(String language) {
            this.language = language;
            // Restyles at once with the new language rather than waiting for a text change. A null
            // language clears the area to a single plain span.
            refresh();
        }

        @Override
        public void refresh() {
            // Stopping the pending pause avoids a second restyle of the same text 150 ms later.
            debounce.stop();
            // The pre-increment marks this request as the newest, so the result of any earlier
            // request will no longer match.
            long current = ++generation;
            // The text and the language are captured here on the FX thread, because the worker
            // must not read the area and the language can change before the worker runs.
            String text = area.getText();
            String requested = language;
            // A null language skips the grammar and produces null, which is applied as one
            // unstyled span. If compute throws, the consumer is skipped and the area keeps its
            // previous styles.
            CompletableFuture.supplyAsync(
                    () -> requested == null ? null : session.compute(text, requested, LIMIT), WORKER)
                .thenAcceptAsync(spans -> {
                    // For example, refresh sets generation 5, and the user types before the worker
                    // finishes, which raises it to 6. The spans for generation 5 are then dropped,
                    // and the debounced refresh for the new text applies instead.
                    if (current == generation) {
                        // Applied from offset 0. The generation check ensures the area's text has
                        // not changed since it was captured, so the spans fit it exactly.
                        area.setStyleSpans(0, spans == null
                            ? StyleSpans.singleton(Collections.emptyList(), text.length())
                            : spans);
                    }
                }, Platform::runLater);
        }
    }
}
