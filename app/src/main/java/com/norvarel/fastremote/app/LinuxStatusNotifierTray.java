/*
 * Publishes a tray icon with a five-entry context menu on the Linux session bus. The constructor
 * first copies a bundled PNG into a new temporary directory. It then opens a session connection,
 * claims a per-process bus name and exports two objects: a StatusNotifierItemObject whose
 * IconThemePath points at that directory and whose Menu property points at MENU_PATH, and a
 * DBusMenuObject served at MENU_PATH. Only after both objects exist does it ask the watcher to
 * register the bus name. Item activations and menu clicks coming in over the bus are handed to the
 * JavaFX thread through Platform.runLater, and menu actions are also delayed by 150 ms. The menu
 * and properties are fixed at construction, and close undoes the setup once.
 */
package com.norvarel.fastremote.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.Tuple;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.DBusProperties;
import org.freedesktop.dbus.annotations.DBusProperty;
import org.freedesktop.dbus.annotations.Position;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

/**
 * Linux system tray backed by the freedesktop StatusNotifierItem D-Bus API.
 *
 * <p>Implements the D-Bus item and DBusMenu directly and registers the item with the
 * StatusNotifierWatcher on the session bus.</p>
 */
public final class LinuxStatusNotifierTray implements AutoCloseable {
    /**
     * The item and menu interface names and object paths are shared by the exported objects, the
     * D-Bus annotations and the property values, so a change here changes what hosts see.
     */
    static final String ITEM_INTERFACE = "org.kde.StatusNotifierItem";
    static final String MENU_INTERFACE = "com.canonical.dbusmenu";
    static final String ITEM_PATH = "/StatusNotifierItem";
    static final String MENU_PATH = "/MenuBar";

    private static final String WATCHER_BUS = "org.kde.StatusNotifierWatcher";
    private static final String WATCHER_PATH = "/StatusNotifierWatcher";
    /**
     * This one name is both the icon file stem (ICON_NAME + ".png") and the IconName property, so
     * hosts can resolve the icon by name inside the IconThemePath directory.
     */
    private static final String ICON_NAME = "fastremote-tray";
    private static final System.Logger LOGGER = System.getLogger(LinuxStatusNotifierTray.class.getName());

    /**
     * Assigned only after registration succeeds, so every constructed instance owns an open
     * connection and a claimed name.
     */
    private final DBusConnection connection;
    private final String busName;
    private final Path iconDirectory;
    /**
     * Set by the first close call, which makes later or concurrent calls do nothing.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Registers FastRemote's StatusNotifierItem. Every callback originates from the D-Bus thread and
     * is marshalled back onto the JavaFX application thread before reaching the UI.
     */
    static LinuxStatusNotifierTray create(
            String showLabel,
            String quickConnectLabel,
            String localTerminalLabel,
            String exitLabel,
            Runnable showWindow,
            Runnable showQuickConnect,
            Runnable openLocalTerminal,
            Runnable exitApplication
    ) throws IOException, DBusException {
        // Either returns a fully registered tray or throws after removing whatever it had already
        // created.
        return new LinuxStatusNotifierTray(
                showLabel,
                quickConnectLabel,
                localTerminalLabel,
                exitLabel,
                showWindow,
                showQuickConnect,
                openLocalTerminal,
                exitApplication
        );
    }

