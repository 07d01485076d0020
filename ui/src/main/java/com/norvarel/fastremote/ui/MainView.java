/*
 * Resolves the shell's FXML and stylesheet resources against this class's package, and throws a
 * NullPointerException naming the file when one is absent.
 */
package com.norvarel.fastremote.ui;

import java.net.URL;
import java.util.List;
import java.util.Objects;

/** Resource location for the application shell. */
public final class MainView {
    private MainView() {}

    public static URL fxml() {
        return requiredResource("MainView.fxml");
    }

    static URL aiAssistantFxml() {
        return requiredResource("AiAssistantView.fxml");
    }

    /**
     * Every listed file is resolved on each call, so one missing resource makes the whole call
     * throw. The returned list is immutable.
     */
    static List<URL> includedFxml() {
        return List.of(
                aiAssistantFxml(),
                requiredResource("HostLibraryView.fxml"),
                requiredResource("SnippetLibraryView.fxml"),
                requiredResource("VariableLibraryView.fxml"),
                requiredResource("CredentialLibraryView.fxml"),
                requiredResource("DiagnosticLogView.fxml"),
                requiredResource("LocalFileWorkspaceView.fxml"));
    }

    public static URL stylesheet() {
        return requiredResource("main.css");
    }

    static URL darkStylesheet() {
        return requiredResource("theme-dark.css");
    }

    static URL slateStylesheet() {
        return requiredResource("theme-slate.css");
    }

    private static URL requiredResource(final String name) {
        // A relative name given to Class.getResource is looked up in the package of MainView, and
        // the message supplier runs only on failure.
        return Objects.requireNonNull(
                MainView.class.getResource(name), () -> "Missing UI resource: " + name);
    }
}
