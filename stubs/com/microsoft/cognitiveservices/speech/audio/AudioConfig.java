/*
 * Stand-in for the embedded speech package (see README): the project passes no audio output
 * (null), so the audio reaches the synthesis result only.
 */
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioConfig {
    private AudioConfig() {
    }
}
