/*
 * Chooses the provider and model to show for a chat. The current session's saved pair comes first,
 * then the first history session with a usable pair, then the first configured provider with its
 * own default model; the result is empty only when no providers are configured. availableModel
 * then narrows a choice to a name that appears in a fetched model list.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.ai.AiChatSession;
import com.norvarel.fastremote.domain.ai.AiSettings;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;

import java.util.List;
import java.util.Optional;

final class AiModelSelection {
    record Selection(ModelProviderConfig provider, String model) {
    }

    static Optional<Selection> restore(AiSettings settings, AiChatSession current, List<AiChatSession> history) {
        if (current != null) {
            Optional<Selection> own = fromSession(settings, current);
            if (own.isPresent()) {
                return own;
            }
        }
        for (AiChatSession session : history) {
            Optional<Selection> saved = fromSession(settings, session);
            if (saved.isPresent()) {
                return saved;
            }
        }
        return settings.providers().stream()
                .findFirst()
                .map(provider -> new Selection(provider, provider.model()));
    }

    private static Optional<Selection> fromSession(AiSettings settings, AiChatSession session) {
        // A session counts only when its saved provider id still exists in settings and its saved
        // model is present and not blank; otherwise restore moves on to the next candidate.
        return session.providerId().flatMap(id -> settings.providers().stream()
                        .filter(provider -> provider.id().equals(id))
                        .findFirst())
                .filter(ignored -> session.model().filter(model -> !model.isBlank()).isPresent())
                .map(provider -> new Selection(provider, session.model().orElseThrow()));
    }

    /**
     * Saved wins over configured, which wins over the first listed model. Example: saved "b",
     * configured "a", models [a, c] gives "a"; models [c] gives "c"; an empty list gives "".
     */
    static String availableModel(String saved, String configured, List<String> models) {
        if (models.contains(saved)) {
            return saved;
        }
        if (models.contains(configured)) {
            return configured;
        }
        return models.isEmpty() ? "" : models.getFirst();
    }
}
