/*
 * Plays one audio file in a small untitled dialog fragment that shows album art, title, artist, a
 * play/pause button and a seek bar, using a MediaPlayer. newInstance stores the Uri in the
 * arguments and shows the dialog under the tag "MusicPlayer". onCreate reads the Uri back,
 * onCreateView binds the views, onActivityCreated calls loadSongInfo to fill the labels and
 * prepare the player, and the first onResume starts playback. play and pause share
 * focusRequestResult and the progressUpdater runnable on handler. A playback failure releases the
 * player, offers to open the file in another app and dismisses the player dialog.
 */
package com.galvolix.musicplayerdialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvolix.mediapicker.util.PermissionUtils;
import com.media.file.util.MediaFileUtils;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

/**
 * Player aplication on dialog for play music.
 */
public class MusicPlayerDialog extends DialogFragment implements DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener {

    /**
     * {@link android.net.Uri} for music file.
     */
    public static String argFileUri = "ARG_FILE_URI";

    /**
     * Uri for album art.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Null until preparePlayer creates one and again after releasePlayer. Every method that
     * touches it checks for null, except progressUpdater, which is only posted while a player
     * exists.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Fetched in onCreateView, so play and pause assume the view has already been created.
     */
    private AudioManager audioManager;

    /**
     * Songs uri.
     */
    private Uri fileUri;

    /**
     * Result of the last audio focus request; -1 before one and after focus is abandoned.
     */
    private int focusRequestResult = -1;

    /**
     * Update UI handler.
     */
    private Handler handler = new Handler();

    /**
     * Context for dialog.
     */
    private Context context;

    /**
     * AlertDialog used to display errors.
     */
    private AlertDialog errorDialog;

    /**
     * UI for this view.
     */
    ImageView albumArt;
    TextView titleView;
    TextView artistView;
    FrameLayout playButton;
    ImageView playIcon;
    AppCompatSeekBar seekBar;
    TextView timeProgress;

    /**
     * Helper classes for time formatting.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Copies the player position in milliseconds into the seek bar, whose max is the duration in
     * milliseconds. It then re-posts itself every 100 ms until pause or a seek-bar touch removes
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            updateTime();

            handler.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Every loss, including the duckable one, pauses with pause(false), which leaves
     * focusRequestResult at granted. When focus comes back, play(false) skips a new request and
     * starts again.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                play(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pause(false);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the player. Progress set by progressUpdater arrives with
            // fromUser false and is ignored, so the updater never seeks the player to its own
            // position.
            if (mediaPlayer != null && fromUser) {
                mediaPlayer.seekTo(progress);
                updateTime();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stopping the updater while the thumb is held keeps it from snapping the thumb back
            // to the playing position.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Updates resume only if audio is playing, so a drag while paused leaves the updater
            // off.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.post(progressUpdater);
            }
        }
    };

    /**
     * Should start playing audio when the app resumes.
     */
    private boolean startOnResume = true;

