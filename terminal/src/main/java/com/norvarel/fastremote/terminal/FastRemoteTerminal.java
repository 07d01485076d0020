/*
 * Wraps a JediTermFX terminal widget as a JavaFX node that is driven by an SSH PTY connection,
 * with preferences, shortcuts, context-menu entries and colour schemes supplied through one shared
 * settings object. A terminal is built first; connect then attaches a single connection, sends
 * keyboard input through a gateway, and reads output through a connector that also feeds a
 * working-directory parser, after which it starts the widget. The settings object holds volatile
 * preference and shortcut snapshots that the widget, panel and palette read when asked.
 * applyPreferences therefore swaps the snapshot, remaps default colours that are already drawn,
 * and refreshes the font, size and cursor. Text sent with sendInput is written by one static
 * single-thread executor that every terminal shares, while the widget's own background work runs
 * on daemon threads from a small executor manager. close runs only once, and afterwards the
 * terminal refuses a new connection, input, and preference or shortcut changes.
 */
package com.norvarel.fastremote.terminal;

import com.techsenger.jeditermfx.core.Color;
import com.techsenger.jeditermfx.core.CursorShape;
import com.techsenger.jeditermfx.core.HyperlinkStyle;
import com.techsenger.jeditermfx.core.TerminalColor;
import com.techsenger.jeditermfx.core.TerminalExecutorServiceManager;
import com.techsenger.jeditermfx.core.TextStyle;
import com.techsenger.jeditermfx.core.emulator.ColorPalette;
import com.techsenger.jeditermfx.core.model.CharBuffer;
import com.techsenger.jeditermfx.core.model.StyleState;
import com.techsenger.jeditermfx.core.model.TerminalLine;
import com.techsenger.jeditermfx.core.model.TerminalTextBuffer;
import com.techsenger.jeditermfx.core.model.hyperlinks.LinkInfo;
import com.techsenger.jeditermfx.core.model.hyperlinks.LinkResult;
import com.techsenger.jeditermfx.core.model.hyperlinks.LinkResultItem;
import com.techsenger.jeditermfx.core.util.CharUtils;
import com.techsenger.jeditermfx.ui.DefaultHyperlinkFilter;
import com.techsenger.jeditermfx.ui.FxFontMetrics;
import com.techsenger.jeditermfx.ui.JediTermFxWidget;
import com.techsenger.jeditermfx.ui.TerminalActionPresentation;
import com.techsenger.jeditermfx.ui.TerminalActionProvider;
import com.techsenger.jeditermfx.ui.TerminalContextMenuEntry;
import com.techsenger.jeditermfx.ui.TerminalPanel;
import com.techsenger.jeditermfx.ui.settings.DefaultSettingsProvider;
import com.techsenger.jeditermfx.ui.settings.SettingsProvider;
import com.norvarel.fastremote.domain.settings.TerminalColorPalette;
import com.norvarel.fastremote.domain.settings.TerminalColorScheme;
import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.domain.settings.TerminalShortcutSettings;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.domain.terminal.TerminalTermination;
import com.norvarel.fastremote.i18n.Texts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.text.Font;

import org.jetbrains.annotations.NotNull;

/**
 * Owns the widget and, once connect succeeds, the connection; close closes the widget and drops
 * the connection reference.
 */
public final class FastRemoteTerminal implements AutoCloseable {

    /**
     * Exactly one of the two scroll-bar style classes is present at a time, because
     * applyScrollBarTheme removes both before adding one.
     */
    private static final String LIGHT_SCROLL_BAR_STYLE_CLASS = "terminal-scroll-light";

    private static final String DARK_SCROLL_BAR_STYLE_CLASS = "terminal-scroll-dark";

    /**
     * Built once in the constructor and also used for preference remapping, find control and size
     * queries.
     */
    private final BoundedJediTermFxWidget widget;

    private final FastRemoteTerminalSettings settings;

    /** Shell family detected from terminal output. */
    public enum DetectedShellFamily {
        /**
         * These constants must match the parser's family names one for one. connect converts by
         * name with valueOf, so a parser family missing here throws IllegalArgumentException
         * inside that callback.
         */
        UNKNOWN, POSIX, POWERSHELL, COMMAND_PROMPT
    }

    /**
     * A terminal context-menu entry with a FastRemote callback and enabled-state predicate.
     * */
    public sealed interface ContextMenuAction permits ContextMenuAction.Item, ContextMenuAction.Submenu {
        String label();

        BooleanSupplier enabled();

        /**
         * @param label text displayed in the context menu; guaranteed to be stripped and non-blank
         * @param callback action executed when the item is clicked; guaranteed to be non-null
         * @param enabled state evaluated before the menu is displayed; guaranteed to be non-null
         */
        record Item(String label, Runnable callback, BooleanSupplier enabled) implements ContextMenuAction {
            /**
             * Creates an item after checking its display label, callback, and enabled-state callback.
             *
             * @param label text displayed in the context menu; must not be {@code null}; must not be
             *              blank after {@link String#strip()}; stored as the stripped value
             * @param callback action executed when the item is clicked; must not be {@code null}
             * @param enabled state evaluated before the menu is displayed; must not be {@code null}
             * @throws NullPointerException if any argument is {@code null}
             * @throws IllegalArgumentException if {@code label} is blank
             */
            public Item {
                label = requireContextMenuLabel(label);
                Objects.requireNonNull(callback, "callback");
                Objects.requireNonNull(enabled, "enabled");
            }
        }

        /**
         * @param label text displayed in the context menu; guaranteed to be stripped and non-blank
         * @param children child context-menu entries; guaranteed to be non-null and immutable
         * @param enabled state evaluated before the menu is displayed; guaranteed to be non-null
         */
        record Submenu(String label, List<ContextMenuAction> children, BooleanSupplier enabled)
                implements ContextMenuAction {
            /**
             * Creates a submenu after checking its label, children, and enabled-state callback.
             *
             * <p>The child list is copied so later external mutation does not affect the menu.</p>
             *
             * @param label text displayed in the context menu; must not be {@code null}; must not be
             *              blank after {@link String#strip()}; stored as the stripped value
             * @param children child context-menu entries; must not be {@code null}; must not contain
             *                 {@code null}; copied into an immutable list
             * @param enabled state evaluated before the menu is displayed; must not be {@code null}
             * @throws NullPointerException if an argument or child entry is {@code null}
             * @throws IllegalArgumentException if {@code label} is blank
             */
            public Submenu {
                label = requireContextMenuLabel(label);
                children = List.copyOf(Objects.requireNonNull(children, "children"));
                Objects.requireNonNull(enabled, "enabled");
            }
        }

