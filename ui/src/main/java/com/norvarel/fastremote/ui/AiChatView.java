/*
 * Shows a bounded chat transcript in a StreamDocumentView and rebuilds an immutable document for
 * it off the JavaFX thread after every change. The JavaFX-thread mutators edit the message map,
 * trim it with bound() and call schedule(), which bumps the revision and arms a 32 ms pause. When
 * the pause ends, submit() snapshots the messages and the open fold keys for one parser thread,
 * whose project() turns them into rows, folding REASONING and TOOL messages under their group.
 * deliver() then applies only the newest projection whose generation still matches; replace, clear
 * and close bump the generation, so older work is dropped.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.ui.chat.ChatDocument;
import com.norvarel.fastremote.ui.chat.ChatMarkdown;
import com.norvarel.fastremote.ui.chat.StreamDocumentView;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.fxmisc.richtext.model.StyleSpan;
import org.fxmisc.richtext.model.StyleSpans;

/** Immutable chat projection backed by {@link StreamDocumentView}. */
public final class AiChatView extends StackPane implements AutoCloseable {
    record Message(
            String id,
            String kind,
            String author,
            String markdown,
            boolean complete,
            String groupId,
            List<ImageAttachment> images) {
        /**
         * Convenience form with no group id (so grouping falls back to the current turn) and no
         * images.
         */
        Message(String id, String kind, String author, String markdown, boolean complete) {
            this(id, kind, author, markdown, complete, "", List.of());
        }

        Message(String id, String kind, String author, String markdown, boolean complete, String groupId) {
            this(id, kind, author, markdown, complete, groupId, List.of());
        }

        /**
         * Null author, markdown and group id become empty strings, and the image list is copied
         * into an immutable list. Markdown is capped at MAX_MESSAGE_CHARACTERS and attachments at
         * 8, so updateMessage can throw for oversized text.
         */
        Message {
            java.util.Objects.requireNonNull(id);
            java.util.Objects.requireNonNull(kind);
            author = java.util.Objects.requireNonNullElse(author, "");
            markdown = java.util.Objects.requireNonNullElse(markdown, "");
            groupId = java.util.Objects.requireNonNullElse(groupId, "");
            images = List.copyOf(images);
            if (markdown.length() > MAX_MESSAGE_CHARACTERS) {
                throw new IllegalArgumentException("Chat message exceeds display limit");
            }
            if (images.size() > 8) {
                throw new IllegalArgumentException("Too many chat attachments");
            }
        }
    }

    record ImageAttachment(String id, byte[] thumbnail, String alt) {
        /**
         * The bytes are cloned on the way in and again by the accessor, so callers cannot change a
         * stored thumbnail; each thumbnail is capped at 4 MiB.
         */
        ImageAttachment {
            java.util.Objects.requireNonNull(id);
            thumbnail = thumbnail.clone();
            alt = java.util.Objects.requireNonNullElse(alt, "");
            if (thumbnail.length > 4 * 1024 * 1024) {
                throw new IllegalArgumentException("Chat thumbnail exceeds limit");
            }
        }

        @Override
        public byte[] thumbnail() {
            return thumbnail.clone();
        }
    }

    /**
     * Whole-transcript limits enforced by bound(); the per-message character cap is checked in
     * Message.
     */
    static final int MAX_MESSAGES = 100;
    static final int MAX_CHARACTERS = 8 * 1024 * 1024;
    static final int MAX_MESSAGE_CHARACTERS = 512 * 1024;

