/*
 * Derives AI host associations from open sessions and answers host queries from them. A session
 * with a catalog host id gets an association built from its connection profile; a session without
 * one is passed to AiHostAssociationSelector.quick. The methods matches, active and resolve all
 * key sessions by the association's target id, so several sessions can fold into one host. onFx
 * runs a supplier on the JavaFX application thread and returns a stage that completes with the
 * supplier's result or its runtime failure.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.automation.AutomationActiveHost;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Tab;

final class AiHostRuntimeContext {
    static AiHostAssociation association(OpenSession session) {
        if (session.catalogHostId == null) {
            return AiHostAssociationSelector.quick(session);
        }
        return new AiHostAssociation(Optional.of(session.catalogHostId), session.name,
                session.profile.username().value(), session.profile.host().value(), session.profile.port().value());
    }

    static boolean matches(OpenSession session, HostId id) {
        // A closed session never matches, even when its target id equals the requested one.
        return !session.closed.get() && association(session).targetId().equals(id);
    }

    static List<AutomationActiveHost> active(Collection<OpenSession> sessions,
            Function<Tab, String> workspaceId) {
        Map<HostId, AiHostAssociation> hosts = new LinkedHashMap<>();
        Map<HostId, List<String>> tabs = new LinkedHashMap<>();
        // distinct() drops repeated references so no session adds its tabs twice, and the
        // LinkedHashMaps keep hosts in the order their first session appears. Example: if sessions
        // A and B share a target id, the result has one entry with A's association and A's
        // workspace ids followed by B's.
        for (OpenSession session : sessions.stream().distinct().toList()) {
            // Sessions with no tabs are skipped, so a host whose sessions all lack tabs is missing
            // from the result.
            if (session.closed.get() || session.tabs.isEmpty()) {
                continue;
            }
            AiHostAssociation host = association(session);
            hosts.putIfAbsent(host.targetId(), host);
            List<String> ids = tabs.computeIfAbsent(host.targetId(), ignored -> new ArrayList<>());
            session.tabs.values().stream().map(workspaceId).forEach(ids::add);
        }
        return hosts.entrySet().stream()
                .map(entry -> new AutomationActiveHost(entry.getValue(), tabs.get(entry.getKey())))
                .toList();
    }

    static Optional<SavedHost> resolve(Collection<OpenSession> sessions, HostId id) {
        // The SavedHost comes from the first open matching session's profile and display name; the
        // remaining fields get empty optionals, false, zero and epoch timestamps.
        return sessions.stream()
                .filter(session -> matches(session, id))
                .findFirst()
                .map(session -> new SavedHost(id, Optional.empty(), association(session).displayName(),
                        session.profile, Optional.empty(), false, 0, Instant.EPOCH, Instant.EPOCH));
    }

    static <T> CompletionStage<T> onFx(Supplier<T> snapshot) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The returned stage stays pending until the queued task runs; only a RuntimeException
        // from the supplier becomes an exceptional completion.
        Platform.runLater(() -> {
            try {
                result.complete(snapshot.get());
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }
}
