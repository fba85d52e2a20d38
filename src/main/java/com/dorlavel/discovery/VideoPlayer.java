/*
 * Wraps one MediaPlayer so callers can play a whole file or a segment of it. The position is
 * checked on the main looper every TICK ms while playing. Call setCallback before setDataSource so
 * that onPrepared is seen; setDataSource prepares synchronously, then play or playSegment starts
 * playback and the tick. Pause, stop, completion and release each cancel the tick, and a segment
 * ends only through the tick's check.
 */
package com.dorlavel.discovery;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Plays one media file with android.media.MediaPlayer and reports its events to a PlayerCallback:
 * onProgress every TICK ms while playing.
 */
public class VideoPlayer {
    public interface PlayerCallback {
        void onStart(VideoPlayer h);
        void onPause(VideoPlayer h);
        void onComplete(VideoPlayer h);
        void onPrepared(VideoPlayer h);
        void onProgress(VideoPlayer h);
    }

    private static final int TICK = 200;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * A main-looper handler, so the ticks and onProgress run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerCallback callback;
    /** Where playSegment pauses, -1 for none. */
    private int segmentEnd = -1;

    /**
     * While a segment end is set, the player pauses once the position reaches it; since the check
     * runs every 200 ms, playback can go past the end by up to one tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (segmentEnd >= 0 && getCurrentPosition() >= segmentEnd) {
                pause();
                return;
            }
            if (callback != null) callback.onProgress(VideoPlayer.this);
            handler.postDelayed(this, TICK);
        }
    };

    public VideoPlayer(Context context) {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(tick);
                if (callback != null) callback.onComplete(VideoPlayer.this);
            }
        });
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    /** Prepares the file; the callers' flag is not read here. */
    public void setDataSource(String path, boolean flag) throws IOException {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();
        // prepare is synchronous, so onPrepared fires before this returns, and only if setCallback
        // was called first.
        if (callback != null) callback.onPrepared(this);
    }

    public void play() {
        segmentEnd = -1;
        mediaPlayer.start();
        // Removing the tick before posting keeps a single tick chain when play is called twice.
        handler.removeCallbacks(tick);
        handler.post(tick);
        if (callback != null) callback.onStart(this);
    }

    /** Plays from `from` and pauses at `end` (ms). */
    public void playSegment(int begin, int end, int from) {
        mediaPlayer.seekTo(from);
        play();
        // This is set after play, which clears segmentEnd; the posted tick runs later, so it sees
        // the end. For example, playSegment(1000, 3000, 1000) seeks to 1000, plays, and pauses at
        // the first check at or past 3000.
        segmentEnd = end;
    }

    public void pause() {
        handler.removeCallbacks(tick);
        segmentEnd = -1;
        // The tick and the segment are cleared even when the player is already paused, but onPause
        // fires only for a real pause.
        if (!mediaPlayer.isPlaying()) return;
        mediaPlayer.pause();
        if (callback != null) callback.onPause(this);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        mediaPlayer.stop();
    }

    /**
     * After release, this object cannot play again; a new VideoPlayer is needed.
     */
    public void release() {
        handler.removeCallbacks(tick);
        mediaPlayer.release();
    }

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }
}
