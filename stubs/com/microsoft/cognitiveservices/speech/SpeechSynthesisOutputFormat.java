/*
 * Stand-in for the embedded speech package (see README): only the format that the project uses.
 */
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Raw24Khz16BitMonoPcm
}
