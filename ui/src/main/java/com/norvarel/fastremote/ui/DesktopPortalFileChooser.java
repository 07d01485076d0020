/*
 * Shows a native open or save dialog through the desktop file-chooser portal, using a private
 * D-Bus session connection, and turns the reply into a Selected, Cancelled or Failed outcome.
 * choose reads the portal's version and builds the option map with options. It then subscribes to
 * the Response signal on the request path it predicts from its own unique bus name and a random
 * token. Only after that does it call OpenFile or SaveFile and wait for the signal. outcome
 * converts the signal's code and uris into absolute paths, and any exception during the exchange,
 * including an unreachable bus or portal, ends as Failed rather than propagating.
 */
package com.norvarel.fastremote.ui;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.Position;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

final class DesktopPortalFileChooser {
    private static final String BUS_NAME = "org.freedesktop.portal.Desktop";
    private static final String OBJECT_PATH = "/org/freedesktop/portal/desktop";
    private static final String FILE_CHOOSER_INTERFACE = "org.freedesktop.portal.FileChooser";
    /**
     * Upper bound on waiting for the Response signal; when it passes, the request is closed and
     * the call returns Failed.
     */
    private static final long RESPONSE_TIMEOUT_MINUTES = 30L;

    private DesktopPortalFileChooser() {
    }

    /**
     * Passes a scheduler that discards the cancel action, so the call ends only when the portal
     * answers, the timeout passes or an exception occurs.
     */
    static Outcome choose(Request request) {
        return choose(request, ignored -> {
        });
    }