    private LinuxStatusNotifierTray(
            String showLabel,
            String quickConnectLabel,
            String localTerminalLabel,
            String exitLabel,
            Runnable showWindow,
            Runnable showQuickConnect,
            Runnable openLocalTerminal,
            Runnable exitApplication
    ) throws IOException, DBusException {
        // The callbacks are checked before any resource exists, so a null callback leaves nothing
        // to clean up; a null label fails later, in escapeLabel, inside the rollback block.
        Objects.requireNonNull(showWindow, "showWindow");
        Objects.requireNonNull(showQuickConnect, "showQuickConnect");
        Objects.requireNonNull(openLocalTerminal, "openLocalTerminal");
        Objects.requireNonNull(exitApplication, "exitApplication");

        // If this throws, createIconDirectory has already removed its own directory and no
        // connection has been opened yet.
        this.iconDirectory = createIconDirectory();
        DBusConnection openedConnection = null;
        // One fixed suffix per process, for example pid 4242 gives
        // "org.freedesktop.StatusNotifierItem-4242-1".
        String requestedBusName = "org.freedesktop.StatusNotifierItem-"
                + ProcessHandle.current().pid() + "-1";
        try {
            openedConnection = DBusConnectionBuilder.forSessionBus().build();
            openedConnection.requestBusName(requestedBusName);

            // Primary activation shows the window with no delay, unlike the menu actions.
            StatusNotifierItemObject item = new StatusNotifierItemObject(
                    iconDirectory,
                    onFx(showWindow)
            );
            // Ids 1 to 5 are fixed; 0 is not used because GetLayout treats id 0 as the menu root.
            // The separator carries no action.
            DBusMenuObject menu = new DBusMenuObject(List.of(
                    MenuItem.action(1, showLabel, afterSystemMenuDismissed(showWindow)),
                    MenuItem.action(2, quickConnectLabel, afterSystemMenuDismissed(showQuickConnect)),
                    MenuItem.action(3, localTerminalLabel, afterSystemMenuDismissed(openLocalTerminal)),
                    MenuItem.separator(4),
                    MenuItem.action(5, exitLabel, afterSystemMenuDismissed(exitApplication))
            ));

            // Both objects are exported before registration, so they already exist when the
            // watcher or a host starts querying the item.
            openedConnection.exportObject(ITEM_PATH, item);
            openedConnection.exportObject(MENU_PATH, menu);
            StatusNotifierWatcher watcher = openedConnection.getRemoteObject(
                    WATCHER_BUS,
                    WATCHER_PATH,
                    StatusNotifierWatcher.class
            );
            // Only the bus name is registered, so hosts look for the item at ITEM_PATH on that
            // name.
            watcher.RegisterStatusNotifierItem(requestedBusName);

            // These final fields are assigned inside the try; the catch always rethrows, so no
            // half-built instance escapes.
            this.connection = openedConnection;
            this.busName = requestedBusName;
            LOGGER.log(System.Logger.Level.INFO, "Linux system tray registered through StatusNotifierItem D-Bus");
        } catch (RuntimeException | DBusException | LinkageError failure) {
            if (openedConnection != null) {
                closeConnection(openedConnection, requestedBusName);
            }
            deleteIconDirectory(iconDirectory);
            throw failure;
        }
    }

    /**
     * The bus-side call returns as soon as the action is queued and does not wait for the JavaFX
     * thread.
     */
    private static Runnable onFx(Runnable action) {
        return () -> Platform.runLater(action);
    }

    /**
     * Runs the action on the JavaFX thread after a short pause, giving the system menu time to close.
     */
    private static Runnable afterSystemMenuDismissed(Runnable action) {
        // The pause is created and played on the JavaFX thread; when it finishes, the action is
        // queued again so it runs outside the animation's finished handler, where JavaFX rejects
        // nested event loops such as showAndWait.
        return () -> Platform.runLater(() -> {
            PauseTransition dismissal = new PauseTransition(Duration.millis(150));
            dismissal.setOnFinished(event -> Platform.runLater(action));
            dismissal.play();
        });
    }

    /**
     * The icon is copied into a brand-new directory, so the target file cannot already exist; any
     * IOException, including a missing resource, deletes the directory before it propagates.
     */
    private static Path createIconDirectory() throws IOException {
        Path directory = Files.createTempDirectory("fastremote-tray-");
        Path icon = directory.resolve(ICON_NAME + ".png");
        try (var input = LinuxStatusNotifierTray.class
                .getResourceAsStream("/com/norvarel/fastremote/app/icons/logo.png")) {
            if (input == null) {
                throw new IOException("Tray icon resource is missing");
            }
            Files.copy(input, icon);
        } catch (IOException failure) {
            deleteIconDirectory(directory);
            throw failure;
        }
        return directory;
    }

    @Override
    public void close() {
        // compareAndSet lets exactly one caller through, even when several threads race.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        closeConnection(connection, busName);
        deleteIconDirectory(iconDirectory);
    }

    String busName() {
        return busName;
    }

    /**
     * The name is released before the connection closes. Each step logs its failure at DEBUG and
     * carries on, so a failed release still leads to the close, and callers never see an
     * exception.
     */
    private static void closeConnection(DBusConnection connection, String busName) {
        try {
            connection.releaseBusName(busName);
        } catch (DBusException | RuntimeException failure) {
            LOGGER.log(System.Logger.Level.DEBUG, "Unable to release Linux tray D-Bus name", failure);
        }
        try {
            connection.close();
        } catch (IOException | RuntimeException failure) {
            LOGGER.log(System.Logger.Level.DEBUG, "Unable to close Linux tray D-Bus connection", failure);
        }
    }

