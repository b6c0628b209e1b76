/*
 * Stand-in for net.sourceforge.lame.Lame, the JNI binding of the native LAME MP3 encoder.
 * It hands the 16-bit PCM on to jump3r (de.sciss.jump3r.lowlevel.LameEncoder), LAME ported to Java.
 */
package net.sourceforge.lame;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class Lame {

    private static LameEncoder encoder;
    private static int channels;

    public static void initializeEncoder(int sampleRate, int numChannels) {
        channels = numChannels;
        encoder = new LameEncoder(new AudioFormat(sampleRate, 16, numChannels, true, false), LameEncoder.BITRATE_AUTO,
                numChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
    }

    /** Returns the number of MP3 bytes written to mp3buf. */
    public static int encode(short[] leftBuf, short[] rightBuf, int samples, byte[] mp3buf, int bufSize) {
        // bufSize is ignored here, unlike native LAME, which limits output to that size and
        // returns -1 when mp3buf is too small.
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? leftBuf[i] : rightBuf[i];
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** Writes the frames the encoder still holds; returns their size in bytes. */
    public static int flushEncoder(byte[] mp3buf, int bufSize) {
        return encoder.encodeFinish(mp3buf);
    }
}
