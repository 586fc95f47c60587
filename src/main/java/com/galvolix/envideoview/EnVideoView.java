/*
 * Wraps a VideoView in an overlay of a play button, an optional trim button, a seek bar and time
 * labels, and limits playback to a trim range of absolute millisecond positions. setVideoURI binds
 * and loads the video; on the first prepare the range defaults to the whole clip unless
 * setTotalDurationAndRange already set one. While playing, PlaybackHandler polls the position
 * every 10 ms and updateProgress maps it to seek bar progress relative to startPosition, pausing
 * at endPosition; user drags map progress back the other way. The controls fade out 2 seconds into
 * playback and taps toggle them. A playback error nulls videoView, and setTrimRangeAndPrepare or
 * setVideoURI binds it again.
 */
package com.galvolix.envideoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class EnVideoView extends FrameLayout {

    /**
     * Set to null by errorListener; the methods that use it check for null and treat it as a
     * failed load until bindVideoView finds it again.
     */
    VideoView videoView;
    LinearLayout controlsLayout;
    LinearLayout seekbarContainer;
    ImageView playButton;
    ImageView trimButton;
    TextView currentTimeText;
    SeekBar seekBar;
    TextView totalTimeText;

    /**
     * Handlers for the playback progress updates and the hide controls task.
     * The playback handler is static and holds only a weak reference to the view.
     */
    private final PlaybackHandler playbackHandler = new PlaybackHandler(this);
    /**
     * Runs hideControlsTask; showControls and hideControls remove pending callbacks first so an
     * older timer does not fire.
     */
    private Handler hideHandler = new Handler();

    /**
     * The video aspect ratio is width / height. Defaults to the standard video
     * aspect ratio of 16:9, but can be set to some other value greater than or
     * equal to zero. An aspect ratio of zero means the view keeps the size
     * it was given and fills all of its available area.
     */
    private double aspectRatio = 16f / 9f;
    /**
     * Becomes true once a positive total duration is known; setTrimRange and
     * setTrimRangeAndPrepare do nothing until then.
     */
    private boolean durationSet;
    /**
     * Lowest allowed trim start; setTotalDurationAndRange sets it to 0.
     */
    private int rangeStart;
    /**
     * Highest allowed trim end, in milliseconds.
     */
    private int maxDuration;
    /**
     * Absolute start of the trim range; seek bar progress is measured from here, so progress 0
     * means this position.
     */
    private int startPosition;
    /**
     * Absolute end of the trim range; reaching it pauses playback.
     */
    private int endPosition;
    /**
     * Only read by getTotalDuration.
     */
    private int totalDuration;
    /**
     * Cleared by setVideoURI and set on prepare; seekTo and getCurrentPosition do nothing useful
     * while it is false.
     */
    private boolean prepared = false;
    /**
     * When true, the next startPlayback seeks to startPosition before starting.
     */
    private boolean seekToStartOnPlay = true;
    /**
     * Logical state, flipped when a fade starts rather than when it ends, so a second toggle
     * during a fade reverses it.
     */
    private boolean controlsVisible = true;

    private ObjectAnimator seekbarAnimator;
    private ObjectAnimator controlsAnimator;

    /**
     * Called by the wrapper listeners installed in bindVideoView; the view's own listener is
     * removed and re-added on each bind so it appears only once.
     */
    private List<MediaPlayer.OnPreparedListener> preparedListeners = new ArrayList<>();
    private List<MediaPlayer.OnErrorListener> errorListeners = new ArrayList<>();

    private Uri videoUri;

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // A slower fade than the 500 ms used for taps.
            hideControls(1000);
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            onVideoPrepared(mp);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true tells VideoView the error was handled; the rest resets the overlay to
            // a stopped, empty state.
            if (videoView != null) {
                videoView.setVisibility(View.INVISIBLE);
            }
            videoView = null;
            // Stops the progress poll, which would otherwise dereference the nulled videoView.
            playbackHandler.removeMessages(MSG_UPDATE_PROGRESS);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateTimeLabels();
            // With videoView null, showControls shows the play icon instantly and starts no hide
            // timer.
            showControls(0);
            return true;
        }
    };

    public EnVideoView(Context context) {
        super(context);
        initViews();
    }

    public EnVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EnVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    // Seeks within the trim range when the user drags the seek bar.
    private void onUserSeek(int progress, boolean fromUser) {
        // Programmatic setProgress calls from updateProgress arrive with fromUser false, so this
        // stops the poll from turning into seeks.
        if (!prepared || !fromUser) {
            return;
        }

        // Progress is relative to the range: with startPosition 5000 and progress 2000 the seek
        // goes to 7000.
        int newPosition = startPosition + progress;

        playbackHandler.removeMessages(MSG_UPDATE_PROGRESS);
        if (newPosition <= startPosition) {
            updateProgress(startPosition);
            newPosition = startPosition;
            // Already at the start, so play should not seek there again.
            seekToStartOnPlay = false;
        } else if (newPosition >= endPosition) {
            // Reaching endPosition makes updateProgress pause and set seekToStartOnPlay, so the next
            // play starts over from startPosition.
            updateProgress(endPosition);
            newPosition = endPosition;
        } else {
            // A drag inside the range makes the next play resume from the dragged spot instead of
            // jumping back to the start.
            seekToStartOnPlay = false;
            updateTimeLabels();
        }
        // The clamped value always lies inside the range, so seekTo passes it on once prepared.
        seekTo(newPosition);
    }

    private void onVideoPrepared(MediaPlayer mp) {
        if (prepared && videoView != null) {
            return;
        }
        // Set before setTrimRange below, because seekTo only reaches the player when prepared is
        // true.
        prepared = true;
        if (!durationSet) {
            // A range supplied earlier through setTotalDurationAndRange is kept; otherwise the
            // whole clip becomes the range.
            setTotalDurationAndRange(mp.getDuration(), 0, mp.getDuration());
        }
        // Reapplies the range now that the player is ready, which sets the seek bar maximum and
        // resets progress to 0.
        setTrimRange(startPosition, endPosition);
        updateTimeLabels();
    }

    /**
     * Handles MSG_UPDATE_PROGRESS: updates the playback progress every 10ms while playing.
     */
    private static class PlaybackHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding the view in memory.
         */
        private final WeakReference<EnVideoView> viewRef;

        PlaybackHandler(EnVideoView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            EnVideoView view = viewRef.get();
            if (view == null || view.videoView == null) {
                return;
            }

            // Reaching endPosition makes updateProgress pause the video, so the isPlaying check
            // below ends the loop.
            view.updateProgress(view.videoView.getCurrentPosition());

            // Update progress frequently while playing
            if (view.videoView.isPlaying()) {
                sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 10);
            }
        }
    }

    /**
     * Show the controls on screen. They will fade back out after 2 seconds if playing.
     */
    private void showControls(int fadeTime) {
        // Remove any pending hide messages
        hideHandler.removeCallbacks(hideControlsTask);

        // Show for 2 seconds and then hide if playing
        if (videoView != null && videoView.isPlaying()) {
            // Any earlier timer was removed above, so only this one is pending.
            hideHandler.postDelayed(hideControlsTask, 2000);

            // Change the button to a pause button
            playButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.envv_trim_pause_button));
        } else {
            // Change the button to a play button
            playButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.envv_trim_play_button));
        }

        // The fade runs only when hidden; otherwise just the icon and timer change.
        if (!areControlsVisible()) {
            // Cancel any currently running animations and start a new one
            if (seekbarAnimator != null) {
                // Cancelling a hide fade fires its cancel listener, which may set INVISIBLE; the
                // VISIBLE calls below come after and override it.
                seekbarAnimator.cancel();
            }
            if (controlsAnimator != null) {
                controlsAnimator.cancel();
            }

            controlsVisible = true;

            seekbarContainer.setVisibility(VISIBLE);
            // A fadeTime of 0 makes the controls appear at once.
            seekbarAnimator = ObjectAnimator.ofFloat(seekbarContainer, "alpha", 0f, 1f)
                    .setDuration(fadeTime);
            seekbarAnimator.start();

            controlsLayout.setVisibility(VISIBLE);
            controlsAnimator = ObjectAnimator.ofFloat(controlsLayout, "alpha", 0f, 1f)
                    .setDuration(fadeTime);
            controlsAnimator.start();
        }
    }

    private void toggleControls() {
        if (areControlsVisible()) {
            hideControls(500);
        } else {
            showControls(500);
        }
    }

    /**
     * Hide the controls if they are visible.
     */
    private void hideControls(int fadeTime) {
        hideHandler.removeCallbacks(hideControlsTask);
        // While paused or after an error the controls must stay, so a hidden overlay is shown
        // instantly.
        if (videoView == null || !videoView.isPlaying()) {
            if (!areControlsVisible()) {
                showControls(0);
            }
            return;
        }

        // Ignore if controls are already hidden
        if (areControlsVisible()) {
            // Cancel any currently running animations and start a new one
            if (seekbarAnimator != null) {
                seekbarAnimator.cancel();
            }
            if (controlsAnimator != null) {
                controlsAnimator.cancel();
            }

            controlsVisible = false;

            seekbarAnimator = ObjectAnimator.ofFloat(seekbarContainer, "alpha", 1f, 0f)
                    .setDuration(fadeTime);
            seekbarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only hides if still playing, so a pause during the fade leaves the controls
                    // on screen.
                    if (videoView != null && videoView.isPlaying()) {
                        seekbarContainer.setVisibility(INVISIBLE);
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (videoView != null && videoView.isPlaying()) {
                        seekbarContainer.setVisibility(INVISIBLE);
                    }
                }
            });
            controlsAnimator = ObjectAnimator.ofFloat(controlsLayout, "alpha", 1f, 0f)
                    .setDuration(fadeTime);
            controlsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (videoView != null && videoView.isPlaying()) {
                        controlsLayout.setVisibility(INVISIBLE);
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (videoView != null && videoView.isPlaying()) {
                        controlsLayout.setVisibility(INVISIBLE);
                    }
                }
            });

            seekbarAnimator.start();
            controlsAnimator.start();
        }
    }

    private String formatTime(int timeMs) {
        // Example: 3725000 ms gives 3725 s, secs 5, mins 2, hours 1, formatted "1:02:05"; 65000 ms
        // gives "01:05" with no hours field.
        int seconds = timeMs / 1000;
        int secs = seconds % 60;
        int mins = (seconds / 60) % 60;
        int hours = seconds / 3600;

        Formatter format = new Formatter();

        // Locale.US keeps the digits ASCII regardless of the device locale.
        return hours > 0 ? format.format(Locale.US, "%d:%02d:%02d", hours, mins, secs).toString()
                : format.format(Locale.US, "%02d:%02d", mins, secs).toString();
    }

    /**
     * Pauses the currently playing video.
     */
    private void pausePlayback() {
        if (videoView != null && videoView.isPlaying()) {
            playbackHandler.removeMessages(MSG_UPDATE_PROGRESS);
            // Runs before pause, while isPlaying is still true, so it sets the pause icon and a
            // hide timer; the icon is reset below and the timer's hideControls does nothing once
            // paused.
            showControls(0);
            videoView.pause();

            // Change the button to a play button
            playButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.envv_trim_play_button));
        }
    }

    // Restarts from the start position once the end of the trim range was reached
    private void startPlayback() {
        if (videoView == null) {
            return;
        }
        // Set after the end of the range or playback completion, so play starts over from
        // startPosition.
        if (seekToStartOnPlay) {
            seekToStartOnPlay = false;
            seekTo(startPosition);
        }
        // Starts the 10 ms progress poll, which stops itself once playback stops.
        playbackHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        hideHandler.postDelayed(hideControlsTask, 2000);
        videoView.start();
        // Change the button to a pause button
        playButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.envv_trim_pause_button));
    }

    /**
     * Sets the progress as an absolute position in milliseconds.
     */
    private void updateProgress(int currentPosition) {
        // Example: with endPosition 8000 a poll at 8010 is clamped to 8000, pausing playback so
        // the range end acts as a stop point.
        if (currentPosition >= endPosition) {
            // Playback reached the end of the trim range: pause and
            // restart from the start position next time.
            currentPosition = endPosition;
            pausePlayback();
            // Set after pausePlayback so the next play restarts the range.
            seekToStartOnPlay = true;
        }

        // A disabled bar, as after an error, keeps its progress at 0.
        if (seekBar.isEnabled()) {
            // Converts to a relative value: position 7000 with startPosition 5000 sets progress
            // 2000.
            seekBar.setProgress(currentPosition - startPosition);
        }
        updateTimeLabels();
    }

    private boolean areControlsVisible() {
        return controlsVisible;
    }

    private static final int MSG_UPDATE_PROGRESS = 2;

    private void onPlaybackCompleted() {
        // Reached when the clip itself ends, which may happen before a poll sees endPosition.
        showControls(500);
        seekToStartOnPlay = true;
    }

    private void updateTimeLabels() {
        // Taken from the seek bar, so the label shows time within the trim range, not the absolute
        // position.
        int currentTime = seekBar.getProgress();
        currentTimeText.setText(formatTime(currentTime));
        // The total label shows the trim length, not the clip length.
        int totalTime = endPosition - startPosition;
        totalTimeText.setText(formatTime(totalTime));
    }

    private void initViews() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.envv_enhvideoview, this);

        controlsLayout = (LinearLayout) view.findViewById(R.id.envv_play_edit);
        playButton = (ImageView) view.findViewById(R.id.envv_icon_video_play);
        trimButton = (ImageView) view.findViewById(R.id.envv_icon_video_trim);
        seekbarContainer = (LinearLayout) view.findViewById(R.id.envv_seekbar_container);
        currentTimeText = (TextView) view.findViewById(R.id.envv_time_current);
        seekBar = (SeekBar) view.findViewById(R.id.envv_seek_bar);
        totalTimeText = (TextView) view.findViewById(R.id.envv_time_total);

        // Must run after inflation, since it looks up the VideoView in the inflated layout.
        bindVideoView();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onUserSeek(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the controls up while the user drags.
                hideHandler.removeCallbacks(hideControlsTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the poll and hide timer only if playback continued; a paused video
                // stays paused with controls shown.
                if (videoView != null && videoView.isPlaying()) {
                    playbackHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    hideHandler.postDelayed(hideControlsTask, 2000);
                }
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        toggleControls();
                        return true;
                    }
                }
        );
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Consumes every touch so the detector sees complete gesture sequences.
                return true;
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked();
            }
        });

        // Hidden until setOnTrimClickListener supplies a listener.
        trimButton.setVisibility(View.GONE);
    }

    private void bindVideoView() {
        // The first play after binding seeks to startPosition.
        seekToStartOnPlay = true;

        // Set video view
        videoView = (VideoView) findViewById(R.id.envv_video_loader);

        errorListeners.remove(errorListener);
        errorListeners.add(errorListener);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Calls every registered error listener, null entries skipped, including
                // errorListener.
                for (MediaPlayer.OnErrorListener listener : errorListeners) {
                    if (listener != null) {
                        listener.onError(mp, what, extra);
                    }
                }

                return true;
            }
        });

        preparedListeners.remove(preparedListener);
        preparedListeners.add(preparedListener);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("TotalDuration::", "" + mp.getDuration());
                // Only the first prepare after setVideoURI, which resets the flag, reaches the
                // listeners. The flag is set after them, so the view's own listener still sets up
                // the duration and range.
                if (!prepared) {
                    for (MediaPlayer.OnPreparedListener listener : preparedListeners) {
                        if (listener != null) {
                            listener.onPrepared(mp);
                        }
                    }
                    prepared = true;
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Shows the controls and marks the next play to restart from startPosition.
                onPlaybackCompleted();
            }
        });
    }

    private void onPlayClicked() {
        // A null videoView means the load failed, so the button reports it instead of playing.
        if (videoView == null) {
            // The video failed to load: tell the user
            Context context = getContext();

            try {
                // A context that is not an Activity throws ClassCastException here, which falls
                // through to the toast.
                Activity activity = (Activity) context;

                AlertDialog alertDialog =
                        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                                .setTitle(R.string.envv_unable_play_video_title)
                                .setMessage(R.string.envv_unable_play_video_message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(true).create();

                // Showing a dialog for a finishing activity is skipped.
                if (!activity.isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                Toast toast = Toast.makeText(context.getApplicationContext(), R.string.envv_cannot_play_video,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    public void pause() {
        pausePlayback();
    }

    public void seekTo(int timeMs) {
        // Seeks outside the trim range, or before prepare, are ignored.
        if (timeMs >= startPosition && timeMs <= endPosition) {
            if (videoView != null && prepared) {
                videoView.seekTo(timeMs);
            }
        }
    }

    public void setTrimRange(int start, int end) {
        if (!durationSet) {
            return;
        }
        // rangeStart is 0, so the first test is the same as start < 0. Example with maxDuration
        // 10000: start -500 and end 12000 become 0 and 10000; start 3000 and end 2000 keep start
        // and set end to 10000.
        if (start < rangeStart || start > maxDuration || start > end || end > maxDuration) {
            if (start < 0 || start > maxDuration) {
                start = 0;
            }
            if (start > end || end > maxDuration) {
                end = maxDuration;
            }
        }
        endPosition = end;
        // Seeks only when the start actually changes.
        if (startPosition != start) {
            startPosition = start;
            seekTo(startPosition);
        }
        // The bar spans the trim length, so progress runs from 0 to endPosition - startPosition.
        seekBar.setMax(endPosition - startPosition);
        // Resets the bar to the start; a zero-length range with start equal to end reaches the end
        // check in updateProgress and pauses.
        updateProgress(startPosition);
    }

    /**
     * Sets the total duration of the video as an absolute value in
     * milliseconds. Also sets the initial range of the trim control.
     */
    public void setTotalDurationAndRange(int totalTimeMs, int rangeStartMs, int rangeEndMs) {
        // Zero or negative totals are ignored, leaving durationSet as it was.
        if (totalTimeMs > 0) {
            // A range longer than the clip becomes the whole clip: total 10000 with 0 to 15000
            // gives 0 to 10000; other bad ranges are clamped by setTrimRange.
            if (rangeEndMs - rangeStartMs > totalTimeMs) {
                rangeStartMs = 0;
                rangeEndMs = totalTimeMs;
            }
            rangeStart = 0;
            maxDuration = totalTimeMs;
            totalDuration = totalTimeMs;
            durationSet = true;
            setTrimRange(rangeStartMs, rangeEndMs);
        }
    }

    public void stopPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    public void setTrimRangeAndPrepare(int start, int end) {
        if (!durationSet) {
            return;
        }
        setTrimRange(start, end);
        // Only after an error (prepared but no videoView) does this reload the last URI.
        if (prepared && videoView == null) {
            seekBar.setEnabled(true);
            bindVideoView();
            videoView.setVisibility(VISIBLE);
            setVideoURI(videoUri);
        }
    }

    public int getCurrentPosition() {
        // Absolute position in the clip, not relative to the trim start.
        return videoView != null && prepared ? videoView.getCurrentPosition() : 0;
    }

    public int getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }
        // -1 marks a failed or unbound video.
        return -1;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public int getTrimDuration() {
        return endPosition - startPosition;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    // Overridden from FrameLayout
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set the view dimensions according to the aspect ratio.
        if (aspectRatio > 0) {
            // Example: a 1000 by 1000 space with no padding and ratio 16/9 gives client ratio 1
            // and deviation 0.78, so the height becomes 1000 / 1.78 = 562 and the view measures
            // 1000 by 562 exactly.
            int clientWidth = MeasureSpec.getSize(widthMeasureSpec);
            int clientHeight = MeasureSpec.getSize(heightMeasureSpec);

            if (clientHeight <= 0) {
                clientHeight = 1; // Avoid divide by zero problems.
            }

            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();

            clientWidth -= horizontalPadding;
            clientHeight -= verticalPadding;

            double clientAspectRatio = (double) clientWidth / clientHeight;
            // Positive when the wanted shape is wider than the space, negative when narrower.
            double aspectDeviation = aspectRatio / clientAspectRatio - 1.0;

            // No adjustments required if both aspects are roughly equal.
            if (Math.abs(aspectDeviation) < 1e-2) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (aspectDeviation > 0.0) {
                // Width already fills the client area - adjust height.
                clientHeight = (int) (clientWidth / aspectRatio);
            } else {
                // Height already fills the client area - adjust width.
                clientWidth = (int) (clientHeight * aspectRatio);
            }

            // Padding was removed to compute the content box and is added back for the measured
            // size.
            clientWidth += horizontalPadding;
            clientHeight += verticalPadding;

            super.onMeasure(MeasureSpec.makeMeasureSpec(clientWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(clientHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // Overridden from FrameLayout
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void setAspectRatio(double aspectRatio) {
        // Zero means fill the area; negative values are rejected.
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setOnTrimClickListener(OnClickListener listener) {
        trimButton.setOnClickListener(listener);
        // A null listener hides the button again.
        trimButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setVideoPath(String path) {
        if (path == null) {
            return;
        }
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        if (uri == null) {
            return;
        }
        // Cleared so the wrapper prepared listener runs the listeners for this new video.
        prepared = false;
        seekBar.setEnabled(true);
        // Rebinding restores videoView after an error and resets seekToStartOnPlay.
        bindVideoView();
        videoView.setVisibility(VISIBLE);
        videoView.setVideoURI(uri);
        videoUri = uri;

        if (videoView != null) {
            // Seeks 200 ms in directly on the VideoView, bypassing this class's range and prepared
            // checks.
            videoView.seekTo(200);
            videoView.requestFocus();
        }
    }

}
