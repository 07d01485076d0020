/*
 * Loads the main window, the local file workspace, the third-party import view and the command
 * library on the JavaFX thread, with every workflow replaced by an idle proxy. It then walks each
 * controller's @FXML fields. onFxThread queues each load through Platform.runLater and waits for
 * it, while idle answers every call with a default value or a future that never completes. The
 * toolkit must be started before any test, because runLater depends on it.
 */
package com.norvarel.fastremote.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.norvarel.fastremote.domain.settings.KeyboardShortcutSettings;
import com.norvarel.fastremote.i18n.Texts;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads the views as the program does, under the JavaFX toolkit (a display is needed: Xvfb in
 * CI), and checks that every field the controllers inject is filled.
 */
class ViewLoadingTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // startup throws IllegalStateException when the toolkit is already running, so that
            // case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test class started the toolkit.
        }
    }

    @Test
    void mainWindowLoadsWithItsIncludedPages() throws Exception {
        MainWindowController controller = new MainWindowController(
                idle(ConnectionWorkflow.class),
                idle(HostCatalogWorkflow.class),
                idle(SettingsWorkflow.class),
                idle(SnippetWorkflow.class));
        onFxThread(() -> {
            FXMLLoader loader = new FXMLLoader(MainView.fxml(), Texts.localizer().bundle());
            // The main window gets the prebuilt controller that holds the idle workflows, while
            // controllers of included pages are made through their no-argument constructors.
            loader.setControllerFactory(type -> type == MainWindowController.class
                    ? controller : newController(type));
            return loader.load();
        });
        assertInjected(controller);
    }

    @Test
    void localFilesImportAndCommandLibraryViewsLoad() throws Exception {
        LocalFileWorkspaceView.Loaded localFiles = onFxThread(() -> LocalFileWorkspaceView.load(
                idle(LocalFileWorkflow.class),
                idle(LocalFileWorkspaceController.Actions.class),
                Path.of(System.getProperty("user.home"))));
        assertInjected(localFiles.controller());
        Object importDialog = onFxThread(() -> {
            // The import view is loaded straight from its FXML resource, so its controller comes
            // from the loader's default factory.
            FXMLLoader loader = new FXMLLoader(
                    ThirdPartyImportDialog.class.getResource("ThirdPartyImportView.fxml"),
                    Texts.localizer().bundle());
            loader.load();
            return loader.getController();
        });
        assertInjected(importDialog);
        SnippetLibraryDialog commands = onFxThread(() -> new SnippetLibraryDialog(
                null, KeyboardShortcutSettings.defaults(), () -> { }, () -> { }));
        assertInjected(commands.controller());
    }

    /** Fields of included controllers are checked too. */
    private static void assertInjected(Object controller) throws IllegalAccessException {
        assertNotNull(controller, "controller");
        // Only fields declared on the controller's own class are checked, not inherited ones.
        for (Field field : controller.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(FXML.class)) {
                continue;
            }
            // This is needed because @FXML fields may be private.
            field.setAccessible(true);
            Object value = field.get(controller);
            assertNotNull(value, controller.getClass().getSimpleName() + "." + field.getName());
            // By the FXML convention, an include with fx:id x injects its controller into a field
            // named xController, so such fields are followed into the included view.
            if (field.getName().endsWith("Controller")) {
                assertInjected(value);
            }
        }
    }

    private static Object newController(Class<?> type) {
        try {
            // Reflective failures are rethrown unchecked because the controller factory cannot
            // throw checked exceptions.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** A workflow whose operations never complete, so the views stay in their loading state. */
    private static <T> T idle(Class<T> type) {
        InvocationHandler handler = (proxy, method, arguments) -> {
            // equals and hashCode use identity, and toString, the only other Object method a proxy
            // forwards, returns the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == arguments[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getSimpleName();
                };
            }
            if (method.isDefault()) {
                // Default methods run their own body, which calls back into this handler for the
                // abstract ones.
                return InvocationHandler.invokeDefault(proxy, method, arguments);
            }
            Class<?> result = method.getReturnType();
            if (CompletionStage.class.isAssignableFrom(result)) {
                // The future is fresh and never completed, so callbacks the views attach never
                // run.
                return new CompletableFuture<>();
            }
            if (result.isPrimitive() && result != void.class) {
                // A one-element array of a primitive type holds that type's zero value, which
                // Array.get boxes, giving 0 for int and false for boolean; void has no array type
                // and gets null.
                return Array.get(Array.newInstance(result, 1), 0);
            }
            if (result == Optional.class) {
                return Optional.empty();
            }
            // Lists come back empty, and every other reference type gets null.
            return result == List.class ? List.of() : null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static <T> T onFxThread(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The work is queued on the JavaFX thread, and its result or failure is passed back
        // through the future.
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        // The wait is capped at 30 seconds so a stuck load fails the test; a failure in the work
        // arrives wrapped in an ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }
}
