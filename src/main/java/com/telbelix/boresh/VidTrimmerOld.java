/*
 * Screen that lets the user pick a start and end time in a video, bounded by minimum and maximum
 * lengths, and returns them through the activity result. onCreate binds the views, keeps the
 * controls disabled and starts loading the video from the intent path. When the player is
 * prepared, or reports an error, onVideoReady reads the durations, computeTrimRange clamps the
 * initial range and the controls are enabled. Range thumbs, the 300 ms nudge buttons and the play
 * seek bar all update startPosition and endPosition, and a Handler polls playback every 100 ms to
 * stop it at endPosition. Once videoView is set to null after an error, every method takes its
 * no-video branch.
 */
package com.telbelix.boresh;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.telbelix.boresh.util.ViewUtils;
import com.telbelix.boresh.view.RangeSeekBar;

import java.util.Formatter;
import java.util.Locale;

/**
 * You can set different attributes (initial position, min limit, max limit) to customize the range
 * Pass different attributes via intent to customize RangeSeekbar:
 * - "ARG_VIDEO_PATH" required, path to load the video
 * - "ARG_VIDEO_TOTAL_DURATION" optional, load this value if we already know the total time of video.
 * Otherwise the duration is read from the video view once it is prepared
 * - "ARG_START_POS" optional, range initial position
 * - "ARG_END_POS" optional, range end position
 * - "ARG_VIDEO_MIN_DURATION" optional, minimum value that the user can set for cutting video.
 * - "ARG_VIDEO_MAX_DURATION" optional, maximum value that the user can set for cutting video.
 */
