/*
 * Shows one tap target that opens a system capture app for either audio or video and passes the
 * file it returns to onMediaSelected. newInstance stores the media type in the arguments bundle,
 * and onCreate copies it into mediaType before onCreateView uses it to pick the icon, the hint
 * text and the click action. onActivityResult turns the returned URI into a path with
 * MediaFileUtils.getPath and forwards it only when the path is non-empty.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.mediapicker.R;
import com.media.file.util.MediaFileUtils;

public class RecordFragment extends BaseMediaFragment {

    /**
     * Holds -1 until onCreate reads the argument; only the value 1 selects audio, so -1 or any
     * other value leads to video.
     */
    private int mediaType = -1;

    /**
     * Request codes let onActivityResult tell which of the two capture flows has returned.
     */
    private static final int REQUEST_TAKE_VIDEO = 120;
    private static final int REQUEST_RECORD_SOUND = 121;

    private void recordVideo() {

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's an activity to handle the intent
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Wrapping the intent in a chooser lets the user pick the capture app each time
            // instead of using a saved default.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.mpick_capture_share_title)), REQUEST_TAKE_VIDEO);
        }
    }

    private void recordAudio() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // Ensure that there's an activity to handle the intent
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.mpick_capture_share_title)), REQUEST_RECORD_SOUND);
        }
    }

    /**
     * Creates new instance
     *
     * @return new instance
     */
    public static RecordFragment newInstance(int mediaType) {
        RecordFragment fragment = new RecordFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate, or mediaType stays -1 and the fragment
        // falls back to video.
        args.putInt("ARG_MEDIA_TYPE", mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mpick_fragment_record, container, false);
        FrameLayout record = (FrameLayout) view.findViewById(R.id.record);
        TextView hintText = (TextView) view.findViewById(R.id.record_hint);
        ImageView iconView = (ImageView) view.findViewById(R.id.record_icon);
        // media type 1 records audio, anything else records video
        iconView.setImageResource(mediaType == 1 ? R.drawable.mpick_icon_record_audio : R.drawable.mpick_icon_record_video);
        hintText.setText(mediaType == 1 ? getString(R.string.mpick_audio_record_hint) : getString(R.string.mpick_capture_video_hint));
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaType == 1)recordAudio();
                else recordVideo();
            }
        });
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed captures arrive with other result codes and are dropped without any
        // callback.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_VIDEO:
                    if(data != null) {
                        // The returned content URI is converted to a file path, and a null or
                        // empty result is ignored rather than reported as a selection.
                        String path = MediaFileUtils.getPath(getActivity(), data.getData());
                        if (!TextUtils.isEmpty(path))
                            onMediaSelected(path);
                    }
                break;

                case REQUEST_RECORD_SOUND:
                    if(data != null) {
                        String path = MediaFileUtils.getPath(getActivity(), data.getData());
                        if (!TextUtils.isEmpty(path))
                            onMediaSelected(path);
                    }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives the same -1 default as the field, so the fragment then records
            // video.
            mediaType = args.getInt("ARG_MEDIA_TYPE", -1);
        }
    }

    @Override
    public boolean isMenuEnabled() {
        // Returning false reports that this fragment has no menu of its own.
        return false;
    }
}
