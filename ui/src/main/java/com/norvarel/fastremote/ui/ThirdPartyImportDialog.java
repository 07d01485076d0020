/*
 * Lets the user read a third-party session export from a local install, a file or a folder, and
 * preview its entries in a table. The user can then tick entries, edit usernames, attach private
 * keys and import the chosen entries through the workflow. Reading, key attachment and import run
 * asynchronously, and each completion hops back to the FX thread. Read and key results are dropped
 * once the dialog has hidden or a newer read has bumped the generation counter. The dialog owns
 * the current plan and closes it when it is replaced, imported or the dialog hides. setBusy and
 * updateEnabled together decide which controls are usable.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.domain.host.HostImportPlan;
import com.norvarel.fastremote.domain.host.HostImportSource;
import com.norvarel.fastremote.i18n.Texts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/** Preview and selective import of third-party client session exports. */
public final class ThirdPartyImportDialog {
	@FXML
	private Button localButton;
	@FXML
	private Button fileButton;
	@FXML
	private Button folderButton;
	@FXML
	private Button keyButton;
	@FXML
	private Label sourceLabel;
	@FXML
	private Label status;
	@FXML
	private TableView<Row> table;
	@FXML
	private TextField missingUsername;
	@FXML
	private CheckBox skipDuplicates;
	@FXML
	private CheckBox acknowledge;

	private HostCatalogWorkflow workflow;
	private HostImportSource source;
	private Dialog<Void> dialog;
	private HostImportPlan plan;
	private Supplier<CompletionStage<Boolean>> unlock;
	private Runnable refreshed;
	private Button importButton;
	/**
	 * Set once the dialog hides; async callbacks check it before touching the view.
	 */
	private boolean closed;
	/**
	 * True from the import click until the workflow finishes; close requests are refused
	 * meanwhile.
	 */
	private boolean importing;
	private boolean busy;
	/**
	 * Bumped by each read and by hiding; callbacks compare a captured value against it to ignore
	 * stale results.
	 */
	private long generation;

	/** Loads the FXML view and presents the third-party import dialog. */
	public static void show(Window owner, HostImportSource source, HostCatalogWorkflow workflow,
			Supplier<CompletionStage<Boolean>> unlock, Runnable refreshed) {
		// The controller is created by the loader from the FXML, with the localized bundle
		// available for resource keys.
		FXMLLoader loader = new FXMLLoader(ThirdPartyImportDialog.class.getResource("ThirdPartyImportView.fxml"),
				Texts.localizer().bundle());
		try {
			Parent view = loader.load();
			ThirdPartyImportDialog controller = loader.getController();
			controller.open(owner, view, source, workflow, unlock, refreshed);
		} catch (IOException failure) {
			// A missing or broken view surfaces as an unchecked failure to the caller.
			throw new IllegalStateException("Cannot load import dialog", failure);
		}
	}