    /**
     * The known icon file is removed first, because deleteIfExists on a non-empty directory fails;
     * any other file left in the directory makes that step fail, and the failure is only logged.
     */
    private static void deleteIconDirectory(Path directory) {
        try {
            Files.deleteIfExists(directory.resolve(ICON_NAME + ".png"));
            Files.deleteIfExists(directory);
        } catch (IOException failure) {
            LOGGER.log(System.Logger.Level.DEBUG, "Unable to remove temporary Linux tray icon", failure);
        }
    }

    /**
     * Proxy obtained through getRemoteObject; only the registration call is declared.
     */
    @DBusInterfaceName(WATCHER_BUS)
    public interface StatusNotifierWatcher extends DBusInterface {
        void RegisterStatusNotifierItem(String service);
    }

    /**
     * These annotations declare the property names and types for introspection, while the values
     * come from StatusNotifierItemObject.Get and GetAll.
     */
    @DBusInterfaceName(ITEM_INTERFACE)
    @DBusProperties({
            @DBusProperty(name = "Category", type = String.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "Id", type = String.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "Title", type = String.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "Status", type = String.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "WindowId", type = UInt32.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "IconName", type = String.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "IconThemePath", type = String.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "ItemIsMenu", type = Boolean.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "Menu", type = DBusPath.class, access = DBusProperty.Access.READ)
    })
    public interface StatusNotifierItem extends DBusInterface {
        // The capitalised method names are kept because dbus-java uses the Java method name as the
        // D-Bus member name.
        void ContextMenu(int x, int y);
        void Activate(int x, int y);
        void SecondaryActivate(int x, int y);
        void Scroll(int delta, String orientation);
    }

    /** D-Bus object exported at {@value LinuxStatusNotifierTray#ITEM_PATH}. */
    static final class StatusNotifierItemObject implements StatusNotifierItem, Properties {
        /**
         * Built once and immutable; GetAll hands out this same map.
         */
        private final Map<String, Variant<?>> properties;
        private final Runnable activate;

        StatusNotifierItemObject(Path iconDirectory, Runnable activate) {
            this.activate = Objects.requireNonNull(activate, "activate");
            Map<String, Variant<?>> values = new LinkedHashMap<>();
            values.put("Category", new Variant<>("ApplicationStatus"));
            values.put("Id", new Variant<>("fastremote"));
            values.put("Title", new Variant<>("FastRemote"));
            values.put("Status", new Variant<>("Active"));
            // WindowId is wrapped in UInt32 so its type matches the declared UInt32 property.
            values.put("WindowId", new Variant<>(new UInt32(0L)));
            values.put("IconName", new Variant<>(ICON_NAME));
            values.put("IconThemePath", new Variant<>(iconDirectory.toString()));
            // False tells hosts that a primary click should call Activate rather than open the
            // menu.
            values.put("ItemIsMenu", new Variant<>(Boolean.FALSE));
            values.put("Menu", new Variant<>(new DBusPath(MENU_PATH)));
            this.properties = Map.copyOf(values);
        }

        @Override public String getObjectPath() {
            return ITEM_PATH;
        }

        @Override public void ContextMenu(int x, int y) {
            // The context menu is served through the exported DBusMenu.
        }

        /**
         * Primary and secondary activation both run the same action.
         */
        @Override public void Activate(int x, int y) {
            activate.run();
        }

        @Override public void SecondaryActivate(int x, int y) {
            activate.run();
        }

        @Override public void Scroll(int delta, String orientation) {
            // Scrolling over the tray item is ignored.
        }

        /**
         * Returns null for another interface or for an unknown property name; the value is cast
         * unchecked to whatever type the caller expects.
         */
        @Override
        public <A> A Get(String interfaceName, String propertyName) {
            if (!ITEM_INTERFACE.equals(interfaceName)) {
                return null;
            }
            Variant<?> value = properties.get(propertyName);
            return value == null ? null : (A) value.getValue();
        }

        @Override
        public <A> void Set(String interfaceName, String propertyName, A value) {
            // All StatusNotifierItem properties are read-only.
        }

        @Override
        public Map<String, Variant<?>> GetAll(String interfaceName) {
            return ITEM_INTERFACE.equals(interfaceName) ? properties : Map.of();
        }
    }

    @DBusInterfaceName(MENU_INTERFACE)
    @DBusProperties({
            @DBusProperty(name = "Version", type = UInt32.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "Status", type = String.class, access = DBusProperty.Access.READ),
            @DBusProperty(name = "TextDirection", type = String.class, access = DBusProperty.Access.READ)
    })
    public interface DBusMenu extends DBusInterface {
        MenuLayoutResult<UInt32, MenuLayout> GetLayout(int parentId, int recursionDepth, List<String> propertyNames);
        List<MenuPropertySet> GetGroupProperties(List<Integer> ids, List<String> propertyNames);
        Variant<?> GetProperty(int id, String name);
        void Event(int id, String eventId, Variant<?> data, UInt32 timestamp);
        List<Integer> EventGroup(List<MenuEvent> events);
        boolean AboutToShow(int id);
        AboutToShowGroupResult<List<Integer>, List<Integer>> AboutToShowGroup(List<Integer> ids);
    }