    /**
     * Blocks the calling thread until the user answers, the cancel action runs or
     * RESPONSE_TIMEOUT_MINUTES pass. cancellationScheduler receives a Runnable once the portal has
     * accepted the request; running it closes the portal request and completes the wait with code
     * 1, which outcome maps to Cancelled.
     */
    static Outcome choose(Request request, Consumer<Runnable> cancellationScheduler) {
        Objects.requireNonNull(cancellationScheduler, "cancellationScheduler");
        try {
            // withShared(false) gives this call its own connection, so closing it at the end of
            // the block drops only this call's subscription.
            try (DBusConnection connection = DBusConnectionBuilder.forSessionBus().withShared(false).build()) {
                Properties properties = connection.getRemoteObject(
                        BUS_NAME,
                        OBJECT_PATH,
                        Properties.class
                );
                // The version arrives wrapped in a Variant, and uintValue unwraps it. A directory
                // request is refused below version 3 before any dialog is opened.
                long version = uintValue(properties.Get(FILE_CHOOSER_INTERFACE, "version"));
                if (request.directory() && version < 3L) {
                    return Outcome.failed();
                }

                FileChooserPortal portal = connection.getRemoteObject(
                        BUS_NAME,
                        OBJECT_PATH,
                        FileChooserPortal.class
                );
                // The token becomes the last element of the request object path; with dashes
                // removed it is 'fastremote_' followed by 32 hexadecimal digits.
                String requestToken = "fastremote_" + UUID.randomUUID().toString().replace("-", "");
                // Predicts the request path from the unique name: ':1.42' loses its colon and its
                // dots become underscores, giving '1_42', so the path ends in
                // /request/1_42/fastremote_ followed by the token.
                String sender = connection.getUniqueName().substring(1).replace('.', '_');
                String expectedRequestPath = OBJECT_PATH + "/request/" + sender + "/" + requestToken;
                // The handler is registered with the portal's current unique owner name as source,
                // so only Response signals from that owner complete the future.
                String expectedSender = connection.getDBusOwnerName(BUS_NAME);

                CompletableFuture<PortalResponse> completion = new CompletableFuture<>();
                // Proxy for the predicted request object; it serves both as the signal filter and
                // as the target of Close.
                RequestPortal expectedRequest = connection.getRemoteObject(
                        BUS_NAME,
                        expectedRequestPath,
                        RequestPortal.class
                );
                // Subscribing before calling OpenFile or SaveFile means a Response sent right
                // after the call returns cannot be missed; the try block unsubscribes on every
                // exit path.
                try (AutoCloseable ignored = connection.addSigHandler(
                        RequestPortal.Response.class,
                        expectedSender,
                        expectedRequest,
                        signal -> completion.complete(new PortalResponse(
                                signal.response(),
                                signal.results()
                        ))
                )) {
                    Map<String, Variant<?>> options = options(request, requestToken);
                    // The empty first argument sends the dialog without a parent window
                    // identifier.
                    DBusPath returnedPath = request.mode() == Mode.SAVE
                            ? portal.SaveFile("", request.title(), options)
                            : portal.OpenFile("", request.title(), options);
                    // If the portal returns a different request path, the subscription above is on
                    // the wrong object, so the call gives up instead of waiting for a signal that
                    // would never match.
                    if (returnedPath == null || !expectedRequestPath.equals(returnedPath.getPath())) {
                        return Outcome.failed();
                    }

                    // Handed over only after the path check, so the cancel action closes the
                    // request the portal actually created.
                    cancellationScheduler.accept(() -> {
                        try {
                            expectedRequest.Close();
                        } finally {
                            // Completes locally so cancellation does not wait for the portal's response.
                            completion.complete(new PortalResponse(new UInt32(1L), Map.of()));
                        }
                    });
                    PortalResponse response;
                    try {
                        // complete only takes effect once, so whichever of the signal or the
                        // cancel action comes first decides the response, and any later completion
                        // is ignored.
                        response = completion.get(RESPONSE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                    } catch (TimeoutException timedOut) {
                        // Closing asks the portal to dismiss a dialog whose answer is no longer
                        // awaited.
                        expectedRequest.Close();
                        return Outcome.failed();
                    }
                    return outcome(response, request.multiple());
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the wait cleared, so code higher up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return Outcome.failed();
        } catch (Exception unavailableOrInvalid) {
            return Outcome.failed();
        }
    }

    /**
     * Builds the options map for OpenFile or SaveFile. 'multiple' and 'directory' are sent only
     * for OPEN, and 'current_name' only for SAVE with a non-blank name.
     */
    static Map<String, Variant<?>> options(Request request, String requestToken) {
        Map<String, Variant<?>> options = new LinkedHashMap<>();
        options.put("handle_token", new Variant<>(requestToken));
        options.put("modal", new Variant<>(Boolean.TRUE));
        if (request.mode() == Mode.OPEN) {
            options.put("multiple", new Variant<>(request.multiple()));
            if (request.directory()) {
                options.put("directory", new Variant<>(Boolean.TRUE));
            }
        }
        // The folder goes out as a NUL-terminated byte array, not as a string.
        if (request.initialDirectory() != null) {
            options.put("current_folder",
                    new Variant<>(nulTerminated(request.initialDirectory())));
        }
        if (request.mode() == Mode.SAVE
                && request.initialFileName() != null
                && !request.initialFileName().isBlank()) {
            options.put("current_name", new Variant<>(request.initialFileName()));
        }
        if (!request.filters().isEmpty()) {
            // Each Filter becomes a struct of its name and one (0, pattern) pair per pattern,
            // built through PortalFilter.
            List<PortalFilter> filters = request.filters().stream()
                    .map(PortalFilter::new)
                    .toList();
            // Explicit signature so the filter list is encoded as a(sa(us)).
            options.put("filters", new Variant<>(filters, "a(sa(us))"));
            Integer selectedIndex = request.selectedFilterIndex();
            // Negative or out-of-range indexes are dropped without error: with two filters, index
            // 1 sends the second filter while index 2 sends no current_filter.
            if (selectedIndex != null && selectedIndex >= 0 && selectedIndex < filters.size()) {
                options.put("current_filter",
                        new Variant<>(filters.get(selectedIndex), "(sa(us))"));
            }
        }
        return options;
    }

    /**
     * Code 0 with a non-empty, well-formed 'uris' value gives Selected, code 1 gives Cancelled,
     * and any other code or malformed payload gives Failed. multiple is the caller's request flag,
     * used to reject a reply with several paths when only one was asked for.
     */
    static Outcome outcome(PortalResponse response, boolean multiple) {
        long code = response.response().longValue();
        if (code == 1L) {
            return Outcome.cancelled();
        }
        if (code != 0L) {
            return Outcome.failed();
        }
        Variant<?> urisVariant = response.results().get("uris");
        if (urisVariant == null) {
            return Outcome.failed();
        }
        Object value = urisVariant.getValue();
        List<?> rawUris;
        // The uris value may be decoded either as a List or as a String array, so both forms are
        // accepted.
        if (value instanceof List<?> list) {
            rawUris = list;
        } else if (value instanceof String[] array) {
            rawUris = List.of(array);
        } else {
            return Outcome.failed();
        }
        List<Path> selected = new ArrayList<>();
        try {
            for (Object rawUri : rawUris) {
                if (!(rawUri instanceof String uriText)) {
                    return Outcome.failed();
                }
                // URI.create and Path.of throw unchecked exceptions on malformed or unsupported
                // URIs; the catch below turns these into Failed.
                URI uri = URI.create(uriText);
                if (!"file".equalsIgnoreCase(uri.getScheme())) {
                    return Outcome.failed();
                }
                selected.add(Path.of(uri).toAbsolutePath().normalize());
            }
        } catch (RuntimeException invalidUri) {
            return Outcome.failed();
        }
        // An empty list fails even with code 0, and without multiple exactly one path is required,
        // so two paths in single mode fail instead of returning the first.
        if (selected.isEmpty() || (!multiple && selected.size() != 1)) {
            return Outcome.failed();
        }
        return new Outcome.Selected(selected);
    }

    /**
     * Arrays.copyOf fills the one extra slot with zero, appending a single NUL byte; '/tmp'
     * becomes its four UTF-8 bytes followed by a 0 byte.
     */
    private static byte[] nulTerminated(Path path) {
        byte[] encoded = path.toAbsolutePath().normalize()
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(encoded, encoded.length + 1);
    }

    /**
     * Unwraps nested Variants recursively until it reaches a UInt32 or another Number; any other
     * type throws, and choose turns that into Failed.
     */
    private static long uintValue(Object value) {
        if (value instanceof UInt32 unsigned) {
            return unsigned.longValue();
        }
        if (value instanceof Variant<?> variant) {
            return uintValue(variant.getValue());
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        throw new IllegalArgumentException("unexpected portal version type");
    }

    enum Mode {
        OPEN,
        SAVE
    }

    /**
     * A null name becomes the empty string, and patterns is copied, so later changes to the
     * caller's list do not reach the filter; a null list or null pattern throws.
     */
    record Filter(String name, List<String> patterns) {
        Filter {
            name = Objects.requireNonNullElse(name, "");
            patterns = List.copyOf(patterns);
        }
    }

    /**
     * Immutable description of one dialog; a null initialDirectory, initialFileName or
     * selectedFilterIndex means that option is left out.
     */
    record Request(
            Mode mode,
            String title,
            boolean multiple,
            boolean directory,
            Path initialDirectory,
            String initialFileName,
            List<Filter> filters,
            Integer selectedFilterIndex
    ) {
        Request {
            Objects.requireNonNull(mode, "mode");
            title = Objects.requireNonNullElse(title, "");
            filters = List.copyOf(filters);
            // Directory picking is allowed only as a single-choice OPEN; for example, SAVE with
            // directory set to true is rejected at construction.
            if (directory && (mode != Mode.OPEN || multiple)) {
                throw new IllegalArgumentException(
                        "directory selection must be a single OpenFile request");
            }
        }
    }

    /**
     * Result of choose; Selected always carries at least one path, as its constructor enforces.
     */
    sealed interface Outcome permits Outcome.Selected, Outcome.Cancelled, Outcome.Failed {
        static Outcome cancelled() {
            return new Cancelled();
        }

        static Outcome failed() {
            return new Failed();
        }

        record Selected(List<Path> paths) implements Outcome {
            public Selected {
                paths = List.copyOf(paths);
                if (paths.isEmpty()) {
                    throw new IllegalArgumentException("selected paths cannot be empty");
                }
            }
        }

        record Cancelled() implements Outcome {
        }

        record Failed() implements Outcome {
        }
    }

    /**
     * Carries the signal data apart from the D-Bus message; Map.copyOf makes results immutable and
     * rejects null keys or values.
     */
    record PortalResponse(UInt32 response, Map<String, Variant<?>> results) {
        PortalResponse {
            Objects.requireNonNull(response, "response");
            results = Map.copyOf(results);
        }
    }

    /**
     * Proxy for the two portal calls; each returns the object path of the Request that will carry
     * the answer.
     */
    @DBusInterfaceName(FILE_CHOOSER_INTERFACE)
    interface FileChooserPortal extends DBusInterface {
        DBusPath OpenFile(
                String parentWindow,
                String title,
                Map<String, Variant<?>> options
        );

        DBusPath SaveFile(
                String parentWindow,
                String title,
                Map<String, Variant<?>> options
        );
    }

    @DBusInterfaceName("org.freedesktop.portal.Request")
    interface RequestPortal extends DBusInterface {
        void Close();

        /**
         * Response signal of a portal request; the constructor passes the object path and both
         * arguments on to DBusSignal and keeps the arguments for the accessors.
         */
        final class Response extends DBusSignal {
            private final UInt32 response;
            private final Map<String, Variant<?>> results;

            public Response(String path, UInt32 response, Map<String, Variant<?>> results)
                    throws DBusException {
                super(path, response, results);
                this.response = response;
                this.results = results;
            }

            UInt32 response() {
                return response;
            }

            Map<String, Variant<?>> results() {
                return results;
            }
        }
    }

    /**
     * D-Bus struct (us) for one filter condition; kind is 0 for every pattern, and the Position
     * annotations fix the field order in the encoded struct.
     */
    static final class PortalFilterCondition extends Struct {
        @Position(0)
        public final UInt32 kind = new UInt32(0L);
        @Position(1)
        public final String pattern;

        PortalFilterCondition(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * D-Bus struct (sa(us)) built from a Filter, with one condition per pattern in the filter's
     * order.
     */
    static final class PortalFilter extends Struct {
        @Position(0)
        public final String name;
        @Position(1)
        public final List<PortalFilterCondition> conditions;

        PortalFilter(Filter filter) {
            this.name = filter.name();
            this.conditions = filter.patterns().stream()
                    .map(PortalFilterCondition::new)
                    .toList();
        }
    }
}
