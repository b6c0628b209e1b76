/*
 * Manages a bottom panel for recording a voice clip, replaying it and handing the result to a
 * listener. The constructor builds every view once and adds the hidden panel to the activity's
 * root; showRecordView and hideRecordView slide it in and out, together with a mask above it.
 * Touches on the round record view go through setRecordStatus, which moves status from Pending to
 * Running (a timer-driven MP3 recording), then to Done, and then back and forth between Done and
 * Playing (MediaPlayer replay). The timer callback, playback callbacks and button clicks all share
 * recorded, currentRecordFile and status. The confirm button turns the file into stored content
 * before everything is reset.
 */
package com.tortarix.mobile.audiorecord;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Drives a slide-up voice recording panel. Touches on the round record view step `status` through
 * Pending, Running, Done and Playing, and the result goes to `listener`.
 */
public class AudioRecordController implements View.OnTouchListener, View.OnKeyListener, RecordTimer.RecordTimerCallback{

    public static String TAG = "AudioRecordController";
    /**
     * Recording length in seconds that fills the record view's progress; updatePlayProgress
     * divides recorded by it, so 15 s gives 0.25.
     */
    public static float max_recored_size = 60;
    /**
     * Name of the private app directory that holds temporary recordings; tmpDir is created from
     * it.
     */
    public static String cache_dir = "audio_recorder";



    /**
     * Receiver of done, cancel and error results; never null, since the constructor and
     * clearListener both install an empty implementation.
     */
    private AudioControllerListener listener;

    private final File tmpDir;

    /**
     * True while the activity can still be reached through the weak reference.
     */
    public boolean isActiviyAvailable() {
        return activity.get() != null;
    }

    /**
     * Builds a path in tmpDir named from the current time to the second plus .mp3, so two calls
     * within the same second return the same path. onTimerTick calls it on the first tick past the
     * start delay.
     */
    public String allocateTmpFile(){
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return tmpDir.getAbsolutePath() + File.separator + df.format(new Date()) + ".mp3";
    }

    /**
     * Seconds recorded so far, counted from 0.3 s after the press; it feeds the counter, the
     * record progress and the replay fraction, and it is reported as the duration on confirm.
     */
    private float recorded;
    private final Handler mainHandler;
    /**
     * Guards showIconProgress and hideIconProgress so the two level views are added to the panel
     * at most once.
     */
    private boolean isIconProgressShown;
    public void setListener(AudioControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Pending means nothing is recorded, Running means recording, Done means a take exists,
     * Playing means the take is being replayed.
     */
    public enum JWRecordStatus{
        JWRecordPending,
        JWRecordRunning,
        JWRecordDone,
        JWRecordPlaying
    }

    private JWRecordStatus status;
    /**
     * Path of the current take; it stays null until the first tick past the start delay, and
     * resetAudioRecorder clears it.
     */
    private String currentRecordFile;

    /**
     * Moves the content view up by the panel height, places the transparent mask over the root
     * above the panel and slides both in. Only then is the touch listener attached to the record
     * view and status set to Pending. Does nothing if the panel is already shown or the activity
     * is gone.
     */
    public void showRecordView(){
        if(isShow == false) {
            IAudioableActivity audioableActivity = activity.get();
            if (audioableActivity != null) {
                View contentView = audioableActivity.getContentViewGroup();
                contentView.offsetTopAndBottom(-(int)audioRecordDetail.getRecordViewHeight());
                contentView.requestLayout();
                audioableActivity.getRootViewGroup().addView(maskView);
                contentView.startAnimation(up);
                recordView.startAnimation(upForRecord);
                recordView.setVisibility(View.VISIBLE);

                recordDetailView.setOnTouchListener(this);
                status = JWRecordStatus.JWRecordPending;
                isShow = true;
            }
        }
    }

    /**
     * Installs a no-op listener rather than null, so every `listener.` call in this class can run
     * without a null check.
     */
    public void clearListener(){
        listener = new AudioControllerListener() {
            @Override
            public void onRecordDone(String audioURI, float duration) {

            }

            @Override
            public void onRecordCancel() {

            }

            @Override
            public void onRecordError(String errorMsg) {

            }
        };
    }

    /**
     * Slides content and panel down, hides the panel and removes the mask. The touch listener
     * stays attached, but onTouch ignores events while isShow is false.
     */
    public void hideRecordView(){
        if(isShow == true) {
            IAudioableActivity audioableActivity = activity.get();
            if(audioableActivity != null){
                View contentView = audioableActivity.getContentViewGroup();
                contentView.startAnimation(down);
                recordView.startAnimation(downForRecord);
                recordView.setVisibility(View.GONE);
                audioableActivity.getRootViewGroup().removeView(maskView);
                isShow = false;
            }
        }
    }

    /**
     * Only a finger lift on the mask counts: it discards any take and reports a cancel, while the
     * panel itself stays shown.
     */
    public void maskTouched(MotionEvent event){
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:{
                Log.e(TAG, "mask clicked");
                resetAudioRecorder();
                listener.onRecordCancel();
            }
        }
    }