        /**
         * Stripping happens before the blank check, so "  Copy " is stored as "Copy", while "   "
         * becomes empty and is rejected.
         */
        private static String requireContextMenuLabel(String label) {
            var value = Objects.requireNonNull(label, "label").strip();
            if (value.isEmpty()) {
                throw new IllegalArgumentException("label must not be blank");
            }
            return value;
        }
    }

    /**
     * Set once by close. connect, sendInput, setInputEnabled, applyPreferences and
     * applyKeyboardShortcuts all check it and refuse or ignore work once it is set.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Completed only by the connection's termination callback registered in connect, so a terminal
     * that is never connected never completes it.
     */
    private final CompletableFuture<TerminalTermination> termination = new CompletableFuture<>();

    /**
     * Assigned once by connect and cleared by close. sendInput treats null as having no usable
     * connection.
     */
    private TerminalConnection connection;

    /**
     * Created in connect around the connection's output stream, so it is null until a connection
     * exists.
     */
    private TerminalInputGateway inputGateway;

    /**
     * Created in connect and handed to the widget before the widget starts.
     */
    private TerminalConnectionTtyConnector ttyConnector;

    /**
     * Running total that the connector's byte callback increases through addAndGet for each chunk
     * it reports.
     */
    private final AtomicLong receivedBytes = new AtomicLong();

    /**
     * Running total that the input gateway increases through addAndGet after it writes bytes.
     */
    private final AtomicLong sentBytes = new AtomicLong();

    /**
     * Keeps the last reported directory so that a listener registered later receives it straight
     * away.
     */
    private final AtomicReference<String> latestWorkingDirectory = new AtomicReference<>();

    /**
     * Stays UNKNOWN until the parser reports a family, and afterwards holds the most recent one.
     */
    private final AtomicReference<DetectedShellFamily> latestShellFamily =
            new AtomicReference<>(DetectedShellFamily.UNKNOWN);

    /**
     * Starts as a no-op and is reset to one by close, so directory reports that arrive late after
     * closing go nowhere.
     */
    private volatile Consumer<String> workingDirectoryListener = ignored -> {
    };