    /**
     * Insertion order is display order, and bound() evicts from the front. Putting an existing id
     * replaces the value but keeps its original position.
     */
    private final LinkedHashMap<String, Message> messages = new LinkedHashMap<>();
    /**
     * Open fold keys of the form "<group>:REASONING" or "<group>:TOOL", toggled by action() and
     * pruned by bound().
     */
    private final Set<String> expanded = new java.util.HashSet<>();
    private final Consumer<String> status;
    private final Consumer<String> imageOpen;
    private final Consumer<String> clipboard;
    private final StreamDocumentView view;
    /**
     * Debounce: schedule() starts it only when it is not already running, so a burst of changes
     * within 32 ms yields one submit().
     */
    private final PauseTransition flush = new PauseTransition(Duration.millis(32));
    /**
     * One worker with a one-slot queue and DiscardOldestPolicy: while one parse runs, a newer
     * submission replaces the queued one instead of piling up behind it.
     */
    private final java.util.concurrent.ThreadPoolExecutor parserExecutor =
            new java.util.concurrent.ThreadPoolExecutor(
                    1,
                    1,
                    0,
                    java.util.concurrent.TimeUnit.MILLISECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(1),
                    runnable -> Thread.ofPlatform()
                            .daemon()
                            .name("chat-document-parser")
                            .unstarted(runnable),
                    new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
    private final java.util.concurrent.ExecutorService links =
            Executors.newSingleThreadExecutor(runnable -> Thread.ofPlatform()
                    .daemon()
                    .name("chat-link-opener")
                    .unstarted(runnable));
    /**
     * Lets only one browser launch run at a time; clicks made while one is in progress are
     * ignored.
     */
    private final AtomicBoolean openingLink = new AtomicBoolean();
    /**
     * Ensures at most one delivery Runnable is waiting on the JavaFX queue.
     */
    private final AtomicBoolean deliveryScheduled = new AtomicBoolean();
    /**
     * Hand-off slot from the parser thread to the JavaFX thread; it holds only the newest finished
     * projection.
     */
    private final AtomicReference<Projection> ready = new AtomicReference<>();
    /**
     * Read by the view's thumbnail lookup and swapped as a whole on the JavaFX thread when a
     * projection is applied.
     */
    private Map<String, Image> thumbnails = Map.of();
    /**
     * Volatile because the parser and link threads read it.
     */
    private volatile boolean closed;
    /**
     * generation invalidates in-flight work after a replace, clear or close. revision counts
     * changes, and appliedRevision is the revision currently on screen. All three are
     * JavaFX-thread only.
     */
    private long generation;
    private long revision;
    private long appliedRevision;

    // Worker-owned caches and mutable dependencies; never touched on the JavaFX thread.
    private final ChatMarkdown parser = new ChatMarkdown(AiChatView::highlightCode);
    private final Map<String, Image> decodedImages = new HashMap<>();
    /**
     * Keyed by message id. The stored markdown lets append() detect when a cached parse has gone
     * stale.
     */
    private final Map<String, Parsed> cache = new HashMap<>();

    AiChatView(Consumer<String> status) {
        this(status, ignored -> {});
    }

    AiChatView(Consumer<String> status, Consumer<String> imageOpen) {
        // The clipboard defaults to StreamDocumentView::copy.
        this(status, imageOpen, StreamDocumentView::copy);
    }

    AiChatView(Consumer<String> status, Consumer<String> imageOpen, Consumer<String> clipboard) {
        this.clipboard = Objects.requireNonNull(clipboard);
        this.status = Objects.requireNonNull(status);
        this.imageOpen = Objects.requireNonNull(imageOpen);
        getStyleClass().add("ai-chat-view");
        // The view reports fold, image and copy values to action(), links to openLink(), and
        // resolves thumbnails from the current map.
        this.view = new StreamDocumentView(
                this::action,
                this::openLink,
                thumbnail -> thumbnails.get(thumbnail),
                ApplicationContextMenus.create(),
                clipboard);
        getChildren().add(view);
        // PauseTransition finishes on the JavaFX thread, so submit() can read the mutable state
        // directly.
        flush.setOnFinished(event -> submit());
    }

    void replaceConversation(List<Message> replacement) {
        requireFx();
        if (closed) {
            return;
        }
        // The generation bump makes deliver() reject projections of the previous conversation. The
        // view is blanked at once and repopulated by the scheduled parse.
        generation += 1;
        messages.clear();
        expanded.clear();
        ready.set(null);
        for (Message message : replacement) {
            messages.put(message.id(), message);
        }
        bound();
        thumbnails = Map.of();
        view.replaceDocument(ChatDocument.empty());
        schedule();
    }

    void appendMessage(Message message) {
        requireFx();
        if (closed) {
            return;
        }
        // A message whose id already exists replaces it in place.
        messages.put(message.id(), message);
        bound();
        schedule();
    }

    void updateMessage(String id, String markdown, boolean complete) {
        requireFx();
        if (closed) {
            return;
        }
        // Unknown ids are ignored. Kind, author, group and images are kept and only the text and
        // completion flag change.
        Message old = messages.get(id);
        if (old == null) {
            return;
        }
        messages.put(id, new Message(id, old.kind(), old.author(), markdown, complete, old.groupId(), old.images()));
        bound();
        schedule();
    }

    /**
     * Evicts the oldest messages until there are at most 100, at most 8 Mi characters and at most
     * 16 MiB of thumbnail bytes. For example, appending a 101st message removes the first. It then
     * drops open fold keys whose group vanished, using the same turn grouping as project().
     */
    private void bound() {
        long characters = messages.values().stream().mapToLong(message -> message.markdown().length()).sum();
        long imageBytes = messages.values().stream()
                .flatMap(message -> message.images().stream())
                .mapToLong(image -> image.thumbnail.length)
                .sum();
        while (messages.size() > MAX_MESSAGES
                || characters > MAX_CHARACTERS
                || imageBytes > 16L * 1024L * 1024L) {
            String id = messages.keySet().iterator().next();
            Message removed = messages.remove(id);
            characters -= removed.markdown().length();
            imageBytes -= removed.images().stream()
                    .mapToLong(image -> image.thumbnail.length)
                    .sum();
        }
        Set<String> groups = new java.util.HashSet<>();
        // Messages before any USER message belong to the "initial" turn; each USER message starts
        // a turn named by its id.
        String turn = "initial";
        for (Message message : messages.values()) {
            if (message.kind().equals("USER")) {
                turn = message.id();
            }
            String group = group(message, turn);
            groups.add(group + ":REASONING");
            groups.add(group + ":TOOL");
        }
        expanded.retainAll(groups);
    }

    void clearConversation() {
        requireFx();
        if (closed) {
            return;
        }
        // Unlike replaceConversation, this stops the pending flush, drops any queued parse and
        // marks the empty view as current. The worker-owned caches are then cleared on the parser
        // thread itself.
        generation += 1;
        revision += 1;
        flush.stop();
        parserExecutor.getQueue().clear();
        ready.set(null);
        messages.clear();
        expanded.clear();
        thumbnails = Map.of();
        view.replaceDocument(ChatDocument.empty());
        view.clearSelection();
        appliedRevision = revision;
        parserExecutor.execute(() -> {
            cache.clear();
            decodedImages.clear();
        });
    }

    /** Scrolls the transcript to its newest content. */
    void scrollToBottom() {
        view.scrollToBottom();
    }

    /** Clears the active transcript selection. */
    void clearSelection() {
        view.clearSelection();
    }

    /** Finishes a transcript selection gesture when the primary button is released. */
    void finishSelectionGesture() {
        view.finishSelectionGesture();
    }

    StreamDocumentView documentView() {
        return view;
    }

    int messageCount() {
        return messages.size();
    }

    /**
     * True once the newest revision is on screen and no flush is pending.
     */
    boolean readyForTesting() {
        return !closed && appliedRevision == revision && flush.getStatus() != javafx.animation.Animation.Status.RUNNING;
    }

    private void schedule() {
        revision += 1;
        if (flush.getStatus() != javafx.animation.Animation.Status.RUNNING) {
            flush.playFromStart();
        }
    }

    /**
     * Runs on the JavaFX thread. It copies the messages and fold keys and resolves the localized
     * labels here, so the worker never reads JavaFX-owned fields.
     */
    private void submit() {
        if (closed) {
            return;
        }
        List<Message> snapshot = List.copyOf(messages.values());
        Set<String> open = Set.copyOf(expanded);
        long gen = generation;
        long rev = revision;
        String reasoning = Texts.text("web.reasoningSummary");
        String operations = Texts.text("web.operations");
        parserExecutor.execute(() -> {
            try {
                Projection projection =
                        project(gen, rev, snapshot, open, reasoning, operations);
                // A close during parsing discards the result.
                if (closed) {
                    return;
                }
                ready.set(projection);
                deliver();
            } catch (java.util.concurrent.CancellationException ignored) {
                // The parser was interrupted while the view was closing.
            } catch (RuntimeException error) {
                // Parse failures are reported only if the conversation was not replaced or cleared
                // meanwhile.
                Platform.runLater(() -> {
                    if (!closed && gen == generation) {
                        status.accept(Texts.text("legacy.java.5318d622a6b0f3da"));
                    }
                });
            }
        });
    }

    // Collapse bursty parser completions to the newest coherent immutable projection.
    private void deliver() {
        // Called from the parser thread; the flag collapses several completions into one runLater.
        if (!deliveryScheduled.compareAndSet(false, true)) {
            return;
        }
        Platform.runLater(() -> {
            deliveryScheduled.set(false);
            Projection projection = ready.getAndSet(null);
            // A projection is applied only if it belongs to the current generation and is newer
            // than what is shown. For example, with revision 7 applied, a late revision 5 is
            // dropped.
            if (!closed
                    && projection != null
                    && projection.generation() == generation
                    && projection.revision() > appliedRevision) {
                thumbnails = projection.images();
                view.replaceDocument(projection.document());
                appliedRevision = projection.revision();
            }
            // A projection may have completed while this delivery was scheduled; preserve the latest request.
            if (ready.get() != null && !closed) {
                deliver();
            }
        });
    }

    /**
     * Runs on the parser thread. It first prunes the parse and image caches to what the snapshot
     * still references, then builds rows in two passes.
     */
    private Projection project(
            long gen,
            long rev,
            List<Message> snapshot,
            Set<String> open,
            String reasoning,
            String operations) {
        var ids = new java.util.HashSet<String>();
        snapshot.forEach(message -> ids.add(message.id()));
        cache.keySet().retainAll(ids);
        var imageIds = new java.util.HashSet<String>();
        snapshot.forEach(message -> message.images().forEach(image -> imageIds.add(image.id())));
        decodedImages.keySet().retainAll(imageIds);

        Map<String, List<Message>> groups = new LinkedHashMap<>();
        Map<String, String> messageGroups = new HashMap<>();
        // after maps each group to the message whose rows the fold headers follow. An ASSISTANT
        // message always takes over, and any other non-foldable kind claims it only when it is
        // empty. For example, a group of USER u1, ASSISTANT a1 and ASSISTANT a2 anchors on a2,
        // while a group with only u1 anchors on u1.
        Map<String, String> after = new HashMap<>();
        String turn = "initial";
        for (Message message : snapshot) {
            if (message.kind().equals("USER")) {
                turn = message.id();
            }
            String group = group(message, turn);
            messageGroups.put(message.id(), group);
            if (foldable(message)) {
                groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(message);
            } else if (message.kind().equals("ASSISTANT") || !after.containsKey(group)) {
                after.put(group, message.id());
            }
        }

        var rows = new ArrayList<ChatDocument.Row>();
        var images = new HashMap<String, Image>();
        var rendered = new java.util.HashSet<String>();
        for (Message message : snapshot) {
            if (foldable(message)) {
                continue;
            }
            append(rows, message, images);
            String group = messageGroups.get(message.id());
            if (message.id().equals(after.get(group))) {
                appendGroup(rows, groups.getOrDefault(group, List.of()), group, open, reasoning, operations, images);
                rendered.add(group);
            }
        }
        // Groups with foldable messages but no non-foldable anchor are appended at the end, in
        // first-seen order.
        for (var group : groups.entrySet()) {
            if (!rendered.contains(group.getKey())) {
                appendGroup(rows, group.getValue(), group.getKey(), open, reasoning, operations, images);
            }
        }
        return new Projection(gen, rev, new ChatDocument(rows), Map.copyOf(images));
    }

    private record Projection(
            long generation,
            long revision,
            ChatDocument document,
            Map<String, Image> images) {}

    private static String group(Message message, String fallback) {
        // A blank group id falls back to "turn:" plus the current turn id.
        return message.groupId().isBlank() ? "turn:" + fallback : message.groupId();
    }

    private static boolean foldable(Message message) {
        return message.kind().equals("REASONING") || message.kind().equals("TOOL");
    }

    private void appendGroup(
            List<ChatDocument.Row> rows,
            List<Message> group,
            String id,
            Set<String> open,
            String reasoning,
            String operations,
            Map<String, Image> images) {
        // REASONING folds come before TOOL folds. Each non-empty kind gets one header row whose
        // action value toggles the key in action(). For example, three open reasoning messages
        // give "▾ <label> (3)" followed by their rows.
        for (String kind : List.of("REASONING", "TOOL")) {
            List<Message> matching = group.stream().filter(message -> message.kind().equals(kind)).toList();
            if (matching.isEmpty()) {
                continue;
            }
            String key = id + ":" + kind;
            boolean isOpen = open.contains(key);
            String label = (isOpen ? "▾ " : "▸ ")
                    + (kind.equals("REASONING") ? reasoning : operations)
                    + " (" + matching.size() + ")";
            rows.add(new ChatDocument.Row(
                    "fold:" + key,
                    "fold:" + key,
                    kind,
                    "fold",
                    List.of(ChatDocument.Cell.text(label)),
                    "fold:" + key,
                    ""));
            if (isOpen) {
                for (Message message : matching) {
                    append(rows, message, images);
                }
            }
        }
    }

    private record Parsed(String markdown, List<ChatMarkdown.Block> blocks) {}

    private void append(
            List<ChatDocument.Row> rows, Message message, Map<String, Image> images) {
        // Lets shutdownNow() abort a long projection; submit() swallows the resulting
        // CancellationException.
        if (Thread.currentThread().isInterrupted()) {
            throw new java.util.concurrent.CancellationException();
        }
        int first = rows.size();
        // Only kinds other than USER and ASSISTANT get a separate author row.
        if (!message.kind().equals("USER") && !message.kind().equals("ASSISTANT")) {
            rows.add(new ChatDocument.Row(
                    message.id() + ":author",
                    message.id(),
                    message.kind(),
                    "author",
                    List.of(ChatDocument.Cell.text(message.author())),
                    "",
                    ""));
        }
        Parsed parsed = cache.get(message.id());
        if (parsed == null || !parsed.markdown().equals(message.markdown())) {
            parsed = new Parsed(message.markdown(), parser.parse(message.markdown()));
            cache.put(message.id(), parsed);
        }
        int index = 0;
        for (ChatMarkdown.Block block : parsed.blocks()) {
            rows.add(new ChatDocument.Row(
                    message.id() + ":" + index++,
                    message.id(),
                    message.kind(),
                    block.style(),
                    block.cells(),
                    "",
                    "",
                    block.code()));
        }
        for (ImageAttachment image : message.images()) {
            // Each image id is decoded once, scaled to fit 280×160 with its ratio preserved and
            // smoothing on. A failed decode is left out of the lookup map, but its row is still
            // added.
            Image decoded = decodedImages.computeIfAbsent(
                    image.id(),
                    ignored -> new Image(
                            new java.io.ByteArrayInputStream(image.thumbnail),
                            280.0,
                            160.0,
                            true,
                            true));
            if (!decoded.isError()) {
                images.put(image.id(), decoded);
            }
            rows.add(new ChatDocument.Row(
                    message.id() + ":image:" + image.id(),
                    message.id(),
                    message.kind(),
                    "image",
                    List.of(ChatDocument.Cell.text(image.alt())),
                    "",
                    image.id()));
        }
        // Tags the message's first and last rows; when a message yields a single row, that row
        // gets both tags.
        rows.set(first, rows.get(first).withStyle(rows.get(first).style() + " message-first"));
        int last = rows.size() - 1;
        rows.set(last, rows.get(last).withStyle(rows.get(last).style() + " message-last"));
    }

    private static List<ChatDocument.Run> highlightCode(String text, String languageId) {
        String language = SyntaxHighlighting.language("code." + languageId.toLowerCase(java.util.Locale.ROOT));
        // Unknown languages and texts over 128 Ki characters become one plain "code" run.
        if (language == null || text.length() > 128 * 1024) {
            return List.of(new ChatDocument.Run(text, "code", ""));
        }
        StyleSpans<Collection<String>> spans = SyntaxHighlighting.compute(text, language);
        var runs = new ArrayList<ChatDocument.Run>();
        int offset = 0;
        for (StyleSpan<Collection<String>> span : spans) {
            // Spans are turned into consecutive substrings, with the end clamped to the text
            // length. For example, spans of 3 and 4 over "int x;" give runs of "int" and " x;".
            int end = Math.min(text.length(), offset + span.getLength());
            runs.add(new ChatDocument.Run(
                    text.substring(offset, end),
                    "code " + String.join(" ", span.getStyle()),
                    ""));
            offset = end;
        }
        return runs;
    }

    private void action(String value) {
        if (value.startsWith("fold:")) {
            String key = value.substring("fold:".length());
            // remove() returns false when the key was absent, so the key is added; either way a
            // new projection is scheduled.
            if (!expanded.remove(key)) {
                expanded.add(key);
            }
            schedule();
        } else if (value.startsWith("image:")) {
            imageOpen.accept(value.substring("image:".length()));
        } else if (value.startsWith("copy:")) {
            Message message = messages.get(value.substring("copy:".length()));
            if (message != null) {
                clipboard.accept(message.markdown());
            }
        } else if (value.equals("copy-all")) {
            // Every message becomes its author, a newline and its markdown, and messages are
            // separated by a blank line.
            clipboard.accept(String.join(
                    "\n\n",
                    messages.values().stream().map(message -> message.author() + "\n" + message.markdown()).toList()));
        }
    }

    private void openLink(String value) {
        URI uri = validatedExternalUri(value);
        if (uri == null) {
            status.accept(Texts.text("legacy.java.a0f2b779f8ea463e"));
            return;
        }
        // Validation comes first so that an invalid link always reports a status, even while
        // another launch is running.
        if (!openingLink.compareAndSet(false, true) || closed) {
            return;
        }
        // Browsing runs on the link thread so a slow desktop handler cannot block the JavaFX
        // thread; the flag is released in every outcome.
        links.execute(() -> {
            try {
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                } else {
                    reportLinkFailure();
                }
            } catch (IOException | SecurityException error) {
                reportLinkFailure();
            } finally {
                openingLink.set(false);
            }
        });
    }

