/*
 * Shows a video and lets the user pick a start and end on a range bar, previews playback inside
 * that range, and returns the chosen start and length to the caller. The launch extras are read in
 * onCreate, and the video is loaded into the VideoView. Its prepared callback, or its error
 * callback, runs initTrimmer once, which clamps the durations and places the range thumbs through
 * initRangeBounds. Range bar, nudge button and handle seek bar callbacks all write the shared
 * startPos and endPos in milliseconds, while the bar itself works in percentages of totalDuration.
 * During playback TrimHandler polls the position about every 10 ms and pauses at endPos, and the
 * cut button ends the screen through finishWithResult.
 */
package com.telbelix.boresh;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.telbelix.boresh.listener.PositionListener;
import com.telbelix.boresh.listener.RangeSeekListener;
import com.telbelix.boresh.utils.BackgroundExecutor;
import com.telbelix.boresh.utils.UiThreadExecutor;
import com.telbelix.boresh.view.MySeekBar;
import com.telbelix.boresh.view.RangeSeekBarView;
import com.telbelix.boresh.view.TimeLineView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class VidTrimmer extends ToolbarActivity
{
  private static final String TAG = VidTrimmer.class.getSimpleName();

  MySeekBar handlerSeekBar;
  RangeSeekBarView rangeSeekBar;
  RelativeLayout controlsLayout;
  RelativeLayout surfaceLayout;
  VideoView videoView;
  ImageView playIcon;
  TextView timeRangesText;
  TextView minTimeText;
  TextView maxTimeText;
  TextView playTimeText;
  TimeLineView timeLineView;
  LinearLayout cutButton;
  private android.support.v7.app.AlertDialog progressDialog;
  private String videoPath;
  /**
   * Video length in milliseconds; every percentage from the range bar and nudge buttons is scaled
   * by it, and initTrimmer fills it before the nudge buttons are enabled and the range bar is
   * shown.
   */
  private int totalDuration = 0;
  private int startPos = 0;
  private int endPos = 0;
  /**
   * Holds one listener, added in setupListeners; notifyPositionListeners calls every entry during
   * playback polling and only the last entry after a manual seek.
   */
  private List<PositionListener> listeners;
  /**
   * Longest range the user may select; initTrimmer keeps it between 1000 and totalDuration,
   * otherwise it becomes totalDuration.
   */
  private int maxDuration;
  /**
   * Message code 2 on this handler drives the playback polling loop; pausePlayback and the error
   * listener remove it to stop polling.
   */
  private final VidTrimmer.TrimHandler handler = new VidTrimmer.TrimHandler(this);
  // Video positions
  private int savedPosition = 0;
  /**
   * Shortest range; initTrimmer resets it to 1000 when it is negative or above maxDuration, and
   * onConvertClicked stretches shorter ranges up to it.
   */
  private int minDuration;
  /**
   * Launch extras; read again in initTrimmer and initRangeBounds, and copied whole into the intent
   * for VidTrimmerOld.
   */
  private Bundle args;
  /**
   * Set by the first prepared callback; handle seek bar drags are ignored until then.
   */
  private boolean prepared;
  /**
   * When true, the next startPlayback seeks to startPos before playing; it is set after playback
   * reaches endPos or completes, or after the end thumb or handle lands on endPos.
   */
  private boolean resumeFromStart = true;
  /**
   * These four nudge buttons stay disabled from onCreate until initTrimmer has a valid
   * totalDuration.
   */
  FrameLayout minLeftSeeking;
  FrameLayout minRightSeeking;
  FrameLayout maxLeftSeeking;
  FrameLayout maxRightSeeking;
  /**
   * Each of the four nudge buttons moves one range thumb by 300 ms and hands the new position to
   * the range bar as a percentage of totalDuration. thumbIndex is 0 for the start thumb and 1 for the end
   * thumb. For example, with totalDuration 60000 and startPos 6000, the min-left button gives
   * (6000 - 300) * 100 / 60000 = 9.5.
   */
  private View.OnClickListener seekingClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      float percent  = 0f;
      int thumbIndex    = -1;
      int nudgeMs = 300;
      int id   = v.getId();

      // Only the four nudge buttons are registered with this listener, in setupListeners.
      if(id == R.id.vtrim_min_left_seeking)
      {
        thumbIndex = 0;
        // The result is not clamped here, so startPos 0 gives a negative percentage and endPos at
        // totalDuration plus 300 gives one above 100.
        percent = (startPos - (long) nudgeMs) * 100f / totalDuration;
      }
      else if(id == R.id.vtrim_min_right_seeking)
      {
        thumbIndex = 0;
        percent = (startPos + (long) nudgeMs) * 100f / totalDuration;
      }
      else if(id == R.id.vtrim_max_left_seeking)
      {
        thumbIndex = 1;
        percent = (endPos - (long) nudgeMs) * 100f / totalDuration;
      }
      else if(id == R.id.vtrim_max_right_seeking)
      {
        thumbIndex = 1;
        percent = (endPos + (long) nudgeMs) * 100f / totalDuration;
      }
      rangeSeekBar.setThumbValueAndNotify(thumbIndex, percent);
    }
  };

  /**
   * Builds the launch intent. All positions and durations are in milliseconds, and the extras keys
   * set here are the ones read back in readIntentArgs, initTrimmer and initRangeBounds. An empty or
   * null path throws at once, so a caller cannot start the screen without a video.
   */
  public static Intent createIntent(Activity context , String path, int totalDuration , int minDuration, int maxDuration, int startPos, int endPos, String cutText, String title)
  {
    if (TextUtils.isEmpty(path))
    {
      throw new IllegalArgumentException(TAG + ": path = " + null);
    }
    Intent intent = new Intent(context, VidTrimmer.class);
    intent.putExtra("ARG_VIDEO_PATH", path);

    intent.putExtra("ARG_VIDEO_TOTAL_DURATION", totalDuration);
    intent.putExtra("ARG_VIDEO_MIN_DURATION", minDuration);
    intent.putExtra("ARG_VIDEO_MAX_DURATION", maxDuration);

    intent.putExtra("ARG_START_POS", startPos);
    intent.putExtra("ARG_END_POS", endPos);

    intent.putExtra("ARG_BTN_TRIM_TEXT", cutText);
    intent.putExtra("ARG_TRIM_TITLE", title);

    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vt_video_trimmer);

    // Leaving by back or through any finish() call without finishWithResult reports
    // RESULT_CANCELED to the caller.
    setResult(RESULT_CANCELED);

    bindViews();

    // The surface and nudge buttons stay disabled and the controls hidden until initTrimmer
    // enables them.
    surfaceLayout.setEnabled(false);
    minLeftSeeking.setEnabled(false);
    minRightSeeking.setEnabled(false);
    maxLeftSeeking.setEnabled(false);
    maxRightSeeking.setEnabled(false);
    controlsLayout.setVisibility(View.INVISIBLE);

    // Listeners must be attached before readIntentArgs loads the video, so the prepared and error
    // callbacks are in place when setVideoURI runs.
    setupListeners();
    alignThumbMargins();
    // May finish the activity at once when the path extra is absent.
    readIntentArgs();
  }

  private void loadVideo()
  {
    // A null value under the path key skips loading, so no prepared or error callback ever runs
    // initTrimmer and the controls stay disabled.
    if (videoPath != null)
    {
      setVideoPath(videoPath);
    }
  }

  private void readIntentArgs()
  {
    args = getIntent().getExtras();
    // Without a path the screen shows a short toast and closes with the RESULT_CANCELED set in
    // onCreate.
    if (args != null && args.containsKey("ARG_VIDEO_PATH"))
    {

      videoPath = args.getString("ARG_VIDEO_PATH");

      String title = args.getString("ARG_TRIM_TITLE");
      if (!TextUtils.isEmpty(title))
      {
        updateTitle(title);
      }

      String btn = args.getString("ARG_BTN_TRIM_TEXT");
      // The title and button text are optional; only non-empty values replace the layout defaults.
      if(!TextUtils.isEmpty(btn))
      {
        ((TextView)findViewById(R.id.vtrim_convert_textView)).setText(btn);
      }

      loadVideo();
    }
    else
    {
      Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data, Toast.LENGTH_SHORT).show();
      this.finish();
    }
  }

  /**
   * The casts must match the view types in the layout; the range bar and handle seek bar stay
   * hidden until initRangeBounds shows them.
   */
  private void bindViews()
  {
    handlerSeekBar = (MySeekBar) findViewById(R.id.vtrim_handlerTop);
    rangeSeekBar = (RangeSeekBarView) findViewById(R.id.vtrim_timeLineBar);
    surfaceLayout = (RelativeLayout) findViewById(R.id.vtrim_layout_surface_view);
    controlsLayout = (RelativeLayout) findViewById(R.id.vtrim_controls);
    videoView = (VideoView) findViewById(R.id.vtrim_video_loader);
    playIcon = (ImageView) findViewById(R.id.vtrim_icon_video_play);
    timeRangesText = (TextView) findViewById(R.id.vtrim_time_ranges);
    minTimeText = (TextView) findViewById(R.id.vtrim_time_range_min);
    maxTimeText = (TextView) findViewById(R.id.vtrim_time_range_max);
    playTimeText = (TextView) findViewById(R.id.vtrim_play_time);
    timeLineView = (TimeLineView) findViewById(R.id.vtrim_timeLineView);
    cutButton = (LinearLayout) findViewById(R.id.vtrim_btn_cut);

    minLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_min_left_seeking);
    minRightSeeking = (FrameLayout) findViewById(R.id.vtrim_min_right_seeking);
    maxLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_max_left_seeking);
    maxRightSeeking = (FrameLayout) findViewById(R.id.vtrim_max_right_seeking);

    rangeSeekBar.setVisibility(View.INVISIBLE);
    handlerSeekBar.setVisibility(View.INVISIBLE);
  }

  @Override
  public boolean buildOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.vid_trimmer_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Because initTrimmer keeps maxDuration at or below totalDuration, this shows the item only
    // after setup and when the limit covers the whole video; invalidateOptionsMenu in
    // initRangeBounds re-runs this check.
    if (initialized && maxDuration >= totalDuration)
    {
      menu.findItem(R.id.old_design_action).setVisible(true);
    }
    else
    {
      menu.findItem(R.id.old_design_action).setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = false;
    if (item.getItemId() == R.id.old_design_action)
    {
      // The original extras are copied first, and then the start and end keys are overwritten, so
      // the other screen opens on the range chosen here.
      Bundle bundle = new Bundle();
      bundle.putAll(args);
      bundle.putInt("ARG_START_POS", startPos);
      bundle.putInt("ARG_END_POS", endPos);
      Intent intent = new Intent(this, VidTrimmerOld.class );
      intent.putExtras(bundle);
      // Request code 1001 is matched in onActivityResult.
      startActivityForResult(intent, 1001);

      ret = true;
    }

    if (!ret)
    {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 1001:
      {
        // A successful result from the other screen is forwarded as this screen's result
        // unchanged; any other outcome closes this screen with the cancel result set in onCreate.
        if (RESULT_OK == resultCode && data != null && data.getExtras() != null)
        {
          finishWithResult(data.getExtras());
          return;
        }
        else
        {
          finish();
        }
        break;
      }
      default:
      {
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Insets the handle seek bar by the range thumb width minus half its own thumb width, and the
   * timeline by the full thumb width; with a thumb width of 40 and a handle thumb of 30, the
   * handle margins are 40 - 15 = 25 on each side.
   */
  private void alignThumbMargins()
  {
    int thumbWidth = rangeSeekBar.getThumbs().get(0).getWidth();

    int halfThumbWidth = handlerSeekBar.getThumb().getMinimumWidth() / 2;
    RelativeLayout.LayoutParams handlerParams = (RelativeLayout.LayoutParams) handlerSeekBar.getLayoutParams();
    handlerParams.setMargins(thumbWidth - halfThumbWidth, 0, thumbWidth - halfThumbWidth, 0);
    handlerSeekBar.setLayoutParams(handlerParams);

    RelativeLayout.LayoutParams timeLineParams = (RelativeLayout.LayoutParams) timeLineView.getLayoutParams();
    timeLineParams.setMargins(thumbWidth, 0, thumbWidth, 0);
    timeLineView.setLayoutParams(timeLineParams);
  }

  /**
   * Guards initTrimmer so it runs only once, whichever of the prepared or error callbacks reaches
   * it first.
   */
  private boolean initialized = false;

  private void initTrimmer()
  {
    if (!initialized)
    {
      initialized = true;

      totalDuration = args.getInt("ARG_VIDEO_TOTAL_DURATION");

      // A missing or non-positive duration extra falls back to the player's duration; if the
      // player has already failed (videoView null) and no duration was given, the screen closes.
      if (totalDuration <= 0 && videoView != null)
      {
        totalDuration = videoView.getDuration();
      }

      if (videoView == null && totalDuration <= 0)
      {
        finish();
        return;
      }

      // The handle seek bar works in absolute milliseconds, from 0 to totalDuration.
      handlerSeekBar.setMax(totalDuration);

      minDuration = args.getInt("ARG_VIDEO_MIN_DURATION");
      maxDuration = args.getInt("ARG_VIDEO_MAX_DURATION");

      // For example, on a 60000 ms video a maxDuration of 500 or of 90000 both become 60000.
      if (maxDuration < 1000 || maxDuration > totalDuration)
      {
        maxDuration = totalDuration;
      }

      if (minDuration < 0 || minDuration > maxDuration)
      {
        minDuration = 1000;
      }

      // Must follow the clamping above, because initRangeBounds reads totalDuration, minDuration
      // and maxDuration.
      initRangeBounds();

      // startPos was just set by initRangeBounds; a start at or below 200 ms previews the frame at
      // 200 ms instead, and savedPosition records the spot so onResume returns to it.
      if (videoView != null && startPos > 200)
      {
        videoView.seekTo(startPos);
        savedPosition = startPos;
      }
      else if (videoView != null)
      {
        videoView.seekTo(200);
        savedPosition = 200;
      }

      timeRangesText.setText(String.format(Locale.US, "%s - %s", formatTime(startPos), formatTime(endPos)));
      minTimeText.setText(String.format(Locale.US, "%s", formatTime(startPos)));
      maxTimeText.setText(String.format(Locale.US, "%s", formatTime(endPos)));

      surfaceLayout.setEnabled(true);

      minLeftSeeking.setEnabled(true);
      minRightSeeking.setEnabled(true);
      maxLeftSeeking.setEnabled(true);
      maxRightSeeking.setEnabled(true);

      controlsLayout.setVisibility(View.VISIBLE);
    }
  }

  private void onConvertClicked()
  {
    pausePlayback();

    // A selection covering the whole video is replaced by 0 to maxDuration, which initTrimmer has
    // kept within totalDuration.
    if (startPos <= 0 && endPos >= totalDuration)
    {
      startPos = 0;
      endPos = maxDuration;
    }
    // A range shorter than minDuration grows by the shortfall, at the end if there is room and
    // otherwise at the start; with total 60000, start 10000, end 10500 and min 1000, the shortfall
    // is 500 and the end becomes 11000. If neither side has room, the range is left as it is.
    if ((endPos - startPos) < minDuration)
    {
      if ((long) totalDuration - endPos > (minDuration - (endPos - startPos)))
      {
        endPos += (minDuration - (endPos - startPos));
      }
      else if (startPos > (minDuration - (endPos - startPos)))
      {
        startPos -= (minDuration - (endPos - startPos));
      }
    }

    // Passing null makes finishWithResult build the result from startPos and endPos.
    finishWithResult(null);
  }

  /**
   * percent is a percentage of totalDuration, so 25 on a 60000 ms video gives 15000. The other position
   * is re-read from the opposite thumb. A range longer than maxDuration is cut back on the dragged
   * side. After the end is dragged, the next play restarts from startPos.
   */
  private void moveThumb(int thumbIndex, float percent)
  {
    pausePlayback();

    switch (thumbIndex)
    {
      case 0:
      {
        // The cast truncates toward zero, so 33.3% of 1000 ms gives 333.
        startPos = (int) ((totalDuration) * (percent / 100f));
        float endPercent = rangeSeekBar.getThumbs().get(1).getValue();
        endPos = (int) ((totalDuration) * (endPercent / 100f));
        // Only startPos is pulled in, and the thumb keeps the value the bar reports; with total
        // 60000, max 20000, end at 50% (30000) and start dragged to 5% (3000), the range is 27000
        // and startPos becomes 10000.
        if((endPos - startPos) > maxDuration)
        {
          startPos = endPos - maxDuration;
        }

        if (videoView != null)
        {
          // The preview jumps to the edge being dragged so its frame is visible.
          videoView.seekTo(startPos);
        }
        updateProgressText(startPos);

        resumeFromStart = false;
        break;
      }
      case 1:
      {
        endPos = (int) ((totalDuration) * (percent / 100f));
        float startPercent = rangeSeekBar.getThumbs().get(0).getValue();
        startPos = (int) ((totalDuration) * (startPercent / 100f));
        if((endPos - startPos) > maxDuration)
        {
          endPos = startPos + maxDuration;
        }
        if (videoView != null)
        {
          videoView.seekTo(endPos);
        }
        updateProgressText(endPos);
        resumeFromStart = true;
        break;
      }
    }
    Log.i("Times::", startPos + ", " + endPos + ", " + (0.006750000000000001 * totalDuration));
    timeRangesText.setText(String.format(Locale.US, "%s - %s", formatTime(startPos), formatTime(endPos)));
    minTimeText.setText(String.format(Locale.US, "%s", formatTime(startPos)));
    maxTimeText.setText(String.format(Locale.US, "%s", formatTime(endPos)));
  }

  /**
   * Both edges come from the bar's percentages; for example 10 and 40 on a 60000 ms video give
   * 6000 to 24000, and if that span passes maxDuration the end is pulled in. The labels for the
   * handle bar and play time update only while the player exists.
   */
  private void moveRange(int thumbIndex, float startPercent, float endPercent)
  {
    pausePlayback();

    Log.i("Scale::", startPercent + ", " + endPercent + ", " + totalDuration);
    startPos = (int) ((totalDuration) * (startPercent / 100f));
    endPos = (int) ((totalDuration) * (endPercent / 100f));

    if((endPos - startPos) > maxDuration)
    {
      endPos = startPos + maxDuration;
    }

    if (videoView != null)
    {
      videoView.seekTo(startPos);
      updateProgressText(startPos);
      // The player now sits at startPos, so the next play needs no extra seek.
      resumeFromStart = false;
    }

    timeRangesText.setText(String.format(Locale.US, "%s - %s", formatTime(startPos), formatTime(endPos)));
    minTimeText.setText(String.format(Locale.US, "%s", formatTime(startPos)));
    maxTimeText.setText(String.format(Locale.US, "%s", formatTime(endPos)));
  }

  /**
   * Handle values are absolute milliseconds; a user drag is clamped into startPos to endPos, so
   * with a range of 6000 to 24000 a drag to 3000 snaps to 6000. Progress set through
   * updateProgressText arrives with fromUser false and is ignored, which prevents a feedback loop.
   */
  private void onSeekBarProgress(int value, boolean fromUser)
  {
    if (prepared)
    {
      if (fromUser)
      {
        if (value <= startPos)
        {
          value = startPos;
          updateProgressText(startPos);
          resumeFromStart = false;
        }
        else if (value >= endPos)
        {
          value = endPos;
          updateProgressText(endPos);
          resumeFromStart = true;
        }
        else
        {
          resumeFromStart = false;
        }

        if (videoView != null)
        {
          videoView.seekTo(value);
        }

        // Pushes the new position to the last listener right away, rather than waiting for the
        // next poll.
        notifyPositionListeners(false);
      }
    }
  }

  private void onVideoPrepared(MediaPlayer mp)
  {
    // The body runs on the first prepared callback; later callbacks do nothing while the view
    // exists.
    if (!prepared || videoView == null)
    {
      prepared = true;
      playIcon.setVisibility(View.VISIBLE);
      initTrimmer();
    }
  }

  /**
   * EXTRA_TRIM_TIME is the length, not the end: a range of 6000 to 24000 returns start 6000 and
   * time 18000.
   */
  private void finishWithResult(Bundle resultExtras)
  {
    Intent intent = new Intent();
    if (resultExtras == null)
    {
      intent.putExtra("EXTRA_TRIM_URI", Uri.parse(videoPath));
      intent.putExtra("EXTRA_TRIM_START_POSITION", startPos);
      intent.putExtra("EXTRA_TRIM_TIME", endPos - startPos);
    }
    else
    {
      intent.putExtras(resultExtras);
    }

    setResult(RESULT_OK, intent);
    finish();
  }

  private void setVideoPath(String path)
  {
    videoView.setVideoURI(Uri.parse(path));
    if (videoView != null)
      videoView.requestFocus();

    // The same URI also feeds the timeline strip drawn under the range bar.
    timeLineView.setVideo(Uri.parse(path));
  }

  private void notifyPositionListeners(boolean playback)
  {
    // Skipping when totalDuration is 0 avoids a division by zero in the scale below.
    if (totalDuration == 0 || videoView == null)
      return;
    int time = videoView.getCurrentPosition();
    if (playback)
    {
      for (PositionListener listener : listeners)
      {
        // The scale is an integer percentage widened to float; 15000 ms of 60000 gives 25.
        listener.updateProgress(time, totalDuration, time * 100 / totalDuration);
      }
    }
    else
    {
      listeners.get(listeners.size() - 1).updateProgress(time, totalDuration, time * 100 / totalDuration);
    }
  }

  /**
   * Runs before the video is loaded, so the prepared, error and completion listeners are already
   * attached when setVideoURI starts loading.
   */
  private void setupListeners()
  {
    listeners = new ArrayList<>();
    listeners.add(new PositionListener()
    {
      @Override
      public void updateProgress(int time, int max, float scale)
      {
        onPlaybackPosition(time);
      }
    });

    cutButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onConvertClicked();
      }
    });

    final GestureDetector gestureDetector;
    gestureDetector = new GestureDetector(VidTrimmer.this, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
        togglePlayback();
        return true;
      }
    });

    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
        // After a player error, videoView is set to null so every playback path skips, polling
        // stops, and the tap toggle is removed. initTrimmer still runs, so a range can be chosen
        // from the duration in the extras; without one the screen closes. Returning true marks the
        // error as handled, so VideoView shows no error dialog of its own.
        if (videoView != null)
        {
          videoView.setVisibility(View.INVISIBLE);
        }

        videoView = null;
        handler.removeMessages(2);
        handlerSeekBar.setVisibility(View.INVISIBLE);

        handlerSeekBar.setEnabled(false);
        playIcon.setVisibility(View.INVISIBLE);

        surfaceLayout.setOnClickListener(null);

        initTrimmer();
        return true;
      }
    });

    surfaceLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        togglePlayback();
      }
    });

    rangeSeekBar.addOnRangeSeekBarListener(new RangeSeekListener()
    {
      @Override
      public void onRangeInitialized(RangeSeekBarView rangeSeekBarView, float minValue, float maxValue)
      {
        // The handle is shown only when it is still enabled, which is not the case after a player
        // error.
        if (handlerSeekBar.isEnabled())
        {
          handlerSeekBar.setVisibility(View.VISIBLE);
        }

        pausePlayback();
      }

      @Override
      public void onSeek(RangeSeekBarView rangeSeekBarView, int thumb, float value)
      {
        moveThumb(thumb, value);
      }

      @Override
      public void onRangeMoved(RangeSeekBarView rangeSeekBarView, int index, float minValue, float maxValue)
      {
        moveRange(index, minValue, maxValue);
      }

      // The handle is hidden while a range thumb is dragged and shown again on release unless the
      // player failed.
      @Override
      public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value)
      {
        pausePlayback();
        handlerSeekBar.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value)
      {
        onRangeDragEnd();
        if (handlerSeekBar.isEnabled())
        {
          handlerSeekBar.setVisibility(View.VISIBLE);
        }
      }
    });

    handlerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        onSeekBarProgress(progress, fromUser);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });

    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      @Override
      public void onPrepared(MediaPlayer mp)
      {
        onVideoPrepared(mp);
      }
    });

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer mp)
      {
        onPlaybackCompleted();
      }
    });

    minLeftSeeking.setOnClickListener(seekingClickListener);
    minRightSeeking.setOnClickListener(seekingClickListener);
    maxLeftSeeking.setOnClickListener(seekingClickListener);
    maxRightSeeking.setOnClickListener(seekingClickListener);
  }

  /**
   * Called from the polling loop; for example, with endPos 24000 a value of 24010 pauses playback
   * and arms the next play to restart from startPos.
   */
  private void onPlaybackPosition(int value)
  {
    if (videoView != null)
    {
      // stop once playback reaches the end of the selected range
      if (value >= endPos)
      {
        pausePlayback();
        resumeFromStart = true;
      }
      else if (handlerSeekBar != null)
      {
        updateProgressText(value);
      }
    }
  }


  /**
   * The handle shows the absolute position, while the label counts from startPos; with a range of
   * 6000 to 24000 and a value of 15000, the label reads "00:09 - 00:18". Positions before startPos
   * show as zero.
   */
  private void updateProgressText(int value)
  {
    int displayValue = value - startPos;
    int displayMax = endPos - startPos;
    if (displayValue < 0) displayValue = 0;

    if (totalDuration > 0)
    {
      handlerSeekBar.setProgress(value);
      playTimeText.setText(String.format(Locale.US, "%s - %s", formatTime(displayValue), formatTime(displayMax)));
    }
  }

  /**
   * Drops the milliseconds and adds an hour field only when needed: 65000 gives "01:05" and
   * 3725000 gives "1:02:05".
   */
  private String formatTime(int timeMs)
  {
    int seconds = timeMs / 1000;
    int secs = seconds % 60;
    int mins = (seconds / 60) % 60;
    int h = seconds / 3600;
    Formatter formatter = new Formatter();
    return ((h > 0) ? formatter.format(Locale.US, "%d:%02d:%02d", h, mins, secs).toString() : formatter.format(Locale.US, "%02d:%02d", mins, secs).toString());
  }

  /**
   * Acts only while playing; stopping the message-2 loop here also stops end-of-range checks until
   * the next startPlayback.
   */
  private void pausePlayback()
  {
    if (videoView != null && videoView.isPlaying())
    {
      playIcon.setVisibility(View.VISIBLE);
      handler.removeMessages(2);
      videoView.pause();
    }
  }

  private void startPlayback()
  {
    if (videoView != null)
    {
      playIcon.setVisibility(View.GONE);

      if (resumeFromStart)
      {
        resumeFromStart = false;
        videoView.seekTo(startPos);
      }

      // The first message starts the TrimHandler polling loop, which keeps itself going while the
      // video plays.
      handler.sendEmptyMessage(2);
      videoView.start();
    }
  }

  private void togglePlayback()
  {
    if (videoView != null)
    {
      if (videoView.isPlaying())
      {
        pausePlayback();
      }
      else
      {
        startPlayback();
      }
    }
  }

  /**
   * Releases the player; called from onDestroy after playback is paused.
   */
  private void stopPlayer()
  {
    if (videoView != null)
    {
      videoView.stopPlayback();
    }
  }

  private void initRangeBounds()
  {
    // A value of -1 marks an absent extra. Out-of-range values fall back to the whole video, and
    // the span is then fitted to the limits; for example, with total 60000, min 1000, start 59500
    // and end 60000, the span is 500 and start + min passes the end, so the range becomes 0 to
    // 1000.
    int start = args.getInt("ARG_START_POS", -1);
    int end = args.getInt("ARG_END_POS", -1);

    if (start < 0 || start > totalDuration) start = 0;

    if (end < 0 || end > totalDuration) end = totalDuration;

    if (end < start) end = totalDuration;

    if ((end - start) > maxDuration)
    {
      if (start + maxDuration > totalDuration)
      {
        start = 0;
      }
      end = start + maxDuration;
    }
    else if ((end - start) < minDuration)
    {
      if (start + minDuration > totalDuration)
      {
        start = 0;
      }
      end = start + minDuration;
    }

    startPos = start;
    endPos = end;

    updateProgressText(startPos);

    if (videoView != null)
      videoView.seekTo(startPos);

    // The bar is first set to a window of exactly maxDuration starting at 0 before initMaxWidth
    // runs, and only then moved to the real range.
    rangeSeekBar.setThumbValue(0, 0f);
    rangeSeekBar.setThumbValue(1, maxDuration * 100f / totalDuration);
    rangeSeekBar.initMaxWidth();
    rangeSeekBar.setThumbValue(0, startPos * 100f / totalDuration);
    rangeSeekBar.setThumbValue(1, endPos * 100f / totalDuration);
    rangeSeekBar.setVisibility(View.VISIBLE);

    if (videoView != null)
    {
      handlerSeekBar.setVisibility(View.VISIBLE);
    }

    // initialized and maxDuration are now final, so the old-design menu item can be re-evaluated.
    invalidateOptionsMenu();
  }

  private void onRangeDragEnd()
  {
    pausePlayback();
  }

  private void onPlaybackCompleted()
  {
    playIcon.setVisibility(View.VISIBLE);
    resumeFromStart = true;
  }

  /**
   * Cancels pending background and UI-thread tasks before releasing the timeline strip.
   */
  private void releaseResources()
  {
    BackgroundExecutor.cancelAll("", true);
    UiThreadExecutor.cancelAll("");

    timeLineView.release();
  }

  /**
   * Holds the activity only weakly, so a queued message does not keep a destroyed screen alive.
   * Each tick reports the position, and the tick reposts itself after 10 ms only while the video
   * is playing.
   */
  private static class TrimHandler extends Handler
  {
    private final WeakReference<VidTrimmer> trimmerRef;

    TrimHandler(VidTrimmer t)
    {
      trimmerRef = new WeakReference<>(t);
    }

    @Override
    public void handleMessage(Message msg)
    {
      VidTrimmer t = trimmerRef.get();
      if (t != null && t.videoView != null)
      {
        t.notifyPositionListeners(true);
        if (t.videoView.isPlaying())
        {
          sendEmptyMessageDelayed(2, 10L);
        }
      }
    }
  }

  /**
   * Saves the position on pause so onResume can seek back to it; a failed player (videoView null)
   * keeps the last saved value.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    pausePlayback();

    if (videoView != null)
    {
      savedPosition = videoView.getCurrentPosition();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (videoView != null)
    {
      videoView.seekTo(savedPosition);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if (progressDialog != null)
    {
      progressDialog.dismiss();
    }
  }

  /**
   * Pauses first, then dismisses any dialog, stops the player, and cancels queued work and
   * releases the timeline.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    pausePlayback();
    if (progressDialog != null)
    {
      progressDialog.dismiss();
    }
    stopPlayer();
    releaseResources();
  }
}