    /** Static DBusMenu implementation for the tray commands. */
    static final class DBusMenuObject implements DBusMenu, Properties {
        /**
         * The same value serves as the Version property and as the revision in every GetLayout
         * reply; the menu never changes, so the revision never moves.
         */
        private static final UInt32 VERSION = new UInt32(3L);

        private final List<MenuItem> items;
        private final Map<Integer, MenuItem> itemsById;
        private final Map<String, Variant<?>> properties = Map.of(
                "Version", new Variant<>(VERSION),
                "Status", new Variant<>("normal"),
                "TextDirection", new Variant<>("ltr")
        );

        /**
         * Items are indexed by id for lookups; if two items shared an id, the later one would win
         * in itemsById while both would stay in the layout list.
         */
        DBusMenuObject(List<MenuItem> items) {
            this.items = List.copyOf(items);
            Map<Integer, MenuItem> byId = new LinkedHashMap<>();
            this.items.forEach(item -> byId.put(item.id(), item));
            this.itemsById = Map.copyOf(byId);
        }

        @Override public String getObjectPath() {
            return MENU_PATH;
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public MenuLayoutResult<UInt32, MenuLayout> GetLayout(int parentId, int recursionDepth, List<String> propertyNames) {
            // Id 0 is the root: it lists all items as Variant-wrapped children unless
            // recursionDepth is 0 (a depth of -1 also includes them). Items have no children of
            // their own, so depths above 1 change nothing. An unknown non-root id gets an empty
            // layout carrying that id.
            if (parentId == 0) {
                List children = new ArrayList<>();
                if (recursionDepth != 0) {
                    this.items.forEach(item -> children.add(new Variant<>(item.layout(propertyNames))));
                }
                return new MenuLayoutResult<>(
                        VERSION,
                        new MenuLayout(0, Map.of("children-display", new Variant<>("submenu")), children)
                );
            }

            MenuItem item = itemsById.get(parentId);
            return new MenuLayoutResult<>(
                    VERSION,
                    item == null ? new MenuLayout(parentId, Map.of(), List.of()) : item.layout(propertyNames)
            );
        }

        @Override
        public List<MenuPropertySet> GetGroupProperties(List<Integer> ids, List<String> propertyNames) {
            // An empty id list means every item; unknown ids are dropped, so ids [2, 9] return
            // only the entry for item 2.
            List<MenuItem> requested = ids.isEmpty()
                    ? items
                    : ids.stream()
                    .map(itemsById::get)
                    .filter(Objects::nonNull)
                    .toList();
            return requested.stream()
                    .map(item -> new MenuPropertySet(item.id(), item.filteredProperties(propertyNames)))
                    .toList();
        }

        @Override
        public Variant<?> GetProperty(int id, String name) {
            // Returns null for an unknown item or for a property the item lacks.
            MenuItem item = itemsById.get(id);
            return item == null ? null : item.properties().get(name);
        }

        @Override
        public void Event(int id, String eventId, Variant<?> data, UInt32 timestamp) {
            // Only "clicked" runs an action; every other event id is ignored. Separators have a
            // null action, so clicking one does nothing.
            if (!"clicked".equals(eventId)) {
                return;
            }
            MenuItem item = itemsById.get(id);
            if (item != null && item.action() != null) {
                item.action().run();
            }
        }

        @Override
        public List<Integer> EventGroup(List<MenuEvent> events) {
            // Known ids are passed to Event whatever their event id, and unknown ids are returned
            // as errors; for events on ids 2 and 7, item 2 is handled and [7] is returned.
            List<Integer> errors = new ArrayList<>();
            for (MenuEvent event : events) {
                MenuItem item = itemsById.get(event.id);
                if (item == null) {
                    errors.add(event.id);
                } else {
                    Event(event.id, event.eventId, event.data, event.timestamp);
                }
            }
            return List.copyOf(errors);
        }

        @Override
        public boolean AboutToShow(int id) {
            // The static menu has no dependent state and therefore never needs a layout refresh.
            return false;
        }

        @Override
        public AboutToShowGroupResult<List<Integer>, List<Integer>> AboutToShowGroup(List<Integer> ids) {
            // No item ever asks for an update, so the first list is always empty and only the
            // unknown ids are reported.
            List<Integer> errors = ids.stream()
                    .filter(id -> !itemsById.containsKey(id))
                    .toList();
            return new AboutToShowGroupResult<>(List.of(), errors);
        }

        @Override
        public <A> A Get(String interfaceName, String propertyName) {
            if (!MENU_INTERFACE.equals(interfaceName)) {
                return null;
            }
            Variant<?> value = properties.get(propertyName);
            return value == null ? null : (A) value.getValue();
        }

        @Override
        public <A> void Set(String interfaceName, String propertyName, A value) {
            // All DBusMenu properties are read-only.
        }

        @Override
        public Map<String, Variant<?>> GetAll(String interfaceName) {
            return MENU_INTERFACE.equals(interfaceName) ? properties : Map.of();
        }
    }