    private void reportLinkFailure() {
        Platform.runLater(() -> {
            if (!closed) {
                status.accept(Texts.text("legacy.java.c9d050f4689ed402"));
            }
        });
    }

    /**
     * Accepts only http or https URIs that have a host and no user info; a mailto link or a link
     * with credentials before the host returns null. A null value parses as an empty URI with no
     * scheme and is rejected too.
     */
    static URI validatedExternalUri(String value) {
        try {
            URI uri = URI.create(Objects.requireNonNullElse(value, ""));
            if (("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null
                    && uri.getUserInfo() == null) {
                return uri;
            }
        } catch (IllegalArgumentException ignored) {
            // The caller reports an invalid link with one deterministic status.
        }
        return null;
    }

    private static void requireFx() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Chat view requires the JavaFX thread");
        }
    }

    @Override
    public void close() {
        requireFx();
        if (closed) {
            return;
        }
        // Closing is idempotent, and closed is set first so in-flight parser and link callbacks
        // drop their results. shutdownNow() interrupts the parser thread, which append() turns
        // into a cancellation.
        closed = true;
        generation += 1;
        flush.stop();
        parserExecutor.shutdownNow();
        links.shutdownNow();
        messages.clear();
        expanded.clear();
        ready.set(null);
        thumbnails = Map.of();
        view.close();
    }
}
