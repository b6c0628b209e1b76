/*
 * Plays downloaded content for the web views, keeps one recording controller per activity and
 * holds the shared record images. A singleton created on first use starts a background handler
 * thread. playContent(String) looks up the content and either plays it at once or posts a polling
 * task that waits on that thread until the download finishes. The manager holds one MediaPlayer
 * and one current content id at a time, and each start, stop and error is sent to all web views as
 * a JSON event under MediaEventName. The playback methods and the polling task lock the manager,
 * so changes to the player and current id happen one at a time.
 */
package com.tortarix.mobile.audiorecord;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.util.WebViewEventHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordManager {

    public static final String TAG = "AudioRecordManager";

    /**
     * Shared instance, created on the first call to manager().
     */
    private static AudioRecordManager _manager = null;
    /**
     * Controllers keyed by their activity; a stale entry is replaced in getAudioRecordController
     * and dropped by removeAudioRecordController.
     */
    private HashMap<IAudioableActivity, AudioRecordController> allControllers = new HashMap<IAudioableActivity, AudioRecordController>();

    /**
     * Started in the constructor; its looper backs the handler returned by getLoopHandler.
     */
    private final HandlerThread handlerThread = new HandlerThread("audio");
    private Handler handler;

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    /**
     * Builds the handler from the thread's looper on first use; while the looper is null, returns
     * null and tries again on the next call.
     */
    public Handler getLoopHandler() {
        if (handler == null) {
            Looper looper = handlerThread.getLooper();
            if (looper != null)
                handler = new Handler(looper);
        }
        return handler;
    }


    public static AudioRecordManager manager() {
        if (_manager == null) {
            _manager = new AudioRecordManager();
        }
        return _manager;
    }

    public AudioRecordManager() {
        handlerThread.start();
        currentURID = null;
        AudioMP3Recorder.app();

    }


    private RecordImageCollection recordImageCollection;

    /**
     * Must run before any RecordView is built, because RecordView reads this collection's bitmaps
     * in its field initialisers.
     */
    public void initImageCollection(Context context) {
        recordImageCollection = new RecordImageCollection(context);
    }

    public RecordImageCollection getRecordImageCollection() {
        return recordImageCollection;
    }

    /**
     * Reuses the stored controller only while it reports its activity available; otherwise the
     * entry is discarded and a fresh controller is stored for the activity.
     */
    public AudioRecordController getAudioRecordController(IAudioableActivity activity) {
        AudioRecordController existing = allControllers.get(activity);
        if (existing != null) {
            if (existing.isActiviyAvailable())
                return existing;
            else
                allControllers.remove(activity);
        }
        AudioRecordController created = new AudioRecordController(activity);
        allControllers.put(activity, created);
        return created;
    }

    /**
     * Drops the controller of an activity that is being destroyed.
     */
    public void removeAudioRecordController(IAudioableActivity activity) {
        allControllers.remove(activity);
    }

    public static final String MediaEventName = "com.tortarix.audio_player";

    private MediaPlayer mediaPlayer;
    /**
     * Id of the content that is playing or waiting for its download, null when idle;
     * PrepareAndPlay compares against it to know whether it is still wanted.
     */
    private String currentURID;

    /**
     * Stops any current playback first, which sends a stop event and clears the current id, then
     * loads the content; a missing id produces an error event carrying the requested id rather
     * than the cleared current one.
     */
    public synchronized void playContent(String contentID) {
        if (currentURID != null) {
            stopPlayContent();
        }

        try {
            Content content = ContentNode.app().loadWithSyncFetch(contentID);
            if (content == null) {
                Log.e(TAG, String.format("ContentID not found: %s", contentID));
                dispatchErrorEvent(contentID, String.format("ContentID not found: %s", contentID));
            } else {
                // Set before posting or playing so the polling task's id check matches and the
                // start event carries this id.
                currentURID = contentID;
                if (content.isDownloading()) {
                    // While the file is still downloading, playback is left to a task on the audio
                    // thread instead of blocking this caller.
                    getLoopHandler().post(new PrepareAndPlay(contentID, getLoopHandler()));
                } else
                    playContent(content);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Polls until the content has finished downloading, then plays it.
    class PrepareAndPlay implements Runnable {

        String contentID;
        Handler handler;

        PrepareAndPlay(String cid, Handler handler) {
            this.handler = handler;
            this.contentID = cid;
        }

        @Override
        public void run() {
            // Holds the manager so a stop from another thread comes before or after the whole
            // check and play.
            synchronized (AudioRecordManager.this) {
                try {

                    // Runs only while this id is still current; after a stop or a switch to other
                    // content the task ends without reposting. A null load or SQLException retries
                    // every 100 ms, so a 1-second download means about ten polls.
                    if (contentID.equals(AudioRecordManager.manager().currentURID)) {
                        Content content = ContentNode.app().load(contentID);
                        if (content == null) {
                            handler.postDelayed(this, 100);
                        } else if (content.isDownloading()) {
                            handler.postDelayed(this, 100);
                        } else {
                            playContent(content);
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                    handler.postDelayed(this, 100);
                }
            }
        }
    }

    /**
     * Releases any previous player, opens the content's file, prepares it synchronously on the
     * calling thread, wires the listeners, starts and sends a start event. It does not set the
     * current id; on IOException the trace is printed and no event is sent.
     */
    public synchronized void playContent(Content content) {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (mediaPlayer != null)
            mediaPlayer.release();

        // Captured so callbacks from an older player are ignored once the current id has changed.
        final String urid = content.getUrid();

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(ContentNode.app().contentFileFromContent(content).getFullPath());
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playDone(urid);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    playError(urid);
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mediaPlayer.start();
            dispatchStartEvent();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only if the finished content is still current.
     */
    public synchronized void playDone(String urid) {
        if (currentURID != null && currentURID.equals(urid))
            stopPlayContent();
    }

    public void playPrepared(String urid) {
        if (currentURID != null && currentURID.equals(urid)) {
        }
    }

    /**
     * Sends an error event for the current content but leaves the player as it is.
     */
    public synchronized void playError(String urid) {
        if (currentURID != null && currentURID.equals(urid)) {
            dispatchErrorEvent("播放异常");
        }
    }

    /**
     * The stop event is sent only when something was current, and before the id is cleared so the
     * event still carries it.
     */
    public synchronized void stopPlayContent() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (currentURID != null)
            dispatchStopEvent();
        this.currentURID = null;
        this.mediaPlayer = null;
    }

    public void dispatchStartEvent() {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "start");
            result.put("content_id", currentURID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebViewEventHelper.dispatchEventToAllWebViews(MediaEventName, result);
    }

    public void dispatchStopEvent() {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "stop");
            result.put("content_id", currentURID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebViewEventHelper.dispatchEventToAllWebViews(MediaEventName, result);
    }

    /**
     * Uses the current content id, which is null when nothing is playing.
     */
    public void dispatchErrorEvent(String errorMsg) {
        dispatchErrorEvent(currentURID, errorMsg);
    }

    private void dispatchErrorEvent(String contentID, String errorMsg) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "error");
            result.put("content_id", contentID);
            result.put("msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebViewEventHelper.dispatchEventToAllWebViews(MediaEventName, result);
    }
}