    /**
     * Method for covert dp to px units.
     */
    public static float dpToPx(float dp, Context context){
        // Scales by densityDpi over the 160 dpi baseline. For example, 114 dp on a 480 dpi screen
        // gives 114 × 3 = 342 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Creates an intent used to view the current track
     */
    private Intent createViewIntent(PackageManager packageManager, String path) {

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        // A null path makes the File constructor throw, and the catch in showErrorDialog turns
        // that into a toast.
        File file = new File(path);
        intent.setDataAndType(getUriForFile(file, getActivity()), "audio/*");

        if (intent.resolveActivity(packageManager) == null) {
            // Try again with a less specific mime type
            intent.setDataAndType(getUriForFile(file, getActivity()), "*/*");
        }

        // setFlags replaces any earlier flags, which is why the read grant below is added
        // afterwards with addFlags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // On Android N and later the data is a FileProvider content Uri, and this grant lets the
        // chosen app read it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    private Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(albumArtUri, albumId);
    }

    /**
     * Get the URI for the selected file
     *
     * @return URI for the file or null on failure
     */
    public static Uri getUriForFile(File file, Context context) {
        if (file == null) {
            return null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            final String packageName = context.getApplicationContext().getPackageName();
            // The authority is the package name plus ".fileprovider", so a FileProvider must be
            // registered under exactly that authority and must cover the file's directory.
            return FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
        }
    }

    /**
     * Create {@link MusicPlayerDialog} instance.
     *
     * @param activity activity that shows dialog.
     * @param uri music file uri.
     * @throws IllegalArgumentException if attached activity is null.
     * @return {@link MusicPlayerDialog} instance.
     */
    public static MusicPlayerDialog newInstance(Activity activity, Uri uri) {

        // The Activity supplies both the FragmentManager and the context kept for error handling,
        // so it cannot be null.
        if (activity == null) {
            throw new IllegalArgumentException();
        }

        MusicPlayerDialog dialog = new MusicPlayerDialog();

        // The stored Activity is what the error dialog's chooser and toast use.
        dialog.setContext(activity);

        Bundle args = new Bundle();
        // The Uri may be null at this point, but onCreate rejects a missing Uri with
        // IllegalArgumentException.
        args.putParcelable(argFileUri, uri);
        dialog.setArguments(args);
        dialog.setStyle(STYLE_NO_TITLE, R.style.MpTheme);


        FragmentManager fragmentManager = activity.getFragmentManager();

        // Remove any player dialog that is already shown.
        removeFragmentByTag(fragmentManager, "MusicPlayer");

        // Showing under the same tag lets the next newInstance call find and remove this dialog.
        dialog.show(fragmentManager, "MusicPlayer");

        return dialog;
    }

    /**
     * Create {@link MusicPlayerDialog} instance.
     *
     * @param activity activity that shows dialog.
     * @param uri string path to music file.
     * @throws IllegalArgumentException if attached activity is null.
     * @return {@link MusicPlayerDialog} instance.
     */
    public static MusicPlayerDialog newInstance(Activity activity, String uri) {

        // A null string stays null instead of reaching Uri.parse, so it ends in onCreate's
        // rejection.
        return newInstance(activity, uri == null ? null : Uri.parse(uri));
    }

    /**
     * Formatting time.
     */
    private String formatTime(int millis) {
        String output;
        // Works in whole seconds and drops the remainder. For example, 3725000 ms gives 3725 s,
        // which is 1 hour, 2 minutes and 5 seconds, or "1:02:05"; 65000 ms gives "01:05".
        int totalSeconds = millis / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The formatter appends into formatBuilder, so clearing it first keeps earlier results out
        // of this string. Both are created in onActivityCreated.
        formatBuilder.setLength(0);
        if (hours > 0) {
            output = formatter.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            output = formatter.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
        }
        return output;
    }

    /**
     * Remove fragment by tag.
     *
     * @param fragmentManager for working with fragments.
     * @param tag tag for searching fragment.
     */
    private static void removeFragmentByTag(FragmentManager fragmentManager,
                                            String tag) {
        Fragment fragmentByTag = fragmentManager.findFragmentByTag(tag);
        // Any fragment found under the tag is cast to DialogFragment, so the tag must only be used
        // for dialogs.
        if (fragmentByTag != null) {
            ((DialogFragment)fragmentByTag).dismiss();
            fragmentManager.beginTransaction().remove(fragmentByTag).commit();
        }
    }

    /**
     * Configure media player.
     *
     * @param path audio file path.
     */
    private void preparePlayer(String path) {
        // A reload after the permission grant must not leave the earlier player playing.
        releasePlayer();
        // MediaPlayer.create prepares the source synchronously and returns null on failure. A null
        // path is turned into an empty string because Uri.parse rejects null.
        mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(path == null ? "" : path));

        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setLooping(false);
            // Because the player is already prepared, its duration in milliseconds is available
            // and becomes the seek bar's range, matching the positions progressUpdater writes.
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    onPlaybackError();

                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    return true;
                }
            });
        } else {
            // A null player means the source could not be opened; this is handled the same way as
            // a later playback error.
            onPlaybackError();
        }
    }

    /**
     * Play music.
     */
    private void play(boolean requestFocus) {
        if (mediaPlayer != null) {
            // The window stays awake while audio plays, and pause clears the flag again.
            keepScreenOn();

            // Focus is requested only when not already held; pause(true) resets focusRequestResult to -1
            // so the next play asks again.
            if (focusRequestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // A denied result is also stored, so each later play call asks again.
                focusRequestResult = audioManager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            // Starts when focus is granted, or always when explicitly requested
            if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || requestFocus) {
                mediaPlayer.start();

                playIcon.setImageResource(R.drawable.mp_ic_pause);
                // The updater starts ticking with playback, and pause removes it.
                handler.post(progressUpdater);
            }
        }
    }

    /**
     * Pause music.
     */
    private void pause(boolean abandonFocus) {
        // Only user pauses, completion, onStop and release give up focus. Focus-loss pauses pass
        // false so the granted state survives until focus is regained.
        if (abandonFocus) {
            audioManager.abandonAudioFocus(focusListener);
            focusRequestResult = -1;
        }

        if (mediaPlayer != null) {
            allowScreenOff();

            mediaPlayer.pause();

            playIcon.setImageResource(R.drawable.mp_ic_play);
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Update UI with current position time.
     */
    private void updateTime() {
        // Reads the seek bar position rather than the player, so a drag shows the time being
        // dragged to.
        timeProgress.setText(formatTime(seekBar.getProgress()));
    }

    private void togglePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // A user tap passes true, so this pause abandons focus and the play below starts
                // even if focus is denied.
                pause(true);
            } else {
                play(true);
            }
        }
    }

    private void releasePlayer() {
        // pause(true) runs first, while mediaPlayer is still set, to remove progressUpdater and
        // drop focus, because the updater dereferences the player.
        pause(true);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Setting the field to null makes later play, pause and seek calls do nothing to the
            // player.
            mediaPlayer = null;
        }
    }

    private void keepScreenOn() {
        // Uses getActivity(), so both screen helpers need the fragment to be attached.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onPlaybackError() {
        // Releasing first stops audio and gives up focus before the user sees the error.
        releasePlayer();
        showErrorDialog();
    }

    /**
     * Shows an error dialog offering to open the file in another app,
     * or a toast if the dialog cannot be shown.
     */
    private void showErrorDialog() {
        try {
            final PackageManager packageManager = getActivity().getPackageManager();
            // The path comes from MediaFileUtils for fileUri. If the intent cannot be built, the
            // catch below shows a toast instead of the dialog.
            final Intent intent = createViewIntent(packageManager, MediaFileUtils.getPath(getActivity(), fileUri));
            if (errorDialog != null) {
                // The old dialog's listener is cleared before it is dismissed, so replacing it
                // does not fire the player-dismissal callback.
                errorDialog.setOnDismissListener(null);
                errorDialog.dismiss();
            }
            errorDialog = new AlertDialog.Builder(getActivity(), R.style.MpTheme)
                    .setMessage(getString(R.string.mp_error_playing_music_message))
                    .setTitle(null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The chooser is started through the stored context rather than
                            // getActivity(), because the finally block has already dismissed the
                            // player fragment by the time OK is pressed.
                            if (intent != null && context != null) {
                                if (intent.resolveActivity(packageManager) != null) {
                                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.mp_open_with)));
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create();

            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // When error dialog is dismissed, dismiss the player as well
                    dismissAllowingStateLoss();
                }
            });
            errorDialog.show();
        } catch (Throwable ignored) {
            // context is only set through setContext, so it is checked for null first.
            if (context != null) {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.mp_error_playing_music_message), Toast.LENGTH_SHORT).show();
            }
        } finally {
            // The player dialog is dismissed whether or not the error dialog could be shown. The
            // error dialog stays up as its own window.
            dismissAllowingStateLoss();
        }
    }

    /**
     * This method you need to set with your context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Request code 1 must match the check in onRequestPermissionsResult, which reloads on a grant
     * and dismisses on denial. Returning false while the request is pending makes loadSongInfo
     * skip the MediaStore lookup.
     */
    boolean hasStoragePermission() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasPermissions(getActivity(), perms)) {
            PermissionUtils.requestPermissions(this, perms, 1);
            return false;
        }
        return true;
    }

    /**
     * Runs from onActivityCreated and again after a permission grant. The file name and
     * placeholder art are set first, so the dialog still has a title without permission or a
     * MediaStore match. Every path that does not end in onPlaybackError reaches preparePlayer.
     */
    public void loadSongInfo() {

        String path = MediaFileUtils.getPath(context, fileUri);
        
        titleView.setText(MediaFileUtils.getFileName(path));
        albumArt.setImageResource(R.drawable.mp_ic_placeholder);
        artistView.setText(null);

        if (hasStoragePermission()) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            Cursor songCursor = null;
            // Matches the DATA column, which holds plain paths, against the file's path.
            String selection = MediaStore.Audio.Media.DATA + "=?";

            try {
                // getContentUriForPath picks the MediaStore table for the Uri's location, and the
                // selection asks for the row whose DATA equals path.
                songCursor = contentResolver.query(
                        MediaStore.Audio.Media.getContentUriForPath(fileUri.toString()),
                        new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.ALBUM_ID},
                        selection, new String[]{path}, null);

                if (songCursor != null && songCursor.moveToFirst()) {
                    // The matched row's DATA value replaces path before path is passed to
                    // preparePlayer.
                    path = songCursor.getString(0);
                    String title = songCursor.getString(1);
                    String artist = songCursor.getString(2);
                    long albumId = songCursor.getLong(3);

                    // Disk caching is off, and the placeholder also serves as the error image, so
                    // an album with no art shows the placeholder.
                    Glide.with(getActivity())
                            .load(getAlbumArtUri(albumId))
                            .placeholder(R.drawable.mp_ic_placeholder)
                            .error(R.drawable.mp_ic_placeholder)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(albumArt);

                    titleView.setText(title);
                    // MediaStore's unknown-artist marker is shown as an empty artist.
                    artistView.setText(MediaStore.UNKNOWN_STRING.equals(artist) ? null : artist);
                    Log.i("SongInfo::", path + ", " + title + ", " + artist + ", " + albumId);
                } else if (TextUtils.isEmpty(path)) {
                    // With no matching row and no path there is nothing to play, so the dialog
                    // goes straight to the error path.
                    onPlaybackError();
                    return;
                }

            } catch (Exception ignored) {
                // A failed query falls back on path in the same way: playback still goes ahead if
                // the path is known.
                if (TextUtils.isEmpty(path)) {
                    onPlaybackError();
                    return;
                }
            } finally {
                if (songCursor != null) {
                    try {
                        // Errors from close are swallowed so they cannot replace the outcome
                        // above.
                        songCursor.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        preparePlayer(path);
    }

    /**
     * Dismisses only while the fragment is added.
     */
    @Override
    public void dismiss() {
        // The call is ignored when the fragment is not added, so error paths and permission
        // results can dismiss without checking first.
        if (isAdded()) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (isAdded()) {
            try {
                // Any failure thrown by the framework dismissal is swallowed.
                super.dismissAllowingStateLoss();
            } catch (Throwable err) {
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset here so each new view auto-plays once, on its first onResume.
        startOnResume = true;

        formatBuilder = new StringBuilder();
        // Both must exist before loadSongInfo, because formatTime writes through them once
        // playback starts.
        formatter = new Formatter(formatBuilder, Locale.US);

        loadSongInfo();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the track the icon returns to play, the updater stops, the screen may
        // sleep and focus is released.
        pause(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the Uri that newInstance stored under argFileUri.
        fileUri = getArguments().getParcelable(argFileUri);

        if (fileUri == null) {
            throw new IllegalArgumentException("file uri should not be null");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mp_player_dialog, parent, false);

        albumArt = (ImageView) root.findViewById(R.id.album_art);
        titleView = (TextView) root.findViewById(R.id.title);
        artistView = (TextView) root.findViewById(R.id.artist);
        playButton = (FrameLayout) root.findViewById(R.id.play);
        playIcon = (ImageView) root.findViewById(R.id.play_icon);
        seekBar = (AppCompatSeekBar) root.findViewById(R.id.seek_bar);
        timeProgress = (TextView) root.findViewById(R.id.time_progress);

        // Fetched here, before onActivityCreated, because the error path in loadSongInfo reaches
        // pause(true), which uses it.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        seekBar.setOnSeekBarChangeListener(seekListener);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any player and abandons focus when the fragment is destroyed.
        releasePlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 1 is the request code used in hasStoragePermission.
        if (requestCode == 1) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                // A grant repeats the MediaStore lookup that was skipped on the first pass.
                loadSongInfo();
            } else {
                dismissAllowingStateLoss();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // 114 dp in pixels, e.g. 342 px at 480 dpi. The window spans the full width at
                // that height.
                final int height = (int) dpToPx(114f, getActivity());

                if (lp == null) {
                    lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = height;
                }
                window.setAttributes(lp);
            }
        }

        // Auto-play happens only on the first resume after onActivityCreated. Later resumes after
        // onStop leave the player paused.
        if (startOnResume) {
            play(false);
            startOnResume = false;
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen pauses playback and releases focus. Because startOnResume is already
        // false, coming back does not resume playback.
        pause(true);
    }
}
