/*
 * Loads and saves global settings and imports terminal colour schemes away from the caller's
 * thread, returning each result as a CompletionStage. All work goes through supply onto one thread
 * with a bounded queue, so tasks run one at a time in submission order. A full queue or a closed
 * workflow fails the stage at once. Import reads the file under a size cap, then uses the iTerm2
 * plist parser when the extension matches and the Windows Terminal JSON parser otherwise; both end
 * in palette for the name check. A save notifies the saved listener only after the repository
 * write has returned normally.
 */
package com.norvarel.fastremote.app.workflow;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.norvarel.fastremote.domain.settings.GlobalSettings;
import com.norvarel.fastremote.domain.settings.TerminalColorPalette;
import com.norvarel.fastremote.storage.YamlGlobalSettingsRepository;
import com.norvarel.fastremote.ui.SettingsWorkflow;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class YamlSettingsWorkflow implements SettingsWorkflow {
    /**
     * The limit is in bytes; an import needs a non-empty file strictly smaller than this.
     */
    private static final long MAX_SCHEME_FILE_SIZE = 1024 * 1024;
    /** The most imported palettes TerminalPreferences holds. */
    private static final int MAX_SCHEMES = 1000;
    /** Windows Terminal colour keys in ANSI order 0 to 15. */
    private static final List<String> WINDOWS_TERMINAL_COLORS = List.of(
            "black", "red", "green", "yellow", "blue", "purple", "cyan", "white",
            "brightBlack", "brightRed", "brightGreen", "brightYellow",
            "brightBlue", "brightPurple", "brightCyan", "brightWhite");
    /**
     * Built once and reused for every JSON import.
     */
    private static final JsonMapper JSON = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
            .build();

    private final YamlGlobalSettingsRepository repository;
    private final ThreadPoolExecutor executor;
    /**
     * Set only by close; supply checks it before every submission, so later calls fail without
     * touching the executor.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Defaults to a no-op so save never checks for null; volatile so a listener set on another
     * thread is seen by the settings thread.
     */
    private volatile Consumer<GlobalSettings> savedListener = settings -> { };

    public YamlSettingsWorkflow(YamlGlobalSettingsRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
        // One thread runs settings work in submission order; at most 32 tasks wait.
        executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                Thread.ofPlatform().name("fastremote-settings-", 0).daemon(false).factory(),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle for 15 seconds, the one thread exits and a new one starts with the next task. The
        // non-daemon thread only keeps the JVM running while it is alive.
        executor.allowCoreThreadTimeOut(true);
    }

    /** The listener runs on the settings thread after each successful save. */
    public void setSavedListener(Consumer<GlobalSettings> listener) {
        // Replaces any earlier listener; only one is held at a time.
        savedListener = Objects.requireNonNull(listener, "listener");
    }

    @Override
    public CompletionStage<GlobalSettings> load() {
        return supply(repository::load);
    }

    @Override
    public CompletionStage<Void> save(GlobalSettings settings) {
        Objects.requireNonNull(settings, "settings");
        return supply(() -> {
            // The listener runs only if the write did not throw. If the listener itself throws,
            // the stage fails even though the settings are already on disk.
            repository.save(settings);
            savedListener.accept(settings);
            return null;
        });
    }

    /**
     * Reads an iTerm2 {@code .itermcolors} file, or else a Windows Terminal JSON file holding one
     * scheme or a {@code schemes} list (comments and trailing commas allowed, as in JSONC).
     */
    @Override
    public CompletionStage<List<TerminalColorPalette>> importTerminalColorSchemes(Path source) {
        Objects.requireNonNull(source, "source");
        return supply(() -> {
            byte[] content;
            try {
                // The size is checked before reading, so an oversized file is never loaded into
                // memory. A missing file throws IOException here and is rewrapped below.
                long size = Files.size(source);
                if (size == 0 || size >= MAX_SCHEME_FILE_SIZE) {
                    throw new IllegalArgumentException("配色文件必须小于 1 MiB 且不能为空");
                }
                content = Files.readAllBytes(source);
            } catch (IOException unreadable) {
                // Only IOException is rewrapped, keeping the original as cause; the size check's
                // IllegalArgumentException passes through unchanged.
                throw new IOException("配色文件不可读取", unreadable);
            }
            String fileName = source.getFileName().toString();
            // The extension match ignores case, and the name keeps the file's own case:
            // "Dark.ITermColors" (16 chars) minus the 12-char suffix gives palette "Dark". Any
            // other extension, or none, is parsed as Windows Terminal JSON.
            List<TerminalColorPalette> palettes = fileName.toLowerCase(Locale.ROOT).endsWith(".itermcolors")
                    ? List.of(iTermPalette(fileName.substring(0, fileName.length() - ".itermcolors".length()), content))
                    : windowsTerminalPalettes(content);
            // The iTerm2 path always yields one palette, so an empty list comes only from JSON
            // such as "schemes": [].
            if (palettes.isEmpty() || palettes.size() > MAX_SCHEMES) {
                throw new IllegalArgumentException("配色文件没有可导入方案或方案过多");
            }
            return palettes;
        });
    }

    private static List<TerminalColorPalette> windowsTerminalPalettes(byte[] content) {
        JsonNode root;
        try {
            root = JSON.readTree(content);
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Windows Terminal 配色 JSON 无效", invalid);
        }
        // A missing or null root is rejected together with arrays and scalars.
        if (root == null || !root.isObject()) {
            throw new IllegalArgumentException("Windows Terminal 配色必须是 JSON 对象");
        }
        // A settings file lists its schemes under "schemes"; a scheme file is one scheme.
        List<JsonNode> schemes = new ArrayList<>();
        if (root.has("schemes")) {
            // forEach walks an object's values and yields nothing for a scalar, so items are
            // collected first. The isArray test then rejects any non-array "schemes", even an
            // object whose values are all objects.
            root.get("schemes").forEach(schemes::add);
            if (!root.get("schemes").isArray() || schemes.stream().anyMatch(scheme -> !scheme.isObject())) {
                throw new IllegalArgumentException("Windows Terminal schemes 必须包含对象");
            }
        } else {
            // Without "schemes" the root itself is the scheme. With it, all other top-level keys
            // are ignored.
            schemes.add(root);
        }
        List<TerminalColorPalette> palettes = new ArrayList<>();
        for (JsonNode scheme : schemes) {
            // path returns a missing node instead of null, so an absent name also fails isTextual.
            if (!scheme.path("name").isTextual()) {
                throw new IllegalArgumentException("Windows Terminal 配色缺少 name");
            }
            int foreground = windowsTerminalColor(scheme, "foreground");
            List<Integer> ansi = new ArrayList<>();
            for (String key : WINDOWS_TERMINAL_COLORS) {
                ansi.add(windowsTerminalColor(scheme, key));
            }
            // The cursor and selection colours are optional in Windows Terminal; both fall back
            // to the foreground.
            palettes.add(palette(scheme.get("name").asText(), foreground,
                    windowsTerminalColor(scheme, "background"),
                    scheme.has("cursorColor") ? windowsTerminalColor(scheme, "cursorColor") : foreground,
                    scheme.has("selectionBackground") ? windowsTerminalColor(scheme, "selectionBackground") : foreground,
                    ansi));
        }
        // Any invalid scheme aborts the whole file; a partial list is never returned.
        return palettes;
    }

    private static int windowsTerminalColor(JsonNode scheme, String key) {
        if (!scheme.has(key)) {
            throw new IllegalArgumentException("Windows Terminal 配色缺少 " + key);
        }
        String value = scheme.get(key).asText("");
        // The isTextual test rejects numbers, whose asText would otherwise be matched. Shorthand
        // "#FFF" and 8-digit alpha forms fail the pattern.
        if (!scheme.get(key).isTextual() || !value.matches("#[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("Windows Terminal 颜色 " + key + " 必须是 #RRGGBB");
        }
        // The hash is dropped and the rest read as hex: "#FF8000" gives 0xFF8000 = 16744448, a
        // 24-bit value with no alpha.
        return Integer.parseInt(value.substring(1), 16);
    }

    /** An iTerm2 file holds one scheme, named after the file. */
    private static TerminalColorPalette iTermPalette(String name, byte[] content) {
        Element plist;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The plist DOCTYPE names a DTD on the web; it is not fetched.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // External entities are not resolved either.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // With DefaultHandler, warnings and recoverable errors are ignored rather than
            // reported. Fatal errors still throw into the catch below.
            builder.setErrorHandler(new DefaultHandler());
            plist = builder.parse(new ByteArrayInputStream(content)).getDocumentElement();
        } catch (Exception invalid) {
            throw new IllegalArgumentException("iTerm2 .itermcolors 文件无效", invalid);
        }
        if (!plist.getTagName().equals("plist")) {
            throw new IllegalArgumentException("iTerm2 .itermcolors 文件无效");
        }
        // Takes the first dict directly under plist; text nodes are skipped by elements and any
        // later dicts are ignored.
        Element root = elements(plist).stream().filter(element -> element.getTagName().equals("dict"))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("iTerm2 plist 缺少 dict"));
        Map<String, Element> colors = dictionary(root);
        List<Integer> ansi = new ArrayList<>();
        // Reads keys "Ansi 0 Color" upward, one per ANSI_COLOR_COUNT, in ANSI order. Any missing
        // key fails the import.
        for (int index = 0; index < TerminalColorPalette.ANSI_COLOR_COUNT; index++) {
            ansi.add(iTermColor(colors, "Ansi " + index + " Color"));
        }
        int foreground = iTermColor(colors, "Foreground Color");
        return palette(name, foreground, iTermColor(colors, "Background Color"),
                colors.containsKey("Cursor Color") ? iTermColor(colors, "Cursor Color") : foreground,
                colors.containsKey("Selection Color") ? iTermColor(colors, "Selection Color") : foreground,
                ansi);
    }

    private static int iTermColor(Map<String, Element> colors, String key) {
        Element color = colors.get(key);
        // Each colour must be a nested dict of components, not a string or number.
        if (color == null || !color.getTagName().equals("dict")) {
            throw new IllegalArgumentException("iTerm2 缺少颜色：" + key);
        }
        Map<String, Element> components = dictionary(color);
        int rgb = 0;
        for (String component : List.of("Red Component", "Green Component", "Blue Component")) {
            Element value = components.get(component);
            if (value == null) {
                throw new IllegalArgumentException("iTerm2 plist 缺少 " + component);
            }
            double level;
            try {
                level = Double.parseDouble(value.getTextContent().strip());
            } catch (NumberFormatException invalid) {
                // Unparseable text becomes NaN, so the range check below rejects it, since every
                // comparison with NaN is false.
                level = Double.NaN;
            }
            // Both real and integer tags are accepted, so "0" and "1" work as integers; values
            // outside 0 to 1 fail.
            if (!List.of("real", "integer").contains(value.getTagName()) || !(level >= 0 && level <= 1)) {
                throw new IllegalArgumentException("iTerm2 颜色分量无效：" + component);
            }
            // Each channel is scaled to 0–255 and shifted in, so red ends in bits 16–23. For
            // example, 1.0, 0.5 and 0 give 255, round(127.5) = 128 and 0, so 0xFF8000.
            rgb = rgb << 8 | (int) Math.round(level * 255);
        }
        return rgb;
    }

    /** A plist dict alternates key elements with their values. */
    private static Map<String, Element> dictionary(Element dict) {
        List<Element> children = elements(dict);
        Map<String, Element> entries = new HashMap<>();
        // Keys sit at even indexes, each followed by its value.
        for (int index = 0; index < children.size(); index += 2) {
            if (!children.get(index).getTagName().equals("key")) {
                throw new IllegalArgumentException("iTerm2 .itermcolors 文件无效");
            }
            String key = children.get(index).getTextContent();
            // A key with no following element, or one followed by another key, counts as missing
            // its value. Key text is used as read, without stripping.
            if (index + 1 >= children.size() || children.get(index + 1).getTagName().equals("key")) {
                throw new IllegalArgumentException("iTerm2 plist 键缺少值");
            }
            // A duplicate key is rejected rather than letting the last one win.
            if (entries.put(key, children.get(index + 1)) != null) {
                throw new IllegalArgumentException("iTerm2 plist 包含重复键：" + key);
            }
        }
        return entries;
    }

    private static List<Element> elements(Element parent) {
        List<Element> elements = new ArrayList<>();
        // Only direct children are collected; whitespace text and comment nodes are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                elements.add(element);
            }
        }
        return elements;
    }

    private static TerminalColorPalette palette(String name, int foreground, int background, int cursor,
                                                int selection, List<Integer> ansi) {
        // Blank names fail; the 128 limit counts the stripped length, but the name is stored as
        // given.
        if (name.isBlank() || name.strip().length() > 128) {
            throw new IllegalArgumentException("配色名称无效");
        }
        return new TerminalColorPalette(name, foreground, background, cursor, selection, ansi);
    }

    /**
     * The stage fails with the task's own exception, not a CompletionException around it, so the
     * palette batch records each file's own message.
     */
    private <T> CompletionStage<T> supply(CheckedSupplier<T> supplier) {
        // A task racing with close can still reach execute after shutdown; it is rejected and
        // takes the rejection path below.
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Settings workflow is closed"));
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            // With one thread busy and 32 tasks queued, AbortPolicy makes execute throw
            // RejectedExecutionException.
            executor.execute(() -> {
                try {
                    // Checked exceptions from the repository or the parsers reach the stage
                    // unchanged.
                    result.complete(supplier.get());
                } catch (Exception failure) {
                    result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException rejected) {
            return CompletableFuture.failedFuture(new IllegalStateException("Settings queue is full", rejected));
        }
        return result;
    }

    @Override
    public void close() {
        // compareAndSet makes repeated close calls harmless. shutdown lets queued tasks run and
        // complete their stages, and does not interrupt them.
        if (closed.compareAndSet(false, true)) executor.shutdown();
    }

    /**
     * Lets lambdas that throw checked exceptions, such as repository::load, be submitted directly.
     */
    @FunctionalInterface private interface CheckedSupplier<T> { T get() throws Exception; }
}
