/*
 * App-wide single audio player built on MediaPlayer. play releases any current player, creates one
 * for the item's URL and prepares it asynchronously, starting playback in the prepared callback.
 * Completion and errors call stop. Each callback first checks that its player is still the current
 * one, so late events from a released player are ignored. The playing flag sets the bound button's
 * icon.
 */
package com.veldazo.library.utils.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.ImageView;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.lang.ref.WeakReference;

/** 单例音频播放器（MediaPlayer 封装），同一时间只播放一路流 */
@ModuleAnnotation("library")
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    /** 可播放条目 */
    public interface Playable {
        String getPlayerTitle();

        String getPlayUrl();
    }

    private static AudioPlayer instance;

    private final Context context;
    private MediaPlayer mediaPlayer;
    private boolean playing;
    /** 弱引用：播放器是单例，不拿住已关闭页面的按钮 */
    private WeakReference<ImageView> playButton;

    private AudioPlayer(Context context) {
        // Keeps the application context, not the caller's, so an Activity passed in is not
        // retained.
        this.context = context.getApplicationContext();
    }

    public static synchronized AudioPlayer getInstance(Context context) {
        // Only the first caller's context is used; later arguments are ignored.
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    /** 正在准备或播放时返回 true */
    public boolean isPlaying() {
        return playing;
    }

    /** 绑定播放按钮并显示当前状态 */
    public void setPlayButton(ImageView button) {
        this.playButton = new WeakReference<>(button);
        updateButton();
    }

    /** 播放新的条目（会先释放之前的播放器） */
    public void play(Playable item) {
        release();
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        try {
            mp.setDataSource(item.getPlayUrl());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "setDataSource failed: " + item.getPlayUrl(), e);
            release();
            updateButton();
            return;
        }
        mp.setOnPreparedListener(p -> {
            if (p != mediaPlayer) {
                return;
            }
            p.start();
            playing = true;
            updateButton();
        });
        mp.setOnCompletionListener(p -> {
            if (p == mediaPlayer) {
                stop();
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            Log.w(TAG, "playback error what=" + what + " extra=" + extra);
            if (p == mediaPlayer) {
                stop();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mp.prepareAsync();
        // Set before preparation finishes, so the button shows pause while the stream buffers.
        playing = true;
        updateButton();
    }

    /** 停止播放并释放资源 */
    public void stop() {
        release();
        updateButton();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
    }

    private void updateButton() {
        // The button may have been collected along with its page; if so, nothing is updated.
        ImageView playButton = this.playButton == null ? null : this.playButton.get();
        if (playButton == null) {
            return;
        }
        playButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        playButton.setSelected(playing);
    }
}
