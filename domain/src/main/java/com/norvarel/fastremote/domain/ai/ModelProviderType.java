package com.norvarel.fastremote.domain.ai;

/** Protocol families of supported model services. */
public enum ModelProviderType {
    CHATGPT_CODEX,
    OPENAI_RESPONSES,
    OPENAI_COMPATIBLE,
    QWEN_DASHSCOPE,
    KIMI_MOONSHOT,
    /**
     * Only this type rejects a base URL that has a query string.
     */
    GEMINI_API,
    OLLAMA
}
