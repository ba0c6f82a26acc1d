/*
 * Stand-in for the embedded speech package (see README): Maven Central serves no embedded engine
 * and no voice model, so this holds only the members that the project calls.
 */
package com.microsoft.cognitiveservices.speech;

import java.util.List;

/**
 * The stand-in synthesizes nothing, so it keeps neither the model paths, the voice and its
 * licence key, nor the output format.
 */
public final class EmbeddedSpeechConfig {
    private EmbeddedSpeechConfig() {
    }

    /** Throws on a missing or empty list, as the real package does. */
    public static EmbeddedSpeechConfig fromPaths(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            throw new IllegalArgumentException("paths must name at least one voice model");
        }
        return new EmbeddedSpeechConfig();
    }

    public void setSpeechSynthesisVoice(String name, String license) {
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
    }
}
