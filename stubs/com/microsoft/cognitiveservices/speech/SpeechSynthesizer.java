/*
 * Stand-in for the embedded speech package (see README). The real embedded engine and its voice
 * models are licensed and not served. The voice's licence key cannot be verified here, so this
 * synthesizer refuses every synthesis, as a licence check that stays in force: each request
 * fires SynthesisStarted and then SynthesisCanceled for a result with no audio, on the
 * synthesizer's own thread, and its Future gives that result.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SpeechSynthesizer implements AutoCloseable {
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisStarted = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> Synthesizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCompleted = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCanceled = new EventHandlerImpl<>();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "speech-synthesizer");
        thread.setDaemon(true);
        return thread;
    });

    public SpeechSynthesizer(EmbeddedSpeechConfig config, AudioConfig audioConfig) {
        if (config == null) {
            throw new NullPointerException("config");
        }
    }

    public Future<SpeechSynthesisResult> SpeakSsmlAsync(String ssml) {
        return worker.submit(() -> {
            SpeechSynthesisResult result = new SpeechSynthesisResult(new byte[0]);
            SpeechSynthesisEventArgs args = new SpeechSynthesisEventArgs(result);
            SynthesisStarted.fireEvent(this, args);
            SynthesisCanceled.fireEvent(this, args);
            return result;
        });
    }

    /** Synthesis ends at once here, so stopping waits only for requests already queued. */
    public Future<Void> StopSpeakingAsync() {
        return worker.submit(() -> null);
    }

    @Override
    public void close() {
        worker.shutdown();
    }
}
