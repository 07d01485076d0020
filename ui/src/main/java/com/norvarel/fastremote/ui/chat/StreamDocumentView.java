/*
 * Shows a ChatDocument as a virtualized, read-only, selectable text view. A flowless VirtualFlow
 * builds one RowCell per row, and each RowCell splits its row's cells into Segment panes that draw
 * the runs in a TextFlow and paint the selection and caret. The selection is a pair of offsets
 * into the document's whole text. Mouse presses, drags, keys, find and accessibility actions all
 * set it through select, which repaints the visible cells. replaceDocument swaps in a new
 * document, carries the selection across and either keeps the scroll position or follows the
 * bottom. close detaches the scene filter and disposes the flow, and after that replaceDocument
 * does nothing.
 */
package com.norvarel.fastremote.ui.chat;

import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.ui.LucideIconView;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.AnimationTimer;
import javafx.beans.binding.Bindings;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.AccessibleAction;
import javafx.scene.AccessibleAttribute;
import javafx.scene.AccessibleRole;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

/**
 * Closing is idempotent. It releases the scene-wide mouse filter and the flow.
 */
public final class StreamDocumentView extends BorderPane implements AutoCloseable {
	/**
	 * Mirrors document.rows(). replaceDocument edits this list in place, so rows that did not
	 * change keep their existing cells.
	 */
	private final ObservableList<ChatDocument.Row> rows = FXCollections.observableArrayList();
	private final VirtualFlow<ChatDocument.Row, RowCell> flow = VirtualFlow.createVertical(rows, row -> new RowCell(row));
	private final Consumer<String> action, link, clipboard;
	private final Function<String, Image> images;
	private ChatDocument document = ChatDocument.empty();
	/**
	 * Bumped on each replaceDocument. User-row width bindings depend on it, so they recompute
	 * against the new document even when their own row is unchanged.
	 */
	private final LongProperty documentVersion = new SimpleLongProperty();
	/**
	 * Both are offsets into document.text(), already snapped by boundary. anchor is the fixed end
	 * and caret the moving end, and anchor may be greater than caret.
	 */
	private int anchor, caret;
	private boolean dragging, closed;
	private double dragX, dragY;
	private final ContextMenu menu;
	private final TextField search = new TextField();
	private final HBox findBar;
	/**
	 * Held in a field so that the very same handler instance can be removed later.
	 */
	private final EventHandler<MouseEvent> sceneMouse = e -> sceneMouse(e);
	/**
	 * Moves the scene-wide mouse filter along with the view, and does not attach it again once the
	 * view is closed.
	 */
	private final ChangeListener<Scene> sceneChanged = (_, before, after) -> {
		if (before != null) before.removeEventFilter(MouseEvent.ANY, sceneMouse);
		if (after != null && !closed) after.addEventFilter(MouseEvent.ANY, sceneMouse);
	};
	/**
	 * While a drag is in progress and the pointer sits near the top or bottom edge, scrolls the
	 * flow and extends the selection to the row under the pointer.
	 */
	private final AnimationTimer autoscroll = new AnimationTimer() {
		private long last;
		public void handle(long now) {
			if (!dragging || !isVisible()) {
				stop();
				return;
			}
			// AnimationTimer times are in nanoseconds, so this allows at most one step every 16
			// ms. last == 0 marks the first frame.
			if (last != 0 && now - last < 16_000_000) return;
			last = now;
			var local = flow.sceneToLocal(dragX, dragY);
			// Within 16 px of the top scrolls up 12 px, and within 16 px of the bottom scrolls
			// down 12 px. For a flow 400 px high, a pointer at local y 390 exceeds 384, so delta
			// is 12.
			double delta = local.getY() < 16 ? -12 : local.getY() > flow.getHeight() - 16 ? 12 : 0;
			if (delta != 0) {
				flow.scrollYBy(delta);
				// Forces layout so that visibleCells reflects the new scroll position before the
				// pointer is hit-tested again.
				flow.layout();
				select(anchor, hit(dragX, dragY));
			}
		}
	};

