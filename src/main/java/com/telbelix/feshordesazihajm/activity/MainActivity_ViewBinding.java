/*
 * Connects views in a MainActivity layout to that activity's fields, in Butter Knife's
 * view-binding style. The constructor fills every field from the given root view, and unbind sets
 * them all back to null. Each lookup is required: a missing id or a view of the wrong type fails
 * at construction with an exception naming the field. An instance can unbind only once.
 */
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

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    /**
     * The view is the root of the inflated layout; each R.id must resolve to a view of the listed
     * class, such as the encode id to a LinearLayout.
     */
    public MainActivity_ViewBinding(MainActivity mainActivity, View view) {
        this.target = mainActivity;
        mainActivity.mConvert = Utils.findRequiredViewAsType(view, R.id.encode, "field 'mConvert'", LinearLayout.class);
        mainActivity.mPlayIcon = Utils.findRequiredViewAsType(view, R.id.play_icon, "field 'mPlayIcon'", ImageView.class);
        mainActivity.mFrameSpinner = Utils.findRequiredViewAsType(view, R.id.frame_spinner, "field 'mFrameSpinner'", AppCompatSpinner.class);
        mainActivity.mCompressSpeedSpinner = Utils.findRequiredViewAsType(view, R.id.compress_speed_spinner, "field 'mCompressSpeedSpinner'", AppCompatSpinner.class);
        mainActivity.mProgressPercent = Utils.findRequiredViewAsType(view, R.id.progress_percent, "field 'mProgressPercent'", TextView.class);
        mainActivity.mSeekBar = Utils.findRequiredViewAsType(view, R.id.quality_v, "field 'mSeekBar'", AppCompatSeekBar.class);
        mainActivity.mMinProgressPercent = Utils.findRequiredViewAsType(view, R.id.progress_percent_min, "field 'mMinProgressPercent'", TextView.class);
        mainActivity.mMaxProgressPercent = Utils.findRequiredViewAsType(view, R.id.progress_percent_max, "field 'mMaxProgressPercent'", TextView.class);
        mainActivity.mBitrateTxt = Utils.findRequiredViewAsType(view, R.id.bitrate_txt, "field 'mBitrateTxt'", TextView.class);
        mainActivity.mEstFileSizeTxt = Utils.findRequiredViewAsType(view, R.id.est_file_size, "field 'mEstFileSizeTxt'", TextView.class);
        mainActivity.mEnViewView = Utils.findRequiredViewAsType(view, R.id.video_player, "field 'mEnViewView'", EnVideoView.class);
    }

    @Override
    public void unbind() {
        // The target is copied and then cleared first, so a second unbind finds null and throws
        // instead of clearing fields twice.
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each view field stops the activity from holding the views after unbind, so a
        // field used after this point is null.
        target.mConvert = null;
        target.mPlayIcon = null;
        target.mFrameSpinner = null;
        target.mCompressSpeedSpinner = null;
        target.mProgressPercent = null;
        target.mSeekBar = null;
        target.mMinProgressPercent = null;
        target.mMaxProgressPercent = null;
        target.mBitrateTxt = null;
        target.mEstFileSizeTxt = null;
        target.mEnViewView = null;
    }
}
