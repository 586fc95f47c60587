/*
 * Fills the view with a row of square video frames, each as tall as the view. When the width
 * changes and a video is set, a job on BackgroundExecutor reads evenly spaced frames with
 * MediaMetadataRetriever, then hands the list to the UI thread through UiThreadExecutor, where it
 * replaces frames and redraws. setVideo must come before the view gets its width, since only a
 * width change starts a load.
 */
package com.telbelix.boresh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.telbelix.boresh.utils.BackgroundExecutor;
import com.telbelix.boresh.utils.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of square frames of the video, as many as fill the width, taken in the background once
 * the view has its size.
 */
public class TimeLineView extends View {

    private static final String TAG = TimeLineView.class.getSimpleName();

    private Uri videoUri;
    private List<Bitmap> frames;

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideo(Uri uri) {
        videoUri = uri;
    }

    /**
     * Drops the frames. The jobs themselves are cancelled through BackgroundExecutor and UiThreadExecutor.
     */
    public void release() {
        frames = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w != oldW && videoUri != null) {
            loadFrames(videoUri, w, h);
        }
    }

    private void loadFrames(final Uri uri, final int viewWidth, final int frameSize) {
        BackgroundExecutor.execute("", new Runnable() {
            @Override
            public void run() {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(getContext(), uri);
                    // The duration key gives milliseconds and getFrameAtTime takes microseconds,
                    // hence the factor 1000.
                    long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                    // Enough frames to cover the width, the last possibly cut off: width 1000 with
                    // height 120 gives ceil(8.33) = 9.
                    int count = (int) Math.ceil((float) viewWidth / frameSize);
                    final List<Bitmap> list = new ArrayList<>();
                    // Frame i is taken at i/count of the duration, so 9 frames of a 9 s video come
                    // from 0, 1, ..., 8 s; OPTION_CLOSEST_SYNC takes the nearest sync frame, which
                    // can differ from that time.
                    for (int i = 0; i < count; i++) {
                        // A frame the retriever cannot give leaves a gap.
                        Bitmap frame = retriever.getFrameAtTime(i * durationUs / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        list.add(frame == null ? null : Bitmap.createScaledBitmap(frame, frameSize, frameSize, false));
                    }
                    retriever.release();
                    UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            // Assigned on the UI thread, so onDraw never sees a list still being
                            // filled.
                            frames = list;
                            invalidate();
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as an absent duration that parseLong rejects, leaves the
                    // strip as it was.
                    Log.e(TAG, "Cannot take frames of " + uri, e);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frames != null) {
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i) != null) {
                    canvas.drawBitmap(frames.get(i), i * getHeight(), 0, null);
                }
            }
        }
    }
}