    /**
     * The compact constructor makes an immutable copy of properties, and a null map throws; action
     * is null only for separators.
     */
    record MenuItem(int id, Map<String, Variant<?>> properties, Runnable action) {
        MenuItem {
            properties = Map.copyOf(properties);
        }

        static MenuItem action(int id, String label, Runnable action) {
            return new MenuItem(id, Map.of("label", new Variant<>(escapeLabel(label))), action);
        }

        static MenuItem separator(int id) {
            return new MenuItem(id, Map.of("type", new Variant<>("separator")), null);
        }

        MenuLayout layout(List<String> requested) {
            return new MenuLayout(id, filteredProperties(requested), List.of());
        }

        Map<String, Variant<?>> filteredProperties(List<String> requested) {
            // A null or empty request returns every property; otherwise only names the item
            // actually has are kept, so a request for ["label", "enabled"] on an action item
            // yields only label.
            if (requested == null || requested.isEmpty()) {
                return properties;
            }
            Map<String, Variant<?>> filtered = new LinkedHashMap<>();
            requested.forEach(name -> {
                Variant<?> value = properties.get(name);
                if (value != null) {
                    filtered.put(name, value);
                }
            });
            return Map.copyOf(filtered);
        }

        private static String escapeLabel(String value) {
            // DBusMenu treats a single underscore as a mnemonic marker, so underscores are doubled
            // to show literally: "Quick_Connect" becomes "Quick__Connect".
            return Objects.requireNonNull(value, "value").replace("_", "__");
        }
    }

    /** Generic DBusMenu IDL structure: (ia{sv}av). */
    public static final class MenuLayout extends Struct {
        @Position(0) public final int id;
        @Position(1) public final Map<String, Variant<?>> properties;
        @Position(2) public final List<Variant<?>> children;

        public MenuLayout(int id, Map<String, Variant<?>> properties, List<Variant<?>> children) {
            this.id = id;
            this.properties = Map.copyOf(properties);
            this.children = List.copyOf(children);
        }
    }

    /** Generic DBusMenu IDL structure: (ia{sv}). */
    public static final class MenuPropertySet extends Struct {
        @Position(0) public final int id;
        @Position(1) public final Map<String, Variant<?>> properties;

        public MenuPropertySet(int id, Map<String, Variant<?>> properties) {
            this.id = id;
            this.properties = Map.copyOf(properties);
        }
    }

    /** Generic DBusMenu IDL structure: (isvu). */
    public static final class MenuEvent extends Struct {
        /**
         * Built from incoming EventGroup data; EventGroup reads id and forwards the other fields
         * unchanged to Event, which only uses eventId.
         */
        @Position(0) public final int id;
        @Position(1) public final String eventId;
        @Position(2) public final Variant<?> data;
        @Position(3) public final UInt32 timestamp;

        public MenuEvent(int id, String eventId, Variant<?> data, UInt32 timestamp) {
            this.id = id;
            this.eventId = eventId;
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    public static final class MenuLayoutResult<A, B> extends Tuple {
        /**
         * Tuple carrying GetLayout's two results in order: the menu revision, then the root or
         * item layout.
         */
        @Position(0) public final A revision;
        @Position(1) public final B layout;

        public MenuLayoutResult(A revision, B layout) {
            this.revision = revision;
            this.layout = layout;
        }
    }

    public static final class AboutToShowGroupResult<A, B> extends Tuple {
        /**
         * Tuple carrying AboutToShowGroup's two results in order: the ids needing updates, then
         * the unknown ids.
         */
        @Position(0) public final A updatesNeeded;
        @Position(1) public final B idErrors;

        public AboutToShowGroupResult(A updatesNeeded, B idErrors) {
            this.updatesNeeded = updatesNeeded;
            this.idErrors = idErrors;
        }
    }
}
