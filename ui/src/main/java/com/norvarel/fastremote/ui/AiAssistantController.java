/*
 * Runs the AI chat panel loaded from FXML, wiring the session sidebar, prompt field, host
 * association menu and image previews, and forwarding user commands to an Actions object bound
 * once after loading. Beyond the nodes themselves, the controller keeps the sidebar collapse
 * state, the remembered divider offset and up to four staged images. Pasted clipboard images are
 * checked on the calling thread and PNG-encoded with a thumbnail on a single background thread.
 * They are then added back on the JavaFX thread. close stops that thread and causes late results
 * to be dropped. Other classes drive the widgets through the package-level accessors.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.ai.AiReasoningEffort;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.i18n.Texts;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

public final class AiAssistantController {

	/**
	 * Callbacks supplied through bind; the last three have empty defaults, so an owner may ignore
	 * sidebar collapse, chat selection and host association.
	 */
	interface Actions {
		void togglePlacement();

		void createChat();

		void configure();

		void sendOrInterrupt();

		void imageStateChanged();

		void imageError(String message);

		default void sessionsCollapsedChanged(boolean collapsed) {
		}

		default void selectChat(UUID id) {
		}

		default void associateHost(Optional<AiHostAssociation> association) {
		}
	}

	@FXML
	private SplitPane aiChatSplit;
	/**
	 * Only ever set to true, so once the user takes over the divider it stays manual for the
	 * controller's life.
	 */
	private boolean sidebarWidthManuallyAdjusted;
	private boolean sessionsCollapsed;
	@FXML
	private VBox aiChatMain;
	@FXML
	private HBox aiCollapsedToolbar;
	@FXML
	private VBox aiBatchFooter;
	private AiSessionListController sessionManagement;
	@FXML
	private TextField aiSessionSearch;
	private UUID activeSessionId;
	/**
	 * Sidebar width in pixels, saved when collapsing and turned back into a divider fraction on
	 * expand; 210 applies if no width was saved yet.
	 */
	private double expandedDividerOffset = 210;
	@FXML
	private VBox aiConversationSidebar;
	@FXML
	private Button aiToggleSessionsButton;
	@FXML
	private ComboBox<ModelProviderConfig> aiProviderField;
	@FXML
	private ComboBox<String> aiModelField;
	@FXML
	private ComboBox<AiReasoningEffort> aiReasoningField;
	@FXML
	private CheckBox aiReasoningSummaryField;
	@FXML
	private StackPane aiConversationHost;
	@FXML
	private TextArea aiPromptField;
	@FXML
	private Region aiPromptResizeHandle;
	@FXML
	private Button aiSendButton;
	@FXML
	private LucideIconView aiSendIcon;
	@FXML
	private Tooltip aiSendTooltip;
	@FXML
	private Button aiNewChatButton;
	@FXML
	private ListView<AiChatSession> aiSessionList;
	@FXML
	private Button aiPlacementButton;
	@FXML
	private LucideIconView aiPlacementIcon;
	@FXML
	private Tooltip aiPlacementTooltip;
	@FXML
	private Label aiChatTitleLabel;
	@FXML
	private FlowPane aiImagePreviewPane;
	@FXML
	private MenuButton aiAssociatedHostField;

	private AiHostAssociationSelector hostSelector;
	private Actions actions;
	private final List<StagedImage> stagedImages = new ArrayList<>();
	/**
	 * A single virtual thread, so clipboard images are encoded one at a time in the order they
	 * were staged.
	 */
	private final ExecutorService imageEncoder = Executors.newSingleThreadExecutor(Thread.ofVirtual()
		.name("fastremote-ai-image-encoder").factory());
	/**
	 * Atomic because the encoder thread reads it as well as the JavaFX thread.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * False until setImagesAllowed is called, so pastes are rejected until the owner enables them.
	 */
	private boolean imagesAllowed;

	@FXML
	private void initialize() {
		// Once the user drags the divider, automatic sidebar sizing stops.
		aiChatSplit.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			if (event.getButton() != MouseButton.PRIMARY) {
				return;
			}
			// Walks from the pressed node up to this split pane and marks manual sizing only for a
			// divider that is a direct child of it, so presses on nested split panes don't count.
			Node node = event.getTarget() instanceof Node value ? value : null;
			while (node != null && node != aiChatSplit) {
				if (node.getStyleClass().contains("split-pane-divider") && node.getParent() == aiChatSplit) {
					sidebarWidthManuallyAdjusted = true;
					return;
				}
				node = node.getParent();
			}
		});
		aiChatSplit.widthProperty().addListener((observable, previous, width) -> {
			if (!sessionsCollapsed && !sidebarWidthManuallyAdjusted && width.doubleValue() > 0) {
				// Automatic width is a quarter of the pane capped at 260 pixels, turned into a
				// fraction: 800 wide gives 200/800 = 0.25, 1400 wide gives 260/1400 ≈ 0.186.
				aiChatSplit.setDividerPositions(Math.min(260.0, width.doubleValue() * 0.25) / width.doubleValue());
			}
		});
		// The callback looks up actions() only when the user picks a host, so bind may come after
		// initialize.
		hostSelector = new AiHostAssociationSelector(aiAssociatedHostField, host -> actions().associateHost(host));
		aiSessionList.getSelectionModel().selectedItemProperty().addListener((observable, previous, selected) -> {
			// Null selections and selections made in batch mode don't switch the chat.
			if (selected != null && (sessionManagement == null || !sessionManagement.batch())) {
				actions().selectChat(selected.id());
			}
		});
		AiPromptResizeSupport.install(aiPromptField, aiPromptResizeHandle);
		// As a filter it sees the key before the text area does, which lets handlePaste consume
		// image pastes.
		aiPromptField.addEventFilter(KeyEvent.KEY_PRESSED, this::handlePaste);
	}

	/**
	 * Allowed once; a second call throws, and before it any path reaching actions() throws.
	 */
	void bind(Actions actions) {
		if (this.actions != null) {
			throw new IllegalStateException("AI assistant actions are already bound");
		}
		this.actions = Objects.requireNonNull(actions, "actions");
	}

	void updateAssociatedHosts(List<SavedHost> hosts, List<HostGroup> groups, List<AiHostAssociation> quick,
			Optional<AiHostAssociation> selected) {
		hostSelector.update(hosts, groups, quick, selected);
	}

	void setAssociatedHostDisabled(boolean disabled) {
		aiAssociatedHostField.setDisable(disabled);
	}

	/**
	 * Hides the placement toggle and removes it from layout when the panel is presented as a
	 * dialog.
	 */
	void setDialogPresentation(boolean dialog) {
		aiPlacementButton.setManaged(!dialog);
		aiPlacementButton.setVisible(!dialog);
	}

	@FXML
	private void togglePlacement() {
		actions().togglePlacement();
	}

	@FXML
	private void toggleSessions() {
		setSessionsCollapsed(!sessionsCollapsed);
		actions().sessionsCollapsedChanged(sessionsCollapsed);
	}

	void setSessionsCollapsed(boolean collapsed) {
		if (sessionsCollapsed == collapsed) {
			return;
		}
		aiPromptField.requestFocus();
		// Saves the offset only while the sidebar is shown and laid out, so a zero width never
		// overwrites it; a divider at 0.3 in a 1000-pixel pane saves 300, which becomes 0.25 when
		// re-expanded at 1200 pixels.
		if (!sessionsCollapsed && aiConversationSidebar.getWidth() > 0 && aiChatSplit.getWidth() > 0) {
			expandedDividerOffset = aiChatSplit.getDividerPositions()[0] * aiChatSplit.getWidth();
		}
		sessionsCollapsed = collapsed;
		aiCollapsedToolbar.setVisible(sessionsCollapsed);
		aiCollapsedToolbar.setManaged(sessionsCollapsed);
		if (sessionsCollapsed) {
			// Collapsing also leaves the session list's batch mode.
			if (sessionManagement != null) {
				sessionManagement.exitBatch();
			}
			aiChatSplit.getItems().remove(aiConversationSidebar);
		} else {
			// addFirst puts the sidebar back before the chat area, and the saved pixel offset is
			// restored only once the pane has a width.
			aiChatSplit.getItems().addFirst(aiConversationSidebar);
			if (aiChatSplit.getWidth() > 0) {
				aiChatSplit.setDividerPositions(expandedDividerOffset / aiChatSplit.getWidth());
			}
		}
		aiSessionList.refresh();
	}

	void collapseSessions() {
		setSessionsCollapsed(true);
	}

	Button toggleSessionsButton() {
		return aiToggleSessionsButton;
	}

	boolean sessionsCollapsed() {
		return sessionsCollapsed;
	}

	boolean batchSessions() {
		return sessionManagement != null && sessionManagement.batch();
	}

	@FXML
	private void toggleSessionSearch() {
		boolean visible = !aiSessionSearch.isVisible();
		aiSessionSearch.setVisible(visible);
		aiSessionSearch.setManaged(visible);
		if (visible) {
			aiSessionSearch.requestFocus();
		} else {
			// Clearing the hidden field also resets the session filter through the listener added
			// in configureSessionManagement.
			aiSessionSearch.clear();
		}
	}

	@FXML
	private void createChat() {
		actions().createChat();
	}

	@FXML
	private void configure() {
		actions().configure();
	}

	@FXML
	private void sendOrInterrupt() {
		actions().sendOrInterrupt();
	}

	private Actions actions() {
		if (actions == null) {
			throw new IllegalStateException("AI assistant actions are not bound");
		}
		return actions;
	}

	private void handlePaste(KeyEvent event) {
		// Only Shortcut+V with an image on the clipboard is intercepted; text pastes reach the
		// text area unchanged.
		if (event.getCode() != KeyCode.V || !event.isShortcutDown()) {
			return;
		}
		Clipboard clipboard = Clipboard.getSystemClipboard();
		if (!clipboard.hasImage()) {
			return;
		}
		// Consumed so the text area doesn't also handle the paste.
		event.consume();
		stageClipboardImage(clipboard.getImage());
	}

	/**
	 * Rejects silently when closed, and with a message when images aren't allowed, four are
	 * already staged, or the image has no pixels or more than 20,000,000; 5000 by 4000 passes
	 * while 5000 by 4001 is too large, and the long product avoids int overflow.
	 */
	void stageClipboardImage(Image source) {
		if (closed.get()) {
			return;
		}
		if (!imagesAllowed) {
			actions().imageError(Texts.text("ai.image.unsupportedModel"));
			return;
		}
		if (stagedImages.size() >= 4) {
			actions().imageError(Texts.text("ai.image.tooMany"));
			return;
		}
		int width = (int) source.getWidth();
		int height = (int) source.getHeight();
		if (width < 1 || height < 1 || (long) width * height > 20_000_000L) {
			actions().imageError(Texts.text("ai.image.tooLarge"));
			return;
		}
		// The BufferedImage copy is made on the calling thread; the encoder works from it and only
		// carries source back for the preview.
		BufferedImage copy = SwingFXUtils.fromFXImage(source, null);
		imageEncoder.execute(() -> encodePng(source, copy, width, height));
	}

	/**
	 * Produces the full PNG plus a thumbnail fitted inside 320 by 200 without upscaling: 1920 by
	 * 1080 scales by min(0.167, 0.185) to 320 by 180, and max(1) keeps 10000 by 1 at 320 by 1
	 * instead of zero height.
	 */
	private void encodePng(Image source, BufferedImage copy, int width, int height) {
		try {
			byte[] data = png(copy);
			double scale = Math.min(1, Math.min(320.0 / width, 200.0 / height));
			int thumbnailWidth = Math.max(1, (int) Math.round(width * scale));
			int thumbnailHeight = Math.max(1, (int) Math.round(height * scale));
			BufferedImage thumbnail = new BufferedImage(thumbnailWidth, thumbnailHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = thumbnail.createGraphics();
			try {
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				graphics.drawImage(copy, 0, 0, thumbnailWidth, thumbnailHeight, null);
			} finally {
				graphics.dispose();
			}
			AiImageInput input = new AiImageInput("image/png", data, width, height, png(thumbnail));
			// Results arriving after close are dropped; otherwise the image is added on the JavaFX
			// thread.
			if (!closed.get()) Platform.runLater(() -> addImage(source, input));
		} catch (Exception failure) {
			// Any encoding failure is reported with the too-large message on the JavaFX thread.
			Platform.runLater(() -> actions().imageError(Texts.text("ai.image.tooLarge")));
		}
	}

	/**
	 * ImageIO.write returns false when no PNG writer is found; throwing sends that case to the
	 * caller's failure path.
	 */
	private static byte[] png(BufferedImage image) throws IOException {
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			if (!ImageIO.write(image, "png", output)) {
				throw new IllegalStateException("PNG encoder unavailable");
			}
			return output.toByteArray();
		}
	}

	private void addImage(Image source, AiImageInput input) {
		// The limit is checked again here because several encodes can be pending when staging
		// counted the list; surplus results are discarded.
		if (closed.get() || stagedImages.size() >= 4) {
			return;
		}
		StagedImage staged = new StagedImage(source, input);
		stagedImages.add(staged);
		ImageView preview = new ImageView(source);
		preview.setFitWidth(74);
		preview.setFitHeight(58);
		preview.setPreserveRatio(true);
		preview.getStyleClass().add("ai-image-preview");
		// Clicking the preview opens the full image in its own window.
		preview.setOnMouseClicked(event -> showOriginal(staged.source()));
		Button remove = new Button("×");
		remove.setAccessibleText(Texts.text("ai.image.remove"));
		remove.getStyleClass().add("ai-image-remove-button");
		HBox card = new HBox(3, preview, remove);
		card.getStyleClass().add("ai-image-preview-card");
		// Removes the image from both the staged list and the pane, then updates visibility and
		// notifies the owner.
		remove.setOnAction(event -> {
			stagedImages.remove(staged);
			aiImagePreviewPane.getChildren().remove(card);
			refreshPreviewVisibility();
		});
		aiImagePreviewPane.getChildren().add(card);
		refreshPreviewVisibility();
	}

	private void showOriginal(Image image) {
		Dialog<Void> dialog = originalImageDialog(image);
		// The owner window is set only when the prompt field is in a scene.
		if (aiPromptField.getScene() != null) {
			dialog.initOwner(aiPromptField.getScene().getWindow());
		}
		dialog.show();
	}

	/**
	 * Fits the view within 1100 by 760 pixels keeping the aspect ratio; smaller images show at
	 * their own size.
	 */
	static Dialog<Void> originalImageDialog(Image image) {
		ImageView view = new ImageView(image);
		view.setPreserveRatio(true);
		view.setFitWidth(Math.min(image.getWidth(), 1100));
		view.setFitHeight(Math.min(image.getHeight(), 760));
		Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle(Texts.text("ai.image.original"));
		dialog.setResizable(false);
		DialogSpacing.prepare(dialog);
		dialog.getDialogPane().setContent(view);
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
		return dialog;
	}

	void showImage(AiImageInput image) {
		// Decodes the stored PNG bytes so an already sent image can be viewed again.
		showOriginal(new Image(new ByteArrayInputStream(image.data())));
	}

	/**
	 * Hides the preview row when empty and notifies the owner through imageStateChanged, which
	 * needs bound actions.
	 */
	private void refreshPreviewVisibility() {
		boolean visible = !stagedImages.isEmpty();
		aiImagePreviewPane.setManaged(visible);
		aiImagePreviewPane.setVisible(visible);
		actions().imageStateChanged();
	}

	void setImagesAllowed(boolean imagesAllowed) {
		this.imagesAllowed = imagesAllowed;
	}

	boolean hasImages() {
		return !stagedImages.isEmpty();
	}

	/**
	 * Returns the staged inputs in staging order as an unmodifiable list, then empties the staging
	 * area.
	 */
	List<AiImageInput> takeImages() {
		List<AiImageInput> result = stagedImages.stream().map(StagedImage::input).toList();
		clearImages();
		return result;
	}

	void clearImages() {
		stagedImages.clear();
		aiImagePreviewPane.getChildren().clear();
		refreshPreviewVisibility();
	}

	void close() {
		// compareAndSet lets only the first call proceed; shutdownNow tries to stop pending
		// encodes, and the closed flag keeps already queued results from being added.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		imageEncoder.shutdownNow();
		clearImages();
	}

	ComboBox<ModelProviderConfig> providerField() {
		return aiProviderField;
	}

	ComboBox<String> modelField() {
		return aiModelField;
	}

	ComboBox<AiReasoningEffort> reasoningField() {
		return aiReasoningField;
	}

	CheckBox reasoningSummaryField() {
		return aiReasoningSummaryField;
	}

	StackPane conversationHost() {
		return aiConversationHost;
	}

	TextArea promptField() {
		return aiPromptField;
	}

	Region promptResizeHandle() {
		return aiPromptResizeHandle;
	}

	Button sendButton() {
		return aiSendButton;
	}

	LucideIconView sendIcon() {
		return aiSendIcon;
	}

	Tooltip sendTooltip() {
		return aiSendTooltip;
	}

	Button newChatButton() {
		return aiNewChatButton;
	}

	/**
	 * Creates the list controller and feeds each search text change to its filter; until this
	 * runs, the session list is filled directly.
	 */
	void configureSessionManagement(AiSessionListController.Actions actions) {
		sessionManagement = new AiSessionListController(aiSessionList, aiBatchFooter, actions);
		aiSessionSearch.textProperty().addListener((observable, previous, text) -> sessionManagement.filter(text));
	}

	void updateSessions(List<AiChatSession> sessions, UUID activeId) {
		// Compares before storing so the fallback refresh below runs only when the active chat
		// changed.
		boolean changed = !Objects.equals(activeSessionId, activeId); activeSessionId = activeId;
		updateSessions(sessions);
		// With session management the list controller tracks the active chat; without it, a
		// refresh redraws the cells.
		if (sessionManagement != null) {
			sessionManagement.update(activeId);
		} else if (changed) {
			aiSessionList.refresh();
		}
	}

	void updateSessions(List<AiChatSession> sessions) {
		if (sessionManagement != null) {
			sessionManagement.sessions(sessions, activeSessionId);
		} else if (!aiSessionList.getItems().equals(sessions)) {
			aiSessionList.getItems().setAll(sessions);
		}
	}

	ListView<AiChatSession> sessionList() {
		return aiSessionList;
	}

	void setSessionsDisabled(boolean disabled) {
		aiSessionList.setDisable(disabled);
	}

	Button placementButton() {
		return aiPlacementButton;
	}

	LucideIconView placementIcon() {
		return aiPlacementIcon;
	}

	Tooltip placementTooltip() {
		return aiPlacementTooltip;
	}

	Label chatTitleLabel() {
		return aiChatTitleLabel;
	}

	/**
	 * Pairs the pasted image, used for the preview and full view, with its encoded input handed
	 * out by takeImages.
	 */
	private record StagedImage(Image source, AiImageInput input) {
	}
}
