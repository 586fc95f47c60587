package com.telbelix.feshordesazihajm.activity;

import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.envideoview.EnVideoView;
import com.compressor.videoeditorapps.R;

/**
 * Binding for MainActivity: it keeps the target activity and fills the activity's view fields from
 * one root view.
 */
public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    /**
     * Each call gets the root view, an R.id, the field's name and the expected class, so the given
     * view must already hold the layout with all eleven ids.
     */
    public MainActivity_ViewBinding(MainActivity mainActivity, View view) {
        this.target = mainActivity;
        mainActivity.mConvert = Utils.a(view, R.id.btn_convert, "field 'mConvert'", LinearLayout.class);
        mainActivity.mPlayIcon = Utils.a(view, R.id.icon_play, "field 'mPlayIcon'", ImageView.class);
        mainActivity.mFrameSpinner = Utils.a(view, R.id.frame_size_spinner, "field 'mFrameSpinner'", AppCompatSpinner.class);
        mainActivity.mCompressSpeedSpinner = Utils.a(view, R.id.compress_speed_spinner, "field 'mCompressSpeedSpinner'", AppCompatSpinner.class);
        mainActivity.mProgressPercent = Utils.a(view, R.id.progress_percent, "field 'mProgressPercent'", TextView.class);
        mainActivity.mSeekBar = Utils.a(view, R.id.seek_bar, "field 'mSeekBar'", AppCompatSeekBar.class);
        mainActivity.mMinProgressPercent = Utils.a(view, R.id.min_progress_percent, "field 'mMinProgressPercent'", TextView.class);
        mainActivity.mMaxProgressPercent = Utils.a(view, R.id.max_progress_percent, "field 'mMaxProgressPercent'", TextView.class);
        mainActivity.mBitrateTxt = Utils.a(view, R.id.bitrate_txt, "field 'mBitrateTxt'", TextView.class);
        mainActivity.mEstFileSizeTxt = Utils.a(view, R.id.est_file_size_txt, "field 'mEstFileSizeTxt'", TextView.class);
        mainActivity.mEnViewView = Utils.a(view, R.id.envideoview, "field 'mEnViewView'", EnVideoView.class);
    }
}
