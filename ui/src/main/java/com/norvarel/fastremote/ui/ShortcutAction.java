/*
 * Catalogs the bindable keyboard actions, each with a localized category and label, a default
 * shortcut in JavaFX KeyCombination syntax, and a Scope saying where it applies. Entries built
 * with the three-argument constructor get GLOBAL. A few defaults depend on the operating system:
 * the os.name system property is read while the constants are created, and the rename, delete and
 * terminal bindings switch to Mac conventions when that name contains "mac". The preferences
 * editor keys stored overrides by id(), which is the constant name, so renaming a constant makes
 * its stored override no longer match.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

import java.util.Locale;

import javafx.scene.input.KeyCombination;

enum ShortcutAction {
	OPEN_COMMAND_PALETTE(Texts.text("legacy.java.63c73c4730f4473e"), Texts.text("legacy.java.36dd5fe70f7a2479"), "Shortcut+Shift+P"),
	OPEN_LOCAL_TERMINAL(Texts.text("legacy.java.a5574109f0208e89"), Texts.text("legacy.java.a9f4ff897bec7384"), "Shortcut+Shift+T"),
	OPEN_QUICK_CONNECT(Texts.text("legacy.java.a5574109f0208e89"), Texts.text("legacy.java.bec3d896410b5294"), "Shortcut+Shift+L"),
	OPEN_SNIPPET_LIBRARY(Texts.text("menu.tools"), Texts.text("library.commands"), "Shortcut+Shift+O"),
	CREATE_HOST(Texts.text("legacy.java.278dda9e9d5dce65"), Texts.text("legacy.java.22a3f0c4b4bd8606"), "Shortcut+N"),
	OPEN_HOST_LIBRARY(Texts.text("legacy.java.278dda9e9d5dce65"), Texts.text("legacy.java.c5d922b7585ad2eb"), "Shortcut+Shift+H"),
	CLOSE_ACTIVE_TAB(Texts.text("legacy.java.37979829426b0cdb"), Texts.text("legacy.java.f79fcfe5fcbb1df6"), "Shortcut+W"),
	RECONNECT_ACTIVE_SESSION(Texts.text("legacy.java.37979829426b0cdb"), Texts.text("legacy.java.a112954b713598cd"), "Shortcut+Shift+R"),
	NEXT_TAB(Texts.text("legacy.java.37979829426b0cdb"), Texts.text("legacy.java.700fb84329fe724e"), "Ctrl+Tab"),
	PREVIOUS_TAB(Texts.text("legacy.java.37979829426b0cdb"), Texts.text("legacy.java.b5aee7793ea77807"), "Ctrl+Shift+Tab"),
	OPEN_SETTINGS(Texts.text("legacy.java.63c73c4730f4473e"), Texts.text("legacy.java.dd9c562cd32d54a5"), "Shortcut+Comma"),
	TOGGLE_HOST_LIBRARY(Texts.text("legacy.java.453eeceb25d826be"), Texts.text("legacy.java.278dda9e9d5dce65"), "Shortcut+Alt+B"),
	TOGGLE_QUICK_CONNECT(Texts.text("legacy.java.453eeceb25d826be"), Texts.text("legacy.java.bec3d896410b5294"), "Shortcut+Alt+Q"),
	TOGGLE_SNIPPETS(Texts.text("legacy.java.453eeceb25d826be"), Texts.text("legacy.java.4466bdad43dae482"), "Shortcut+Alt+C"),
	TOGGLE_CREDENTIALS(Texts.text("legacy.java.453eeceb25d826be"), Texts.text("legacy.java.bb2b5d546de68220"), "Shortcut+Alt+V"),
	TOGGLE_AI_ASSISTANT(Texts.text("legacy.java.453eeceb25d826be"), Texts.text("legacy.java.1b0049fcfd4163fe"), "Shortcut+Shift+I"),
	TOGGLE_DIAGNOSTIC_LOG(Texts.text("legacy.java.453eeceb25d826be"), Texts.text("legacy.java.bb1d19b85634606e"), "Shortcut+Alt+G"),
	FOCUS_CONTEXT_SEARCH(Texts.text("legacy.java.7c27592242b84c28"), Texts.text("legacy.java.9bf574311469f818"), "Shortcut+F", Scope.TOOL_CONTEXT),
	OPEN_SELECTED_LIBRARY_ITEM(Texts.text("legacy.java.7c27592242b84c28"), Texts.text("legacy.java.2d5a8e9c45578560"), "Enter", Scope.LIBRARY_CONTEXT),
	EDIT_SELECTED_LIBRARY_ITEM(Texts.text("legacy.java.7c27592242b84c28"), Texts.text("legacy.java.051836569928a9f9"), "Shortcut+E", Scope.LIBRARY_CONTEXT),
	COPY_SELECTED_LIBRARY_ITEM(Texts.text("legacy.java.7c27592242b84c28"), Texts.text("legacy.java.63d90d977348ab1f"), "Shortcut+D", Scope.LIBRARY_CONTEXT),
	/**
	 * Resolved from os.name once, at class initialization: Shortcut+Backspace on Mac, Delete
	 * elsewhere.
	 */
	DELETE_SELECTED_LIBRARY_ITEM(Texts.text("legacy.java.7c27592242b84c28"), Texts.text("legacy.java.2f9daa828907b93f"), deleteDefault(System.getProperty(
			"os.name", "")), Scope.LIBRARY_CONTEXT),
	/**
	 * SFTP entries use the literal category "SFTP". SFTP_EDIT and EDIT_SELECTED_LIBRARY_ITEM share
	 * Shortcut+E in different scopes. Terminal copy and paste add Shift outside Mac, which leaves
	 * plain Ctrl+C and Ctrl+V unbound here, while find stays Ctrl+F.
	 */
	SFTP_REFRESH("SFTP", Texts.text("legacy.java.a33a0adfa0be29dd"), "F5", Scope.SFTP_CONTEXT), SFTP_RENAME("SFTP", Texts.text("legacy.java.0d0cbac2eee54113"),
			renameDefault(System.getProperty(
					"os.name", "")), Scope.SFTP_CONTEXT), SFTP_DELETE("SFTP",
							Texts.text("legacy.java.b4bae7547c4f96c8"), "Delete", Scope.SFTP_CONTEXT), SFTP_NEW_FOLDER("SFTP", Texts.text(
									"legacy.java.84244abc71de03ac"), "Shortcut+Shift+N", Scope.SFTP_CONTEXT), SFTP_UPLOAD("SFTP", Texts.text(
											"legacy.java.a09ddbe254f773dd"), "Shortcut+Shift+U", Scope.SFTP_CONTEXT), SFTP_DOWNLOAD("SFTP", Texts.text(
													"legacy.java.4c6154b5a19377e2"), "Shortcut+Shift+D",
													Scope.SFTP_CONTEXT), SFTP_EDIT("SFTP", Texts.text("editor.edit"), "Shortcut+E", Scope.SFTP_CONTEXT), SFTP_TOGGLE_HIDDEN(
															"SFTP", Texts.text("legacy.java.63276bd43690f937"), "Alt+Shift+H", Scope.SFTP_CONTEXT), TERMINAL_COPY(Texts
																	.text("legacy.java.e2a76ef1f12e147f"), Texts.text("legacy.java.63d90d977348ab1f"), terminalDefault(
																			"C", true), Scope.TERMINAL_CONTEXT), TERMINAL_PASTE(Texts.text("legacy.java.e2a76ef1f12e147f"), Texts
																					.text("legacy.java.33517926747180e6"), terminalDefault("V", true), Scope.TERMINAL_CONTEXT), TERMINAL_FIND(Texts.text("legacy.java.e2a76ef1f12e147f"), Texts.text("legacy.java.3003318e729a860b"), terminalDefault("F", false), Scope.TERMINAL_CONTEXT);

	enum Scope {
		GLOBAL, TOOL_CONTEXT, LIBRARY_CONTEXT, SFTP_CONTEXT, TERMINAL_CONTEXT
	}

	private final String category;
	private final String label;
	private final String defaultShortcut;
	private final Scope scope;

	ShortcutAction(String category, String label, String defaultShortcut) {
		this(category, label, defaultShortcut, Scope.GLOBAL);
	}

	ShortcutAction(String category, String label, String defaultShortcut, Scope scope) {
		this.category = category;
		this.label = label;
		this.defaultShortcut = defaultShortcut;
		this.scope = scope;
	}

	String id() {
		return name();
	}

	String category() {
		return category;
	}

	String label() {
		return label;
	}

	String defaultShortcut() {
		return defaultShortcut;
	}

	Scope scope() {
		return scope;
	}

	/**
	 * KeyCombination.valueOf throws IllegalArgumentException for text it cannot parse, and it
	 * resolves "Shortcut" to Meta on Mac and Ctrl elsewhere.
	 */
	javafx.scene.input.KeyCombination defaultCombination() {
		return KeyCombination.valueOf(defaultShortcut);
	}

	/**
	 * Example: key C with shiftOutsideMac true gives Meta+C on Mac and Ctrl+Shift+C elsewhere; key
	 * F with false gives Meta+F or Ctrl+F. The modifier is spelled out rather than written as
	 * Shortcut, so the Shift choice and the modifier come from the same OS check.
	 */
	private static String terminalDefault(String key, boolean shiftOutsideMac) {
		boolean mac = isMac(System.getProperty("os.name", ""));
		return mac ? "Meta+" + key : "Ctrl+" + (shiftOutsideMac ? "Shift+" : "") + key;
	}

	/**
	 * Takes the OS name as a parameter instead of reading the property, so any name can be passed:
	 * "Mac OS X" gives Enter and "Linux" gives F2.
	 */
	static String renameDefault(String osName) {
		return isMac(osName) ? "Enter" : "F2";
	}

	/**
	 * With "Mac OS X" this returns Shortcut+Backspace; with "Linux" it returns Delete.
	 */
	static String deleteDefault(String osName) {
		return isMac(osName) ? "Shortcut+Backspace" : "Delete";
	}

	/**
	 * The check is a case-insensitive substring test. Locale.ROOT keeps the lowercasing the same
	 * whatever the default locale is.
	 */
	private static boolean isMac(String osName) {
		return osName.toLowerCase(Locale.ROOT).contains("mac");
	}
}