    /**
     * Held weakly; each use checks for null before touching the activity.
     */
    WeakReference<IAudioableActivity> activity;
    /**
     * Only used for the counter's initial text.
     */
    int currentRecorded;
    private boolean isShow;
    private AudioRecordDetail audioRecordDetail;

    /**
     * Builds every view once: the mask (added later by showRecordView), the hidden panel with the
     * counter label and the record view, the two buttons (added by showTwoBtns) and the two level
     * views (added by showIconProgress). Only the panel is added to the root here, and all sizes
     * come from audioRecordDetail.
     */
    protected void initRecordView() {

        IAudioableActivity audioableActivity = activity.get();
        if (audioableActivity != null) {

            maskView = new FrameLayout(audioableActivity.getAllocatableContext());
            maskView.setLayoutParams(audioRecordDetail.getMaskViewRect().getFrameLayoutParams());
            // Alpha 0, so the mask is invisible but still catches touches on the content above the
            // panel.
            maskView.setBackgroundColor(Color.argb(0, 255, 255, 255));

            maskView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    maskTouched(event);
                    // Consumes every event so the covered content never receives it.
                    return true;
                }
            });
            recordView = new FrameLayout(audioableActivity.getAllocatableContext());
            recordView.setBackgroundColor(audioRecordDetail.getRecordBackgroudColor());
            recordView.setVisibility(View.GONE);
            recordView.setLayoutParams(audioRecordDetail.getRecrodViewRect().getFrameLayoutParams());

            FrameLayout labelView = new FrameLayout(audioableActivity.getAllocatableContext());

            textView = new TextView(audioableActivity.getAllocatableContext());
            textView.setText(String.format("%d", currentRecorded));

            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);

            ImageView imageView = new ImageView(audioableActivity.getAllocatableContext());

            imageView.setImageBitmap(AudioRecordManager.manager().getRecordImageCollection().getRecordLabel());

            labelView.setLayoutParams(audioRecordDetail.getLabelContainerViewRect().getFrameLayoutParams());
            textView.setLayoutParams(audioRecordDetail.getLabelTextViewRect().getFrameLayoutParams());
            imageView.setLayoutParams(audioRecordDetail.getLabelBGViewRect().getFrameLayoutParams());

            labelView.addView(imageView);
            labelView.addView(textView);

            recordDetailView = new RecordView(audioableActivity.getAllocatableContext());
            recordDetailView.setLayoutParams(audioRecordDetail.getRecordDetailViewRect().getFrameLayoutParams());

            recordView.addView(recordDetailView);
            recordView.addView(labelView);


            // white fill with a dark gray stroke on top
            Drawable[] layers = new Drawable[2];
            ShapeDrawable stroke = new ShapeDrawable(new RectShape());
            stroke.getPaint().setColor(audioRecordDetail.getDarkGrayColor());
            stroke.getPaint().setStyle(Paint.Style.STROKE);
            stroke.getPaint().setStrokeWidth(1);

            ShapeDrawable fill = new ShapeDrawable(new RectShape());
            fill.getPaint().setColor(Color.WHITE);
            fill.getPaint().setStyle(Paint.Style.FILL);

            layers[1] = stroke;
            layers[0] = fill;

            LayerDrawable composite = new LayerDrawable(layers);

            confirmButton = new Button(audioableActivity.getAllocatableContext());
            confirmButton.setText("确定");
            confirmButton.setGravity(Gravity.CENTER);
            confirmButton.setLayoutParams(audioRecordDetail.getConfirmBtnViewRect().getFrameLayoutParams());
            confirmButton.setBackgroundColor(Color.WHITE);
            confirmButton.setTextColor(audioRecordDetail.getGoldenColor());
            // Replaces the plain white color set just above with the layered border; the cancel
            // button uses the same drawable instance.
            confirmButton.setBackgroundDrawable(composite);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmBtnClicked();
                }
            });

            cancelButton= new Button(audioableActivity.getAllocatableContext());
            cancelButton.setText("取消");
            cancelButton.setGravity(Gravity.CENTER);
            cancelButton.setLayoutParams(
                    audioRecordDetail.getCancelBtnViewRect().getFrameLayoutParams()
            );
            cancelButton.setBackgroundColor(Color.WHITE);
            cancelButton.setTextColor(audioRecordDetail.getGoldenColor());
            cancelButton.setBackgroundDrawable(composite);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelBtnClicked();
                }
            });

            RecordImageCollection imageCollection = AudioRecordManager.manager().getRecordImageCollection();
            // The two level views take the same two colors in swapped order, and setNewProgress
            // feeds them complementary values.
            leftProgressView = new IconProgressView(audioableActivity.getAllocatableContext(), audioRecordDetail.getDarkGrayColor(), audioRecordDetail.getGoldenColor(), imageCollection.getAudioLeft());
            leftProgressView.setLayoutParams(audioRecordDetail.getLeftAudioProgressRect().getFrameLayoutParams());

            rightProgressView = new IconProgressView(audioableActivity.getAllocatableContext(), audioRecordDetail.getGoldenColor(), audioRecordDetail.getDarkGrayColor(), imageCollection.getAudioWright());
            rightProgressView.setLayoutParams(audioRecordDetail.getRightAudioProgressRect().getFrameLayoutParams());

            audioableActivity.getRootViewGroup().addView(recordView);
        }
    }

    /**
     * Builds a 500 ms vertical slide from fromY to toY; fill-after keeps the view at toY once the
     * slide ends.
     */
    protected AnimationSet initAnimationSet(int fromY, int toY) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);

        TranslateAnimation trans = new TranslateAnimation(0, 0, fromY, toY);
        trans.setDuration(500);
        animationSet.addAnimation(trans);

        return animationSet;
    }

    /**
     * Reads the root's current size through AudioRecordDetail, so the root should already be laid
     * out; a zero width gives scale 0 and zero-sized views. After that it builds the four slides,
     * the temp directory and the views.
     */
    public  AudioRecordController(IAudioableActivity activity){
        this.activity = new WeakReference<IAudioableActivity>(activity);
        this.currentRecorded = 0;
        this.isShow = false;

        this.audioRecordDetail = new AudioRecordDetail(activity);
        this.recorded = 0;
        mainHandler = new Handler(Looper.getMainLooper());
        isIconProgressShown = false;

        this.listener = new AudioControllerListener() {
            @Override
            public void onRecordDone(String audioURI, float duration) {

            }

            @Override
            public void onRecordCancel() {

            }

            @Override
            public void onRecordError(String errorMsg) {

            }
        };

        // Content slides from its place up by the panel height, and the panel slides from one
        // height below into place; the two down slides run in reverse with one extra pixel.
        up = this.initAnimationSet(0, -audioRecordDetail.getIntRecordViewHeight());
        upForRecord = this.initAnimationSet(audioRecordDetail.getIntRecordViewHeight(), 0);
        down = this.initAnimationSet(-audioRecordDetail.getIntRecordViewHeight() + 1, 0);
        downForRecord = this.initAnimationSet(0, audioRecordDetail.getIntRecordViewHeight() + 1);
        startAt = 0;
        status = JWRecordStatus.JWRecordPending;
        currentRecordFile = null;
        // getDir creates the private directory if it does not exist yet.
        tmpDir = activity.getAllocatableContext().getDir(cache_dir, Context.MODE_PRIVATE);

        this.initRecordView();
    }


    /**
     * Press and release on the record view step the state: down in Pending starts recording, up in
     * Running stops it to Done, up in Done starts replay, and up in Playing stops replay back to
     * Done. Events while the panel is hidden are consumed and ignored; other actions, such as
     * move, return false.
     */
    public boolean onTouch(View v, MotionEvent event){
        if (this.isShow == false) {
            return true;
        }
        boolean result = false;
        switch (event.getAction()) {

            case MotionEvent.ACTION_UP: {
                if (status == JWRecordStatus.JWRecordRunning ||
                        status == JWRecordStatus.JWRecordPlaying)
                {
                    this.setRecordStatus(JWRecordStatus.JWRecordDone);
                }
                else if(status == JWRecordStatus.JWRecordDone)
                {
                    this.setRecordStatus(JWRecordStatus.JWRecordPlaying);
                }

                result = true;
            }
            break;
            case MotionEvent.ACTION_DOWN: {
                if (status == JWRecordStatus.JWRecordPending) {
                    this.setRecordStatus(JWRecordStatus.JWRecordRunning);
                }

                result = true;
            }
            break;
        }
        return result;
    }

    /**
     * Keys are never consumed.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event){
        return false;
    }

    /**
     * Wall-clock time of the current press in ms; 0 means no recording is active, which
     * onTimerTick checks.
     */
    long startAt;
    /**
     * Starts only the timer and the level views; the recorder itself starts on the first tick at
     * least 0.3 s later. A running timer is stopped first, so only one timer drives ticks.
     */
    public void startRecordAudio() {
        startAt = System.currentTimeMillis();
        this.recordAt = 0;
        if(this.recordTimer != null) {
            this.recordTimer.stopTimer();
        }

        // Each press gets a fresh timer running on a new thread.
        this.recordTimer = new RecordTimer(this, 100);
        new Thread(this.recordTimer).start();
        this.showIconProgress();
        setNewProgress(0.0f);
        status = JWRecordStatus.JWRecordRunning;
        Log.e(TAG, "start record");
    }

    /**
     * Time of the tick that started the recorder; 0 until then.
     */
    long recordAt;
    /**
     * Synchronized with onTimerTick, so a tick cannot start the recorder halfway through a stop.
     * Stops the recorder, swaps the level views for the two buttons and moves to Done.
     */
    public synchronized void stopRecordAudio() {
        Log.e(TAG, "stop record");
        startAt = 0;
        recordAt = 0;
        if(this.recordTimer != null) {
            this.recordTimer.stopTimer();
        }
        this.recordTimer = null;
        AudioMP3Recorder.app().stopRecord();
        recordDetailView.setStatus(1);
        this.showTwoBtns();
        this.hideIconProgress();
        status = JWRecordStatus.JWRecordDone;
    }

    @Override
    public synchronized void onTimerTick() {
        // Example: a tick 1.8 s after the press passes the 0.3 s delay; if recordAt is still 0 it
        // starts the recorder into a new file, otherwise recorded becomes 1.8 - 0.3 = 1.5.
        double cost = (double)(System.currentTimeMillis() - startAt) / 1000.0;
        double waitDelay = 0.3;
        // A tick that ran into a stop finds startAt cleared and does nothing.
        if( startAt != 0 && cost > waitDelay){
            if(recordAt == 0){
                recordAt = System.currentTimeMillis();
                currentRecordFile = allocateTmpFile();
                AudioMP3Recorder.app().startRecord(currentRecordFile);
            }
            else{
                cost -= waitDelay;
                Log.e(TAG, String.format("cast %.2f", cost));
                recorded = (float)cost;
                updatePlayProgress();
            }
        }
    }

    /**
     * Replay of the current take; null when nothing is playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Stops any other content playback, then prepares the current file asynchronously. A null path
     * makes FileInputStream throw NullPointerException, which, like an IOException, resets
     * everything to Pending.
     */
    public void startReplay(){
        if(mediaPlayer!= null){
            mediaPlayer.stop();
            mediaPlayer = null;
        }
        AudioRecordManager.manager().stopPlayContent();
        mediaPlayer = new MediaPlayer();
        try{
            // setDataSource takes the descriptor here, so closing the stream right after does not
            // stop playback.
            try (FileInputStream fis = new FileInputStream( currentRecordFile )) {
                mediaPlayer.setDataSource( fis.getFD() );
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    startRealPlay();
                }
            });
            // Set before prepareAsync so that startRealPlay accepts the prepared callback.
            status = JWRecordStatus.JWRecordPlaying;
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, String.format("what: %d, extra: %d", what, extra));
                    resetAudioRecorder();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called.
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioPlayerDidFinishPlaying();
                }
            });
            // In this class, record view status 2 goes with Playing, 1 with Done and 0 with
            // Pending.
            recordDetailView.setStatus(2);
            if( replayTimer != null ) {
                replayTimer.setRunning(false);
            }
            // Any previous replay timer is stopped before a new one starts.
            replayTimer = new ReplayTimer(this);
            new Thread(replayTimer).start();
        }
        catch (IOException e){
            e.printStackTrace();
            resetAudioRecorder();
        }
        catch (NullPointerException e){
            e.printStackTrace();
            resetAudioRecorder();
        }
    }

    /**
     * Runs when preparation finishes and starts playback only if status is still Playing, so a
     * stop or reset during preparation keeps it silent.
     */
    void startRealPlay() {
        if( status == JWRecordStatus.JWRecordPlaying ) {
            if(mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * At the end of playback, returns to Done and rewinds the progress to 0.
     */
    private void audioPlayerDidFinishPlaying(){
        if(status == JWRecordStatus.JWRecordPlaying){
            this.stopReplay();
            recordDetailView.setCurrent(0);
        }
    }

    /**
     * Discards the take: clears the path and seconds (redrawing progress and counter at 0),
     * returns to Pending, releases any player, stops the replay timer and removes the two buttons.
     * The panel stays shown.
     */
    public void resetAudioRecorder(){
        recordAt = 0;
        currentRecordFile = null;
        recorded = 0;
        this.updatePlayProgress();
        status = JWRecordStatus.JWRecordPending;
        recordDetailView.setStatus(0);

        if( mediaPlayer != null ){
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if( replayTimer != null ) {
            replayTimer.setRunning(false);
        }

        this.hideTwoBtns();
    }

    /**
     * Releases the player, stops the replay timer, resets progress to 0 and returns to Done so the
     * take can be played again.
     */
    public void stopReplay() {
        if(mediaPlayer != null){
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        recordDetailView.setCurrent(0);
        if( replayTimer != null ) {
            replayTimer.setRunning(false);
        }
        recordDetailView.setStatus(1);
        status = JWRecordStatus.JWRecordDone;
    }

    /**
     * Changes state only through the start and stop methods, which set status themselves. Done
     * stops recording when Running and otherwise stops replay; Playing starts replay only from
     * Done; Running always starts recording; Pending does nothing.
     */
    public void setRecordStatus(JWRecordStatus s){

        switch (s){
            case JWRecordDone:{
                if( status == JWRecordStatus.JWRecordRunning ){
                    this.stopRecordAudio();
                }
                else{
                    this.stopReplay();
                }
            }
            break;
            case JWRecordPlaying:{
                if( status== JWRecordStatus.JWRecordDone){
                    this.startReplay();
                }
            }
            break;
            case JWRecordRunning:{
                this.startRecordAudio();
            }
            break;
            default:
                break;
        }
    }

    private RecordTimer recordTimer;
    private ReplayTimer replayTimer;

    /**
     * Posts to the main looper so that UI changes made from timer callbacks run on the UI thread.
     */
    public void runOnMainThread(Runnable r){
        mainHandler.post(r);
    }

    /**
     * Dial progress is recorded / 60. The level is volume / 2000 capped at 1, so a volume of 1000
     * gives 0.5 and 3000 gives 1. The counter text is set on the main thread.
     */
    public void updatePlayProgress(){
        recordDetailView.setCurrent(recorded / max_recored_size);

        int volume = AudioMP3Recorder.app().getCurrentVolume();
        float level = volume / 2000.f;
        if( level > 1.0f ){
            level = 1.0f;
        }
        this.setNewProgress(level);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(String.format("%d", (int) recorded));

            }
        });
    }

    /**
     * Progress is the play position in seconds over the recorded length, so 750 ms into a 1.5 s
     * take gives 0.5. Does nothing unless the player is playing.
     */
    public void updateReplayProgress(){
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            recordDetailView.setCurrent( (float) mediaPlayer.getCurrentPosition() / 1000 / recorded );
        }
    }

    RecordView recordDetailView;

    private boolean isFinishingView = false;

    private IconProgressView leftProgressView;
    private IconProgressView rightProgressView;

    private Button cancelButton;
    private Button confirmButton;


    /**
     * Guards showTwoBtns and hideTwoBtns; adding a view that already has a parent throws, so each
     * button is added only once.
     */
    boolean isTwoBtnShow = false;

    public void showTwoBtns(){
        if(!isTwoBtnShow) {
            recordView.addView(confirmButton);
            recordView.addView(cancelButton);
            isTwoBtnShow = true;
        }
    }

    public void hideTwoBtns(){
        if(isTwoBtnShow) {
            recordView.removeView(confirmButton);
            recordView.removeView(cancelButton);
            isTwoBtnShow = false;
        }
    }

    /**
     * Stores the take as content and reports its id with the recorded seconds, or reports an error
     * if no file exists or storage fails. It then discards the take and hides the panel; the reset
     * comes last because it clears the path.
     */
    public void confirmBtnClicked(){
        // no file is allocated when the recording was stopped before it really started
        File f = currentRecordFile == null ? null : new File(currentRecordFile);

        if( f != null && f.exists() ) {
            try {
                Content c = ContentNode.app().createByFile(currentRecordFile);
                Log.e(TAG, String.format("ContentID: %s", c.getUrid()));
                listener.onRecordDone(c.getUrid(), recorded);
            }
            catch (SQLException e) {
                e.printStackTrace();
                listener.onRecordError("录音存储异常异常");
            }
        }
        else{
            listener.onRecordError("录音异常");
        }

        this.resetAudioRecorder();
        this.hideRecordView();



    }

    /**
     * Discards the take but leaves the panel open for a new recording.
     */
    public void cancelBtnClicked(){
        this.resetAudioRecorder();
    }

    public void showIconProgress(){
        if(!isIconProgressShown) {
            recordView.addView(leftProgressView);
            recordView.addView(rightProgressView);
            isIconProgressShown = true;
        }
    }

    public void hideIconProgress(){
        if(isIconProgressShown) {
            recordView.removeView(leftProgressView);
            recordView.removeView(rightProgressView);
            isIconProgressShown = false;
        }
    }

    /**
     * Left gets the complement of v and right gets v, so a level of 0.25 sets 0.75 and 0.25.
     */
    public void setNewProgress(float v){
        leftProgressView.setCurrent(1.0f - v);
        rightProgressView.setCurrent(v);
    }

    private TextView textView;

    // record detail view
    FrameLayout maskView;
    FrameLayout recordView;
    MediaRecorder mediaRecorder;


    // animation set
    private final AnimationSet up;
    private final AnimationSet upForRecord;
    private final AnimationSet down;
    private final AnimationSet downForRecord;
}