	/** Configures table columns, selection listeners, and dependent command states. */
	@FXML
	private void initialize() {
		TableColumn<Row, Boolean> selected = new TableColumn<>(Texts.text("migration.select"));
		// The value factory hands out the row's own property, so ticking a checkbox writes
		// straight into the Row.
		selected.setCellValueFactory(cell -> cell.getValue().selected);
		selected.setCellFactory(tableColumn -> new CheckBoxTableCell<>() {
			@Override
			public void updateItem(Boolean item, boolean empty) {
				super.updateItem(item, empty);
				// Empty cells and non-importable entries get a disabled checkbox, so such rows
				// stay unticked as Row created them.
				setDisable(empty || getTableRow() == null || getTableRow().getItem() == null
						|| !getTableRow().getItem().entry.importable());
			}
		});
		selected.setPrefWidth(54);
		TableColumn<Row, String> name = column("migration.name", row -> row.entry.name(), 150);
		TableColumn<Row, String> group = column("migration.group", row -> row.entry.group(), 110);
		TableColumn<Row, String> host = column("migration.host", row -> row.entry.host() + ":" + row.entry.port(),
				170);
		TableColumn<Row, String> user = new TableColumn<>(Texts.text("migration.username"));
		user.setCellValueFactory(cell -> cell.getValue().username);
		user.setCellFactory(TextFieldTableCell.forTableColumn());
		user.setPrefWidth(100);
		// Joins the localized notice texts with "; ", so notices A and B show as "A; B"; an entry
		// with no notices shows the ready text.
		TableColumn<Row, String> state = column("migration.state",
				row -> row.entry.notices().stream().map(notice -> Texts.text("migration.notice." + notice.name()))
				.reduce((left, right) -> left + "; " + right).orElse(Texts.text("migration.ready")),
				230);
		table.getColumns().setAll(List.of(selected, name, group, host, user, state));
		table.setPlaceholder(new Label(Texts.text("migration.empty")));
		// Stays disabled until a selected row qualifies in updateEnabled.
		keyButton.setDisable(true);
		// Selection, fallback username and acknowledgement changes all re-derive the command
		// states.
		table.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> updateEnabled());
		missingUsername.textProperty().addListener((observable, oldValue, newValue) -> updateEnabled());
		acknowledge.selectedProperty().addListener((observable, oldValue, newValue) -> updateEnabled());
	}

	/** Creates a read-only text column that shows non-blank values as a tooltip. */
	private static TableColumn<Row, String> column(String key, Function<Row, String> value, double width) {
		TableColumn<Row, String> column = new TableColumn<>(Texts.text(key));
		// Each value is recomputed from the row into a read-only wrapper, so these columns never
		// write back.
		column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
		column.setPrefWidth(width);
		column.setEditable(false);
		column.setCellFactory(tableColumn -> new TableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? null : item);
				// Only non-blank text gets a tooltip; empty or recycled cells drop theirs.
				setTooltip(!empty && item != null && !item.isBlank() ? new Tooltip(item) : null);
			}
		});
		return column;
	}

	private void open(Window owner, Parent view, HostImportSource source, HostCatalogWorkflow workflow,
			Supplier<CompletionStage<Boolean>> unlock, Runnable refreshed) {
		this.source = source;
		this.workflow = workflow;
		this.unlock = unlock;
		this.refreshed = refreshed;
		dialog = new Dialog<>();
		dialog.initOwner(owner);
		dialog.setTitle(Texts.text("migration.title") + " · " + source.label());
		dialog.getDialogPane().setContent(view);
		dialog.setResizable(true);
		ButtonType apply = new ButtonType(Texts.text("migration.import"), ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, apply);
		importButton = (Button) dialog.getDialogPane().lookupButton(apply);
		// The filter consumes the action so the dialog does not close on Import; performImport
		// runs instead and the dialog stays open to show the outcome.
		importButton.addEventFilter(ActionEvent.ACTION, event -> {
			event.consume();
			performImport();
		});
		// The local-read button appears only for TERMIUS and PUTTY, and the file button for every
		// source except TERMIUS. Managed mirrors visible so hidden buttons take no space.
		localButton.setVisible(source == HostImportSource.TERMIUS || source == HostImportSource.PUTTY);
		localButton.setManaged(localButton.isVisible());
		fileButton.setVisible(source != HostImportSource.TERMIUS);
		fileButton.setManaged(fileButton.isVisible());
		sourceLabel.setText(Texts.text("migration.source." + source.name()));
		// Hidden until a loaded plan contains an entry with SETTINGS_OMITTED.
		acknowledge.setVisible(false);
		acknowledge.setManaged(false);
		DialogSpacing.configureResizableWindowGeometry(dialog, 960, 550, 680, 400);
		DialogSpacing.prepare(dialog);
		// Refusing to close while importing keeps onHidden from closing the plan under a running
		// import.
		dialog.setOnCloseRequest(event -> {
			if (importing) {
				event.consume();
			}
		});
		// Marks the dialog closed and invalidates pending read and key callbacks before releasing
		// the plan.
		dialog.setOnHidden(event -> {
			closed = true;
			generation++;
			clearPlan();
		});
		// Runs before showing so Import starts disabled while no plan exists.
		updateEnabled();
		dialog.show();
	}

	@FXML
	private void readLocal() {
		// Passes no path, so the workflow reads the source without a user-chosen location.
		load(Optional.empty());
	}

	@FXML
	private void chooseFile() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Texts.text("migration.file"));
		// PUTTY also offers "*"; sources without a case get only "*".
		String[] extensions = switch (source) {
			case MOBAXTERM -> new String[] {"*.ini", "*.mxtsessions"};
			case XSHELL -> new String[] {"*.xts", "*.xsh", "*.xfp"};
			case PUTTY -> new String[] {"*.reg", "*"};
			case BITVISE -> new String[] {"*.tlp", "*.bscp"};
			default -> new String[] {"*"};
		};
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(source.label(), extensions));
		File file = PlatformFileChooser.showOpenDialog(chooser, dialog.getOwner());
		// A null file means the chooser was cancelled.
		if (file != null) {
			load(Optional.of(file.toPath()));
		}
	}

	@FXML
	private void chooseFolder() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(Texts.text("migration.folder"));
		File directory = PlatformFileChooser.showDialog(chooser, dialog.getOwner());
		if (directory != null) {
			load(Optional.of(directory.toPath()));
		}
	}

	private void load(Optional<Path> path) {
		// The previous plan is closed and the table emptied before the new read starts.
		clearPlan();
		// This request's number; any later read or hiding makes the result stale.
		long request = ++generation;
		setBusy(true);
		status.setText(Texts.text("migration.reading"));
		workflow.inspectThirdParty(source, path).whenComplete((result, error) -> Platform.runLater(() -> {
			// A stale result has no owner, so it is closed here. Busy is left alone because the
			// newer read or the closing dialog now owns that state.
			if (closed || generation != request) {
				if (result != null) {
					result.close();
				}
				return;
			}
			setBusy(false);
			// On failure the table stays empty and no plan is kept.
			if (error != null) {
				status.setText(Texts.text("migration.readFailed"));
				return;
			}
			plan = result;
			for (HostImportPlan.Entry entry : result.entries()) {
				Row row = new Row(entry);
				row.selected.addListener((observable, oldValue, newValue) -> updateEnabled());
				row.username.addListener((observable, oldValue, newValue) -> updateEnabled());
				table.getItems().add(row);
			}
			// The acknowledgement box shows if any entry omits settings. It is reset each read, so
			// it must be ticked again.
			boolean omitted = result.entries().stream()
					.anyMatch(entry -> entry.notices().contains(HostImportPlan.Notice.SETTINGS_OMITTED));
			acknowledge.setVisible(omitted);
			acknowledge.setManaged(omitted);
			acknowledge.setSelected(false);
			sourceLabel.setText(path.map(Path::toString).orElse(source.label()));
			// For example, 12 entries show as "12 " followed by the records text.
			status.setText(result.entries().size() + " " + Texts.text("migration.records"));
			updateEnabled();
		}));
	}

	@FXML
	private void attachKey() {
		Row row = table.getSelectionModel().getSelectedItem();
		// Attaching applies only to a private-key entry of a loaded plan.
		if (row == null || plan == null || row.entry.authentication() != AuthenticationType.PRIVATE_KEY) {
			return;
		}
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Texts.text("migration.attachKey"));
		File file = PlatformFileChooser.showOpenDialog(chooser, dialog.getOwner());
		if (file == null) {
			return;
		}
		Dialog<String> password = new Dialog<>();
		password.initOwner(dialog.getDialogPane().getScene().getWindow());
		password.setTitle(Texts.text("migration.keyPassphrase"));
		PasswordField field = new PasswordField();
		field.setPromptText(Texts.text("migration.keyPassphraseOptional"));
		password.getDialogPane().setContent(field);
		password.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
		DialogSpacing.prepare(password);
		// OK yields the field text, possibly empty since the passphrase is optional; cancel yields
		// null and thus an empty Optional.
		password.setResultConverter(button -> button == ButtonType.OK ? field.getText() : null);
		Optional<String> entered = password.showAndWait();
		field.clear();
		if (entered.isEmpty()) {
			return;
		}
		char[] secret = entered.get().toCharArray();
		// The generation is captured without incrementing, so only a new read or hiding
		// invalidates this request.
		long request = generation;
		HostImportPlan snapshot = plan;
		setBusy(true);
		status.setText(Texts.text("migration.reading"));
		CompletionStage<Void> operation;
		try {
			operation = workflow.attachImportKey(snapshot, row.entry.id(), file.toPath(), secret);
		} finally {
			// The char copy is wiped as soon as attachImportKey returns or throws.
			Arrays.fill(secret, '\0');
		}
		operation.whenComplete((nothing, error) -> Platform.runLater(() -> {
			if (closed || generation != request) {
				return;
			}
			setBusy(false);
			if (error != null) {
				status.setText(Texts.text("migration.keyFailed"));
				return;
			}
			// On success the row re-reads its entry by id from the captured plan and the table
			// redraws. orElseThrow fails if the id is no longer present.
			row.entry = snapshot.entries().stream().filter(entry -> entry.id().equals(row.entry.id())).findFirst()
					.orElseThrow();
			table.refresh();
			status.setText(Texts.text("migration.ready"));
			updateEnabled();
		}));
	}

	private void performImport() {
		// Repeats updateEnabled's verdict and requires a plan, so nothing is imported from a stale
		// or empty state.
		if (importButton.isDisabled() || plan == null) {
			return;
		}
		Set<String> selected = new HashSet<>();
		Map<String, String> users = new HashMap<>();
		for (Row row : table.getItems()) {
			if (row.selected.get()) {
				selected.add(row.entry.id());
				String user = row.username.get().strip();
				// A blank per-row username falls back to the shared field. For example, row ""
				// with field " root " gives "root".
				users.put(row.entry.id(), user.isEmpty() ? missingUsername.getText().strip() : user);
			}
		}
		importing = true;
		setBusy(true);
		status.setText(Texts.text("migration.importing"));
		// Unlocking is requested only when the plan carries secrets; otherwise the import proceeds
		// as if unlocked.
		CompletionStage<Boolean> ready = plan.hasSecrets() ? unlock.get()
				: CompletableFuture.completedFuture(true);
		ready.whenComplete((ok, error) -> Platform.runLater(() -> {
			// An unlock failure or refusal cancels the import but keeps the plan, so the user can
			// retry.
			if (error != null || !Boolean.TRUE.equals(ok)) {
				importing = false;
				setBusy(false);
				status.setText(Texts.text("migration.cancelled"));
				return;
			}
			// No generation check is needed here, because close requests are refused while
			// importing is true.
			workflow.importThirdParty(plan, selected, users, skipDuplicates.isSelected())
					.whenComplete((result, failed) -> Platform.runLater(() -> {
						importing = false;
						setBusy(false);
						if (failed != null) {
							status.setText(Texts.text("migration.importFailed"));
							return;
						}
						// After success the plan is closed and the caller's refresh callback runs.
						clearPlan();
						refreshed.run();
						// For example, 5 hosts imported and 2 skipped read "done 5; skipped 2" in
						// the localized texts.
						status.setText(Texts.text("migration.done") + " " + result.hosts() + "; "
								+ Texts.text("migration.skipped") + " " + result.skipped());
						updateEnabled();
					}));
		}));
	}

	private void setBusy(boolean busy) {
		this.busy = busy;
		localButton.setDisable(busy);
		fileButton.setDisable(busy);
		folderButton.setDisable(busy);
		table.setDisable(busy);
		missingUsername.setDisable(busy);
		skipDuplicates.setDisable(busy);
		acknowledge.setDisable(busy);
		keyButton.setDisable(busy);
		// When leaving busy, updateEnabled re-derives Import and the key button instead of simply
		// enabling them.
		if (busy) {
			importButton.setDisable(true);
		} else {
			updateEnabled();
		}
	}

	private void updateEnabled() {
		// Null until open has created the dialog buttons; listeners may fire before then.
		if (importButton == null) {
			return;
		}
		Row active = table.getSelectionModel().getSelectedItem();
		// The key button needs an idle dialog, a plan and a selected importable private-key entry.
		keyButton.setDisable(busy || importing || plan == null || active == null || !active.entry.importable()
				|| active.entry.authentication() != AuthenticationType.PRIVATE_KEY);
		var selected = table.getItems().stream().filter(row -> row.selected.get()).toList();
		// Import needs at least one ticked row, every ticked row importable and with a username or
		// the fallback, and the acknowledgement ticked whenever it is shown.
		importButton.setDisable(busy || importing || plan == null || selected.isEmpty()
				|| selected.stream().anyMatch(row -> !row.entry.importable()
				|| row.username.get().isBlank() && missingUsername.getText().isBlank())
				|| acknowledge.isVisible() && !acknowledge.isSelected());
	}

	/**
	 * The table is emptied even when no plan is held.
	 */
	private void clearPlan() {
		if (plan != null) {
			plan.close();
			plan = null;
		}
		table.getItems().clear();
	}

	/** Mutable table row holding an import entry and the user's choices for it. */
	static final class Row {
		/**
		 * Left non-final so attachKey can swap in the updated entry.
		 */
		HostImportPlan.Entry entry;
		final BooleanProperty selected;
		final StringProperty username;

		Row(HostImportPlan.Entry entry) {
			this.entry = entry;
			// Only importable entries start ticked; the username starts as the entry's own.
			this.selected = new SimpleBooleanProperty(entry.importable());
			this.username = new SimpleStringProperty(entry.username());
		}
	}
}
