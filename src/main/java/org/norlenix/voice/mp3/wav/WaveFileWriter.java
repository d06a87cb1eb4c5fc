/*
 * WAV file writer, handed on to JLayer's WaveFile.
 */
package org.norlenix.voice.mp3.wav;

public class WaveFileWriter extends javazoom.jl.converter.WaveFile {
}
