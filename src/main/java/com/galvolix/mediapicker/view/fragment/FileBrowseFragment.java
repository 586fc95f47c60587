package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolix.mediapicker.R;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.media.file.util.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user pick one audio or video file through a system chooser, with a bundled chooser as
 * fallback.
 */
public class FileBrowseFragment extends BaseMediaFragment {

    /**
     * The media type might be audio or video try to browse
     */
    private int mediaType;

    /**
     * Mime type to match audio or video
     */
    private String mimeType;

    /**
     * Layout for the select button
     */
    FrameLayout selectFileLayout;

    /**
     * Instantiate this fragment
     *
     * @param mediaType Media type for this fragment audio or video
     * @return FileBrowserFragment
     */
    public static FileBrowseFragment newInstance(int mediaType) {
        FileBrowseFragment fragment = new FileBrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_MEDIA_TYPE", mediaType);
        // Stores the media type under "ARG_MEDIA_TYPE", which onCreate(Bundle) reads back.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isMenuEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mpick_fragment_browse, container, false);
        selectFileLayout = (FrameLayout) view.findViewById(R.id.select_file);
        String dataType = null;
        // Only 0 and 1 are accepted. A fragment created without newInstance reads -1 and throws
        // here.
        switch (mediaType) {
            case 0:
                mimeType = "video/*";
                dataType = getString(R.string.mpick_browser_video);
                break;
            case 1:
                // Audio allows every type here. onMediaSelected rejects unsuitable files after
                // they are picked.
                mimeType = "*/*";
                dataType = getString(R.string.mpick_browser_audio);
                break;
            default:
                throw new IllegalArgumentException(mediaType + " is unknown data type");
        }
        TextView textView = (TextView) view.findViewById(R.id.browsing_hint);
        textView.setText(getString(R.string.mpick_open_browse_hint, dataType.toLowerCase()));
        selectFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileChooser();
            }
        });
        return view;
    }

    private void openFileChooser() {
        Intent getContentIntent = MediaFileUtils.createGetContentIntent();
        getContentIntent.setType(mimeType);
        Intent intent = Intent.createChooser(
                getContentIntent,
                getString(R.string.mpick_pick_file));
        try {
            // Request code 100 must match the check in onActivityResult(int, int, Intent).
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            // If nothing handles the chooser, falls back to an explicit intent for FileChooserActivity
            // with an empty include-extensions list and folder selection off.
            intent = new Intent(getActivity(), FileChooserActivity.class);
            intent.putStringArrayListExtra("com.ipaulpro.afilechooser.EXTRA_FILTER_INCLUDE_EXTENSIONS", new ArrayList<String>());
            intent.putExtra("com.ipaulpro.afilechooser.EXTRA_SELECT_FOLDER", false);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                String path = MediaFileUtils.getPath(getActivity(), uri);
                // An empty resolved path shows the invalid-path toast. A path to a missing file
                // shows the not-found toast.
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    //only one file allowed - so path will be only one
                    if (!file.exists()) {
                        showToast(R.string.mpick_file_not_found);
                    } else
                        onMediaSelected(path);
                } else {
                    showToast(R.string.mpick_invalid_path);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMediaSelected(String... paths) {
        // Only audio is checked, and only the first path. The file is rejected when getMediaType(path)
        // is not 2 and getExtension(path) is non-empty. An empty extension lets it through.
        if (mediaType == 1 &&
                MediaFileUtils.getMediaType(paths[0]) != 2 && !TextUtils.isEmpty(MediaFileUtils.getExtension(paths[0]))) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                    android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                    .setTitle(getString(R.string.mpick_note))
                    .setMessage(getString(R.string.mpick_invalid_audio_type_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(true);

            // The note is shown and super is not called, so the listener never receives this path.
            builder.create().show();

            //Bring up the alert, don't select this media
        } else {
            super.onMediaSelected(paths);
        }
    }

    private void showToast(int messageResId) {
        // Uses the application context and shows the toast centred.
        Toast toast = Toast.makeText(getActivity()
                .getApplicationContext(), messageResId,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get what type of data source are we using video or audio
        mediaType = getArguments().getInt("ARG_MEDIA_TYPE", -1);
    }
}
