/*
 * Drives the audio-record plugin end to end under Robolectric. A fake microphone feeds a
 * continuous 440 Hz tone, the page calls the plugin through AppHarness.exec, and touches and
 * clicks on the controller's views play the user's part. Each test keeps the callback id of the
 * record call in call and looks up the controller for the activity after that call. Work that the
 * recorder queues on the manager's loop handler is awaited by posting a marker behind it. The
 * page's reply is read back from the JavaScript the harness collected.
 */
package com.tortarix.mobile.audiorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.view.StageActivity;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordTest {
    /**
     * Indexed by the 4-bit bitrate field of a frame header. Index 4 gives 32 kbps, which the frame
     * loop below turns into 72 * 32 * 1000 / 8000 = 288 bytes plus the padding bit.
     */
    static final int[] KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Counts the samples the fake microphone has delivered. It keeps the sine phase continuous
     * across reads, holdUntilFed waits on it, and the MP3 frame count is checked against it.
     */
    final AtomicInteger fed = new AtomicInteger();
    /**
     * When set, the next read returns zero samples once and clears the flag, so the recorder meets
     * an empty read first. It is volatile because the recorder reads from its own thread.
     */
    volatile boolean silentRead;
    StageActivity activity;
    CordovaWebView wv;
    AudioRecordController c;
    String call;

    @Before
    public void launch() {
        // the microphone: a 440 Hz tone, read as fast as a real 8 kHz device delivers it
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                if (silentRead) {
                    silentRead = false;
                    return 0;
                }
                // Sample n is 8000 * sin(2π * 440 * n / 8000). At n = 5 the angle is about 1.73
                // rad, giving roughly 7900.
                for (int i = 0; i < size; i++) {
                    data[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (fed.get() + i) / 8000));
                }
                try {
                    // size samples at 8 kHz last size / 8 ms; 1024 samples sleep 128 ms. The tone
                    // therefore arrives at real-time pace, and holding until 8000 samples takes
                    // about a second.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // An interrupted read reports -1 and does not add its samples to fed.
                    return -1;
                }
                fed.addAndGet(size);
                return size;
            }
        });
        // Every media source reports a 1000 ms duration with no preparation delay, so a replay
        // ends one second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppHarness.launch();
        activity = AppHarness.topStageActivity();
        wv = activity.getWebView();
    }

    void record() {
        // The callback id is kept so answer() can find the plugin's reply later.
        call = AppHarness.exec(wv, "AudioRecord", "record", "[]");
        c = AudioRecordManager.manager().getAudioRecordController(activity);
    }

    void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        // Idling the main looper after each event runs whatever the view posted in response, such
        // as the delayed start of the recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(View v) {
        // back to back: well inside the 0.3 s a press waits before the recorder starts
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        touch(v, MotionEvent.ACTION_UP);
    }

    void holdUntilFed(int samples) throws Exception {
        touch(c.recordDetailView, MotionEvent.ACTION_DOWN);
        AppHarness.idleUntil(() -> fed.get() >= samples, 10000);
        touch(c.recordDetailView, MotionEvent.ACTION_UP);
        // The loop handler runs posts in order. Once this marker has run, the work queued on
        // release has finished too.
        CountDownLatch encoded = new CountDownLatch(1);
        AudioRecordManager.manager().getLoopHandler().post(encoded::countDown);
        AppHarness.idleUntil(() -> encoded.getCount() == 0, 10000);
    }

    /**
     * Searches only the panel's direct children. Null means no such button is shown, which the
     * cancel test relies on.
     */
    Button button(String text) {
        for (int i = 0; i < c.recordView.getChildCount(); i++) {
            View v = c.recordView.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
                return (Button) v;
            }
        }
        return null;
    }

    /**
     * Reads the reply to the stored record call, requires its success flag, and parses the
     * outermost braces as the result. It rereads on each call, so calling it twice sees the same
     * reply.
     */
    JSONObject answer() throws Exception {
        String js = AppHarness.callbackFor(wv, call);
        assertTrue(js, js.contains(", true, "));
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    /**
     * Returns the newest media event sent to the page, or null if there has been none.
     */
    String lastPlayerEvent() {
        String last = null;
        for (String js : AppHarness.jsRun(wv)) {
            if (js.contains(AudioRecordManager.MediaEventName)) {
                last = js;
            }
        }
        return last;
    }

    @Test
    public void holdRecordsMp3TapReplaysConfirmStoresIt() throws Exception {
        record();
        assertEquals(View.VISIBLE, c.recordView.getVisibility());
        assertSame(activity.getRootViewGroup(), c.maskView.getParent());

        // The first read returns nothing, so the take must survive an empty read and still match
        // fed below.
        silentRead = true;
        holdUntilFed(8000);
        // Status is 1 after release and 2 while the tap replays the take. It returns to 1 once the
        // one-second media has played out within the two idled seconds.
        assertEquals(1, c.recordDetailView.status);
        tap(c.recordDetailView);
        assertEquals(2, c.recordDetailView.status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, c.recordDetailView.status);

        button("确定").performClick();
        JSONObject audio = answer().getJSONObject("audio");
        assertEquals("done", answer().getString("status"));
        assertTrue(audio.getDouble("duration") > 0.5);
        assertEquals(View.GONE, c.recordView.getVisibility());

        ContentNode node = ContentNode.app();
        byte[] mp3 = Files.readAllBytes(new File(node.contentFileFromContent(node.load(audio.getString("content_id"))).getFullPath()).toPath());
        // MPEG 2.5 layer III frames, 8 kHz mono, 576 samples each, back to back over the whole file
        int frames = 0;
        int p = 0;
        while (p < mp3.length) {
            assertEquals(0xff, mp3[p] & 0xff);
            assertEquals(0xe3, mp3[p + 1] & 0xff);
            assertEquals(2, (mp3[p + 2] >> 2) & 3);
            assertEquals(3, (mp3[p + 3] >> 6) & 3);
            // A 32 kbps frame with its padding bit set takes 289 bytes. Landing exactly on the
            // file's end proves the frames sit back to back with nothing between them.
            p += 72 * KBPS[(mp3[p + 2] >> 4) & 15] * 1000 / 8000 + ((mp3[p + 2] >> 1) & 1);
            frames++;
        }
        assertEquals(mp3.length, p);
        // Each frame holds 576 samples. If fed is 8000, at least 14 frames (8064 samples) are
        // needed, and fewer than 18 are allowed, so no more than four frames exceed the fed audio.
        assertTrue(frames + " frames for " + fed.get(), frames * 576 >= fed.get() && frames * 576 < fed.get() + 4 * 576);
    }

    @Test
    public void playOfStoredContentSendsStartThenStopAndUnknownIdAnError() throws Exception {
        File take = File.createTempFile("take", ".mp3");
        // A four-byte file holding one frame header is enough to be stored as content and handed
        // to the player.
        Files.write(take.toPath(), new byte[]{(byte) 0xff, (byte) 0xe3, 0x18, (byte) 0xc4});
        String urid = ContentNode.app().createByFile(take.getPath()).getUrid();

        AppHarness.exec(wv, "AudioRecord", "play", "[\"" + urid + "\"]");
        // Each command shows up as the latest media event, carrying its status and the content id
        // it was for.
        assertTrue(lastPlayerEvent().contains("\"status\":\"start\",\"content_id\":\"" + urid + "\""));
        AppHarness.exec(wv, "AudioRecord", "stop", "[\"" + urid + "\"]");
        assertTrue(lastPlayerEvent().contains("\"status\":\"stop\",\"content_id\":\"" + urid + "\""));

        // An id unknown to the content store yields an error event that names it.
        AppHarness.exec(wv, "AudioRecord", "play", "[\"no-such-audio\"]");
        String error = lastPlayerEvent();
        assertTrue(error, error.contains("\"status\":\"error\"") && error.contains("ContentID not found: no-such-audio"));

        // stopped while still downloading: it does not start once the download ends
        AppHarness.exec(wv, "AudioRecord", "play", "[\"demo-note\"]");
        AppHarness.exec(wv, "AudioRecord", "stop", "[\"demo-note\"]");
        AppHarness.idleUntil(() -> {
            try {
                return !ContentNode.app().load("demo-note").isDownloading();
            } catch (SQLException e) {
                return false;
            }
        }, 10000);
        // After the download settles, a marker delayed 300 ms on the loop handler lets any start
        // queued there by then run before the last event is checked.
        CountDownLatch polled = new CountDownLatch(1);
        AudioRecordManager.manager().getLoopHandler().postDelayed(polled::countDown, 300);
        AppHarness.idleUntil(() -> polled.getCount() == 0, 5000);
        assertTrue(lastPlayerEvent(), lastPlayerEvent().contains("\"status\":\"stop\",\"content_id\":\"demo-note\""));
    }

    @Test
    public void cancelDiscardsTakeKeepsPanelAndMaskTapAnswersCancel() throws Exception {
        record();
        tap(c.recordDetailView);
        assertEquals(1, c.recordDetailView.status);
        // Cancel only discards the take. The page gets no reply until the mask tap below.
        button("取消").performClick();
        assertEquals(0, c.recordDetailView.status);
        assertNull(button("确定"));
        assertEquals(View.VISIBLE, c.recordView.getVisibility());
        assertNull(AppHarness.callbackFor(wv, call));

        tap(c.maskView);
        assertEquals("cancel", answer().getString("status"));
        assertEquals(View.GONE, c.recordView.getVisibility());
        assertNull(c.maskView.getParent());

        // Destroying the activity drops its controller, so the manager builds a new one
        // afterwards.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        assertNotSame(c, AudioRecordManager.manager().getAudioRecordController(activity));
    }

    @Test
    public void releaseBeforeRecorderStartsThenConfirmAnswersError() {
        record();
        tap(c.recordDetailView);
        assertEquals(1, c.recordDetailView.status);
        // Calling the tick by hand after release models a tick that was already running. The wait
        // drains the loop handler and requires that no sample was read, so confirm has no audio
        // and answers an error.
        c.onTimerTick(); // a tick already under way when the press ended: the recorder stays off
        CountDownLatch idle = new CountDownLatch(1);
        AudioRecordManager.manager().getLoopHandler().post(idle::countDown);
        AppHarness.idleUntil(() -> idle.getCount() == 0 && fed.get() == 0, 2000);
        button("确定").performClick();
        String js = AppHarness.callbackFor(wv, call);
        assertTrue(js, js.contains(", false, ") && js.contains("录音异常"));
        assertEquals(View.GONE, c.recordView.getVisibility());
    }

    @Test
    public void panelTakesRootBottomWithButtonsSplittingItsFoot() {
        record();
        tap(c.recordDetailView);
        // Idling lets the main looper measure and lay out the panel before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup root = activity.getRootViewGroup();
        int w = root.getWidth();
        int h = root.getHeight();
        // Sizes scale from a 1080-wide layout. On a 720-wide root s is 2/3, the panel is 426 px
        // tall and each button 113 px. The checks allow 1 px of rounding.
        float s = w / 1080f;
        int panel = (int) (640 * s);
        assertTrue(w > 0 && h > panel);

        assertEquals(h - panel, c.recordView.getTop(), 1);
        assertEquals(h, c.recordView.getBottom(), 1);
        assertEquals(w, c.recordView.getWidth());
        assertEquals(0, c.maskView.getTop());
        assertEquals(h - panel, c.maskView.getBottom(), 1);

        Button cancel = button("取消");
        Button confirm = button("确定");
        assertEquals(0, cancel.getLeft());
        assertEquals(w / 2, confirm.getLeft(), 1);
        assertEquals(w, confirm.getRight(), 1);
        // Button coordinates are relative to the panel, so the confirm button's bottom equals the
        // panel height.
        assertEquals(panel, confirm.getBottom(), 1);
        assertEquals((int) (170 * s), cancel.getHeight(), 1);
        View disc = c.recordDetailView;
        assertEquals(w / 2, (disc.getLeft() + disc.getRight()) / 2, 1);
        assertEquals(disc.getWidth(), disc.getHeight());
    }
}
