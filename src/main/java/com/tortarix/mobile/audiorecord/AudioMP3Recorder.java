/*
 * Records 8 kHz mono 16-bit microphone audio and encodes it to an MP3 file with LAME. startRecord
 * posts the single shared instance to AudioRecordManager's loop handler. run then reads, measures
 * and encodes buffers until stopRecord or an error moves the status off Recording. Finally it
 * flushes the encoder, releases the recorder and closes the file.
 */
package com.tortarix.mobile.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sourceforge.lame.Lame;

public class AudioMP3Recorder implements Runnable {
    public final static String TAG = "AudioMP3Recorder";

    public static enum JWAudioMP3RecorderStatus {
        Pending,
        Recording,
        Done
    }

    private AudioRecord audioRecord;
    private String filePath;
    private int currentVolume = 0;
    private Handler _handler;
    private static AudioMP3Recorder _app;

    private boolean recordStopped;

    /**
     * Volatile, so a change made by stopRecord from another thread is seen by the recording loop,
     * which rereads it on each pass.
     */
    private volatile JWAudioMP3RecorderStatus status = JWAudioMP3RecorderStatus.Pending;

    private final int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private short[] mBuffer = new short[bufferSize];

    private AudioMP3Recorder() {
        resetRecord();
        filePath = null;
        recordStopped = false;
    }

    public static AudioMP3Recorder app() {
        if (_app == null) {
            _app = new AudioMP3Recorder();
        }
        return _app;
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    /**
     * Only sets the state and posts this object. Recording starts later on the handler's thread,
     * and the method returns true at once, before the file is even opened.
     */
    public boolean startRecord(String filePath) {

        this.filePath = filePath;
        this.status = JWAudioMP3RecorderStatus.Recording;
        this.recordStopped = false;
        this.handler().post(this);

        return true;
    }

    public Handler handler() {
        return AudioRecordManager.manager().getLoopHandler();
    }

    /**
     * Moving the status to Pending also ends the run loop, because the loop continues only while
     * the status is Recording.
     */
    public void resetRecord() {
        if (status == JWAudioMP3RecorderStatus.Recording) {
            this.audioRecord.stop();
        }

        this.status = JWAudioMP3RecorderStatus.Pending;
    }

    public void stopRecord() {
        if (this.status == JWAudioMP3RecorderStatus.Recording) {
            Log.e(TAG, "STOP RECORD");
            this.status = JWAudioMP3RecorderStatus.Done;
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        if (this.filePath == null || status != JWAudioMP3RecorderStatus.Recording) {
            resetRecord();
            return;
        }

        if (this.audioRecord == null) {
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        }

        Log.e(TAG, "START RECORD");

        //init encoder
        Lame.initializeEncoder(8000, 1);

        short[] buffer = new short[bufferSize];
        // The encoder's output buffer size, derived from the sample count. With a bufferSize of
        // 640 it is 7200 + 640 * 2 * 1.25 = 8800 bytes.
        int  encodeSize = (int)(7200 + (buffer.length * 2 * 1.25));
        byte[] mp3buffer = new byte[encodeSize];

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(new File(this.filePath));
        } catch (FileNotFoundException e) {
            resetRecord();
            return;
        }

        int totalWrite = 0;

        audioRecord.startRecording();

        while(status == JWAudioMP3RecorderStatus.Recording) {
            //从buffer中读取音频数据
            int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

            // Volume is the mean absolute sample value of this read: samples 100, -300 and 200
            // give 600 / 3 = 200. It is 0 when nothing was read.
            currentVolume = 0;
            int sum = 0;
            for (int i = 0; i < bufferReadResult; i++) {
                sum += Math.abs(buffer[i]);
            }
            currentVolume = bufferReadResult > 0 ? sum / bufferReadResult : 0;

            // A negative read result is an error code; resetting ends the loop after this pass.
            if(bufferReadResult < 0){
                resetRecord();
            }
            if (bufferReadResult > 0) {

                //编码，得到编码长度
                int blocklen = Lame.encode(buffer, buffer, bufferReadResult, mp3buffer, mp3buffer.length);

                totalWrite += blocklen;
                try {
                    output.write(mp3buffer, 0, blocklen);
                } catch (IOException e) {
                    e.printStackTrace();
                    resetRecord();
                }
            }
        }

        Log.e(TAG, String.format("Total write: %d", totalWrite / 1024));

        // Emits the encoder's remaining buffered frames so the end of the recording reaches the
        // file.
        int fsize = Lame.flushEncoder(mp3buffer, encodeSize);
        if (fsize > 0) {
            Log.e(TAG, String.format("fsize : %d", fsize));
            try {
                output.write(mp3buffer, 0, fsize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Releasing and nulling the recorder makes the next run build a new AudioRecord.
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;

        try {
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
