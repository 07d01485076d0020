package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class AboutDialog {

	/**
	 * Sizes in pixels; the initial size also drives the tab area's preferred size, and the minimum
	 * bounds how far the user can shrink the window.
	 */
	private static final double INITIAL_WIDTH = 760.0;
	private static final double INITIAL_HEIGHT = 570.0;
	private static final double MINIMUM_WIDTH = 620.0;
	private static final double MINIMUM_HEIGHT = 460.0;

	private AboutDialog() {
	}

	/**
	 * Returns only after the user closes the window; owner becomes the dialog's owner window.
	 */
	static void show(Window owner) {
		Dialog<Void> dialog = new Dialog<>();
		dialog.initOwner(owner);
		dialog.setTitle(Texts.text("legacy.java.9dd854eef713258b"));
		dialog.setResizable(true);
		DialogSpacing.prepare(dialog);
		DialogSpacing.configureResizableWindowGeometry(dialog, INITIAL_WIDTH, INITIAL_HEIGHT, MINIMUM_WIDTH, MINIMUM_HEIGHT);

		Label product = new Label("FastRemote");
		product.getStyleClass().add("about-product-name");
		Label version = new Label(Texts.text("about.version") + " " + LegalResources.productVersion());
		version.getStyleClass().add("about-version");

		Label description = new Label(Texts.text("about.description"));
		description.setWrapText(true);

		Label copyright = new Label(
				"Copyright © " + LegalResources.copyrightYear() + " " + LegalResources.legalEntity()
						+ ". All rights reserved.");
		copyright.setWrapText(true);
		Hyperlink website = new Hyperlink("https://www.vendor.example");
		website.setOnAction(event -> openExternal("https://www.vendor.example"));
		Hyperlink email = new Hyperlink("contact@vendor.example");
		email.setOnAction(event -> openExternal("mailto:contact@vendor.example"));
		HBox websiteRow = new HBox(8, new Label(Texts.text("about.website")), website);
		HBox emailRow = new HBox(8, new Label(Texts.text("about.developerEmail")), email);

		VBox overview = new VBox(10, product, version, description, copyright,
				wrapped(Texts.text("about.proprietarySummary")), websiteRow, emailRow);
		overview.setPadding(new Insets(14));

		// Each legal tab joins several resource texts with blank lines between them, so the
		// third-party tab shows notices, source offer and trademarks in that order.
		VBox tabs = DialogTabSwitcher.create(List.of(
				fixedTab(Texts.text("about.overview"), overview),
				textTab(Texts.text("about.license"), LegalResources.text("LICENSE.txt") + "\n\n" + LegalResources.text("EULA.md")),
				textTab(Texts.text("about.thirdParty"),
						LegalResources.text("THIRD_PARTY_NOTICES.txt") + "\n\n" + LegalResources.text("SOURCE_OFFER.txt")
								+ "\n\n" + LegalResources.text("TRADEMARKS.md")),
				textTab(Texts.text("about.privacyAi"), LegalResources.text("PRIVACY.md"))));
		// The tab area starts 20 pixels narrower and 80 shorter than the initial window, 740 by
		// 490; the zero minimum lets it shrink with the window instead of holding the window open.
		tabs.setPrefSize(INITIAL_WIDTH - 20, INITIAL_HEIGHT - 80);
		tabs.setMinSize(0, 0);
		dialog.getDialogPane().setContent(tabs);
		dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
		dialog.setResultConverter(DialogResultPolicy.explicitOnly());
		dialog.showAndWait();
	}

	/**
	 * Wraps and may grow to any width, so long text breaks across lines inside the overview
	 * column.
	 */
	private static Label wrapped(String text) {
		Label label = new Label(text);
		label.setWrapText(true);
		label.setMaxWidth(Double.MAX_VALUE);
		return label;
	}

	private static DialogTabSwitcher.Page fixedTab(String title, Node content) {
		return new DialogTabSwitcher.Page(title, content);
	}

	/**
	 * Non-editable and wrapping, but still focusable so the reader can tab in, scroll and select;
	 * the 84 by 28 preferred size is only a start, since the zero minimum and unbounded maximum
	 * let the area follow the window.
	 */
	private static DialogTabSwitcher.Page textTab(String title, String text) {
		TextArea area = new TextArea(text);
		area.setEditable(false);
		area.setWrapText(true);
		area.setFocusTraversable(true);
		area.setPrefColumnCount(84);
		area.setPrefRowCount(28);
		area.setMinSize(0, 0);
		area.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		area.getStyleClass().add("legal-document-view");
		return fixedTab(title, area);
	}

	/**
	 * Passes the string to the desktop browse action; when the desktop or that action isn't
	 * supported, or any exception is thrown, the click does nothing.
	 */
	private static void openExternal(String value) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(value));
			}
		} catch (Exception ignored) {
		}
	}
}
