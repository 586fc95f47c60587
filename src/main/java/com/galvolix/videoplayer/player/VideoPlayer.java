/*
 * Full-screen activity that plays one video file from a path passed as an extra, showing its title
 * and the platform media controls. Other activities open it through start, which fills both
 * extras.
 */
package com.galvolix.videoplayer.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvolix.videoplayer.R;

/**
 * Plays a video file full screen, with its title over the picture and the standard media
 * controls.
 */
public class VideoPlayer extends Activity {

    /**
     * Extra keys shared by start and onCreate.
     */
    private static final String ARG_PATH = "ARG_PATH";
    private static final String ARG_TITLE = "ARG_TITLE";

    public static void start(Activity activity, String path, String title) {
        Intent intent = new Intent(activity, VideoPlayer.class);
        intent.putExtra(ARG_PATH, path);
        intent.putExtra(ARG_TITLE, title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.vp_activity_player);

        String title = getIntent().getStringExtra(ARG_TITLE);
        setTitle(title);
        ((TextView) findViewById(R.id.vp_title)).setText(title);

        VideoView videoView = (VideoView) findViewById(R.id.vp_video_view);
        // The controller attaches itself to the video view and supplies the play, pause and seek
        // controls.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra(ARG_PATH));
        // VideoView holds the start request until the file is prepared, so calling it straight
        // after setVideoPath is enough.
        videoView.start();
    }
}
