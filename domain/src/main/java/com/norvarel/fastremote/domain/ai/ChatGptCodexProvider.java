/*
 * Defines the single fixed provider configuration for the ChatGPT Codex provider type.
 */
package com.norvarel.fastremote.domain.ai;

import java.net.URI;
import java.util.Optional;

/**
 * Canonical ChatGPT Codex provider.
 */
public final class ChatGptCodexProvider {
    public static final String ID = "openai-chatgpt-codex";
    /**
     * Built once at class load with fixed values.
     */
    public static final ModelProviderConfig CONFIG = new ModelProviderConfig(ID,
            "ChatGPT", ModelProviderType.CHATGPT_CODEX, URI.create("https://chatgpt.com"),
            "", Optional.empty(), false);

    /**
     * Private so only the constants are used.
     */
    private ChatGptCodexProvider() {
    }
}
