/*
 * Builds the embedded speech synthesis configuration from voice model files shipped in the app's
 * assets. createEmbeddedSpeechConfig first copies each entry under the "voices" asset folder into
 * the cache directory through cacheAssetsToFiles and cacheAssetToFile, hands the resulting
 * absolute paths to EmbeddedSpeechConfig.fromPaths, then sets the voice saved by SettingsActivity
 * and a raw PCM output format. An IOException while copying yields null instead of a
 * configuration.
 */
package com.zalritia.grtts;

import android.content.Context;
import android.content.res.AssetManager;

import com.microsoft.cognitiveservices.speech.EmbeddedSpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpeechConfigUtils {
    /**
     * Used only when no voice has been saved under KEY_VOICE.
     */
    private static final String DEFAULT_VOICE = "Microsoft Xiaoxiao (Natural) - Chinese (Simplified, China)";
    private static final String KEY_VOICE = "voice";
    private static final String PREFS_NAME = "TTSSettings";
    private static final String SPEECH_VOICES_PATH = "voices";

    /**
     * Returns one absolute cache path per top-level entry under assetPath, and an empty list when
     * the listing is null; entries a and b give <cache>/speech/voices/a and
     * <cache>/speech/voices/b.
     */
    private static List<String> cacheAssetsToFiles(Context context, AssetManager assets, String assetPath) throws IOException {
        List<String> result = new ArrayList<>();
        String[] files = assets.list(assetPath);
        if (files != null) {
            for (String file : files) {
                String fullPath = assetPath + "/" + file;
                File cachedFile = cacheAssetToFile(context, assets, fullPath);
                result.add(cachedFile.getAbsolutePath());
            }
        }
        return result;
    }

    private static File cacheAssetToFile(Context context, AssetManager assets, String assetPath) throws IOException {
        File cacheDir = new File(context.getCacheDir(), "speech");
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            File cachedFile = new File(cacheDir, assetPath);
            // An entry listed as a file, such as "voices/x.bin", needs its folder made first.
            cachedFile.getParentFile().mkdirs();
            // An existing cache path is reused as is, so a changed asset is copied again only
            // after its cached copy is removed.
            if (!cachedFile.exists()) {
                AssetUtils.copyFolderFromAssets(assets, assetPath, cachedFile.getAbsolutePath());
            }
            return cachedFile;
        }
        throw new IOException("Failed to create cache directory: " + cacheDir.getAbsolutePath());
    }

    public static EmbeddedSpeechConfig createEmbeddedSpeechConfig(Context context) {
        try {
            List<String> filePaths = cacheAssetsToFiles(context, context.getAssets(), SPEECH_VOICES_PATH);
            EmbeddedSpeechConfig config = EmbeddedSpeechConfig.fromPaths(filePaths);
            // Second argument is the license key for the embedded voice model
            config.setSpeechSynthesisVoice(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_VOICE, DEFAULT_VOICE), "YOUR_SPEECH_LICENSE_KEY");
            // Raw output has no header: bare 24 kHz, 16-bit, mono PCM samples.
            config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw24Khz16BitMonoPcm);
            return config;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
