/*
 * Stand-in for the embedded speech package (see README): reads a result's audio from a position.
 */
package com.microsoft.cognitiveservices.speech;

public final class AudioDataStream {
    private final byte[] audio;
    private int position;

    private AudioDataStream(byte[] audio) {
        this.audio = audio;
    }

    public static AudioDataStream fromResult(SpeechSynthesisResult result) {
        return new AudioDataStream(result.getAudioData());
    }

    public void setPosition(long position) {
        this.position = (int) Math.min(position, audio.length);
    }

    /** Returns the number of bytes read; 0 at the end of the audio. */
    public long readData(byte[] buffer) {
        int read = Math.min(buffer.length, audio.length - position);
        System.arraycopy(audio, position, buffer, 0, read);
        position += read;
        return read;
    }

    public void close() {
    }
}
