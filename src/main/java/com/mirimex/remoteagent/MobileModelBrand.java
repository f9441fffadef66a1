package com.mirimex.remoteagent;

import java.util.Locale;

/** The maker of a model, told from the model's name, for the assistant's avatar. */
enum MobileModelBrand {
    OPENAI("gpt", "openai", "o1", "o3", "o4", "chatgpt"),
    KIMI("kimi", "moonshot"),
    ZAI("glm", "zai", "z.ai", "zhipu"),
    DEEPSEEK("deepseek"),
    MINIMAX("minimax", "abab"),
    QWEN("qwen", "qwq", "tongyi"),
    GEMINI("gemini"),
    CLAUDE("claude", "anthropic"),
    XAI("grok", "xai"),
    NVIDIA("nvidia", "nemotron"),
    BAIDU("ernie", "baidu"),
    TENCENT("hunyuan", "tencent"),
    DOUBAO("doubao", "bytedance"),
    XIAOMI("mimo", "xiaomi"),
    UNKNOWN();

    private final String[] prefixes;

    MobileModelBrand(String... prefixes) {
        this.prefixes = prefixes;
    }

    /**
     * Matches a prefix of the name or of any part after a '/' or ':' (as in "openrouter/claude-3"),
     * case-insensitively; anything else is UNKNOWN.
     */
    static MobileModelBrand from(String modelName) {
        if (modelName == null) return UNKNOWN;
        for (String part : modelName.trim().toLowerCase(Locale.ROOT).split("[/:]")) {
            for (MobileModelBrand brand : values()) {
                for (String prefix : brand.prefixes) {
                    if (part.startsWith(prefix)) return brand;
                }
            }
        }
        return UNKNOWN;
    }
}
