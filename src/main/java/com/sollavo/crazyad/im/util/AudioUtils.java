/*
 * Records microphone audio to a 3GPP file and plays audio from a URL while driving a speaker
 * animation and a loading spinner. One instance holds at most one recorder and one player, and
 * starting either again first stops the previous one. startRecord creates the file and stamps the
 * start time, and stopAndGetRecord must follow to stop it, measure the elapsed time and return the
 * file path; destory tears both down.
 */
package com.sollavo.crazyad.im.util;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class AudioUtils {
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private AnimationDrawable lastDrawable = null;
    private ProgressBar lastProgress = null;
    private String sendFilePath;
    private long startRecordTime;
    private boolean startRecordSuccess = false;

    
    /**
     * Result of stopAndGetRecord: ret tells success, reason holds a failure message or, on
     * success, the recorded file's path, and duration is in milliseconds.
     */
    public class RecordResult
    {
        public boolean ret;
        public String reason;
        public int duration;
    }
    /**
     * Turns a millisecond string into a label padded on both sides with one space per whole
     * second, capped at 20, so longer clips get wider bubbles. Example: "3500" gives three spaces,
     * 3.5, the seconds mark, three spaces; an unparsable value or one under 1000 yields five
     * spaces.
     */
    public static String durationToString(String time) {
        int duration = -1;
        try {
            duration = Integer.parseInt(time);
        } catch (Exception e) {
        }
        String ret = "     ";
        if (duration >= 1000) {
            String len = durationToStringLength(duration);
            BigDecimal b = new BigDecimal(duration / 1000.0f);  
            float seconds = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            ret = len +seconds + "″" + len;
        }
        return ret;
    }
    
    private static String durationToStringLength(int duration) {
        int msLen = duration / 1000;
        if (msLen > 20) {
            msLen = 20;
        }
        String ret = "";
        for (int i = 0; i < msLen; i++) {
            ret += " ";
        }
        return ret;
    }
    /**
     * Builds the path from the current time in milliseconds and stores it in sendFilePath, which
     * startRecord relies on, then creates the empty file if absent; a creation failure is only
     * printed.
     */
    private String genRecordFile() {
        sendFilePath = "/sdcard/sollavo/crazyad/audios/" + TimeUtils.getCurTimeString() + ".3gpp";
        File f = new File(sendFilePath);
        if (!f.exists() || f.isDirectory()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sendFilePath;
    }
    private int getRecordTime() {
        long endTime = new Date().getTime();  
        return (int)(endTime - startRecordTime);
    }

    
    /**
     * Resets the last animation to its first frame and hides the last spinner, then stops and
     * releases the player; any exception from the player, as when it is null, is swallowed.
     */
    private void tryStopPlay() {
        if (lastDrawable != null && lastDrawable.isRunning()) {
            lastDrawable.stop();
            lastDrawable.selectDrawable(0);
        }
        if (lastProgress != null) {
            lastProgress.setVisibility(View.GONE);
        }
        try {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        } catch (Exception e) {
        }
    }
    public void destory()
    {
        /* stops any running recording and playback */
        tryStopRecord();
        tryStopPlay();
    }
    public void startPlayUrl(final String url, final AnimationDrawable drawable,
            final ProgressBar progress) {
        Log.e("!!!!!", "try to play " + url);

        if (mPlayer != null) {
            tryStopPlay();
        }

        if (drawable.isRunning()) {
            drawable.stop();
            drawable.selectDrawable(0);
        }
        lastDrawable = drawable;
        lastProgress = progress;
        progress.setVisibility(View.VISIBLE);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });
        // The spinner stays visible until preparation ends; only then do playback and the
        // animation start.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                progress.setVisibility(View.GONE);
                mp.start();
                drawable.start();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.e("!!!!!", "play end");
                mp.stop();
                mp.release();
                drawable.stop();
                drawable.selectDrawable(0);

            }
        });

        // prepare() blocks while the URL is fetched, so it runs on a separate thread; an error
        // there is only printed, and onPrepared then never runs.
        final Runnable playAudio = new Runnable() {
            @Override
            public void run() {
                try {
                    mPlayer.setDataSource(url);
                    mPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(playAudio).start();
    }
    public boolean startRecord() {
        // stop the previous recording

        if (mRecorder != null) {
            tryStopRecord();
            sendFilePath = null;
            startRecordTime = 0;

        }
        genRecordFile();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        mRecorder.setOutputFile(sendFilePath);

        try {
            // On failure the flag is cleared so a later stopAndGetRecord reports failure instead
            // of a duration.
            mRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("!!!!!", "prepare() failed");
            startRecordSuccess = false;
            return false;
        }

        // The start time is taken just before start(), so getRecordTime measures from here to the
        // stop call.
        startRecordTime = new Date().getTime(); 
        mRecorder.start();
        startRecordSuccess = true;
        return true;
    }
    public RecordResult stopAndGetRecord() {
        tryStopRecord();
        RecordResult result = new RecordResult();
        
        if (!startRecordSuccess) {
            result.ret = false;
            result.reason = "录音失败";
            return result;
        }
        
        result.duration = getRecordTime();
        // Only 1000 to 60000 ms inclusive is accepted; for example 800 or 61000 ms returns ret
        // false with a reason but still carries the measured duration.
        if (result.duration < 1000) {
            result.ret = false;
            result.reason = "录音时间太短了";
            
            return result;
        } else if (result.duration > 60000) {
            result.ret = false;
            result.reason = "录音时间太长了";
            
            return result;
        }
        
        result.ret = true;
        result.reason = sendFilePath;
        
        return result;
    }
    /**
     * The inner finally releases the recorder even when stop() throws, and the outer catch
     * swallows everything, including the NullPointerException when no recorder exists, so this can
     * be called when nothing is recording.
     */
    public void tryStopRecord() {
        try {
            try {
                mRecorder.stop();
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
        }
    }
}
