/*
 * Runs an Android text-to-speech service on a Speech SDK synthesizer, which is kept in static
 * fields and built from SpeechConfigUtils.createEmbeddedSpeechConfig. Each request is wrapped in
 * SSML with volume, rate and pitch taken from shared preferences, then spoken in one of two modes
 * chosen by a saved flag. In streaming mode, onSynthesizeText queues its callback, and the
 * synthesizer's event listeners pair each started synthesis with the head of that queue, keyed by
 * result id. The listeners then push audio as it arrives and end the callback when the synthesis
 * completes or is canceled. In the other mode, the method waits for the full result and copies its
 * audio to the callback itself. reinitializeTTS lets other code rebuild the synthesizer and reread
 * the mode.
 */
package com.zalritia.grtts;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.text.TextUtils;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.AudioDataStream;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class EmbeddedTtsEngine extends TextToSpeechService {
    private static final String PREFS_NAME = "TTSSettings";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_PITCH = "pitch";
    private static final String KEY_SPEECH_RATE = "speechRate";

    private static final String TAG = "EmbeddedTtsEngine";
    private static SpeechSynthesizer synthesizer;

    /**
     * Maps a synthesis result id to the callback that receives its audio. Entries are added on
     * SynthesisStarted and removed on completion or cancel, and only in streaming mode.
     */
    private static ConcurrentHashMap<String, SynthesisCallback> callbackMap = new ConcurrentHashMap<>();
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds callbacks waiting for their synthesis to start, in request order. SynthesisStarted
     * takes the head, so pairing depends on syntheses starting in the order they were queued.
     */
    private static BlockingQueue<TextSynthesisTask> taskQueue = new LinkedBlockingQueue<>();
    private static final String KEY_SYNTHESIZE_AND_PLAY = "synthesizeAndPlay";
    /**
     * Read from preferences at create and at reinitialization. True selects the event-driven
     * streaming path; false makes every listener return at once.
     */
    private static boolean synthesizeAndPlay = false;
    private static boolean is_stop = false;
    /**
     * Set for the span of each onSynthesizeText call, so onStop only asks the synthesizer to stop
     * while a request is in progress.
     */
    private static volatile boolean is_speaking = false;
    private static ReentrantLock lock = new ReentrantLock();
    private volatile boolean stopRequested = false;
    /**
     * Holds the language, country and an empty variant from the last onLoadLanguage. It is null
     * until that call, and onGetLanguage returns it as is.
     */
    private volatile String[] mCurrentLanguage = null;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate");

        initializeSynthesizer(this);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        synthesizeAndPlay = prefs.getBoolean(KEY_SYNTHESIZE_AND_PLAY, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        if (synthesizer != null) {
            synthesizer.close();
            synthesizer = null;
        }
    }

    /**
     * Waits for any ongoing synthesis to stop before closing the old synthesizer. It then builds a
     * new one with fresh listeners and rereads the mode, so a changed setting takes effect without
     * restarting the service.
     */
    public static void reinitializeTTS(Context context) {
        if (synthesizer != null) {
            try {
                synthesizer.StopSpeakingAsync().get(); // Ensure any ongoing synthesis is stopped
                synthesizer.close();
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Error stopping synthesizer", e);
            }
        }
        initializeSynthesizer(context);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        synthesizeAndPlay = prefs.getBoolean(KEY_SYNTHESIZE_AND_PLAY, false);
    }

    /**
     * Listeners belong to a synthesizer instance, so every new synthesizer gets them attached
     * again here.
     */
    private static void initializeSynthesizer(Context context) {
        // No audio output config; the audio is handed to the synthesis callback
        synthesizer = new SpeechSynthesizer(SpeechConfigUtils.createEmbeddedSpeechConfig(context), null);
        setEventListeners();
    }

    private static void setEventListeners() {
        synthesizer.SynthesisStarted.addEventListener((s, e) -> {
            if (!synthesizeAndPlay)
                return;
            try {
                lock.lock();
                // take blocks until a request has queued its callback. The lock keeps the take and
                // the map insert together against the completion and cancel handlers.
                TextSynthesisTask task = taskQueue.take();
                callbackMap.put(e.getResult().getResultId(), task.callback);
                lock.unlock();
            } catch (InterruptedException ex) {
                Log.e(TAG, "Error taking task from queue", ex);
            }
        });

        synthesizer.Synthesizing.addEventListener((s, e) -> {
            if (!synthesizeAndPlay)
                return;

            SynthesisCallback callback = callbackMap.get(e.getResult().getResultId());
            if (callback != null) {
                int maxBufferSize = callback.getMaxBufferSize();
                // Splits each audio chunk into pieces no larger than the callback allows. For
                // example, 10000 bytes with a 4096 limit are passed as 4096, 4096 and 1808.
                for (int offset = 0; offset < e.getResult().getAudioData().length; offset += maxBufferSize) {
                    int chunkSize = Math.min(maxBufferSize, e.getResult().getAudioData().length - offset);
                    callback.audioAvailable(e.getResult().getAudioData(), offset, chunkSize);
                }
            }
        });

        synthesizer.SynthesisCompleted.addEventListener((s, e) -> {
            if (!synthesizeAndPlay)
                return;

            SynthesisCallback callback = callbackMap.get(e.getResult().getResultId());
            if (callback != null) {
                lock.lock();
                // done ends the request for the framework. Removing the entry keeps the map from
                // growing across requests.
                callback.done();
                callbackMap.remove(e.getResult().getResultId());
                lock.unlock();
            }
        });

        synthesizer.SynthesisCanceled.addEventListener((s, e) -> {
            if (!synthesizeAndPlay)
                return;

            // A canceled synthesis ends its request the same way a completed one does, so a
            // stopped request still receives done.
            SynthesisCallback callback = callbackMap.get(e.getResult().getResultId());
            if (callback != null) {
                lock.lock();
                callback.done();
                callbackMap.remove(e.getResult().getResultId());
                lock.unlock();
            }
        });
    }

    @Override
    protected String[] onGetLanguage() {
        return this.mCurrentLanguage;
    }

    @Override
    protected int onIsLanguageAvailable(String language, String country, String variant) {
        int result = TextToSpeech.LANG_NOT_SUPPORTED;
        if (Locale.SIMPLIFIED_CHINESE.getISO3Language().equals(language)
                || Locale.US.getISO3Language().equals(language)) {
            if (Locale.SIMPLIFIED_CHINESE.getISO3Country().equals(country)
                    || Locale.US.getISO3Country().equals(country)) {
                result = TextToSpeech.LANG_COUNTRY_AVAILABLE;
            } else {
                result = TextToSpeech.LANG_AVAILABLE;
            }
        }

        return result;
    }

    @Override
    protected synchronized int onLoadLanguage(String language, String country, String variant) {
        // The requested language is stored even when it is unsupported, and the variant is
        // replaced by an empty string.
        this.mCurrentLanguage = new String[] { language, country, "" };
        return onIsLanguageAvailable(language, country, variant);
    }

    @Override
    protected void onStop() {
        if (is_speaking) {
            try {
                synthesizer.StopSpeakingAsync().get(); // Ensure any ongoing synthesis is stopped
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Error stopping synthesizer", e);
            }
            is_speaking = false;
        }
    }

    @Override
    protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        String text = request.getCharSequenceText().toString();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Each stored int becomes a percentage in the prosody tag. For example, a rate of 20 gives
        // rate='20%'.
        int speechRate = prefs.getInt(KEY_SPEECH_RATE, 0); // Default to normal rate
        int volume = prefs.getInt(KEY_VOLUME, 0); // Default to normal volume
        int pitch = prefs.getInt(KEY_PITCH, 0); // Default to normal pitch

        // The text is HTML-escaped so characters such as < or & cannot break the SSML markup.
        String ssml = "<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xml:lang='en-US'>" +
                "<voice name='Microsoft Xiaoxiao (Natural) - Chinese (Simplified, China)'>" +
                "<prosody volume='" + volume + "%' rate='" + speechRate + "%' pitch='" + pitch + "%'>" +
                TextUtils.htmlEncode(text) + "</prosody></voice></speak>";

        is_speaking = true;

        if (synthesizeAndPlay) {
            // The callback declares 24 kHz, 16-bit, mono PCM before any audio is pushed. The
            // listeners forward the synthesizer's audio under this format.
            try {
                // 开始合成语音
                callback.start(24000, AudioFormat.ENCODING_PCM_16BIT, 1);

                String taskId = UUID.randomUUID().toString(); // Generate unique task ID
                lock.lock();
                // The task is queued before SpeakSsmlAsync so the SynthesisStarted listener finds
                // a task to take. It is added under the same lock that listener holds.
                taskQueue.add(new TextSynthesisTask(taskId, callback));
                lock.unlock();

                // Waits for synthesis to end; in this mode the event handlers, not this method,
                // feed and finish the callback, unless the synthesis fails before it starts.
                SpeechSynthesisResult result = synthesizer.SpeakSsmlAsync(ssml).get();
                result.close();

            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Error in synthesis", e);
                // A synthesis that failed before SynthesisStarted left its task queued; dropping it
                // keeps later results paired. An interrupted wait leaves the synthesis running,
                // and its own events take the task and end the request.
                if (e instanceof ExecutionException && taskQueue.removeIf(task -> task.callback == callback)) {
                    callback.error();
                    callback.done();
                }
            }
        } else {
            try {
                // get returns only when the whole synthesis is done, so in this mode all audio
                // reaches the callback after generation has finished.
                SpeechSynthesisResult result = synthesizer.SpeakSsmlAsync(ssml).get();

                AudioDataStream stream = AudioDataStream.fromResult(result);
                // Rewinds to the start of the result's audio before reading.
                stream.setPosition(0);

                // The buffer is sized to the callback's limit, so each audioAvailable call fits. A
                // readData result of zero or less ends the loop.
                byte[] buffer = new byte[callback.getMaxBufferSize()];
                callback.start(24000, AudioFormat.ENCODING_PCM_16BIT, 1);
                while (true) {
                    long read = stream.readData(buffer);
                    if (read <= 0) {
                        break;
                    }
                    callback.audioAvailable(buffer, 0, (int) read);
                }

                callback.done();
                stream.close();
                result.close();

            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Error in synthesis", e);
                // 播放失败
                callback.error();
                callback.done();
            }
        }

        // Reached on both paths, including after a caught failure.
        is_speaking = false;
    }

    private static class TextSynthesisTask {
        String taskId;
        SynthesisCallback callback;

        /**
         * The listeners only read callback.
         */
        TextSynthesisTask(String taskId, SynthesisCallback callback) {
            this.taskId = taskId;
            this.callback = callback;
        }
    }
}
