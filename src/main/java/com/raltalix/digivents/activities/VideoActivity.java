/*
 * Plays a video from an intent URI in a VideoView while a loading dialog is shown until the player
 * is prepared or fails. With a urlVideo extra playback starts at once. Otherwise pathVideo is read
 * and a background thread posts a start message to MyHandler, which calls playVideo. onPrepared
 * posts a stop message that dismisses whichever dialog progressBar currently points to. The action
 * bar container is visible only in portrait.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

public class VideoActivity extends DeaActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private VideoView videoView;
    private String pathVideo;
    private boolean showMediaControls;
    private static final String START_LOADING_VIDEO = "start";
    private static final String STOP_LOADING_VIDEO = "stop";
    private ProgressDialog progressBar;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there even when messages come
     * from the worker thread.
     */
    private MyHandler handler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_videop);

        // The same orientation rule is repeated in onConfigurationChanged so the bar follows later
        // rotations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.actionbar_container).setVisibility(View.GONE);
        }

        videoView = (VideoView) findViewById(R.id.vvVideo);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        // This dialog is replaced by the one playVideo creates, so only that later instance is
        // ever shown and dismissed.
        progressBar = new ProgressDialog(this);
        progressBar.setMessage("Loading...");
        pathVideo = getIntent().getStringExtra("urlVideo");
        showMediaControls = getIntent().getBooleanExtra("SHOW_MEDIA_CONTROLLER", true);
        showMediaControls = false;
        handler = new MyHandler();
        if (pathVideo != null) {
            playVideo();
        } else {
            pathVideo = getIntent().getStringExtra("pathVideo");
            // The worker thread only posts a START message; the actual playback setup still runs
            // on the UI thread.
            final Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    Message mex = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString(START_LOADING_VIDEO, "");
                    mex.setData(bundle);
                    handler.sendMessage(mex);
                }
            });
            t.start();
            Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.actionbar_container).setVisibility(View.GONE);
        }
    }

    /**
     * Messages are told apart by which key their bundle holds, not by what or arg values.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();

            if (b.containsKey(START_LOADING_VIDEO)) {

                playVideo();
            } else if (b.containsKey(STOP_LOADING_VIDEO)) {
                progressBar.dismiss();
            }
        }
    }

    /**
     * Creates and shows a fresh dialog each call and points progressBar at it, so a later STOP
     * dismisses the latest one.
     */
    private void playVideo() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressBar = new ProgressDialog(VideoActivity.this);
                progressBar.setMessage("Loading...");
                progressBar.show();
                videoView.setVideoURI(Uri.parse(pathVideo));
                if (showMediaControls) {
                    videoView.setMediaController(new MediaController(VideoActivity.this));
                } else {
                    videoView.setMediaController(null);
                }
                videoView.requestFocus();
                videoView.start();

            }
        });

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i("ON COMPLETION", "" + mp.getCurrentPosition());
    }

    /**
     * A video that cannot be loaded dismisses the loading dialog; returning false lets the
     * VideoView show its own error message.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        progressBar.dismiss();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i("ON PREPARED", "" + mp.getCurrentPosition());
        // Routes the dismissal through the handler so it reaches the same message path as START.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Message mex = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(STOP_LOADING_VIDEO, "");
                mex.setData(bundle);
                handler.sendMessage(mex);
            }
        });
    }
}