    /**
     * One worker with a 64-slot queue and an abort policy allows at most 65 pending writes, one
     * running and 64 queued; the next submit throws RejectedExecutionException. Because the
     * executor is static and single-threaded, writes from every terminal run one at a time, in
     * submission order.
     */
    private static final ThreadPoolExecutor INPUT_EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64),
            Thread.ofPlatform()
                    .name("fastremote-terminal-input-", 0)
                    .daemon(true)
                    .factory(),
            new ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets the single worker thread end after 30 seconds idle; the executor starts a new one
        // on the next submit.
        INPUT_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Creates a terminal with the default FastRemote terminal preferences but without an SSH
     * connection.
     */
    public FastRemoteTerminal() {
        // Delegates with the default preference snapshot and, through the next constructor, a
        // no-op menu hook.
        this(TerminalPreferences.defaults());
    }

    /**
     * Creates a terminal from an immutable preference snapshot.
     *
     * <p>The terminal is created before any SSH session exists. {@link #connect(TerminalConnection)}
     * later associates it with a ready shell channel.</p>
     *
     * @param preferences terminal preferences
     */
    public FastRemoteTerminal(TerminalPreferences preferences) {
        // The no-op hook leaves every context menu exactly as the panel builds it.
        this(preferences, (menu, owner) -> {
        });
    }

    /**
     * Creates a terminal with an application-specific menu preparation hook.
     *
     * @param preferences      terminal preferences
     * @param menuPreparation callback that prepares each terminal context menu
     */
    public FastRemoteTerminal(TerminalPreferences preferences,
                              BiConsumer<ContextMenu, Node> menuPreparation) {
        // Bundled fonts are registered before the settings and widget are created; the font
        // lookups in the settings go through the same registry.
        BundledFontRegistry.load();
        this.settings = new FastRemoteTerminalSettings(preferences);
        // The hook is set on the settings rather than on the panel, because the panel reaches it
        // through prepareContextMenu each time a menu is built.
        settings.menuPreparation = Objects.requireNonNull(menuPreparation, "menuPreparation");
        this.widget = new BoundedJediTermFxWidget(settings);
        widget.getPane().getStyleClass().add("fastremote-terminal-surface");
        // Tags the scroll bar for the initial scheme; applyPreferences calls this again whenever
        // the scheme changes.
        applyScrollBarTheme(preferences);
        var hyperlinks = new DefaultHyperlinkFilter();
        // jeditermfx 1.0.0 follows every clicked link, so each link navigates only while the
        // preference allows it.
        widget.addHyperlinkFilter(line -> {
            var links = hyperlinks.apply(line);
            // A null result means the line has no links and passes straight through. Each link
            // keeps its offsets but gets a new LinkInfo that reads the preference at click time,
            // so turning the option on or off takes effect without rebuilding any links.
            return links == null ? null : new LinkResult(links.getItems().stream()
                    .map(link -> new LinkResultItem(link.getStartOffset(), link.getEndOffset(), new LinkInfo(() -> {
                        if (settings.openHyperlinksOnClick()) {
                            link.getLinkInfo().navigate();
                        }
                    })))
                    .toList());
        });
        // Starts the panel with the shape derived from the preferences, because the widget is
        // built from the settings alone.
        widget.getTerminalPanel().setCursorShape(cursorShape(preferences));
    }

    /**
     * Returns the terminal JavaFX node.
     *
     * @return the terminal pane that should be inserted into the workspace
     */
    public Node node() {
        return widget.getPane();
    }

    /**
     * Returns the node that should receive keyboard focus for the terminal.
     */
    public Node focusTarget() {
        // connect requests focus on this canvas once the widget has started.
        return widget.getTerminalPanel().getCanvas();
    }

    /**
     * Connects the terminal to an SSH PTY channel.
     *
     * <p>The method starts JediTermFX after the connection exists. A terminal cannot be reconnected after it has closed.</p>
     *
     * @param terminalConnection SSH PTY terminal connection
     */
    public void connect(TerminalConnection terminalConnection) {
        // The check runs before any state changes, so a null argument leaves the terminal
        // untouched.
        Objects.requireNonNull(terminalConnection, "terminalConnection");
        if (closed.get()) {
            // The terminal takes ownership of the connection it is given, so a rejected connection
            // is closed before the exception is thrown rather than left open.
            terminalConnection.close();
            throw new IllegalStateException("Terminal has already been closed");
        }
        if (connection != null) {
            terminalConnection.close();
            throw new IllegalStateException("Terminal already has a connection");
        }
        // Storing the connection first means a second call made after this point fails the check
        // above.
        this.connection = terminalConnection;
        // Each byte count the gateway reports is added to sentBytes, which is how the sent total
        // grows.
        inputGateway = new TerminalInputGateway(terminalConnection.output(), sentBytes::addAndGet);
        // Maps the connection's outcome onto this terminal's future. A failure or a null result
        // both become TerminalTermination.disconnected(), so callers always receive a non-null
        // value.
        terminalConnection.termination().whenComplete((result, failure) ->
                termination.complete(failure == null && result != null
                        ? result
                        : TerminalTermination.disconnected()));
        // The connector passes received byte counts to receivedBytes and each chunk to the parser.
        // The parser reports directories to handleWorkingDirectory and shell families, converted
        // by name, to latestShellFamily.
        ttyConnector = new TerminalConnectionTtyConnector(
                terminalConnection,
                inputGateway,
                ignored -> { },
                receivedBytes::addAndGet,
                new RemoteWorkingDirectoryParser(
                        this::handleWorkingDirectory,
                        family -> latestShellFamily.set(
                                DetectedShellFamily.valueOf(family.name())))::accept);
        // The connector must be set before start, because start begins reading through it.
        widget.setTtyConnector(ttyConnector);
        widget.start();
        focusTarget().requestFocus();
    }

    /**
     * Sends raw terminal input to the SSH shell.
     *
     * @param text UTF-8 input text; must not be {@code null}
     * @return a future completed after the bytes have been written to the connection
     */
    public CompletionStage<Void> sendInput(String text) {
        // Reaching this check means a null argument fails before any encoding or state checks.
        Objects.requireNonNull(text, "text");
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        // The limit applies to the UTF-8 bytes, not the characters. For example, 100,000
        // three-byte characters encode to 300,000 bytes, which exceeds 262,144 and fails with a
        // localized message.
        if (bytes.length > 256 * 1_024) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    Texts.text("legacy.java.02d50a580b6eb290")));
        }
        // Fails the same way before connect, after close, and when the connection reports itself
        // closed; nothing is queued in any of these cases.
        if (closed.get() || connection == null || !connection.isOpen()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    Texts.text("legacy.java.a1fbb9276380785f")));
        }
        var result = new CompletableFuture<Void>();
        try {
            // The write runs on the shared input thread, so the caller's thread never blocks on
            // the socket; an IOException from the gateway fails the returned future.
            INPUT_EXECUTOR.execute(() -> {
                try {
                    inputGateway.write(bytes);
                    result.complete(null);
                } catch (IOException exception) {
                    result.completeExceptionally(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            // A full queue, or a rejection for any other reason, becomes a failed future instead
            // of an exception thrown to the caller.
            result.completeExceptionally(new IllegalStateException(Texts.text("legacy.java.97613400767db075"), exception));
        }
        return result;
    }

    /**
     * Completes when the terminal connection closes or fails.
     */
    public CompletionStage<TerminalTermination> termination() {
        return termination;
    }

    /**
     * Enables or disables terminal input without changing the renderer state.
     *
     * @param enabled {@code true} when keyboard and pasted input may be sent
     */
    public void setInputEnabled(boolean enabled) {
        // Before connect there is no gateway, so the call is dropped rather than remembered, and a
        // later connect starts with the gateway's own default.
        if (!closed.get() && inputGateway != null) {
            inputGateway.setInputEnabled(enabled);
        }
    }

    /** Returns received SSH bytes observed by this terminal. */
    public long receivedBytes() {
        return receivedBytes.get();
    }

    /** Returns sent bytes submitted by this terminal. */
    public long sentBytes() {
        return sentBytes.get();
    }

    /** Registers the only current-working-directory listener. */
    public void setWorkingDirectoryListener(Consumer<String> listener) {
        // Replaying the stored value means registering after the first report does not miss the
        // current directory.
        this.workingDirectoryListener = Objects.requireNonNull(listener, "listener");
        var current = latestWorkingDirectory.get();
        if (current != null) {
            listener.accept(current);
        }
    }

    /**
     * Returns the session-local shell family reported by the working-directory parser.
     *
     * @return detected family, or {@link DetectedShellFamily#UNKNOWN} before any family is detected
     */
    public DetectedShellFamily detectedShellFamily() {
        return latestShellFamily.get();
    }

    private void handleWorkingDirectory(String value) {
        // The value is stored before the listener is notified, so a listener swapped in at the
        // same time still gets it through the replay.
        latestWorkingDirectory.set(value);
        workingDirectoryListener.accept(value);
    }

    /**
     * Applies terminal preferences to the live terminal.
     *
     * @param preferences new immutable terminal preference snapshot
     */
    public void applyPreferences(TerminalPreferences preferences) {
        Objects.requireNonNull(preferences, "preferences");
        if (closed.get()) {
            return;
        }
        // The previous snapshot must be read before update, because the widget needs both the old
        // and new default colours to remap text that is already drawn.
        var previous = settings.preferences();
        settings.update(preferences);
        widget.applyPreferences(previous, preferences);
        applyScrollBarTheme(preferences);
    }

    private void applyScrollBarTheme(TerminalPreferences preferences) {
        var styles = widget.getTerminalPanel().getScrollBar().getStyleClass();
        // Removing both classes before adding one keeps exactly one present, whatever the earlier
        // scheme was.
        styles.removeAll(LIGHT_SCROLL_BAR_STYLE_CLASS, DARK_SCROLL_BAR_STYLE_CLASS);
        styles.add(FastRemoteTerminalSettings.usesLightChrome(preferences)
                ? LIGHT_SCROLL_BAR_STYLE_CLASS : DARK_SCROLL_BAR_STYLE_CLASS);
    }

    /**
     * Applies terminal keyboard shortcuts to the retained JediTermFX actions.
     *
     * <p>The copy, paste and find shortcuts are parsed as JavaFX key combinations before
     * they replace the current shortcuts.</p>
     *
     * @param shortcuts complete immutable shortcut snapshot
     */
    public void applyKeyboardShortcuts(TerminalShortcutSettings shortcuts) {
        Objects.requireNonNull(shortcuts, "shortcuts");
        if (!closed.get()) {
            // updateShortcuts parses all three strings first, so an unparsable one throws before
            // the stored snapshot is replaced.
            settings.updateShortcuts(shortcuts);
        }
    }

    /**
     * Replaces the terminal context-menu entries.
     *
     * <p>The supplier is queried each time the terminal requests its context-menu entries.</p>
     *
     * @param items supplier returning the current context-menu tree; must not be {@code null}
     */
    public void setContextMenuItems(Supplier<List<ContextMenuAction>> items) {
        // Unlike the other setters this one has no closed check. It only replaces the supplier,
        // which is called again each time a menu is built.
        settings.setContextMenuItems(items);
    }

    TerminalPreferences currentPreferences() {
        return settings.preferences();
    }

    int initialColumns() {
        // Reports the emulator's width at call time, which starts from the preference's initial
        // columns.
        return widget.initialColumns();
    }

    int initialRows() {
        return widget.initialRows();
    }

    TextStyle defaultStyle() {
        return settings.getDefaultStyle();
    }

    Font terminalFont() {
        return settings.getTerminalFont();
    }

    int caretBlinkingMs() {
        return settings.caretBlinkingMs();
    }

    CursorShape configuredCursorShape() {
        // Derived from the current preference snapshot, not read back from the panel.
        return cursorShape(settings.preferences());
    }

    List<String> scrollBarStyleClasses() {
        // Returns a copy, so the caller cannot change the scroll bar's classes through it.
        return List.copyOf(widget.getTerminalPanel().getScrollBar().getStyleClass());
    }

    void showFind() {
        widget.showBuiltInFindComponent();
    }

    void hideFind() {
        widget.hideBuiltInFindComponent();
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call proceed, so a repeated close does nothing.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The listener is replaced before the widget closes, so parser reports that arrive during
        // shutdown are not delivered.
        workingDirectoryListener = ignored -> {
        };
        widget.close();
        // Clearing the reference means any later connect is still refused by the closed check
        // rather than by this field.
        connection = null;
    }

    private static final class BoundedJediTermFxWidget extends JediTermFxWidget {

        /**
         * The initial grid size comes from the preference snapshot that is current when the widget
         * is built.
         */
        private BoundedJediTermFxWidget(FastRemoteTerminalSettings settings) {
            super(settings.preferences().initialColumns(),
                    settings.preferences().initialRows(),
                    settings);
        }

        /**
         * Invokes the first action with a null event; this depends on Find being first in the
         * widget's action list.
         */
        private void showBuiltInFindComponent() {
            // The widget's only action is Find.
            getActions().getFirst().actionPerformed(null);
        }

        /**
         * A pane with one child has no find bar showing, so no Escape event is fired in that case.
         */
        private void hideBuiltInFindComponent() {
            // jeditermfx 1.0.0 hides its find bar, the pane's second child, on Escape.
            if (getPane().getChildren().size() > 1) {
                getPane().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            }
        }

        private int initialColumns() {
            // Reads the emulator's current width, which may differ from the preference once the
            // view is resized.
            return myTerminal.getTerminalWidth();
        }

        private int initialRows() {
            // Reads the emulator's current height in rows, which may likewise differ from the
            // preference.
            return myTerminal.getTerminalHeight();
        }

        @Override
        protected TerminalPanel createTerminalPanel(@NotNull SettingsProvider settings,
                                                    @NotNull StyleState styleState,
                                                    @NotNull TerminalTextBuffer textBuffer) {
            // Every panel is a RefreshableTerminalPanel, which the cast in applyPreferences relies
            // on.
            return new RefreshableTerminalPanel(settings, styleState, textBuffer);
        }

        private void applyPreferences(TerminalPreferences previous, TerminalPreferences current) {
            var styleState = myTerminal.getStyleState();
            var previousDefault = FastRemoteTerminalSettings.defaultStyle(previous);
            var currentDefault = FastRemoteTerminalSettings.defaultStyle(current);
            var currentStyle = styleState.getCurrent();
            // The new default must be in place before the current style is remapped, so that text
            // written afterwards uses the new colours.
            styleState.setDefaultStyle(currentDefault);
            // Only colours equal to the old default are swapped, so explicit colours in the
            // current style are kept.
            styleState.setCurrent(remapDefaultColors(currentStyle, previousDefault, currentDefault));
            // Repaints text that is already on screen and in scrollback; without this, lines drawn
            // under the old scheme would keep their old default colours.
            remapBufferDefaults(myTerminal.getTerminalTextBuffer(), previousDefault, currentDefault);
            var panel = (RefreshableTerminalPanel) getTerminalPanel();
            // Runs after the style changes so that font size and line spacing from the new
            // preferences are measured again before the repaint.
            panel.refreshFontAndSize();
            panel.setCursorShape(FastRemoteTerminal.cursorShape(current));
            panel.repaint();
        }

        private static void remapBufferDefaults(TerminalTextBuffer buffer,
                                                TextStyle previousDefault,
                                                TextStyle currentDefault) {
            // The buffer lock is held for the whole walk so that no output is written into a line
            // while it is being rewritten.
            buffer.lock();
            try {
                // Rows run from minus the history count up to the screen height minus one,
                // covering scrollback as well as the visible screen. For example, 3 history lines
                // and 24 rows give rows -3 through 23.
                for (int row = -buffer.getHistoryLinesCount(); row < buffer.getHeight(); row++) {
                    var line = buffer.getLine(row);
                    var text = line.getText();
                    int column = 0;
                    while (column < text.length()) {
                        var previousStyle = line.getStyleAt(column);
                        int end = column + 1;
                        // Groups each run of identical style, so a line whose 80 characters all
                        // share one style is handled as a single chunk.
                        while (end < text.length() && Objects.equals(previousStyle, line.getStyleAt(end))) {
                            end++;
                        }
                        var currentStyle = remapDefaultColors(previousStyle, previousDefault, currentDefault);
                        // Runs whose style is unchanged are skipped, so lines with only explicit
                        // colours are not written at all.
                        if (!Objects.equals(previousStyle, currentStyle)) {
                            // Rewrites the same characters with the new style, leaving the text
                            // itself unchanged.
                            var chunk = new CharBuffer(text.substring(column, end).toCharArray(), 0, end - column);
                            line.writeString(column, chunk, currentStyle);
                        }
                        column = end;
                    }
                }
            } finally {
                buffer.unlock();
            }
        }

        private static TextStyle remapDefaultColors(TextStyle style,
                                                    TextStyle previousDefault,
                                                    TextStyle currentDefault) {
            // Cells with no style stay without one.
            if (style == null) {
                return null;
            }
            var builder = style.toBuilder();
            boolean changed = false;
            // Foreground and background are checked separately, so a style with default foreground
            // and an explicit background keeps that background.
            if (Objects.equals(style.getForeground(), previousDefault.getForeground())) {
                builder.setForeground(currentDefault.getForeground());
                changed = true;
            }
            if (Objects.equals(style.getBackground(), previousDefault.getBackground())) {
                builder.setBackground(currentDefault.getBackground());
                changed = true;
            }
            // Returns the original instance when nothing matched, so the caller can compare it
            // with equals and skip the write.
            return changed ? builder.build() : style;
        }

        @Override
        protected @NotNull TerminalExecutorServiceManager createExecutorServiceManager() {
            // The widget's background tasks run on the daemon threads from this manager.
            return new BoundedTerminalExecutorServiceManager();
        }
    }

    private static final class RefreshableTerminalPanel extends TerminalPanel {

        private final FastRemoteTerminalSettings settings;

        private RefreshableTerminalPanel(SettingsProvider settings, StyleState styleState,
                                         TerminalTextBuffer textBuffer) {
            super(settings, textBuffer, styleState);
            // The cast throws ClassCastException if any SettingsProvider other than
            // FastRemoteTerminalSettings is passed in.
            this.settings = (FastRemoteTerminalSettings) settings;
        }

        private void refreshFontAndSize() {
            reinitFontAndResize();
        }

        @Override
        public void setCursorShape(CursorShape cursorShape) {
            // A null request falls back to the shape derived from the current preferences instead
            // of passing null to the library.
            super.setCursorShape(cursorShape == null ? FastRemoteTerminal.cursorShape(settings.preferences()) : cursorShape);
        }

        /**
         * The settings' context-menu entries, style and preparation hook apply here, since
         * jeditermfx 1.0.0 builds the menu only from its own actions.
         */
        @Override
        protected @NotNull ContextMenu createPopupMenu(@NotNull TerminalActionProvider actionProvider) {
            var menu = super.createPopupMenu(actionProvider);
            var entries = settings.getContextMenuEntries();
            // The separator is added only when there are application entries, so an empty supplier
            // leaves the library menu unchanged.
            if (!entries.isEmpty()) {
                menu.getItems().add(new SeparatorMenuItem());
            }
            entries.forEach(entry -> menu.getItems().add(menuItem(entry)));
            // Style classes are computed for each menu, so the light or dark class follows the
            // current scheme.
            menu.getStyleClass().addAll(settings.getContextMenuStyleClasses());
            menu.setStyle(settings.getContextMenuStyle());
            menu.setAutoHide(settings.isContextMenuAutoHide());
            // The hook runs last, after all items, classes and styles are set, with the canvas as
            // its owner node.
            settings.prepareContextMenu(menu, getCanvas());
            return menu;
        }

        private static MenuItem menuItem(TerminalContextMenuEntry entry) {
            // Converts entries recursively, so submenus at any depth become nested Menu items.
            var item = switch (entry) {
                case TerminalContextMenuEntry.Action action -> {
                    var actionItem = new MenuItem(action.label());
                    actionItem.setOnAction(_ -> action.callback().run());
                    yield actionItem;
                }
                case TerminalContextMenuEntry.Submenu submenu -> {
                    var submenuItem = new Menu(submenu.label());
                    submenu.children().forEach(child -> submenuItem.getItems().add(menuItem(child)));
                    yield submenuItem;
                }
            };
            // The enabled state is read each time the menu is built.
            item.setDisable(!entry.enabled().getAsBoolean());
            return item;
        }

        /**
         * jeditermfx 1.0.0 draws every character in the terminal font: wide characters and
         * scripts other than Latin take the settings' fallback family for their code point.
         */
        @Override
        protected @NotNull Font getFontToDisplay(char[] text, int start, int end, @NotNull TextStyle style) {
            var font = super.getFontToDisplay(text, start, end, style);
            // Only the first code point of the run is examined, and a surrogate pair at the start
            // is combined into a single code point.
            int codePoint = Character.codePointAt(text, start, end);
            // COMMON and INHERITED count as Latin, so digits, punctuation and combining marks stay
            // in the terminal font.
            boolean latin = switch (Character.UnicodeScript.of(codePoint)) {
                case COMMON, INHERITED, LATIN -> true;
                default -> false;
            };
            // A single-width Latin letter such as 'A' keeps the primary font. A character whose
            // script is not Latin, Common or Inherited, or one that is double width, gets the
            // fallback family for its code point at the same size.
            return latin && !CharUtils.isDoubleWidthCharacter(codePoint, false)
                    ? font
                    : Font.font(settings.getTerminalFallbackFontFamily(codePoint), font.getSize());
        }
    }

    /**
     * The widget and panel query this provider for every preference-dependent value, and each
     * getter reads the snapshot that is current at that moment.
     */
    static final class FastRemoteTerminalSettings extends DefaultSettingsProvider {

        /**
         * Callback that prepares each terminal context menu.
         */
        private BiConsumer<ContextMenu, Node> menuPreparation = (menu, owner) -> {
        };

        /**
         * Caps the scrollback that the widget keeps at 10,000 lines.
         */
        private static final int MAX_SCROLLBACK_LINES = 10_000;
        private static final String APPLICATION_CONTEXT_MENU_STYLE_CLASS = "application-context-menu";
        private static final String DARK_CONTEXT_MENU_STYLE_CLASS = "terminal-context-dark";
        private static final String LIGHT_CONTEXT_MENU_STYLE_CLASS = "terminal-context-light";

        public void prepareContextMenu(ContextMenu menu, Node owner) {
            menuPreparation.accept(menu, owner);
        }

        /**
         * The snapshot fields are volatile, so a replacement made on one thread is seen by getters
         * called on the terminal's other threads.
         */
        private volatile TerminalPreferences preferences;
        /**
         * Stays null until applyKeyboardShortcuts is called; until then the copy, paste and find
         * actions keep the library's key combinations.
         */
        private volatile TerminalShortcutSettings shortcuts;
        /**
         * Starts with no entries, so menus contain only the library actions until a supplier is
         * set.
         */
        private volatile Supplier<List<ContextMenuAction>> contextMenuItems = List::of;

        FastRemoteTerminalSettings(TerminalPreferences preferences) {
            this.preferences = Objects.requireNonNull(preferences, "preferences");
        }

        private TerminalPreferences preferences() {
            return preferences;
        }

        private void update(TerminalPreferences preferences) {
            this.preferences = Objects.requireNonNull(preferences, "preferences");
        }

        void updateShortcuts(TerminalShortcutSettings shortcuts) {
            // The parsed results are discarded; parsing here only makes an unparsable string throw
            // before the snapshot is replaced.
            KeyCombination.valueOf(shortcuts.copy());
            KeyCombination.valueOf(shortcuts.paste());
            KeyCombination.valueOf(shortcuts.find());
            this.shortcuts = shortcuts;
        }

        void setContextMenuItems(Supplier<List<ContextMenuAction>> items) {
            this.contextMenuItems = Objects.requireNonNull(items, "items");
        }

        public @NotNull List<TerminalContextMenuEntry> getContextMenuEntries() {
            // The supplier is called and converted on every request, so the entries follow
            // whatever state the supplier reads.
            return contextMenuItems.get().stream().map(FastRemoteTerminalSettings::toJediEntry).toList();
        }

        private static TerminalContextMenuEntry toJediEntry(ContextMenuAction entry) {
            // The interface is sealed to Item and Submenu, so anything that is not an Item is
            // treated as a Submenu.
            if (entry instanceof ContextMenuAction.Item item) {
                return new TerminalContextMenuEntry.Action(item.label(), item.callback(), item.enabled());
            }
            var submenu = (ContextMenuAction.Submenu) entry;
            return new TerminalContextMenuEntry.Submenu(
                    submenu.label(),
                    submenu.children().stream().map(FastRemoteTerminalSettings::toJediEntry).toList(),
                    submenu.enabled());
        }

        @Override
        public int getBufferMaxLinesCount() {
            return MAX_SCROLLBACK_LINES;
        }

        public @NotNull List<String> getContextMenuStyleClasses() {
            // The application class is always present, and a second class is added for the current
            // light or dark scheme.
            return List.of(
                    APPLICATION_CONTEXT_MENU_STYLE_CLASS,
                    usesLightChrome(preferences()) ? LIGHT_CONTEXT_MENU_STYLE_CLASS
                            : DARK_CONTEXT_MENU_STYLE_CLASS);
        }

        public @NotNull String getContextMenuStyle() {
            // Escapes single quotes because the family name is placed inside a quoted CSS string;
            // a family named O'Font becomes 'O\'Font'.
            var fontFamily = BundledFontRegistry.harmonyFamily().replace("'", "\\'");
            return "-fx-font-family: '" + fontFamily + "';";
        }

        public boolean isContextMenuAutoHide() {
            // Returns false only when os.name contains "linux" in any case; a missing property
            // reads as empty and gives true.
            return !System.getProperty("os.name", "")
                    .toLowerCase(Locale.ROOT)
                    .contains("linux");
        }

        private static boolean usesLightChrome(TerminalPreferences preferences) {
            return switch (preferences.colorScheme()) {
                case FAST_LIGHT -> true;
                case FAST_DARK, SOLARIZED_DARK -> false;
                // CUSTOM requires a custom palette, and orElseThrow throws when none is set. For
                // CUSTOM, the choice depends on the brightness of the palette's background.
                case CUSTOM -> {
                    int background = preferences.customColorPalette()
                            .orElseThrow()
                            .background();
                    yield isLight(background);
                }
            };
        }

        private static boolean isLight(int rgb) {
            // The int holds 0xRRGGBB, so red is bits 16 to 23, green bits 8 to 15 and blue bits 0
            // to 7.
            double red = linearRgb((rgb >> 16) & 0xFF);
            double green = linearRgb((rgb >> 8) & 0xFF);
            double blue = linearRgb(rgb & 0xFF);
            // Weights the linear channels into relative luminance. For 0x808080, each channel is
            // about 0.216, so the result is about 0.216, which is dark. 0xFFFFFF gives 1.0, which
            // is light. Greys above roughly 179 per channel pass the 0.45 threshold.
            double luminance = 0.2126 * red + 0.7152 * green + 0.0722 * blue;
            return luminance > 0.45;
        }

        private static double linearRgb(int component) {
            double value = component / 255.0;
            // Converts an 8-bit sRGB value to linear light. Values up to 0.04045 are divided by
            // 12.92, and the rest use the power curve; for example, 128 becomes about 0.216.
            return value <= 0.04045 ? value / 12.92
                    : Math.pow((value + 0.055) / 1.055, 2.4);
        }

        public boolean openHyperlinksOnClick() {
            // Read by the hyperlink wrapper at click time, so a change applies to links that are
            // already on screen.
            return preferences.openHyperlinksOnClick();
        }

        @Override
        public HyperlinkStyle.HighlightMode getHyperlinkHighlightingMode() {
            // With hover highlighting off, links keep their original colour and are never
            // highlighted.
            return preferences.highlightHyperlinksOnHover()
                    ? HyperlinkStyle.HighlightMode.HOVER_WITH_BOTH_COLORS
                    : HyperlinkStyle.HighlightMode.NEVER_WITH_ORIGINAL_COLOR;
        }

        @Override
        public @NotNull TerminalColor getDefaultForeground() {
            return defaultStyle(preferences).getForeground();
        }

        @Override
        public @NotNull TerminalColor getDefaultBackground() {
            return defaultStyle(preferences).getBackground();
        }

        @Override
        public @NotNull TextStyle getDefaultStyle() {
            return defaultStyle(preferences);
        }

        @Override
        public Font getTerminalFont() {
            // Reads the snapshot once so that family and size come from the same preferences, even
            // if update runs at the same time.
            var snapshot = preferences;
            return BundledFontRegistry.terminalPrimaryFont(
                    snapshot.fontFamily(), snapshot.fontSize());
        }

        public Font getTerminalFallbackFont() {
            // Uses the same size as the primary font, so fallback glyphs line up with the grid.
            return BundledFontRegistry.harmonyFont(preferences.fontSize());
        }

        public String getTerminalFallbackFontFamily(int codePoint) {
            return BundledFontRegistry.terminalFallbackFamily(codePoint);
        }

        public double getExtraLineSpacing() {
            return preferences.textAppearance().lineSpacing();
        }

        /** jeditermfx 1.0.0 scales the line height, so the extra pixels become a factor. */
        @Override
        public float getLineSpacing() {
            // Turns extra pixels into a multiplier using the height of "W" in the terminal font.
            // For example, 2 extra pixels with a 16-pixel height give 1 + 2/16 = 1.125.
            return (float) (1 + getExtraLineSpacing() / FxFontMetrics.create(getTerminalFont(), "W").getHeight());
        }

        public double getExtraLetterSpacing() {
            return preferences.textAppearance().letterSpacing();
        }

        @Override
        public float getTerminalFontSize() {
            return preferences.fontSize();
        }

        @Override
        public ColorPalette getTerminalColorPalette() {
            // Built-in schemes return shared palettes, while CUSTOM builds a new palette from the
            // preferences on each call.
            return TerminalPalette.forPreferences(preferences);
        }

        @Override
        public @NotNull TextStyle getSelectionColor() {
            // Built-in schemes keep the library's selection colours. Custom palettes have no
            // selection foreground, so their regular foreground is paired with the custom
            // selection background.
            if (preferences.colorScheme() != TerminalColorScheme.CUSTOM) {
                return super.getSelectionColor();
            }
            // A CUSTOM scheme without a palette throws here, as it does in defaultStyle.
            var palette = preferences.customColorPalette().orElseThrow();
            // Unpacks both packed RGB values with rgb, the same helper defaultStyle uses.
            return new TextStyle(rgb(palette.foreground()), rgb(palette.selectionBackground()));
        }

        @Override
        public int caretBlinkingMs() {
            // Returns 0 when the preference turns blinking off, and 505 ms otherwise.
            return preferences.cursorBlink() ? 505 : 0;
        }

        @Override
        public boolean audibleBell() {
            // Always reports the bell as silent, whatever the preferences say.
            return false;
        }

        @Override
        public @NotNull TerminalActionPresentation getOpenUrlActionPresentation() {
            // Keeps the library's key combinations and replaces only the displayed name with a
            // localized one.
            return localized(Texts.text("legacy.java.5b4cdf68625c2c51"),
                    super.getOpenUrlActionPresentation());
        }

        @Override
        public @NotNull TerminalActionPresentation getCopyActionPresentation() {
            var shortcuts = this.shortcuts;
            // Before any shortcuts are applied, the library's combination is kept; afterwards, the
            // configured string is parsed again on each call.
            return shortcuts == null
                    ? localized(Texts.text("legacy.java.63d90d977348ab1f"), super.getCopyActionPresentation())
                    : new TerminalActionPresentation(
                    Texts.text("legacy.java.63d90d977348ab1f"),
                    KeyCombination.valueOf(shortcuts.copy()));
        }

        @Override
        public @NotNull TerminalActionPresentation getPasteActionPresentation() {
            var shortcuts = this.shortcuts;
            // Follows the same rule as copy: library keys until shortcuts are applied, then the
            // configured paste combination.
            return shortcuts == null
                    ? localized(Texts.text("legacy.java.33517926747180e6"), super.getPasteActionPresentation())
                    : new TerminalActionPresentation(
                    Texts.text("legacy.java.33517926747180e6"),
                    KeyCombination.valueOf(shortcuts.paste()));
        }

        @Override
        public @NotNull TerminalActionPresentation getSelectAllActionPresentation() {
            return localized(Texts.text("legacy.java.3a5040b68abf75f9"),
                    super.getSelectAllActionPresentation());
        }

        @Override
        public @NotNull TerminalActionPresentation getClearBufferActionPresentation() {
            return localized(Texts.text("legacy.java.bc3a72c717425935"),
                    super.getClearBufferActionPresentation());
        }

        @Override
        public @NotNull TerminalActionPresentation getPageUpActionPresentation() {
            return localized(Texts.text("legacy.java.d918c1a9a342dd02"),
                    super.getPageUpActionPresentation());
        }

        @Override
        public @NotNull TerminalActionPresentation getPageDownActionPresentation() {
            return localized(Texts.text("legacy.java.f031682b9f295e32"),
                    super.getPageDownActionPresentation());
        }

        @Override
        public @NotNull TerminalActionPresentation getLineUpActionPresentation() {
            return localized(Texts.text("legacy.java.a1c2931850241896"),
                    super.getLineUpActionPresentation());
        }

        @Override
        public @NotNull TerminalActionPresentation getLineDownActionPresentation() {
            return localized(Texts.text("legacy.java.dbe66822e12d3b28"),
                    super.getLineDownActionPresentation());
        }

        @Override
        public @NotNull TerminalActionPresentation getFindActionPresentation() {
            var shortcuts = this.shortcuts;
            // Follows the same rule as copy and paste, but reads the configured find combination.
            return shortcuts == null
                    ? localized(Texts.text("legacy.java.3003318e729a860b"), super.getFindActionPresentation())
                    : new TerminalActionPresentation(
                    Texts.text("legacy.java.3003318e729a860b"),
                    KeyCombination.valueOf(shortcuts.find()));
        }

        public @NotNull String getFindFieldPromptText() {
            // Uses the same text key as the find action's name.
            return Texts.text("legacy.java.3003318e729a860b");
        }

        public @NotNull String getFindMatchCaseText() {
            return Texts.text("editor.find.matchCase");
        }

        public @NotNull String getFindRegexText() {
            return Texts.text("editor.find.regex");
        }

        public @NotNull String getFindPreviousText() {
            return Texts.text("editor.find.previous");
        }

        public @NotNull String getFindNextText() {
            return Texts.text("editor.find.next");
        }

        public @NotNull String getFindInvalidRegexText() {
            return Texts.text("editor.find.invalidRegex");
        }

        public @NotNull String getFindResultText(int currentIndex, int results) {
            // Zero results show a localized message, and otherwise the position reads as, for
            // example, "2 / 5" for the second of five matches.
            return results == 0
                    ? Texts.text("legacy.java.f1c9cc430f6e6725")
                    : currentIndex + " / " + results;
        }

        public @NotNull String getTextInputUndoText() {
            return Texts.text("textInput.context.undo");
        }

        public @NotNull String getTextInputRedoText() {
            return Texts.text("textInput.context.redo");
        }

        public @NotNull String getTextInputCutText() {
            return Texts.text("textInput.context.cut");
        }

        public @NotNull String getTextInputCopyText() {
            return Texts.text("textInput.context.copy");
        }

        public @NotNull String getTextInputPasteText() {
            return Texts.text("textInput.context.paste");
        }

        public @NotNull String getTextInputDeleteText() {
            return Texts.text("textInput.context.delete");
        }

        public @NotNull String getTextInputSelectAllText() {
            return Texts.text("textInput.context.selectAll");
        }

        private static TerminalActionPresentation localized(
                String actionName, TerminalActionPresentation original) {
            // Copies the original's key combinations, so only the label changes.
            return new TerminalActionPresentation(actionName, original.getKeyCombinations());
        }

        private static TextStyle defaultStyle(TerminalPreferences preferences) {
            // Each built-in scheme maps to a fixed foreground and background pair, and CUSTOM
            // takes both colours from its palette. The result is rebuilt on every call, so equal
            // styles are compared with equals, not by identity.
            return switch (preferences.colorScheme()) {
                case FAST_LIGHT -> new TextStyle(
                        TerminalColor.rgb(38, 50, 56), TerminalColor.rgb(250, 250, 250));
                case FAST_DARK -> new TextStyle(
                        TerminalColor.rgb(221, 227, 234), TerminalColor.rgb(18, 22, 28));
                case SOLARIZED_DARK -> new TextStyle(
                        TerminalColor.rgb(131, 148, 150), TerminalColor.rgb(0, 43, 54));
                case CUSTOM -> {
                    var custom = preferences.customColorPalette().orElseThrow();
                    yield new TextStyle(rgb(custom.foreground()), rgb(custom.background()));
                }
            };
        }

        private static TerminalColor rgb(int rgbColor) {
            // Unpacks 0xRRGGBB into channels; for example, 0x12161C gives (18, 22, 28), the same
            // background as FAST_DARK.
            return TerminalColor.rgb(
                    (rgbColor >> 16) & 0xff,
                    (rgbColor >> 8) & 0xff,
                    rgbColor & 0xff);
        }
    }

    private static CursorShape cursorShape(TerminalPreferences preferences) {
        boolean blinks = preferences.cursorBlink();
        // Every combination of the three shapes and the blink flag maps to one of six library
        // shapes, with no default branch.
        return switch (preferences.cursorShape()) {
            case BLOCK -> blinks ? CursorShape.BLINK_BLOCK : CursorShape.STEADY_BLOCK;
            case VERTICAL_BAR -> blinks ? CursorShape.BLINK_VERTICAL_BAR : CursorShape.STEADY_VERTICAL_BAR;
            case UNDERLINE -> blinks ? CursorShape.BLINK_UNDERLINE : CursorShape.STEADY_UNDERLINE;
        };
    }

    private static final class TerminalPalette extends ColorPalette {

        /**
         * Each built-in palette holds 16 packed RGB values, addressed by colour index.
         */
        private static final TerminalPalette FAST_DARK = new TerminalPalette(new int[] {
                0x1B2028, 0xE06C75, 0x98C379,
                0xE5C07B, 0x61AFEF, 0xC678DD,
                0x56B6C2, 0xABB2BF, 0x5C6370,
                0xFF7A85, 0xB3DB8C, 0xFFD68A,
                0x79BDFF, 0xDB8CF2, 0x70D1DD, 0xF2F4F8});
        private static final TerminalPalette SOLARIZED_DARK = new TerminalPalette(new int[] {
                0x073642, 0xDC322F, 0x859900,
                0xB58900, 0x268BD2, 0xD33682,
                0x2AA198, 0xEEE8D5, 0x586E75,
                0xCB4B16, 0x93A1A1, 0x839496,
                0x657B83, 0x6C71C4, 0x2AA198, 0xFDF6E3});
        private static final TerminalPalette FAST_LIGHT = new TerminalPalette(new int[] {
                0x263238, 0xC62828, 0x2E7D32,
                0x9A6700, 0x1565C0, 0x7B1FA2,
                0x00838F, 0xECEFF1, 0x607D8B,
                0xE53935, 0x43A047, 0xB77900,
                0x1E88E5, 0x8E24AA, 0x00ACC1, 0xFFFFFF});

        private final Color[] colors;

        private TerminalPalette(int[] rgb) {
            // Each packed value becomes a library Color in the same order, so array position
            // equals colour index.
            this.colors = Arrays.stream(rgb)
                    .mapToObj(Color::new)
                    .toArray(Color[]::new);
        }

        private static TerminalPalette forPreferences(TerminalPreferences preferences) {
            return switch (preferences.colorScheme()) {
                case FAST_LIGHT -> FAST_LIGHT;
                case FAST_DARK -> FAST_DARK;
                case SOLARIZED_DARK -> SOLARIZED_DARK;
                case CUSTOM -> new TerminalPalette(preferences.customColorPalette()
                        .orElseThrow()
                        .ansiColors()
                        .stream()
                        .mapToInt(Integer::intValue)
                        .toArray());
            };
        }

        @Override
        protected @NotNull Color getForegroundByColorIndex(int colorIndex) {
            // The index addresses the array directly, so it must be less than the palette length,
            // which is 16 for each built-in scheme.
            return colors[colorIndex];
        }

        @Override
        protected @NotNull Color getBackgroundByColorIndex(int colorIndex) {
            // Backgrounds use the same table as foregrounds, so an index gives the same colour in
            // either role.
            return colors[colorIndex];
        }
    }

    private static final class BoundedTerminalExecutorServiceManager
            implements TerminalExecutorServiceManager {

        /**
         * One daemon thread runs all of the widget's scheduled work.
         */
        private final ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(
                        new TerminalThreadFactory("fastremote-terminal-scheduled-"));

        /**
         * The widget's requests for an unbounded executor are served by this fixed pool of four
         * daemon threads, so a fifth concurrent task waits in the pool's queue.
         */
        private final ExecutorService workers = Executors.newFixedThreadPool(
                4,
                new TerminalThreadFactory("fastremote-terminal-worker-"));

        @Override
        public @NotNull ScheduledExecutorService getSingleThreadScheduledExecutor() {
            return scheduler;
        }

        @Override
        public @NotNull ExecutorService getUnboundedExecutorService() {
            return workers;
        }

        @Override
        public void shutdownWhenAllExecuted() {
            if (!scheduler.isShutdown()) {
                // Shutdown is queued as a task on the single scheduler thread, so work submitted
                // to it earlier runs before it stops.
                scheduler.execute(scheduler::shutdown);
            }
            // shutdown lets already submitted worker tasks finish but accepts no new ones.
            workers.shutdown();
        }
    }

    private static final class TerminalThreadFactory implements ThreadFactory {

        private final String prefix;

        /**
         * Starts at zero and is incremented before use, so thread names end in 1, 2, 3 and so on.
         */
        private final AtomicInteger sequence = new AtomicInteger();

        private TerminalThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable task) {
            // Daemon threads do not keep the JVM running once the application's other threads end.
            var thread = Thread.ofPlatform()
                    .name(prefix + sequence.incrementAndGet())
                    .daemon(true)
                    .unstarted(task);
            // Uncaught exceptions from these threads are logged at ERROR level through
            // System.Logger instead of being printed by the default handler.
            thread.setUncaughtExceptionHandler((ignored, cause) ->
                    System.getLogger(FastRemoteTerminal.class.getName()).log(
                            System.Logger.Level.ERROR, "Terminal worker failed", cause));
            return thread;
        }
    }
}
