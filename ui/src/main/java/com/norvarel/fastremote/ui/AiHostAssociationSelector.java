/*
 * Drives a SearchableJumpHostSelector as the picker for an AI conversation's host association.
 * update() rebuilds the options from saved hosts, quick associations and the current association,
 * and it skips the rebuild when none of these changed. choices maps each offered target id back to
 * its association, so a selection change can report an Optional association. The first option is
 * always the "none" entry, which has no id and reports empty.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiHostAssociation;
import com.norvarel.fastremote.domain.catalog.HostGroup;
import com.norvarel.fastremote.domain.catalog.HostId;
import com.norvarel.fastremote.domain.catalog.SavedHost;
import com.norvarel.fastremote.i18n.Texts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.MenuButton;

final class AiHostAssociationSelector {
    private final SearchableJumpHostSelector selector;
    /**
     * Rebuilt by update(); read when the user changes the selection.
     */
    private Map<HostId, AiHostAssociation> choices = Map.of();
    private Optional<AiHostAssociation> selected = Optional.empty();
    private List<SavedHost> previousHosts = List.of();
    private List<HostGroup> previousGroups = List.of();
    private List<AiHostAssociation> previousQuick = List.of();

    AiHostAssociationSelector(
            MenuButton node,
            java.util.function.Consumer<Optional<AiHostAssociation>> changed) {
        selector = new SearchableJumpHostSelector(
                node,
                List.of(unassociatedOption()),
                Optional.empty(),
                Texts.text("ai.host.none"));
        node.setAccessibleText(Texts.text("ai.host.label"));
        selector.setOnSelectionChanged(() -> {
            // An empty selection or an id missing from choices both yield Optional.empty(),
            // because Optional.map turns a null lookup into empty.
            selected = selector.selectedHostId().map(choices::get);
            changed.accept(selected);
        });
    }

    void update(
            List<SavedHost> hosts,
            List<HostGroup> groups,
            List<AiHostAssociation> quick,
            Optional<AiHostAssociation> association) {
        // The lists and the selection are compared by equality with the copies kept from the
        // previous call, so repeated identical updates leave the menu untouched.
        if (previousHosts.equals(hosts)
                && previousGroups.equals(groups)
                && previousQuick.equals(quick)
                && selected.equals(association)) {
            return;
        }
        selected = association;
        previousHosts = List.copyOf(hosts);
        previousGroups = List.copyOf(groups);
        previousQuick = List.copyOf(quick);
        Map<HostId, SavedHost> byId = new HashMap<>();
        hosts.forEach(host -> byId.put(host.id(), host));
        Map<HostId, AiHostAssociation> available = new LinkedHashMap<>();
        List<SearchableJumpHostSelector.Option> options = new ArrayList<>();
        options.add(unassociatedOption());
        for (SearchableJumpHostSelector.Option option : SearchableJumpHostSelector.options(
                hosts,
                groups,
                Optional.empty())) {
            // Options without an id are skipped here because the "none" entry was already added
            // first.
            if (option.id().isEmpty()) {
                continue;
            }
            SavedHost saved = byId.get(option.id().orElseThrow());
            AiHostAssociation value = saved(saved);
            // Keyed by target id, so duplicates resolve in a fixed order: saved hosts first, then
            // quick associations whose target is not yet present.
            available.put(value.targetId(), value);
            options.add(new SearchableJumpHostSelector.Option(
                    option.id(),
                    saved.name(),
                    option.hostName(),
                    option.host(),
                    option.group(),
                    option.secondaryText()));
        }
        for (AiHostAssociation value : quick) {
            if (available.putIfAbsent(value.targetId(), value) == null) {
                options.add(option(value));
            }
        }
        // Keeps the current association selectable even when it is neither a saved host nor a
        // quick entry.
        association.filter(choice -> !available.containsKey(choice.targetId()))
                .ifPresent(choice -> {
                    available.put(choice.targetId(), choice);
                    options.add(option(choice));
                });
        choices = Map.copyOf(available);
        selector.rebuildOptions(options, association.map(AiHostAssociation::targetId));
    }

    private static SearchableJumpHostSelector.Option unassociatedOption() {
        return new SearchableJumpHostSelector.Option(
                Optional.empty(),
                Texts.text("ai.host.none"),
                "",
                "",
                "",
                "");
    }

    SearchableJumpHostSelector picker() {
        return selector;
    }

    /**
     * A saved host's association carries its host id and name, plus the user, host and port from
     * its profile.
     */
    static AiHostAssociation saved(SavedHost host) {
        return new AiHostAssociation(
                Optional.of(host.id()),
                host.name(),
                host.profile().username().value(),
                host.profile().host().value(),
                host.profile().port().value());
    }

    /**
     * An open session's association has no host id and an empty name; only the endpoint comes from
     * the session profile.
     */
    static AiHostAssociation quick(OpenSession session) {
        return new AiHostAssociation(
                Optional.empty(),
                "",
                session.profile.username().value(),
                session.profile.host().value(),
                session.profile.port().value());
    }

    private static SearchableJumpHostSelector.Option option(AiHostAssociation value) {
        // Ad-hoc entries use the display name for both the name and the host name, and the
        // endpoint as secondary text.
        return new SearchableJumpHostSelector.Option(
                Optional.of(value.targetId()),
                value.displayName(),
                value.displayName(),
                value.host(),
                "",
                value.endpoint());
    }
}