public class VidTrimmerOld extends ToolbarActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    VideoView videoView;
    RangeSeekBar<Integer> rangeSeekBar;
    ImageView thumb;
    FrameLayout videoViewContainer;
    LinearLayout cutButton;
    TextView startCutText, endCutText, cutDurationText;
    SeekBar playSeekBar, deactiveRegion;
    ImageView playIcon;
    FrameLayout minLeftSeeking, minRightSeeking, maxLeftSeeking, maxRightSeeking;

    /**
     * All values are in milliseconds; startPosition and endPosition are absolute video times,
     * while the play seek bar's progress is relative to startPosition.
     */
    private int totalDuration, minDuration, maxDuration, startPosition, endPosition, resumePosition;
    private String videoPath;
    private Handler handler;
    /**
     * durationLoaded makes onVideoReady run its setup only once, whether it was reached from the
     * prepared or the error callback.
     */
    private boolean prepared, durationLoaded;
    /**
     * Intent extras, kept so onVideoReady can read the duration limits after the video is
     * prepared.
     */
    private Bundle arguments;


    /**
     * update indicators when changes occur on range {@link VidTrimmerOld#rangeSeekBar}
     *
     */
    @SuppressWarnings("unchecked")
    private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        // The raw-typed overrides cast their Number values to Integer and delegate to the typed
        // overloads below, which hold the real handling.
        @Override
        public void onRangeSeekBarStopTracking(RangeSeekBar rangeSeekBar, RangeSeekBar.Thumb actionThumb, Number minValue, Number maxValue) {
            onRangeSeekBarStopTracking(rangeSeekBar, actionThumb, (Integer) minValue, (Integer) maxValue);
        }

        public void onRangeSeekBarValuesChanged(RangeSeekBar<Integer> bar, RangeSeekBar.Thumb actionThumb, Integer minValue, Integer maxValue) {
            updateSelectionRange(actionThumb);
        }

        @Override
        public void onRangeSeekBarStartTracking(RangeSeekBar rangeSeekBar, RangeSeekBar.Thumb actionThumb, Number minValue, Number maxValue) {
            onRangeSeekBarStartTracking(rangeSeekBar, actionThumb, (Integer) minValue, (Integer) maxValue);
        }

        public void onRangeSeekBarStartTracking(RangeSeekBar<Integer> bar, RangeSeekBar.Thumb actionThumb, Integer minValue, Integer maxValue) {
            // Playback is paused while a thumb is dragged, so the video frame can follow the thumb
            // without playing on.
            pausePlayback();
            if(videoView != null) {
                playIcon.setVisibility(View.INVISIBLE);
            }
            rangeSeekBar.setShowLabelsAbove(true);
        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, RangeSeekBar.Thumb actionThumb, Number minValue, Number maxValue) {
            onRangeSeekBarValuesChanged(rangeSeekBar, actionThumb, (Integer) minValue, (Integer) maxValue);
        }

        public void onRangeSeekBarStopTracking(RangeSeekBar<Integer> bar, RangeSeekBar.Thumb actionThumb, Integer minValue, Integer maxValue) {
            if(videoView != null) {
                playIcon.setVisibility(View.VISIBLE);
            }
            rangeSeekBar.setShowLabelsAbove(true);
            // The play bar spans only the selection, so for a range of 5000 to 12000 its maximum
            // is 7000.
            playSeekBar.setMax(maxValue - minValue);
            // The video jumps to whichever edge was released, and the play bar's progress is set
            // to match that edge.
            if (actionThumb == RangeSeekBar.Thumb.MAX) {
                if (videoView != null) {
                    videoView.seekTo(maxValue);
                }
                playSeekBar.setProgress(playSeekBar.getMax());
            } else {
                if(videoView != null) {
                    videoView.seekTo(minValue);
                }
                playSeekBar.setProgress(0);
            }
            updateTimeLabels();
        }
    };


    private View.OnClickListener seekingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button nudges one thumb by 300 ms; a view with any other id leaves actionThumb
            // null, which updateSelectionRange handles like MAX.
            RangeSeekBar.Thumb actionThumb = null;
            int id = v.getId();
            if (id == R.id.vtrim_min_left_seeking) {
                rangeSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue() - 300);
                actionThumb = RangeSeekBar.Thumb.MIN;
            } else if (id == R.id.vtrim_min_right_seeking) {
                rangeSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue() + 300);
                actionThumb = RangeSeekBar.Thumb.MIN;
            } else if (id == R.id.vtrim_max_left_seeking) {
                rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getSelectedMaxValue() - 300);
                actionThumb = RangeSeekBar.Thumb.MAX;
            } else if (id == R.id.vtrim_max_right_seeking) {
                rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getSelectedMaxValue() + 300);
                actionThumb = RangeSeekBar.Thumb.MAX;
            }
            updateSelectionRange(actionThumb);
        }
    };


    /**
     * sync {@link #startPosition} and {@link #endPosition} with seekProgresses.
     */
    private void updateSelectionRange(RangeSeekBar.Thumb actionThumb) {
        // Turns the selected thumb values into ints through their string form.
        startPosition = Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMinValue()));
        endPosition = Integer.parseInt(String.valueOf(rangeSeekBar.getSelectedMaxValue()));
        // Caps the selection length at maxDuration without moving the thumb; with start 10000, end
        // 40000 and a maximum of 15000, endPosition becomes 25000.
        if (endPosition - startPosition > maxDuration) {
            endPosition = startPosition + maxDuration;
        }
        playSeekBar.setMax(endPosition - startPosition);
        // Any thumb other than MIN, including null, shows the end frame and fills the play bar.
        if (actionThumb == RangeSeekBar.Thumb.MIN) {
            if(videoView != null) {
                videoView.seekTo(startPosition);
            }
            playSeekBar.setProgress(0);
        } else {
            if(videoView != null) {
                videoView.seekTo(endPosition);
            }
            playSeekBar.setProgress(playSeekBar.getMax());
        }
        updateTimeLabels();
    }

    /**
     * Drops the hour part when it is zero: 65000 gives "01:05", while 3725000 gives "1:02:05".
     */
    private String formatTime(int pos) {
        int sec = (pos / 1000) % 60;
        int min = (pos / 60000) % 60;
        int hour = pos / 3600000;
        // A new Formatter is created on each call, so output never builds up across calls.
        Formatter formatter = new Formatter();
        return hour > 0 ? formatter.format(Locale.US, "%d:%02d:%02d", hour, min, sec).toString() :
                formatter.format(Locale.US, "%02d:%02d", min, sec).toString();
    }

    /**
     * Update time indicator which placed below video view
     */
    private void updateTimeLabels() {
        int playProgress = playSeekBar.getProgress();
        // Clamps both the shown progress and endPosition to maxDuration, so this method also
        // changes the selection state it displays.
        if(playProgress > maxDuration) {
            playProgress = maxDuration;
        }
        if (endPosition - startPosition > maxDuration) {
            endPosition = startPosition + maxDuration;
        }
        // Before any video path is known, both labels read zero.
        startCutText.setText(formatTime(videoPath == null ? 0 : playProgress));
        endCutText.setText(formatTime(videoPath == null ? 0 : endPosition - startPosition));
    }

    /**
     * init timeIndicators
     */
    private void onVideoReady() {

        // Whichever of the prepared and error callbacks arrives first performs the setup; later
        // calls return at once.
        if(durationLoaded) {
            return;
        }

        durationLoaded = true;

        totalDuration = arguments.getInt("ARG_VIDEO_TOTAL_DURATION");
        // A duration passed in the intent takes priority, and the player's own duration is used
        // only when none was given.
        if (totalDuration <= 0 && videoView != null) {
            totalDuration = videoView.getDuration();
        }

        // With no playable video and no known duration, no range can be built, so the screen
        // closes.
        if (videoView == null && totalDuration <= 0) {
            finish();
            return;
        }

        minDuration = arguments.getInt("ARG_VIDEO_MIN_DURATION");
        maxDuration = arguments.getInt("ARG_VIDEO_MAX_DURATION");

        // A maximum below 1000 or beyond the video length means the whole video; a minimum that is
        // negative or above the maximum falls back to 1000.
        if (maxDuration < 1000 || maxDuration > totalDuration) {
            maxDuration = totalDuration;
        }
        if (minDuration < 0 || minDuration > maxDuration) {
            minDuration = 1000;
        }

        // computeTrimRange sets startPosition and endPosition; the range bar's values must be set
        // after it so that the thumbs pick up the clamped range.
        computeTrimRange();
        rangeSeekBar.setRangeValues(0, totalDuration);
        rangeSeekBar.setSelectedMinValue(startPosition);
        rangeSeekBar.setSelectedMaxValue(endPosition);

        playSeekBar.setMax(endPosition - startPosition);
        playSeekBar.setProgress(0);

        updateTimeLabels();
        rangeSeekBar.setEnabled(true);
        playSeekBar.setEnabled(true);

        minLeftSeeking.setEnabled(true);
        minRightSeeking.setEnabled(true);
        maxLeftSeeking.setEnabled(true);
        maxRightSeeking.setEnabled(true);
        videoViewContainer.setEnabled(true);

        // A selection starting after 200 ms shows its first frame; otherwise the video seeks to
        // the saved resume position and resumePosition goes back to 200.
        if(videoView != null && startPosition > 200) {
            videoView.seekTo(startPosition);
            resumePosition = startPosition;
        } else if(videoView != null) {
            videoView.seekTo(resumePosition);
            resumePosition = 200;
        }
    }

    /**
     * video player callbacks
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Only the first prepare is passed on, unless videoView has been cleared.
            if(!prepared || videoView == null) {
                prepared = true;
                videoViewContainer.setVisibility(View.VISIBLE);
                onVideoReady();
            }
        }
    };


    /**
     * Disables playback when the video cannot be played and initializes the range without it
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Clearing videoView switches every later call to its no-video branch. Returning true
            // marks the error as handled, so the player's completion callback is not invoked.
            videoView = null;
            pausePlayback();
            playIcon.setVisibility(View.GONE);
            videoViewContainer.setOnClickListener(null);

            // The range is still set up, using only the duration from the intent.
            onVideoReady();

            return true;
        }
    };


    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms; reaching endPosition fills the play bar and pauses, and pausing
            // also removes this runnable from the handler.
            long currVideoPosition = videoView.getCurrentPosition();
            if (currVideoPosition >= endPosition) {
                playSeekBar.setProgress(playSeekBar.getMax());
                updateTimeLabels();
                pausePlayback();
            } else {
                // The play bar's progress is the offset from the selection start, so at 12000 ms
                // with a start of 10000 it shows 2000.
                playSeekBar.setProgress((int) (currVideoPosition - startPosition));
                updateTimeLabels();
                handler.postDelayed(this, 100);
            }
        }
    };

    private void onCutClicked(){
        pausePlayback();
        // If the whole video is still selected, the result is cut down to the first maxDuration
        // milliseconds.
        if (startPosition <= 0 && endPosition >= totalDuration) {
            startPosition = 0;
            endPosition = maxDuration;
        }

        //To reselect start & end position of selected range
        long ttlDuration   = totalDuration;     //video duration
        long currDuration   = endPosition-startPosition;
        int reqDuration     = minDuration;

        // A selection shorter than minDuration is widened to the right when there is room,
        // otherwise to the left. With a total of 60000, a range of 10000 to 10500 and a minimum of
        // 1000, endPosition becomes 11000. If neither side has room, the range is left unchanged.
        if (currDuration<reqDuration) {
            if ((ttlDuration - endPosition) > (reqDuration - currDuration)) {
                //For right side cut
                endPosition += (reqDuration-currDuration);
            }
            else if (startPosition > (reqDuration - currDuration)){
                //For left side cut
                startPosition-=(reqDuration-currDuration);
            }
        }

        returnResult();
    }

    private void returnResult(){
        // Returns the video URI, the start time and the trimmed length, all in milliseconds, under
        // fixed extra keys.
        Intent data = new Intent();
        data.putExtra("EXTRA_TRIM_URI", Uri.parse(videoPath));
        data.putExtra("EXTRA_TRIM_START_POSITION", startPosition);
        data.putExtra("EXTRA_TRIM_TIME", endPosition - startPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    private void startPlayback() {
        if(videoView == null) {
            pausePlayback();
        } else {
            thumb.setVisibility(View.INVISIBLE);
            long currentPos = videoView.getCurrentPosition();
            // Playback from outside the selection restarts at its first frame, so it always plays
            // within the chosen range.
            if (currentPos >= endPosition || currentPos <= startPosition) {
                playSeekBar.setProgress(0);
                videoView.seekTo(startPosition);
            }
            playIcon.setVisibility(View.INVISIBLE);
            videoView.start();
            startProgressUpdates();
        }
    }

    private void pausePlayback() {
        if(videoView != null) {
            videoView.pause();
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }
        // Drops any pending progress poll, so a paused video stops updating the labels.
        handler.removeCallbacks(progressUpdater);
    }

    private void readIntentArgs() {
        arguments = getIntent().getExtras();
        // A missing bundle, key or path shows an error toast and closes the screen.
        if (arguments == null || !arguments.containsKey("ARG_VIDEO_PATH")) {
            Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            videoPath = arguments.getString("ARG_VIDEO_PATH");
            if (videoPath == null) {
                Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data, Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                // Optional title and button label override the defaults only when they are
                // non-empty.
                String title = arguments.getString("ARG_TRIM_TITLE");
                if (!TextUtils.isEmpty(title)) {
                    updateTitle(title);
                }
                String btnTrimText = arguments.getString("ARG_BTN_TRIM_TEXT");
                if(!TextUtils.isEmpty(btnTrimText)) {
                    ((TextView) findViewById(R.id.vtrim_convert_textView)).setText(btnTrimText);
                }
            }
            setupVideoSource();
        }
    }

    private void setupVideoSource() {
        thumb.setVisibility(View.INVISIBLE);
        rangeSeekBar.setShowLabelsAbove(true);
        rangeSeekBar.setEnabled(true);
        playSeekBar.setEnabled(true);
        videoView.setVideoURI(Uri.parse(videoPath));
    }


    private void computeTrimRange() {
        Bundle data = getIntent().getExtras();
        if (data == null) {
            finish();
            return;
        }

        // Re-clamps the limits against the total: a minimum that is negative or above the total
        // becomes 0, and a maximum that is below the minimum or above the total becomes the total.
        if (minDuration < 0 || minDuration > totalDuration) {
            minDuration = 0;
        }
        if (maxDuration < minDuration || maxDuration > totalDuration) {
            maxDuration = totalDuration;
        }

        // A start or end that is missing or out of range falls back to 0 and to the total, and an
        // end before the start also becomes the total.
        int start = data.getInt("ARG_START_POS", -1);
        int end = data.getInt("ARG_END_POS", -1);

        if (start < 0 || start > totalDuration) {
            start = 0;
        }
        if (end < 0 || end > totalDuration) {
            end = totalDuration;
        }
        if (end < start) {
            end = totalDuration;
        }

        // The length is fitted to the limits, moving the start to 0 when it would run past the
        // end. For example, with a total of 60000, a start of 57000, an end of 60000 and a minimum
        // of 5000, the length of 3000 is too short and 57000 + 5000 passes the end, so the range
        // becomes 0 to 5000.
        if (end - start > maxDuration) {
            start = ((start + maxDuration) > totalDuration) ? 0 : start;
            end = start + maxDuration;
        } else if (end - start < minDuration) {
            start = ((start + minDuration) > totalDuration) ? 0 : start;
            end = start + minDuration;
        }

        startPosition = start;
        endPosition = end;
        Log.i("TimeRanges::", startPosition + ", " + endPosition);
    }

    public void startProgressUpdates() {
        handler.post(progressUpdater);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the video toggles playback, or shows a toast when no video can be played.
        if (id == R.id.video_view_container) {
            if (videoView == null) {
                Toast.makeText(getApplicationContext(), R.string.vtrim_cannot_play_video, Toast.LENGTH_SHORT).show();
            } else if (videoView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        } else if (id == R.id.btn_cut) {
            onCutClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call also sets up the toolbar through ToolbarActivity; the result defaults to
        // canceled until returnResult replaces it.
        setContentView(R.layout.activity_vt_video_trimmer_old);
        setResult(RESULT_CANCELED);

        videoViewContainer = (FrameLayout) findViewById(R.id.video_view_container);
        videoView = (VideoView) findViewById(R.id.surface_view);
        cutButton = (LinearLayout) findViewById(R.id.btn_cut);
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.range_seek_bar);
        playSeekBar = (SeekBar) findViewById(R.id.seek_bar_play);
        deactiveRegion = (SeekBar) findViewById(R.id.deactive_region);
        startCutText = (TextView) findViewById(R.id.start_cut);
        cutDurationText = (TextView) findViewById(R.id.cut_duration);
        endCutText = (TextView) findViewById(R.id.end_cut);
        playIcon = (ImageView) findViewById(R.id.play_icon);
        thumb = (ImageView) findViewById(R.id.thumb);

        minLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_min_left_seeking);
        minRightSeeking = (FrameLayout) findViewById(R.id.vtrim_min_right_seeking);
        maxLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_max_left_seeking);
        maxRightSeeking = (FrameLayout) findViewById(R.id.vtrim_max_right_seeking);

        ViewUtils.useMusicVolumeKeys(this);
        ViewUtils.keepScreenOn(findViewById(R.id.content));

        // Starting resume point in milliseconds; onResume never seeks before it.
        resumePosition = 200;

        videoView.setMediaController(null);
        rangeSeekBar.setNotifyWhileDragging(true);
        cutButton.setOnClickListener(this);
        videoViewContainer.setOnClickListener(this);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
        playSeekBar.setOnSeekBarChangeListener(this);

        minLeftSeeking.setOnClickListener(seekingClickListener);
        minRightSeeking.setOnClickListener(seekingClickListener);
        maxLeftSeeking.setOnClickListener(seekingClickListener);
        maxRightSeeking.setOnClickListener(seekingClickListener);


        handler = new Handler();
        // videoPath is still null here, so both labels show 00:00.
        updateTimeLabels();


        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(errorListener);


        // Controls stay disabled until onVideoReady has the durations needed to bound the range.
        rangeSeekBar.setEnabled(false);
        playSeekBar.setEnabled(false);
        minLeftSeeking.setEnabled(false);
        minRightSeeking.setEnabled(false);
        maxLeftSeeking.setEnabled(false);
        maxRightSeeking.setEnabled(false);
        videoViewContainer.setEnabled(false);
        // Runs last because it needs the bound views and sets the video URI, which starts loading
        // the video.
        readIntentArgs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pausePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(videoView != null) {
            // Remembers the playback position so onResume can seek back to it.
            resumePosition = videoView.getCurrentPosition();
        }
        pausePlayback();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without a video the play bar is held at 0; user drags seek to the selection start plus
        // the bar's offset.
        if(videoPath == null || videoView == null) {
            playSeekBar.setProgress(0);
        } else if (fromUser) {
            videoView.seekTo(seekBar.getProgress() + startPosition);
            updateTimeLabels();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume position is raised to at least 200 ms before seeking.
        if(resumePosition < 200) {
            resumePosition = 200;
        }
        if(videoView != null) {
            videoView.seekTo(resumePosition);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling so the updater does not overwrite the bar while the user drags it.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Polling resumes only if the video is still playing.
        if(videoView != null && videoView.isPlaying()) {
            startProgressUpdates();
        }
    }

}
