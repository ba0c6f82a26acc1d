/*
 * Stand-in for the embedded speech package (see README): one synthesis, its id and its audio.
 */
package com.microsoft.cognitiveservices.speech;

import java.util.UUID;

public final class SpeechSynthesisResult {
    private final String resultId = UUID.randomUUID().toString().replace("-", "");
    private final byte[] audioData;

    SpeechSynthesisResult(byte[] audioData) {
        this.audioData = audioData;
    }

    public String getResultId() {
        return resultId;
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public void close() {
    }
}
