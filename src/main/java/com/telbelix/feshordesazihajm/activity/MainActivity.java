/*
 * Lets the user open a video, preview and trim it, and set a quality percentage, output frame size
 * and encoder preset, then builds an ffmpeg command and hands it to ConverterActivity. onCreate
 * either loads the video URI from its intent or opens the media picker and finishes. loadVideo
 * reads file info asynchronously, and onVideoLoaded then fills the fields `video` and
 * `sourceBitrate`, the frame size list and the player. The seek bar, the frame spinner and trim
 * results all call updateBitrateEstimate, which writes outputBitrate. buildCommand later reads
 * outputBitrate along with the player's trim range, so the estimate must run before a conversion
 * starts.
 */
package com.telbelix.feshordesazihajm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.media.file.util.MediaFileUtils;
import com.galvolix.envideoview.EnVideoView;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.MediaInfo;
import com.galvolix.fmpegmediaconverter.media.MediaHelper;
import com.galvolix.fmpegmediaconverter.util.Logger;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.compressor.videoeditorapps.R;
import com.telbelix.boresh.VidTrimmer;
import com.telbelix.feshordesazihajm.model.Video;
import com.telbelix.feshordesazihajm.util.MathUtil;
import com.telbelix.feshordesazihajm.util.MediaUtil;
import com.telbelix.feshordesazihajm.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity {
	
	/**
	 * Candidate output sizes for the side that populateFrameSizes compares: width for portrait
	 * videos, height otherwise. Only values below that side become spinner entries.
	 */
	private static final int[] resolutions = new int[]{1080, 720, 648, 576, 504, 480, 405, 360, 288, 270, 180, 144};
	
	/**
	 * Sorted ascending, because buildCommand raises an amr_nb audio rate to the first entry that
	 * is not below it.
	 */
	private static final float[] amrBitrates = new float[]{4.75f, 5.15f, 5.9f, 6.7f, 7.4f, 7.95f, 10.2f, 12.2f};
	
	/**
	 * Indexed by the position of the selected label within arr_compressing_speed, so that array
	 * must list its labels in this same order. resetState selects index 2, "medium".
	 */
	private static final String[] compressSpeeds = new String[]{"veryfast", "fast", "medium", "slow", "veryslow"};
	
	@BindView(R.id.encode)
	LinearLayout mConvert;
	
	@BindView(R.id.quality_v)
	AppCompatSeekBar mSeekBar;
	
	@BindView(R.id.progress_percent_min)
	TextView mMinProgressPercent;
	
	@BindView(R.id.progress_percent)
	TextView mProgressPercent;
	
	@BindView(R.id.progress_percent_max)
	TextView mMaxProgressPercent;
	
	@BindView(R.id.video_player)
	EnVideoView mEnViewView;
	
	@BindView(R.id.play_icon)
	ImageView mPlayIcon;
	
	@BindView(R.id.bitrate_txt)
	TextView mBitrateTxt;
	
	@BindView(R.id.est_file_size)
	TextView mEstFileSizeTxt;
	
	@BindView(R.id.frame_spinner)
	AppCompatSpinner mFrameSpinner;
	
	@BindView(R.id.compress_speed_spinner)
	AppCompatSpinner mCompressSpeedSpinner;
	
	/**
	 * Holds the single dialog opened by showDialog, so that a new dialog, onStop or onDestroy can
	 * dismiss it.
	 */
	private AlertDialog alertDialog;
	
	/**
	 * Playback position in ms that onResume seeks to. It is kept at 200 ms or more whenever the
	 * video is longer than that.
	 */
	private int resumePosition;
	
	private Video video;
	
	/**
	 * Average kbps of the whole source file, taken from its size and duration. A value of 0 means
	 * no video has been loaded yet.
	 */
	private int sourceBitrate;
	/**
	 * Target total kbps set by updateBitrateEstimate. buildCommand splits it between video and
	 * audio.
	 */
	private int outputBitrate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ButterKnife.bind(this);
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateBitrateEstimate();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
			}
		});
		
		// Progress runs from 0 to 80, and updateBitrateEstimate turns it into a quality of 100 -
		// progress, which ranges from 100 down to 20 percent.
		mSeekBar.setMax(80);
		mSeekBar.setProgress(0);
		
		mConvert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConvertClicked();
			}
		});
		
		mFrameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateBitrateEstimate();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		
		findViewById(R.id.thumb_container).setSoundEffectsEnabled(false);
		// A tap plays the loaded video full screen. Before loading finishes, `video` is null and
		// the tap does nothing.
		findViewById(R.id.thumb_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (video != null) {
					VideoPlayer.start(MainActivity.this, video.getPath(), video.getTitle());
				}
			}
		});
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, android.R.id.text1, getResources().getStringArray(R.array.arr_compressing_speed));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mCompressSpeedSpinner.setAdapter(adapter);
		
		mEnViewView.setOnTrimClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The player is paused before trimming. The result comes back under request code
				// 103 and is handled in onActivityResult.
				mEnViewView.pause();
				Intent intent = VidTrimmer.createIntent(MainActivity.this,
						video.getPath(), mEnViewView.getTotalDuration(), 1000,
						(int) video.getDuration(), mEnViewView.getStartPosition(),
						mEnViewView.getEndPosition(), getString(R.string.cut_save), video.getTitle());
				startActivityForResult(intent, 103);
			}
		});
		// The convert button stays disabled and the labels show placeholders until onVideoLoaded
		// runs.
		resetState();
		
		// With ARG_RETURN_DATA set, the intent's data URI is loaded directly. Otherwise the picker
		// is started with this class as its target, and this instance finishes.
		if (getIntent().getBooleanExtra("ARG_RETURN_DATA", false)) {
			loadVideo(getIntent().getDataString());
		}
		
		else {
			openMediaPicker();
			finish();
		}
	}
	
	/**
	 * Scales a bit rate from one video size and frame rate to another.
	 *
	 * @param originalBitrate kbps
	 * @param originalFrameRate fps
	 * @param targetFrameRate fps
	 *
	 */
	private int scaleBitrate(float originalBitrate, float originalFrameRate, float targetFrameRate, String originalSize, String targetSize) {
		// A bitrate of 0 or less yields 0.
		if (originalBitrate <= 0)
			return 0;
		
		Point originalPoint = parseResolution(originalSize);
		Point targetPoint = parseResolution(targetSize);
		
		// If either size fails to parse, or either frame rate is not positive, the original rate
		// is returned rounded.
		if (originalPoint == null || targetPoint == null || targetFrameRate <= 0 || originalFrameRate <= 0) {
			return Math.round(originalBitrate);
		}
		
		if (originalPoint.equals(targetPoint) && targetFrameRate == originalFrameRate) {
			return Math.round(originalBitrate);
		}
		
		// The rate scales with the pixel ratio raised to 0.75 and linearly with frame rate. For
		// example, 3000 kbps at 1920x1080 scaled to 1280x720 at 30 fps both ways gives 0.444^0.75
		// ≈ 0.544, which is about 1633 kbps.
		return (int) Math.round((Math.pow((float) targetPoint.x * targetPoint.y / ((float) originalPoint.x * originalPoint.y), 0.75f) * originalBitrate / originalFrameRate) * targetFrameRate);
	}
	
	/**
	 * Shrinks the point in place so its longer side is at most maxSize, keeping the aspect ratio.
	 * For example, 3840x2160 with 1920 becomes 1920x1080. Null points, points with a non-positive
	 * side, and points already small enough are left unchanged.
	 */
	private void clampSize(Point point, int maxSize) {
		if (point == null || point.x <= 0 || point.y <= 0)
			return;
		
		double aspectRatio = (double) point.x / point.y;
		
		if (aspectRatio >= 1 && point.x > maxSize) {
			point.x = maxSize;
			point.y = (int) ((1 / aspectRatio) * maxSize);
		}
		else if (aspectRatio <= 1 && point.y > maxSize) {
			point.y = maxSize;
			point.x = (int) (aspectRatio * maxSize);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 finishes the activity on a cancelled or empty result. Otherwise it resets
		// state and loads the returned video.
		if (requestCode == 101) {
			if (resultCode != RESULT_OK || data == null || data.getData() == null) finish();
			else {
				resetState();
				loadVideo(data.getDataString());
			}
		}
		
		else if (requestCode == 102) {
			finish();
		}
		
		// Because this check starts a new if rather than an else-if, the closing else also passes
		// requests 101 and 102 to super.
		if (requestCode == 103) {
			if (resultCode == RESULT_OK && data != null) {
				int startOffset = data.getIntExtra("EXTRA_TRIM_START_POSITION", -1);
				int clipDuration = data.getIntExtra("EXTRA_TRIM_TIME", -1);
				
				// Results without extras, or trims shorter than 1000 ms, are ignored. A start of 0
				// puts the resume point at 200, and a start of 5000 keeps it at 5000.
				if (startOffset >= 0 && clipDuration >= 1000) {
					resumePosition = startOffset >= 200 ? startOffset : 200;
					// The end position is start plus length. The estimate is recomputed because
					// the trim duration drives the estimated file size.
					mEnViewView.setTrimRangeAndPrepare(startOffset, clipDuration + startOffset);
					updateBitrateEstimate();
				}
			}
		}
		
		else super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (alertDialog != null) alertDialog.dismiss();
		
		mEnViewView.stopPlayback();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.policy) {
			MediaUtil.openUrl(this, "https://play.google.com/store/apps/details?id=com.example.videoapp");
			handled = true;
		}
		else handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mEnViewView.pause();
		// The position saved here is where onResume seeks to.
		resumePosition = mEnViewView.getCurrentPosition();
		if (resumePosition < 200 && mEnViewView.getTotalDuration() > 200) resumePosition = 200;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mEnViewView.seekTo(resumePosition);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (alertDialog != null) alertDialog.dismiss();
	}
	
	/**
	 * Uses only the text before the first space and splits it on "x", after lowercasing. So
	 * "1280x720 (Device)" gives 1280x720, while null, empty, "1280", "0x720" or non-numeric text
	 * give null.
	 */
	private Point parseResolution(String resolution) {
		String size = TextUtils.isEmpty(resolution) ? "" : resolution;
		String[] splittedSpace = size.toLowerCase().split(" ");
		String pure_resolution = splittedSpace[0];
		int w = -1;
		int h = -1;
		if (pure_resolution != null) {
			String[] splitted = pure_resolution.split("x");
			if (splitted.length == 2) {
				try {
					w = Integer.parseInt(splitted[0]);
					h = Integer.parseInt(splitted[1]);
					if (!(w > 0 && h > 0)) {
						w = h = -1;
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		if (!(h > 0 && w > 0))
			return null;
		
		return new Point(w, h);
	}
	
	private String formatPercent(int percent) {
		return String.format(Locale.US, "%d%%", percent);
	}
	
	private void updateBitrateEstimate() {
		mMinProgressPercent.setText(formatPercent(20));
		mMaxProgressPercent.setText(formatPercent(100));
		
		// A progress of 10 gives (80 - 10) + 20 = 90 percent.
		int bitratePercent = (80 - mSeekBar.getProgress()) + 20;
		mProgressPercent.setText(formatPercent(bitratePercent));
		
		// sourceBitrate stays 0 until onVideoLoaded. This return therefore also keeps the lines
		// below from reading video before it is set, for example when setProgress in onCreate
		// fires the listener.
		if (sourceBitrate == 0) return;
		
		int scaledBitrate = sourceBitrate;
		
		Point frameSizePoint = parseResolution((String) mFrameSpinner.getSelectedItem());
		Point videoSizePoint = parseResolution(video.getResolution());
		// The "current" entry matches the video's own size and skips scaling, unless clampSize
		// shrank it in populateFrameSizes. A 4K source's 1920x1080 entry therefore is scaled.
		if (frameSizePoint != null && !frameSizePoint.equals(videoSizePoint)) {
			// The same value is passed as both frame rates, so only the pixel ratio changes the
			// result. If the value parses to 0 or less, sourceBitrate is returned unchanged.
			scaledBitrate = scaleBitrate(sourceBitrate, parseLeadingFloat(video.getFps()), parseLeadingFloat(video.getFps()), video.getResolution(), (String) mFrameSpinner.getSelectedItem());
		}
		
		// For example, a sourceBitrate of 2000 at 90 percent gives 1800 kbps.
		outputBitrate = (int) (scaledBitrate * (bitratePercent / 100.0f));
		
		float durationSec = (mEnViewView.getTrimDuration()) / 1000.0f;
		// kbps times seconds gives kilobits, and multiplying by 1000/8 gives bytes. For example,
		// 1800 kbps over 60 s gives 13,500,000 bytes.
		long estFileSize = (long) ((long) (outputBitrate * 1.0f * durationSec) * 1000.0f / 8.0f * 1.0f);
		Logger.info("Es. file size::", estFileSize + ", " + video.getFileSize() + ", " + outputBitrate);
		
		mBitrateTxt.setText(getString(R.string.bitrate_txt, String.format(Locale.getDefault(), "%d kb/s", outputBitrate)));
		// The size is shown only when the source codec passes isCompatibleCodec. Otherwise a
		// placeholder is shown.
		mEstFileSizeTxt.setText(getString(R.string.est_file_size, isCompatibleCodec(video.getVideoCodec()) ? MediaFileUtils.format(estFileSize) : "...."));
	}
	
	private void onConvertClicked() {
		showSaveDialog();
	}
	
	private Command buildCommand(OutFile file) {
		// The selected label's index in arr_compressing_speed picks the preset name at the same
		// index in compressSpeeds.
		String selectedPreset = compressSpeeds[Arrays.asList(getResources().getStringArray(R.array.arr_compressing_speed)).indexOf(mCompressSpeedSpinner.getSelectedItem())];
		
		Command.Builder cmd = new Command.Builder();
		
		cmd.addOption("-y");
		cmd.addOptionWithValue("-threads", "" + Runtime.getRuntime().availableProcessors());
		
		// -ss is added before -i, so it applies to the input, and only when the trim start is
		// after 0.
		if (mEnViewView.getStartPosition() > 0) {
			cmd.addOptionWithValue("-ss", MediaUtil.formatTime("HH:mm:ss.SSS", mEnViewView.getStartPosition()));
		}
		
		cmd.addOptionWithValue("-i", video.getPath());
		
		cmd.addOptionWithValue("-vcodec", "h264");
		
		final String acodec = audioCodec();
		
		float audioShare = getAudioShare();
		
		float aBitrate = 0;
		float vBitrate = outputBitrate;
		
		// The audio share of the source's total is carved out of outputBitrate, so audio plus video
		// stays at outputBitrate. For example, 1800 at 0.0625 gives ceil(112.5) = 113 for audio and
		// 1687 for video.
		if (audioShare != 0) {
			aBitrate = (float) Math.ceil(outputBitrate * audioShare);
			vBitrate -= aBitrate;
		}
		
		else if (video.getHasAudio()) {
			int audioBitrate = "aac".equalsIgnoreCase(acodec) ? 160 : 128;
			int qualityPercent = (80 - mSeekBar.getProgress());
			qualityPercent = qualityPercent + 20;
			// qualityPercent is the 20..100 percent. Below 70, the base audio rate drops 1 kbps per point
			// before MathUtil.clamp with 64 and the base. For example, aac at qualityPercent 50 gives 160 - 20
			// = 140.
			aBitrate = qualityPercent < 70 ? MathUtil.clamp(audioBitrate - (70.0f - qualityPercent), 64.0f, audioBitrate) : audioBitrate;
		}
		
		// For amr_nb, a rate is raised to the next listed value, so 6.0 becomes 6.7, and anything
		// above 12.2 becomes 12.2.
		if (aBitrate != 0) {
			if ("amr_nb".equalsIgnoreCase(acodec)) {
				boolean found = false;
				for (float amrBitrate : amrBitrates) {
					if (aBitrate <= amrBitrate) {
						aBitrate = amrBitrate;
						found = true;
						break;
					}
				}
				
				if (!found) {
					aBitrate = amrBitrates[amrBitrates.length - 1];
				}
			}
		}
		
		cmd.addOptionWithValue("-b:v", vBitrate + "k");
		Logger.info("Bitrates::", outputBitrate + ", " + aBitrate + ", " + vBitrate + ", " + audioShare);
		
		// With no audio bitrate, -an drops the audio stream entirely.
		if (aBitrate != 0) {
			cmd.addOptionWithValue("-acodec", acodec);
			cmd.addOptionWithValue("-b:a", aBitrate + "k");
			cmd.addOptionWithValue("-ar", audioSampleRate());
			cmd.addOptionWithValue("-ac", audioChannels());
		}
		else cmd.addOption("-an");
		
		Point videoSize = parseResolution(video.getResolution());
		Point frameSizePoint = parseResolution((String) mFrameSpinner.getSelectedItem());
		if (frameSizePoint != null) {
			// Odd dimensions are rounded up to the next even number, so 853 becomes 854.
			if (frameSizePoint.x % 2 != 0) frameSizePoint.x = (frameSizePoint.x / 2) * 2 + 2;
			if (frameSizePoint.y % 2 != 0) frameSizePoint.y = (frameSizePoint.y / 2) * 2 + 2;
			
			// The source is padded, centred, to the target aspect ratio and then scaled to the
			// exact frame size, with the display aspect set to the target and square pixels.
			if (!frameSizePoint.equals(videoSize)) {
				float targetAspect = frameSizePoint.x / (float) frameSizePoint.y;
				float inverseTargetAspect = (float) frameSizePoint.y / frameSizePoint.x;
				String filter;
				
				if (videoSize != null) {
					int maxVideoW;
					int maxVideoH;
					
					// For example, a 1920x1080 source (about 1.78) with a 640x480 target (about
					// 1.33) is wider than the target. It is padded to 1920x1440, then scaled to
					// 640x480.
					if ((videoSize.x / (double) videoSize.y) > targetAspect) {
						maxVideoW = videoSize.x;
						maxVideoH = (int) (inverseTargetAspect * videoSize.x);
					}
					
					else {
						maxVideoW = (int) (videoSize.y * targetAspect);
						maxVideoH = videoSize.y;
					}
					
					// The pad size never falls below the source size on either side.
					if (maxVideoH < videoSize.y) maxVideoH = videoSize.y;
					if (maxVideoW < videoSize.x) maxVideoW = videoSize.x;
					
					if (maxVideoW % 2 != 0) maxVideoW = (maxVideoW / 2) * 2 + 2;
					if (maxVideoH % 2 != 0) maxVideoH = (maxVideoH / 2) * 2 + 2;
					
					filter = "pad=" + maxVideoW + ":" + maxVideoH + ":(ow-iw)/2:(oh-ih)/2,scale=" + (frameSizePoint.x) + ":" + (frameSizePoint.y) + ",setdar=dar=" + targetAspect + ",setsar=sar=1/1";
				}
				
				else {
					// When the source size is unknown, ffmpeg works out the same padding at run
					// time from the input aspect `a`, using iw and ih.
					filter = "pad='if(gt(a," + targetAspect + "),iw,ih*" + targetAspect + ")':'if(gt(a," + targetAspect + "),iw*" + inverseTargetAspect + ",ih)':(ow-iw)/2:(oh-ih)/2,scale=" + (frameSizePoint.x) + ":" + (frameSizePoint.y) + ",setdar=dar=" + targetAspect + ",setsar=sar=1/1";
				}
				
				cmd.addOptionWithValue("-filter:v", filter);
			}
		}
		
		// -t is added only when the trim ends before the video does. The value is in seconds, so
		// 15000 ms becomes 15.0.
		if (mEnViewView.getEndPosition() < mEnViewView.getTotalDuration()) {
			cmd.addOptionWithValue("-t", "" + (double) mEnViewView.getTrimDuration() / 1000);
		}
		
		cmd.addOptionWithValue("-preset", selectedPreset);
		cmd.addOptionWithValue("-metadata", "title=" + file.title);
		cmd.addOptionWithValue("-metadata", "artist=" + file.artist);
		cmd.addOptionWithValue("-metadata", "album=" + file.album);
		
		cmd.addOptionWithValue("-strict", "experimental");
		
		// The output path is the final positional argument.
		cmd.addArgument(file.path);
		
		return cmd.build();
	}
	
	private void startConversion(OutFile file) {
		// The conversion runs under request code 102. The trim duration in ms is passed along with
		// the command and output path.
		startActivityForResult(ConverterActivity.createIntent(MainActivity.this, MainActivity.class, buildCommand(file), file.path, Math.round(Math.ceil((mEnViewView.getTrimDuration()))), getString(R.string.process_video_compressor_title), R.drawable.ic_video_compress_notification, "ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002"), 102);
	}
	
	private boolean isCompatibleCodec(String codecName) {
		// Case-insensitive substring match, so names such as "H.264 / AVC" also pass. A null name
		// fails.
		return codecName != null && (codecName.toLowerCase().trim().contains("mpeg4") || codecName.toLowerCase().trim().contains("h264") || codecName.toLowerCase().trim().contains("h.264") || codecName.toLowerCase().trim().contains("h263") || codecName.toLowerCase().trim().contains("h.263"));
	}
	
	/**
	 * Returns the audio part of video plus audio from the leading integers of the two bitrate
	 * strings. For example, "1500 kb/s" and "100 kb/s" give 100 / 1600 = 0.0625. Missing,
	 * unparsable or zero audio values give 0.
	 */
	private float getAudioShare() {
		float audioShare = 0;
		
		if (video != null) {
			String bitrate = video.getVideoBitrate();
			String audioRate = video.getAudioBitrate();
			
			if (!TextUtils.isEmpty(bitrate) && !TextUtils.isEmpty(audioRate)) {
				try {
					int vBitrate = Integer.parseInt(bitrate.trim().split(" ")[0].trim());
					int aBitrate = Integer.parseInt(audioRate.trim().split(" ")[0].trim());
					
					int total = vBitrate + aBitrate;
					
					if (aBitrate != 0) audioShare = aBitrate / (float) total;
				} catch (NumberFormatException ignored) {
				}
			}
		}
		
		return audioShare;
	}
	
	private void loadVideo(String stringPath) {
		// The info arrives through the callback, and only result[0] is read. Both failure paths
		// open a dialog that finishes the activity when it closes.
		MediaHelper.getFileInfo(this, new MediaHelper.FileInfoCallback() {
			@Override
			public void onSuccess(MediaInfo... result) {
				MediaInfo fileInfo = result[0];
				
				if (!fileInfo.isValid()) {
					showDialog(getString(R.string.read_file_failed), true);
				}
				
				else {
					video = Video.fromFfmpeg(MainActivity.this, fileInfo);
					onVideoLoaded();
				}
			}
			
			@Override
			public void onFailure() {
				showDialog(getString(R.string.read_file_failed), true);
			}
		}, stringPath);
	}
	
	/**
	 * Builds the frame spinner list. Index 0 is the video's own size clamped to 1920, marked as
	 * current. Next comes an optional size fitted to the device screen, then one size per smaller
	 * entry of resolutions, keeping the aspect ratio.
	 */
	private void populateFrameSizes() {
		if (video == null) return;
		
		boolean isPortrait = video.getOrientation() == Video.Orientation.PORTRAIT;
		
		Point currentSize = parseResolution(video.getResolution());
		
		if (currentSize == null) {
			// An unparsable resolution falls back to 854x480, swapped for portrait videos.
			currentSize = new Point();
			
			if (isPortrait) {
				currentSize.x = 480;
				currentSize.y = 854;
			}
			
			else {
				currentSize.x = 854;
				currentSize.y = 480;
			}
		}
		
		int videoHeight = currentSize.y;
		int videoWidth = currentSize.x;
		
		// For example, a 1920x1080 landscape video on a 1080-pixel-wide screen gives a ratio of
		// about 1.778 and ceil(0.5625 × 1080) = 608.
		float aspectRatio = (float) Math.max(videoWidth, videoHeight) / Math.min(videoWidth, videoHeight);
		int screenWidth = ScreenUtil.getScreenWidth(this);
		int deviceCroppedSize = (int) Math.ceil((1 / aspectRatio) * screenWidth);
		
		// the size fitted to the device screen never exceeds the video's own size
		if (deviceCroppedSize > (isPortrait ? videoWidth : videoHeight))
			deviceCroppedSize = isPortrait ? videoWidth : videoHeight;
		
		List<Integer> supportedSizes = new ArrayList<>();
		for (Integer resolution : resolutions) {
			if (isPortrait) {
				if (resolution < videoWidth)
					supportedSizes.add(resolution);
			}
			
			else {
				if (resolution < videoHeight)
					supportedSizes.add(resolution);
			}
		}
		
		List<String> frameSizes = new ArrayList<>();
		
		for (Integer size : supportedSizes) {
			if (isPortrait) {
				int width = size;
				int height = (int) (size * aspectRatio);
				
				if (width % 2 != 0) width = (width / 2) * 2 + 2;
				if (height % 2 != 0) height = (height / 2) * 2 + 2;
				
				frameSizes.add(String.format(Locale.US, "%dx%d", width, height));
			}
			
			else {
				int height = size;
				// For example, with 1920x1080, a height of 480 gives (int)(480 × 1.778) = 853,
				// which is rounded up to 854.
				int width = (int) (size * aspectRatio);
				
				if (width % 2 != 0) width = (width / 2) * 2 + 2;
				if (height % 2 != 0) height = (height / 2) * 2 + 2;
				
				frameSizes.add(String.format(Locale.US, "%dx%d", width, height));
			}
		}
		
		// This entry is added only when the fitted size is smaller than the compared side, giving
		// "1080x608" in the example above.
		if (deviceCroppedSize != (isPortrait ? videoWidth : videoHeight)) {
			frameSizes.add(0, String.format(Locale.US, "%dx%d (%s)", isPortrait ? deviceCroppedSize : screenWidth, isPortrait ? screenWidth : deviceCroppedSize, getString(R.string.device)));
		}
		
		// The default selection is index 1, the device-fitted entry, exactly when that entry was
		// added. Otherwise it is index 0, the current size.
		int croppedToDeviceSizePosition = (isPortrait ? videoWidth : videoHeight) > deviceCroppedSize ? 1 : 0;
		
		// For an exact "h263" codec name, only the current size is offered.
		if ("h263".equalsIgnoreCase(video.getVideoCodec())) {
			frameSizes.clear();
			croppedToDeviceSizePosition = 0;
		}
		
		Point currentResolution = new Point(videoWidth, videoHeight);
		clampSize(currentResolution, 1920);
		frameSizes.add(0, String.format(Locale.US, "%dx%d (%s)", currentResolution.x, currentResolution.y, getString(R.string.current)));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, android.R.id.text1, frameSizes);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mFrameSpinner.setAdapter(adapter);
		
		mFrameSpinner.setSelection(croppedToDeviceSizePosition);
	}
	
	private void onVideoLoaded() {
		setToolbarTitle(video.getTitle() + (!TextUtils.isEmpty(video.getExtension()) ? "." + video.getExtension() : ""));
		
		mConvert.setEnabled(true);
		// Bytes × 8 / 1000 gives kilobits, which is divided by seconds. For example, 15,000,000
		// bytes over 60,000 ms gives 2000 kbps.
		sourceBitrate = (int) (video.getFileSize() * 8.0f / 1000.0f / (video.getDuration() / 1000.0f));
		
		// sourceBitrate is set before this call so the listener's estimate gets past its early
		// return. Progress 10 gives 90 percent quality.
		mSeekBar.setProgress(10);
		
		populateFrameSizes();
		
		mEnViewView.setTotalDurationAndRange((int) video.getDuration(), 0, (int) video.getDuration());
		mEnViewView.setVideoPath(video.getPath());
		
		// Starts 200 ms in when the video is long enough, matching the rule in onPause.
		resumePosition = mEnViewView.getTotalDuration() > 200 ? 200 : 0 ;
		
		mEnViewView.seekTo(resumePosition);
	}
	
	private String audioCodec() {
		// Returns "" with no video and "aac" otherwise. buildCommand reads it for its audio
		// choices.
		return video == null ? "" : "aac";
	}
	
	private String audioChannels() {
		// "1" only when getChannels equals "mono", ignoring case. Otherwise "2".
		return video == null ? "2" : "mono".equalsIgnoreCase(video.getChannels()) ? "1" : "2";
	}
	
	/**
	 * The leading integer of getSampleRate is used, defaulting to 44100 when it is empty or
	 * unparsable.
	 */
	private String audioSampleRate() {
		String sampleRate = "44100";
		
		if (video != null) {
			String audioInfo = video.getSampleRate();
			if (TextUtils.isEmpty(audioInfo))
				return sampleRate;
			
			try {
				// For example, "48000 Hz" gives "48000".
				sampleRate = String.valueOf(Integer.parseInt(audioInfo.split(" ")[0].trim()));
			} catch (NumberFormatException ignored) {
			}
		}
		return sampleRate;
	}
	
	@Override
	public boolean buildOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.privacy_policy_menu, menu);
		
		return true;
	}
	
	/**
	 * Parses the text before the first space as a float, so "29.97 fps" gives 29.97. Empty or
	 * unparsable text gives 0.
	 */
	private float parseLeadingFloat(String text) {
		float value = 0f;
		
		if (!TextUtils.isEmpty(text)) {
			String token = text.toLowerCase().split(" ")[0].trim();
			
			try {
				value = Float.parseFloat(token);
			} catch (NumberFormatException ignored) {
			}
		}
		return value;
	}
	
	/**
	 * The dialog work runs through runOnUiThread. With finish true, either OK or any dismissal
	 * finishes the activity.
	 */
	private void showDialog(final String msg, final boolean finish) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissing an earlier dialog also runs that dialog's dismiss listener, which can
				// finish the activity if it was created with finish true.
				if (alertDialog != null) alertDialog.dismiss();
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.customAlert);
				alertDialogBuilder.setMessage(msg).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finish) finish();
					}
				}).setCancelable(true);
				
				alertDialog = alertDialogBuilder.create();
				
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (finish) finish();
					}
				});
				
				// The dialog is not shown while the activity is finishing.
				if (!isFinishing()) {
					alertDialog.show();
				}
			}
		});
	}
	
	private void showSaveDialog() {
		// The default name strips the last "-suffix" from the title and cuts it to 15 characters,
		// using "VID" if that leaves nothing, then appends the suffix. For example,
		// "MyLongHolidayClip2" becomes "MyLongHolidayCl" followed by the suffix.
		String savedSuffix = "-" + getString(R.string.saved_file_prefix);
		
		String nameDef = video.getTitle();
		if (nameDef.lastIndexOf(savedSuffix) >= 0) {
			nameDef = nameDef.substring(0, nameDef.lastIndexOf(savedSuffix));
		}
		
		if (nameDef.length() > 15) nameDef = nameDef.substring(0, 15);
		
		nameDef = (nameDef.isEmpty() ? "VID" : nameDef) + savedSuffix;
		
		String fileExt = outputExtension();
		// Files are saved in a VideoCompressor folder under ExportFileDialog.externalStorageDir.
		String outputPath = new File(ExportFileDialog.externalStorageDir, "/VideoCompressor").getPath();
		ExportFileDialog.newInstance(getFragmentManager(), outputPath, "", nameDef, fileExt, 0, new ExportFileDialog.OnSaveListener() {
			@Override
			public void onSave(OutFile outFile) {
				startConversion(outFile);
			}
		});
	}
	
	private String outputExtension() {
		video.getVideoCodec();
		
		// The extension is "mp4" whatever the source codec.
		return "mp4";
	}
	
	private void openMediaPicker() {
		startActivity(MediaPickActivity.createIntent(this, 0, 0, MainActivity.class, "ca-app-pub-0000000000000000/0000000001"));
	}
	
	private void resetState() {
		// Clearing `video` and disabling convert keeps the save path unreachable until the next
		// onVideoLoaded.
		video = null;
		mConvert.setEnabled(false);
		mPlayIcon.setVisibility(View.INVISIBLE);
		mBitrateTxt.setText(getString(R.string.bitrate_txt, "..."));
		mEstFileSizeTxt.setText(getString(R.string.est_file_size, "..."));
		mCompressSpeedSpinner.setSelection(2);
	}
}