	public StreamDocumentView(Consumer<String> action, Consumer<String> link, Function<String, Image> images) {
		this(action, link, images, new ContextMenu());
	}

	/**
	 * By default the clipboard consumer writes to the system clipboard through copy.
	 */
	public StreamDocumentView(Consumer<String> action, Consumer<String> link, Function<String, Image> images, ContextMenu menu) {
		this(action, link, images, menu, StreamDocumentView::copy);
	}

	public StreamDocumentView(Consumer<String> action, Consumer<String> link, Function<String, Image> images, ContextMenu menu, Consumer<String> clipboard) {
		this.clipboard = Objects.requireNonNull(clipboard);
		this.menu = Objects.requireNonNull(menu);
		this.action = Objects.requireNonNull(action);
		this.link = Objects.requireNonNull(link);
		this.images = images;
		getStyleClass().add("chat-document");
		setFocusTraversable(true);
		setAccessibleRole(AccessibleRole.TEXT_AREA);
		setAccessibleText(Texts.text("web.chatContent"));
		flow.setFocusTraversable(false);
		// The caret is only drawn while the view is focused, so a focus change must repaint it.
		focusedProperty().addListener((_, _, _) -> flow.visibleCells().forEach(RowCell::paintSelection));
		var scroller = new VirtualizedScrollPane<>(flow);
		setCenter(scroller);
		search.setPromptText(Texts.text("web.findChat"));
		// Enter in the search field searches forward, the same as the next button.
		search.setOnAction(_ -> find(false));
		var previous = new Button("\u2191");
		var next = new Button("\u2193");
		var close = new Button("\u00d7");
		previous.setAccessibleText(Texts.text("web.previousMatch"));
		next.setAccessibleText(Texts.text("web.nextMatch"));
		close.setAccessibleText(Texts.text("web.closeFind"));
		previous.setOnAction(_ -> find(true));
		next.setOnAction(_ -> find(false));
		// Focus goes back to the view so that keyboard shortcuts keep reaching key.
		close.setOnAction(_ -> { setTop(null); requestFocus(); });
		findBar = new HBox(6, search, previous, next, close);
		findBar.getStyleClass().add("chat-find");
		HBox.setHgrow(search, Priority.ALWAYS);
		addEventHandler(MouseEvent.MOUSE_PRESSED, e -> pressed(e));
		// A drag only extends the selection if pressed started a gesture. The scene coordinates
		// are stored so the autoscroll timer can hit-test them again.
		addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			if (!dragging) return;
			dragX = e.getSceneX();
			dragY = e.getSceneY();
			select(anchor, hit(dragX, dragY));
			e.consume();
		});
		// The scene filter also catches releases that happen outside this view.
		addEventHandler(MouseEvent.MOUSE_RELEASED, e -> finishSelectionGesture());
		// Activates only a primary click with no selection and no movement since the press. The
		// row's action comes first, then its image, then a link under the caret.
		addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
			if (buttonTarget(e.getTarget())) return;
			if (e.getButton() != MouseButton.PRIMARY || anchor != caret || !e.isStillSincePress()) return;
			int index = document.rowAt(caret);
			if (index < 0) return;
			var row = rows.get(index);
			if (!row.action().isEmpty()) action.accept(row.action());
			else if (!row.imageId().isEmpty()) action.accept("image:" + row.imageId());
			else {
				// Walks the runs while adding up offsets from the row start, with each cell taking
				// one extra offset after its runs. For cells "ab" and "cd" starting at 10, the
				// runs cover 10–11 and 13–14.
				int offset = document.start(index);
				for (var cell : row.cells()) {
					for (var run : cell.runs()) {
						if (caret >= offset && caret < offset + run.text().length() && !run.link().isEmpty()) {
							link.accept(run.link());
							return;
						}
						offset += run.text().length();
					}
					offset++;
				}
			}
		});
		addEventHandler(KeyEvent.KEY_PRESSED, e -> key(e));
		setOnContextMenuRequested(e -> {
			// Right-clicks on the find bar do not open this view's menu.
			if (descendant(e.getTarget(), findBar)) return;
			int index = document.rowAt(hit(e.getSceneX(), e.getSceneY()));
			// The menu is rebuilt on every request so its items match the row under the pointer
			// and the current selection.
			menu.getItems().setAll(
					item("web.copy", this::copySelection),
					item("web.selectAll", () -> select(0, document.text().length())),
					item("web.findEllipsis", this::showFind));
			menu.getItems().getFirst().setDisable(anchor == caret);
			// The per-message copy item is offered only for rows that have no action.
			if (index >= 0 && rows.get(index).action().isEmpty()) {
				String messageId = rows.get(index).messageId();
				menu.getItems().add(item("web.copyThisMessage", () -> action.accept("copy:" + messageId)));
			}
			menu.getItems().add(item("web.copyAllMessages", () -> action.accept("copy-all")));
			menu.show(this, e.getScreenX(), e.getScreenY());
			e.consume();
		});
		sceneProperty().addListener(sceneChanged);
	}

	private static MenuItem item(String key, Runnable run) {
		var item = new MenuItem(Texts.text(key));
		item.setOnAction(e -> run.run());
		return item;
	}

	public ChatDocument document() { return document; }
	/**
	 * Orders the two ends because anchor may lie after caret.
	 */
	public String selectedText() { return document.text().substring(Math.min(anchor, caret), Math.max(anchor, caret)); }
	public int selectionStart() { return Math.min(anchor, caret); }
	public int selectionEnd() { return Math.max(anchor, caret); }
	public int visibleCellCount() { return flow.visibleCells().size(); }

	/// Only the rows between the unchanged prefix and the unchanged suffix are replaced,
	/// keeping the existing virtualized cells for the rest.
	public void replaceDocument(ChatDocument next) {
		if (closed) return;
		// Follows the bottom when the view was empty, or when it had no selection and was scrolled
		// to the bottom. A live selection keeps the current scroll position.
		boolean follow = rows.isEmpty() || anchor == caret && atBottom();
		String visibleKey = null;
		double visibleOffset = 0;
		// Records the key and viewport offset of the first visible row so that spot can be
		// restored after the rows change.
		if (!rows.isEmpty() && !flow.visibleCells().isEmpty()) {
			var first = flow.visibleCells().getFirst();
			visibleKey = first.row.key();
			visibleOffset = flow.cellToViewport(first, first.getNode().getLayoutBounds()).getMinY();
		}
		// Maps each old offset into the new text through the old document. Negative results are
		// clamped to 0 when passed to select.
		int nextAnchor = next.resolve(document.anchor(anchor), document);
		int nextCaret = next.resolve(document.anchor(caret), document);
		List<ChatDocument.Row> old = document.rows();
		List<ChatDocument.Row> replacement = next.rows();
		// Finds the shared prefix and suffix. For old A B C D and new A B X C D, prefix is 2 and
		// suffix is 2, so nothing is removed and only X is inserted at index 2. The suffix is
		// bounded so it never overlaps the prefix.
		int prefix = 0;
		while (prefix < old.size() && prefix < replacement.size() && old.get(prefix).equals(replacement.get(prefix))) prefix++;
		int suffix = 0;
		while (suffix < old.size() - prefix && suffix < replacement.size() - prefix
				&& old.get(old.size() - 1 - suffix).equals(replacement.get(replacement.size() - 1 - suffix))) suffix++;
		// Swapped before the rows are edited, because new RowCells and their paint calls look
		// offsets up in the current document.
		document = next;
		if (old.size() - suffix > prefix) rows.subList(prefix, old.size() - suffix).clear();
		rows.addAll(prefix, replacement.subList(prefix, replacement.size() - suffix));
		documentVersion.set(documentVersion.get() + 1);
		// Reapplies the mapped selection, which also repaints every visible cell against the new
		// offsets.
		select(Math.max(0, nextAnchor), Math.max(0, nextCaret));
		if (follow) scrollToBottom();
		else if (visibleKey != null) {
			int index = next.index(visibleKey);
			// Restores the previous first row at its old viewport offset if that row still exists.
			if (index >= 0) flow.showAtOffset(index, visibleOffset);
		}
		notifyAccessibleAttributeChanged(AccessibleAttribute.TEXT);
	}

	private boolean atBottom() {
		// Counts as the bottom when the last row is visible and the remaining scroll range fits in
		// the viewport height plus 8 px of slack.
		return flow.getLastVisibleIndex() >= rows.size() - 1
				&& flow.totalHeightEstimateProperty().getValue() - flow.estimatedScrollYProperty().getValue() <= flow.getHeight() + 8;
	}

	public void scrollToBottom() {
		if (!rows.isEmpty()) flow.showAsLast(rows.size() - 1);
	}

	public void clearSelection() {
		select(caret, caret);
		finishSelectionGesture();
	}

	public void finishSelectionGesture() {
		dragging = false;
		autoscroll.stop();
	}

	/**
	 * Clamps each end to the text length and snaps it to a code point boundary. The ends are not
	 * reordered.
	 */
	public void select(int from, int to) {
		anchor = boundary(Math.clamp(from, 0, document.text().length()));
		caret = boundary(Math.clamp(to, 0, document.text().length()));
		flow.visibleCells().forEach(RowCell::paintSelection);
		notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTION_START);
		notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTION_END);
		notifyAccessibleAttributeChanged(AccessibleAttribute.CARET_OFFSET);
	}

	/**
	 * Moves back one position when it would fall inside a surrogate pair. In "a" followed by one
	 * supplementary character, position 2 becomes 1.
	 */
	private int boundary(int position) {
		if (position > 0 && position < document.text().length()
				&& Character.isLowSurrogate(document.text().charAt(position))
				&& Character.isHighSurrogate(document.text().charAt(position - 1))) return position - 1;
		return position;
	}

	public void copySelection() {
		if (anchor != caret) clipboard.accept(selectedText());
	}

	public static void copy(String text) {
		var content = new ClipboardContent();
		content.putString(text);
		Clipboard.getSystemClipboard().setContent(content);
	}

	private static boolean descendant(Object target, Node parent) {
		for (Node node = target instanceof Node n ? n : null; node != null; node = node.getParent()) if (node == parent) return true;
		return false;
	}

	private static boolean buttonTarget(Object target) {
		for (Node n = target instanceof Node node ? node : null; n != null; n = n.getParent()) if (n instanceof ButtonBase) return true;
		return false;
	}

	/**
	 * A release anywhere ends the drag. A primary press outside this view clears the selection.
	 */
	private void sceneMouse(MouseEvent e) {
		if (e.getEventType() == MouseEvent.MOUSE_RELEASED) finishSelectionGesture();
		else if (e.getEventType() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseButton.PRIMARY
				&& !descendant(e.getTarget(), this)) clearSelection();
	}

	/**
	 * Ignores non-primary buttons, the find bar and buttons. A triple click selects the row text,
	 * a double click the word around the position, and a single click places the caret or extends
	 * it when Shift is held. Every accepted press starts the drag and the autoscroll timer.
	 */
	private void pressed(MouseEvent e) {
		if (e.getButton() != MouseButton.PRIMARY || descendant(e.getTarget(), findBar) || buttonTarget(e.getTarget())) return;
		requestFocus();
		menu.hide();
		int position = hit(e.getSceneX(), e.getSceneY());
		if (e.getClickCount() >= 3) {
			int row = document.rowAt(position);
			if (row >= 0) select(document.start(row), document.start(row) + rows.get(row).text().length());
		} else if (e.getClickCount() == 2) {
			var words = BreakIterator.getWordInstance();
			words.setText(document.text());
			// preceding(position + 1) yields the boundary at or before the position. In "hello
			// world", position 7 gives 6 and 11, which selects "world". If there is no boundary
			// after the position, the selection runs to the end of the text.
			int start = words.preceding(Math.min(position + 1, document.text().length()));
			int end = words.following(position);
			select(Math.max(0, start), end < 0 ? document.text().length() : end);
		} else select(e.isShiftDown() ? anchor : position, position);
		dragging = true;
		dragX = e.getSceneX();
		dragY = e.getSceneY();
		autoscroll.start();
		e.consume();
	}

	/**
	 * Picks the visible cell vertically nearest the point, where a point inside a cell has
	 * distance 0, and lets that cell resolve the offset. It returns 0 when no cell is visible.
	 */
	private int hit(double sceneX, double sceneY) {
		RowCell nearest = null;
		double distance = Double.MAX_VALUE;
		for (RowCell cell : flow.visibleCells()) {
			var b = cell.node.localToScene(cell.node.getBoundsInLocal());
			double d = sceneY < b.getMinY() ? b.getMinY() - sceneY : Math.max(0, sceneY - b.getMaxY());
			if (d < distance) {
				nearest = cell;
				distance = d;
			}
		}
		return nearest == null ? 0 : nearest.hit(sceneX, sceneY);
	}

	private void showFind() {
		setTop(findBar);
		search.requestFocus();
		search.selectAll();
	}

	/**
	 * A case-insensitive search that wraps around over the positions 0..n. Forward searching
	 * starts at the selection end, so repeating it moves past the current match. Backward
	 * searching starts one before the selection start, so from 0 with n = 10 the first position
	 * tried is 10.
	 */
	private void find(boolean backwards) {
		String needle = search.getText();
		if (needle.isEmpty()) return;
		String text = document.text();
		int found = -1;
		int n = text.length();
		for (int step = 0; step <= n; step++) {
			int p = Math.floorMod(backwards ? selectionStart() - 1 - step : selectionEnd() + step, n + 1);
			if (text.regionMatches(true, p, needle, 0, needle.length())) {
				found = p;
				break;
			}
		}
		if (found >= 0) {
			select(found, found + needle.length());
			flow.show(document.rowAt(found));
		}
	}

	private void key(KeyEvent e) {
		// While the find bar has focus, the only key handled here is Escape, which closes the bar.
		if (descendant(e.getTarget(), findBar)) {
			if (e.getCode() == KeyCode.ESCAPE) {
				setTop(null);
				requestFocus();
				e.consume();
			}
			return;
		}
		if (buttonTarget(e.getTarget())) return;
		if (e.isShortcutDown()) {
			if (e.getCode() == KeyCode.C) { copySelection(); e.consume(); return; }
			if (e.getCode() == KeyCode.A) { select(0, document.text().length()); e.consume(); return; }
			if (e.getCode() == KeyCode.F) { showFind(); e.consume(); return; }
		}
		int next = caret;
		switch (e.getCode()) {
			case LEFT, RIGHT -> {
				boolean forward = e.getCode() == KeyCode.RIGHT;
				// Without Shift, a non-empty selection collapses to its left or right edge instead
				// of moving further.
				if (!e.isShiftDown() && anchor != caret) {
					next = forward ? selectionEnd() : selectionStart();
					break;
				}
				// Ctrl or Alt moves by word boundaries, otherwise by character boundaries. When
				// there is no boundary left, the caret goes to the text end or to 0.
				var it = e.isControlDown() || e.isAltDown()
						? BreakIterator.getWordInstance()
						: BreakIterator.getCharacterInstance();
				it.setText(document.text());
				next = forward ? it.following(caret) : it.preceding(caret);
				if (next < 0) next = forward ? document.text().length() : 0;
			}
			case HOME -> next = e.isShortcutDown() ? 0 : rowEdge(false);
			case END -> next = e.isShortcutDown() ? document.text().length() : rowEdge(true);
			case UP, DOWN -> next = vertical(e.getCode() == KeyCode.DOWN);
			// Scrolls by 85% of the viewport height and leaves the caret where it is.
			case PAGE_UP, PAGE_DOWN -> { flow.scrollYBy((e.getCode() == KeyCode.PAGE_DOWN ? 1 : -1) * flow.getHeight() * 0.85); e.consume(); return; }
			case ENTER, SPACE -> { int index = document.rowAt(caret); if (index >= 0 && !rows.get(index).action().isEmpty()) action.accept(rows.get(index).action()); e.consume(); return; }
			case ESCAPE -> { clearSelection(); menu.hide(); e.consume(); return; }
			default -> { return; }
		}
		// Shift keeps the anchor, so the selection extends. The caret's row is then scrolled into
		// view.
		select(e.isShiftDown() ? anchor : next, next);
		int row = document.rowAt(caret);
		if (row >= 0) flow.show(row);
		e.consume();
	}

	/**
	 * Returns the start or end of the caret's row, or 0 when the caret is in no row.
	 */
	private int rowEdge(boolean end) {
		int row = document.rowAt(caret);
		return row < 0 ? 0 : document.start(row) + (end ? rows.get(row).text().length() : 0);
	}

	/**
	 * Hit-tests 22 px above or below the caret's on-screen point. If that gives the same offset,
	 * it uses the same distance into the adjacent row, capped at that row's length. For a caret 5
	 * into a row where the next row starts at 40 with length 3, the result is min(45, 43) = 43.
	 */
	private int vertical(boolean down) {
		int index = document.rowAt(caret);
		if (index < 0) return 0;
		RowCell cell = flow.getCell(index);
		Point2D point = cell.caretPoint(caret);
		int candidate = hit(point.getX(), point.getY() + (down ? 22 : -22));
		if (candidate != caret) return candidate;
		int next = Math.clamp(index + (down ? 1 : -1), 0, rows.size() - 1);
		return Math.min(document.start(next) + caret - document.start(index), document.start(next) + rows.get(next).text().length());
	}

	@Override
	public Object queryAccessibleAttribute(AccessibleAttribute attribute, Object... parameters) {
		return switch (attribute) {
			case TEXT -> document.text();
			case SELECTION_START -> selectionStart();
			case SELECTION_END -> selectionEnd();
			case CARET_OFFSET -> caret;
			case EDITABLE -> false;
			default -> super.queryAccessibleAttribute(attribute, parameters);
		};
	}

	@Override
	public void executeAccessibleAction(AccessibleAction accessibleAction, Object... parameters) {
		// The selection requested by assistive technology goes through select, which clamps and
		// snaps both ends.
		if (accessibleAction == AccessibleAction.SET_TEXT_SELECTION) select((Integer) parameters[0], (Integer) parameters[1]);
		else super.executeAccessibleAction(accessibleAction, parameters);
	}

	@Override
	public void close() {
		if (closed) return;
		closed = true;
		finishSelectionGesture();
		menu.hide();
		if (getScene() != null) getScene().removeEventFilter(MouseEvent.ANY, sceneMouse);
		sceneProperty().removeListener(sceneChanged);
		flow.dispose();
		rows.clear();
		document = ChatDocument.empty();
	}

	/**
	 * Builds the node tree for the single row it was created with. Offsets are always looked up in
	 * the current document by the row key.
	 */
	private final class RowCell implements Cell<ChatDocument.Row, VBox> {
		private final ChatDocument.Row row;
		private final VBox node = new VBox();
		private final VBox body = new VBox();
		private final List<Segment> segments = new ArrayList<>();

		RowCell(ChatDocument.Row row) {
			this.row = row;
			node.setMinWidth(0);
			node.setMaxWidth(Double.MAX_VALUE);
			node.getStyleClass().addAll("chat-row", "chat-" + row.kind().toLowerCase(Locale.ROOT));
			// Each space-separated style token becomes a "chat-" prefixed style class, and empty
			// tokens are skipped.
			for (String style : row.style().split(" +")) if (!style.isEmpty()) node.getStyleClass().add("chat-" + style);
			body.getStyleClass().add("chat-body");
			body.setMinWidth(0);
			node.getChildren().add(body);
			row.code().ifPresent(code -> {
				var language = new Label(code.language());
				language.getStyleClass().add("chat-code-language");
				var spacer = new Region();
				HBox.setHgrow(spacer, Priority.ALWAYS);
				var icon = new LucideIconView();
				icon.setIcon(LucideIconView.Icon.COPY);
				icon.setScaleX(0.55);
				icon.setScaleY(0.55);
				var copy = new Button(Texts.text("web.copy"), new Group(icon));
				copy.getStyleClass().add("chat-code-copy");
				copy.setMinWidth(Region.USE_PREF_SIZE);
				copy.setAccessibleText(Texts.text("chat.copyCode"));
				copy.setTooltip(new Tooltip(Texts.text("chat.copyCode")));
				copy.setOnAction(e -> {
					// Looks the row up by key in the current document, so the copy uses the latest
					// code text. The label then shows the copied text until the mouse leaves.
					int index = document.index(row.key());
					if (index >= 0) document.rows().get(index).code().ifPresent(current -> {
						clipboard.accept(current.text());
						copy.setText(Texts.text("chat.copied"));
					});
				});
				copy.setOnMouseExited(e -> copy.setText(Texts.text("web.copy")));
				var header = new HBox(6, language, spacer, copy);
				header.setAlignment(Pos.CENTER_LEFT);
				header.getStyleClass().add("chat-code-header");
				body.getChildren().add(header);
			});
			var columns = new HBox();
			columns.setMinWidth(0);
			body.getChildren().add(columns);
			for (ChatDocument.Cell content : row.cells()) {
				var segment = new Segment(content);
				segments.add(segment);
				HBox.setHgrow(segment, Priority.ALWAYS);
				// Each column gets an equal share of the columns' width.
				segment.prefWidthProperty().bind(columns.widthProperty().divide(row.cells().size()));
				columns.getChildren().add(segment);
			}
			// User rows are right-aligned with a width-limited body. For a node 800 px wide and a
			// sample 200 px wide, preferred is 228, and min(772 × 0.84, 228) gives 228. A wide
			// message takes 640.
			if (row.kind().equals("USER")) {
				node.setFillWidth(false);
				node.setAlignment(Pos.TOP_RIGHT);
				var probe = new Text();
				probe.getStyleClass().add("chat-width-probe");
				// Unmanaged and invisible, so the probe only measures the sample with its font and
				// adds nothing to the layout.
				probe.setManaged(false);
				probe.setVisible(false);
				node.getChildren().add(probe);
				body.prefWidthProperty().bind(Bindings.createDoubleBinding(() -> {
					probe.setText(document.userWidthSample(row.messageId()));
					double preferred = document.wideUserMessage(row.messageId()) ? 640 : probe.getLayoutBounds().getWidth() + 28;
					return Math.max(1, Math.min(Math.max(1, node.getWidth() - 28) * 0.84, Math.min(640, Math.max(72, preferred))));
				}, node.widthProperty(), probe.fontProperty(), documentVersion));
				// Max width is tied to pref width so the VBox cannot stretch the body past the
				// computed width.
				body.maxWidthProperty().bind(body.prefWidthProperty());
			}
			if (!row.imageId().isEmpty()) {
				var image = images.apply(row.imageId());
				if (image != null) {
					var thumbnail = new ImageView(image);
					thumbnail.setPreserveRatio(true);
					thumbnail.setFitHeight(160);
					// The thumbnail is at most 160 px high and at most 280 px wide, limited by the
					// body width minus 24 and never less than 1.
					thumbnail.fitWidthProperty().bind(body.widthProperty().subtract(24).map(w -> Math.max(1, Math.min(280, w.doubleValue()))));
					body.getChildren().add(thumbnail);
				}
			}
		}

		@Override
		public VBox getNode() {
			return node;
		}

		/**
		 * Uses the first column whose right edge is at or past x, or else the last column. The
		 * TextFlow insertion index is clamped to the cell text length and converted to a document
		 * offset.
		 */
		private int hit(double x, double y) {
			int index = document.index(row.key());
			if (index < 0) return 0;
			for (int column = 0; column < segments.size(); column++) {
				Segment segment = segments.get(column);
				var bounds = segment.localToScene(segment.getBoundsInLocal());
				if (x <= bounds.getMaxX() || column == segments.size() - 1) {
					var local = segment.text.sceneToLocal(x, y);
					int insertion = segment.text.hitTest(local).getInsertionIndex();
					return document.cellStart(index, column) + Math.clamp(insertion, 0, row.cells().get(column).text().length());
				}
			}
			return document.start(index);
		}

		/**
		 * Finds the column containing the offset and returns the scene point at the left of the
		 * caret shape, halfway down. It falls back to the node's origin.
		 */
		private Point2D caretPoint(int offset) {
			int index = document.index(row.key());
			for (int column = 0; column < segments.size(); column++) {
				Segment segment = segments.get(column);
				int start = document.cellStart(index, column);
				if (offset <= start + row.cells().get(column).text().length()) {
					var shape = new Path(segment.text.caretShape(Math.max(0, offset - start), true));
					var b = shape.getBoundsInLocal();
					return segment.text.localToScene(b.getMinX(), (b.getMinY() + b.getMaxY()) / 2);
				}
			}
			return node.localToScene(0, 0);
		}

		private void paintSelection() {
			segments.forEach(Segment::paint);
		}

		/**
		 * Stacks the selection path behind the text and the caret in front. All three are
		 * mouse-transparent so that presses reach the view's handlers.
		 */
		private final class Segment extends Pane {
			private final TextFlow text = new TextFlow();
			private final Path selection = new Path();
			private final Path cursor = new Path();

			Segment(ChatDocument.Cell content) {
				setMinWidth(0);
				selection.setMouseTransparent(true);
				selection.getStyleClass().add("chat-selection");
				cursor.setMouseTransparent(true);
				cursor.getStyleClass().add("chat-caret");
				text.setMouseTransparent(true);
				text.setLineSpacing(row.style().contains("code") ? 0 : 2);
				for (ChatDocument.Run run : content.runs()) {
					var t = new Text(run.text());
					t.getStyleClass().add("chat-text");
					for (String style : run.style().split(" +")) if (!style.isEmpty()) t.getStyleClass().add("chat-" + style);
					text.getChildren().add(t);
				}
				// Gives an empty cell a zero-width space so the TextFlow still has a line height
				// and caret shapes.
				if (content.text().isEmpty()) {
					var blank = new Text("\u200B");
					blank.getStyleClass().add("chat-text");
					text.getChildren().add(blank);
				}
				getChildren().addAll(selection, text, cursor);
			}

			@Override
			public Orientation getContentBias() {
				return Orientation.HORIZONTAL;
			}

			@Override
			protected double computePrefHeight(double width) {
				return Math.max(19, text.prefHeight(Math.max(1, width)));
			}

			@Override
			protected double computePrefWidth(double height) {
				// Reports a preferred width of 1, so the column width comes from the binding and
				// not from the text.
				return 1;
			}

			@Override
			protected void layoutChildren() {
				// The text is laid out first because rangeShape and caretShape need its current
				// layout.
				text.resizeRelocate(0, 0, getWidth(), getHeight());
				text.layout();
				paint();
			}

			/**
			 * Clamps the document selection to this cell's local range. With a cell starting at 20
			 * with length 10, a selection of 15–25 becomes 0–5. The caret is drawn only when the
			 * view is focused, the selection is collapsed and the caret lies within the cell, its
			 * end included.
			 */
			void paint() {
				int index = document.index(row.key());
				int column = segments.indexOf(this);
				if (index < 0 || column < 0) return;
				int start = document.cellStart(index, column);
				int length = row.cells().get(column).text().length();
				int from = Math.clamp(selectionStart() - start, 0, length);
				int to = Math.clamp(selectionEnd() - start, 0, length);
				selection.getElements().setAll(from < to ? text.rangeShape(from, to) : new PathElement[0]);
				boolean showCaret = StreamDocumentView.this.isFocused() && anchor == caret && caret >= start && caret <= start + length;
				cursor.getElements().setAll(showCaret ? text.caretShape(caret - start, true) : new PathElement[0]);
			}
		}
	}
}
