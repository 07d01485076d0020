/*
 * Holds the state of one AI conversation: the model-facing message history, image inputs by id,
 * the transcript entries, queued prompts, the provider, model and inference settings, and its own
 * AiChatView. running and interruptRequested are volatile so that updates made on one thread are
 * seen on others.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.ai.AiConversationMessage;
import com.norvarel.fastremote.ai.AiImageInput;
import com.norvarel.fastremote.domain.ai.AiInferenceOptions;
import com.norvarel.fastremote.domain.ai.AiWorkspaceContext;
import com.norvarel.fastremote.domain.ai.ModelProviderConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

final class AiConversationRuntime {
    final UUID id;
    final List<AiConversationMessage> conversation = new ArrayList<>();
    final Map<String, AiImageInput> images = new HashMap<>();
    final List<MainWindowController.AiTranscriptEntry> transcript = new ArrayList<>();
    final ArrayDeque<MainWindowController.PendingAiPrompt> pending = new ArrayDeque<>();
    final AiChatView view;
    boolean initialized;
    volatile boolean running;
    volatile boolean interruptRequested;
    boolean interruptInProgress;
    String draft = "";
    ModelProviderConfig provider;
    String model;
    AiInferenceOptions inference;
    AiWorkspaceContext context;

    AiConversationRuntime(
            UUID id,
            Consumer<String> status,
            Consumer<AiImageInput> imageOpen) {
        this.id = id;
        // The view reports only an image id, which is resolved here; ids missing from images are
        // ignored.
        this.view = new AiChatView(status, imageId -> {
            AiImageInput image = images.get(imageId);
            if (image != null) {
                imageOpen.accept(image);
            }
        });
    }
}
