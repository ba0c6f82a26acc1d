/*
 * Every callback method appends one readable line to calls, and hasStarted and hasFinished are
 * worked out from that list instead of from separate flags. calls is copy-on-write and doneThread
 * is volatile because the synthesizer's thread may report done while the test thread reads them.
 */
package com.zalritia.grtts;

import android.speech.tts.SynthesisCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands for the framework's side of a request: records each call and the thread that made it. */
class RecordingCallback implements SynthesisCallback {
    final List<String> calls = new CopyOnWriteArrayList<>();
    volatile Thread doneThread;
    Runnable onStart = () -> { };

    @Override
    public int getMaxBufferSize() {
        // The largest chunk, in bytes, that the engine may pass to audioAvailable at a time.
        return 4096;
    }

    @Override
    public int start(int sampleRateInHz, int audioFormat, int channelCount) {
        calls.add("start " + sampleRateInHz + " " + audioFormat + " " + channelCount);
        // Runs after the start line is recorded, so a hook such as engine::onStop sees a request
        // that has already started.
        onStart.run();
        return 0;
    }

    @Override
    public int audioAvailable(byte[] buffer, int offset, int length) {
        calls.add("audio " + length);
        return 0;
    }

    @Override
    public int done() {
        calls.add("done");
        doneThread = Thread.currentThread();
        return 0;
    }

    @Override
    public void error() {
        calls.add("error");
    }

    @Override
    public void error(int errorCode) {
        calls.add("error " + errorCode);
    }

    @Override
    public boolean hasStarted() {
        return calls.stream().anyMatch(call -> call.startsWith("start"));
    }

    @Override
    public boolean hasFinished() {
        return calls.contains("done");
    }
}
