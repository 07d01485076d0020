/*
 * Uses a real JavaFX stage to show that a secondary click on the terminal's focus target builds
 * its context menu from the supplied entries. The terminal does not show the menu itself; it hands
 * the built menu and its owner node to a callback, and the test captures both through futures. All
 * JavaFX work goes through onFxThread, which runs a task on the FX thread and blocks the test
 * thread until the result arrives. An assertion that fails there therefore also fails the test.
 */
package com.norvarel.fastremote.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvarel.fastremote.domain.settings.TerminalPreferences;
import com.norvarel.fastremote.terminal.FastRemoteTerminal.ContextMenuAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FastRemoteTerminalContextMenuTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so catching it lets the toolkit be started at most once per JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started it.
        }
    }

    @Test
    void rightClickBuildsTheMenuFromTheEntriesWithTheirEnabledState() throws Exception {
        // Both futures are completed by the terminal's menu callback on the FX thread, and the
        // test thread waits on them.
        var prepared = new CompletableFuture<ContextMenu>();
        var preparedOwner = new CompletableFuture<Node>();
        List<String> clicked = new ArrayList<>();
        // This stays false, so the SFTP item's enabled supplier reports it as unavailable and the
        // built menu has to disable it.
        var sftpAvailable = new AtomicBoolean(false);
        var terminal = onFxThread(() -> {
            var created = new FastRemoteTerminal(TerminalPreferences.defaults(), (menu, owner) -> {
                prepared.complete(menu);
                preparedOwner.complete(owner);
            });
            // The entries are passed as a supplier, so the availability flags are read when the
            // menu is built.
            created.setContextMenuItems(() -> List.of(
                    new ContextMenuAction.Item("Open SFTP", () -> clicked.add("sftp"), sftpAvailable::get),
                    new ContextMenuAction.Submenu("Go to", List.of(
                            new ContextMenuAction.Item("/srv", () -> clicked.add("/srv"), () -> true)), () -> true)));
            var stage = new Stage();
            stage.setScene(new Scene(new StackPane(created.node()), 640, 240));
            stage.show();
            // This is a secondary-button MOUSE_CLICKED with click count 1. The secondaryButtonDown
            // and stillSincePress flags are true and popupTrigger is false, so the menu here comes
            // from the secondary click itself.
            created.focusTarget().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 20, 20, 120, 120,
                    MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, false, true, null));
            return created;
        });
        // Waits up to ten seconds for the callback; a timeout means the click built no menu.
        var menu = prepared.get(10, TimeUnit.SECONDS);

        onFxThread(() -> {
            var items = menu.getItems();
            int count = items.size();
            // Only the last three items are checked. The expected order is the terminal's own
            // items, then a separator, then the supplied entries in the order given.
            assertInstanceOf(SeparatorMenuItem.class, items.get(count - 3));
            assertEquals("Open SFTP", items.get(count - 2).getText());
            // Disabled because sftpAvailable was false when the menu was built.
            assertTrue(items.get(count - 2).isDisable());
            var goTo = assertInstanceOf(Menu.class, items.getLast());
            assertFalse(goTo.isDisable());
            // Firing the submenu's only item runs its action and records /srv. The SFTP item is
            // never fired, so the list ends up holding just that entry.
            goTo.getItems().getFirst().fire();
            assertTrue(menu.getStyleClass().containsAll(List.of("application-context-menu", "terminal-context-dark")));
            // The owner passed to the callback must be the same node that received the click.
            assertSame(terminal.focusTarget(), preparedOwner.get());
            // Hides the menu and closes the terminal so that nothing from this test stays open.
            menu.hide();
            terminal.close();
            return null;
        });
        // Checked after onFxThread returns, so the action's add has already run on the FX thread.
        assertEquals(List.of("/srv"), clicked);
    }

    /**
     * Runs the task through Platform.runLater and waits up to 20 seconds for it. Any Throwable,
     * including an assertion error, completes the future exceptionally, so get rethrows it to the
     * test thread wrapped in an ExecutionException.
     */
    private static <T> T onFxThread(Callable<T> task) throws Exception {
        var result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }
}
