/*
 * Plays an ad video, whose path comes from the fragment arguments, on a SurfaceView found in the
 * host activity, and reports playback events to a PlayerListener. onCreate reads the path and
 * optional campaign and tracks a video-start event, onActivityCreated finds the views and attaches
 * a surface callback, and onStart builds a MediaPlayer that prepares asynchronously. onPrepared
 * then sizes the surface, starts or seeks, and posts a ProgressUpdater on a Handler. onStop saves
 * the position and releases the player unless the activity is only changing configuration, so the
 * retained instance keeps its player across rotation; shutdown stops this cycle for good.
 */
package com.bridano.sdkandroid;

import android.Manifest;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridano.sdkandroid.core.AdCampaign;
import com.bridano.sdkandroid.core.ErrorReporter;
import com.bridano.sdkandroid.core.EventTracker;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.PermissionChecker;
import com.bridano.sdkandroid.core.SessionManager;

public class PlayerWorkerFragment extends Fragment
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        View.OnTouchListener {

    private SurfaceView surfaceView;
    private SurfaceHolder.Callback surfaceCallback;
    private LinearLayout gradientOverlay;
    MediaPlayer mediaPlayer;
    PlayerListener listener;
    Runnable progressUpdater;
    /**
     * Set true by onStart and onPrepared, and false when the player is released or stopped in
     * onStop.
     */
    boolean playerActive = true;
    Handler handler;
    private int duration;
    private String videoPath;
    private AdCampaign adCampaign;
    // Used for resuming playback at the correct position
    private int seekPosition = -1;

    /**
     * Set only by togglePlayback and read after preparation or a seek, so a video the user paused
     * stays paused when the player is rebuilt after onStop.
     */
    private boolean shouldPlay = true;

    /**
     * Cleared only by shutdown; onCreate, onActivityCreated, onStart and onStop all return early
     * once it is false, so no new player is built after shutdown.
     */
    private boolean active = true;

    private SurfaceHolder.Callback createSurfaceCallback() {
        return new PlayerSurfaceCallback(this);
    }

    /**
     * Stops, resets and releases the player, then drops the reference so later calls see no
     * player. Removing the surface callback keeps the old holder from calling back into this
     * fragment; surfaceCallback is nulled so onStart knows to add a new one.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (surfaceView != null && surfaceView.getHolder() != null && surfaceCallback != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = null;
        playerActive = false;
    }

    /**
     * Letterboxes the video to the screen. Example: a 1920x1080 video (ratio 1.78) on a 1080x2340
     * portrait screen (ratio 0.46) is wider, so width fills and height is 1080 / 1.78 = 607. On a
     * 2340x1080 landscape screen (ratio 2.17) height fills and width is 1080 * 1.78 = 1920. Any
     * failure is reported and handed to the listener, or finishes the activity when there is none.
     */
    final void adjustVideoLayout() {
        try {
            // Fit the video inside the screen while keeping its aspect ratio. Until the video size is
            // known (0) the surface keeps its layout.
            if (mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0)
                return;
            float videoRatio = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            float screenRatio = (float) screenWidth / screenHeight;

            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

            if (videoRatio > screenRatio) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = (int) (screenWidth / videoRatio);
            } else {
                layoutParams.width = (int) (screenHeight * videoRatio);
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            surfaceView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            ErrorReporter.getInstance(getActivity()).report(e, Thread.currentThread().getStackTrace(), adCampaign);
            if (listener != null) {
                listener.onPlayerError();
            } else {
                getActivity().finish();
            }
        }

    }

    /**
     * prepareAsync returns at once; playback continues in onPrepared, or in onError if preparation
     * fails. A wake mode is set only when the app holds the WAKE_LOCK permission. Setup failures
     * are logged, reported, and handled like a layout failure.
     */
    private void preparePlayer() {
        try {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getActivity(), Uri.parse(videoPath));

            mediaPlayer.setOnPreparedListener(this);

            if (PermissionChecker.hasPermission(Manifest.permission.WAKE_LOCK, getActivity()))
                mediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);

            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.log(false, "PlayerWorkerFragment", e.getMessage(), Logger.LogLevel.LOG_ERROR);
            ErrorReporter.getInstance(getActivity()).report(e, Thread.currentThread().getStackTrace(), adCampaign);
            if (listener != null) {
                listener.onPlayerError();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * The campaign is optional; without it onCreate tracks no video-start event.
     */
    public static PlayerWorkerFragment newInstance(String videoPath, AdCampaign adCampaign) {
        PlayerWorkerFragment fragment = new PlayerWorkerFragment();
        Bundle args = new Bundle();
        args.putString("VIDEO_PATH_KEY", videoPath);
        if (adCampaign != null) {
            args.putSerializable("AD_VIDEO_START_CAMPAIGN", adCampaign);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike togglePlayback this leaves shouldPlay unchanged, so a rebuilt player still resumes on
     * its own after seeking.
     */
    public boolean pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return true; //Report that we stopped the playback for caller class
        }
        return false;
    }

    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void refreshLayout() {
        if (mediaPlayer != null) {
            adjustVideoLayout();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!active)
            return;

        surfaceView = getActivity().findViewById(R.id.vc__surfaceview);
        gradientOverlay = getActivity().findViewById(R.id.vc__gradient_overlay);

        try {
            gradientOverlay.setOnTouchListener(this);
        } catch (Exception e) {
            //NullPointerException
            //DONT CRASH IN THIS CASE
            Logger.log(false, "PlayerWorkerFragment", "ShadowLayoutMain is null. Can't add a Touch listener." +
                    " Exception : \n" + Log.getStackTraceString(e), Logger.LogLevel.LOG_DEV);
        }

        // This runs before onStart for each new activity, so a callback still held here belongs to
        // the previous activity's surface (a retained fragment after rotation): the new surface
        // always gets its own, and onStart then adds none.
        if (surfaceView != null && surfaceView.getHolder() != null) {
            surfaceCallback = createSurfaceCallback();
            surfaceView.getHolder().addCallback(surfaceCallback);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }

    /**
     * Retaining the instance keeps the player and fields across activity recreation, and since a
     * retained fragment is not created again, the start event is tracked once per fragment. It is
     * sent only when a current session with an id exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!active)
            return;

        setRetainInstance(true);
        if (getArguments() != null) {
            videoPath = getArguments().getString("VIDEO_PATH_KEY");

            if (getArguments().containsKey("AD_VIDEO_START_CAMPAIGN")) {
                adCampaign = (AdCampaign) getArguments().getSerializable("AD_VIDEO_START_CAMPAIGN");
                if (SessionManager.getCurrentSession() != null && SessionManager.getCurrentSession().getSessionId() != null) {
                    EventTracker.trackEvent(com.bridano.sdkandroid.core.SdkConfig.getInstance(), adCampaign
                            , AdCampaign.EventType.AdVideoStart, null, SessionManager.getCurrentSession().getSessionId(), "PlayerWorkerFragment");
                }
            }
        }
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        if (listener != null) {
            listener.onPlayerError();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (surfaceView != null) {
            surfaceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * If a position was saved in onStop the player seeks there and onSeekComplete decides whether
     * to start; otherwise it starts now when shouldPlay allows. State 1 means playing and 0
     * paused, as in togglePlayback. Each preparation creates a new Handler and ProgressUpdater and
     * then reports readiness.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            if (listener != null) {
                listener.onPlayerError();
            }
        } else {
            duration = mediaPlayer.getDuration();

            if (surfaceView != null) {
                adjustVideoLayout();
            }

            if (seekPosition != -1) {
                mediaPlayer.seekTo(seekPosition);
            } else {
                if (shouldPlay) {
                    mediaPlayer.start();
                    if (listener != null) {
                        listener.onPlayStateChanged(1);
                    }
                }
            }

            playerActive = true;
            handler = new Handler();
            progressUpdater = new ProgressUpdater(this);
            handler.post(progressUpdater);
            if (listener != null) {
                listener.onReady(true);
            }
        }
    }

    @Override
    public void onResume() {
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    /**
     * Reached after the seek made in onPrepared or any other seek; playback restarts only if the
     * user had not paused it.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        //In this case we should resume playback
        if (shouldPlay) {
            mediaPlayer.start();
            if (listener != null) {
                listener.onPlayStateChanged(1);
            }
        }

    }

    /**
     * After a configuration change the retained player still exists, so nothing is rebuilt. The
     * surface callback is added here only when onActivityCreated did not already attach one.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!active)
            return;

        playerActive = true;
        // CREATE MEDIA PLAYER
        if (mediaPlayer == null) {
            preparePlayer();

            if (surfaceView != null && surfaceView.getHolder() != null && surfaceCallback == null) {
                surfaceCallback = createSurfaceCallback();
                surfaceView.getHolder().addCallback(surfaceCallback);
            }
        }
    }

    /**
     * The position must be read before releasePlayer nulls the player. A configuration change
     * returns early so playback continues into the recreated activity; otherwise the next onStart
     * rebuilds the player and onPrepared seeks back to seekPosition.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (!active || getActivity().isChangingConfigurations())
            return;

        if (mediaPlayer != null) {
            seekPosition = mediaPlayer.getCurrentPosition();
            playerActive = false;
        } else {
            seekPosition = -1;
        }

        releasePlayer();

    }

    /**
     * Only touches on the gradient overlay count, and a seek is requested with the current
     * position only while it is before the end of the video. Returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.performClick();
        if (gradientOverlay != null && view.getId() == gradientOverlay.getId() && mediaPlayer != null) {

            if (mediaPlayer.getCurrentPosition() < duration) {
                if (listener != null) {
                    listener.onSeekRequested(mediaPlayer.getCurrentPosition());
                }
            }

        }
        return false;
    }

    // Releases the player and keeps the lifecycle callbacks from recreating it.
    public void shutdown() {
        active = false;
        releasePlayer();
    }

    /**
     * Updates shouldPlay along with the player so a later preparation or seek follows the user's
     * choice; the listener gets 0 for paused and 1 for playing, and nothing when it is unset.
     */
    public void togglePlayback() {
        if (mediaPlayer != null) {
            int playAction;

            if (mediaPlayer.isPlaying()) {
                playAction = 0;
                shouldPlay = false;
                mediaPlayer.pause();
                if (listener == null) {
                    return;
                }

            } else {
                playAction = 1;
                shouldPlay = true;
                mediaPlayer.start();
                if (listener == null) {
                    return;
                }
            }
            listener.onPlayStateChanged(playAction);

        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }
}
