/*
 * RecyclerView adapter that shows video rows from a cursor, as a list or a two-column grid, marks
 * selected rows, and passes clicks to the selection listener from its base class. Thumbnails are
 * loaded by Glide without disk cache and keyed by a signature string per id. pathToId records the
 * id each path was last bound with, and swapCursor checks the new cursor against it so that a path
 * reappearing under a new id gets a fresh signature rather than the old image. createVideoHolder
 * picks the item layout from the mode stored by setLayout, using the list layout while none has
 * been set.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.util.LinearLayoutManagerWithSmoothScroller;
import com.galvolix.mediapicker.view.widget.GridSpacingItemDecoration;
import com.media.file.util.MediaFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideoAdapter extends SelectableAdapter {
    /**
     * -1 until setLayout runs; any value other than 1 inflates the list item layout.
     */
    private int viewMode = -1;
    private GridSpacingItemDecoration spacingDecoration;
    private DividerItemDecoration divider;
    /**
     * Filled only by bind, so signaturesChanged can see only paths already shown on screen.
     */
    private Map<String, Long> pathToId = new HashMap<>();
    /**
     * An entry is created on the first bind of an id and replaced by signaturesChanged when the
     * id's path had a different id before.
     */
    private Map<Long, String> idToSignature = new HashMap<>();

    public VideoAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Check if signatures are necessary
     *
     * @param newCursor cursor with new items
     * @return true if {@code newCursor} contains videos that {@link #pathToId} contains too but with different ID that ordinary means that file replaced
     */
    private boolean signaturesChanged(Cursor newCursor) {
        // For example, if a path was bound with id 5 and the new cursor lists it with id 8, id 8
        // gets a new signature and the result is true; paths never bound, or bound with the same
        // id, change nothing.
        boolean signaturesChanged = false;
        if (newCursor != null && newCursor.getCount() > 0 && newCursor.moveToFirst()) {
            do {
                // Uses the same column indexes as bind, 9 for the id and 4 for the path.
                long id = newCursor.getLong(9);
                String filePath = newCursor.getString(4);
                if (pathToId.containsKey(filePath) && pathToId.get(filePath) != id) {
                    signaturesChanged = true;
                    // A new time-based string gives Glide a cache key that does not match any
                    // image loaded earlier.
                    idToSignature.put(id, String.valueOf(System.nanoTime()));
                }
            } while (newCursor.moveToNext());
        }

        return signaturesChanged;
    }

    private int dpToPx(int dp) {
        // For example, 10 dp on a screen with density 2.0 becomes 20 px, rounded to the nearest
        // pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()));
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The scan runs before super.swapCursor, so new signatures exist before rows from the new
        // cursor are bound. notifyDataSetChanged() is called only when some path changed its id.
        if (signaturesChanged(newCursor)) {
            notifyDataSetChanged();
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindVideoHolder((VideoHolder) holder, cursor);
    }

    /**
     * Values other than 0 or 1 and a null view are ignored. Each call builds a new layout manager,
     * removes the other mode's decoration, adds this mode's one, and sets this adapter on the view
     * again.
     */
    public void setLayout(RecyclerView recyclerView, int mode) {
        if (mode == 0 || mode == 1) {
            if (recyclerView != null) {
                viewMode = mode;

                LinearLayoutManager layoutManager;
                // mode 1 is the grid, mode 0 the list
                if (mode == 1) {
                    final int spanCount = 2;
                    layoutManager = new GridLayoutManager(getContext(), spanCount);
                    // Each decoration is built on first use and then reused on later switches to
                    // the same mode.
                    if (spacingDecoration == null) {
                        final int spacingInPixels = dpToPx(10);
                        spacingDecoration = new GridSpacingItemDecoration(spanCount, spacingInPixels, true);
                    }

                    recyclerView.removeItemDecoration(divider);
                    recyclerView.addItemDecoration(spacingDecoration);
                } else {
                    // Built from the application context, unlike the grid manager, which uses the
                    // adapter's context.
                    layoutManager = new LinearLayoutManagerWithSmoothScroller(getContext().getApplicationContext());

                    if (divider == null) {
                        divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mpick_inset_video_divider));
                    }

                    recyclerView.removeItemDecoration(spacingDecoration);
                    recyclerView.addItemDecoration(divider);
                }

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(this);
            }
        }
    }

    public void bindVideoHolder(VideoHolder holder, Cursor cursor) {
        holder.bind(cursor);
    }

    public VideoHolder createVideoHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The item layout follows viewMode at the moment a holder is made: the grid layout for 1,
        // the list layout otherwise.
        View itemView = layoutInflater.inflate(viewMode == 1 ? R.layout.mpick_grid_video_item : R.layout.mpick_video_item, parent, false);
        VideoHolder holder = new VideoHolder(itemView);
        itemView.setTag(holder);
        return holder;
    }

    public class VideoHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView playIcon;
        FrameLayout playButton;
        FrameLayout activeMark;

        TextView sizeView;
        TextView durationView;
        TextView titleView;

        View rootView;

        VideoHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            sizeView = (TextView) itemView.findViewById(R.id.video_size);
            durationView = (TextView) itemView.findViewById(R.id.video_duration);
            titleView = (TextView) itemView.findViewById(R.id.video_title);
            thumbnail = (ImageView) itemView.findViewById(R.id.photo);
            playButton = (FrameLayout) itemView.findViewById(R.id.play);
            playIcon = (ImageView) itemView.findViewById(R.id.ic_play);
            activeMark = (FrameLayout) itemView.findViewById(R.id.mpick_active);

            // An alpha of 70 out of 255 makes the duration badge background mostly see-through.
            durationView.getBackground().setAlpha(70);
        }

        void bind(final Cursor cursor) {
            // columns are read by their index in the query projection
            long id = cursor.getLong(9);
            long size = cursor.getLong(6);
            long duration = cursor.getLong(7);
            String title = cursor.getString(0);
            String filePath = cursor.getString(4);

            // An empty or null title falls back to the base name of the file path.
            title = TextUtils.isEmpty(title) ? MediaFileUtils.getBaseName(filePath) : title;

            sizeView.setText(MediaFileUtils.format(size));
            durationView.setText(MediaFileUtils.formatDuration(duration));
            titleView.setText(title);

            // INVISIBLE rather than GONE keeps the mark's space, so rows keep the same layout
            // whether selected or not.
            if (isSelected(id)) {
                activeMark.setVisibility(View.VISIBLE);
            } else {
                activeMark.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(filePath)) {
                // The signature is made once per id and kept across rebinds, so the same row
                // reuses Glide's memory cache until signaturesChanged replaces it.
                if (!idToSignature.containsKey(id)) {
                    idToSignature.put(id, String.valueOf(System.nanoTime()));
                }
                // thumbnail is loaded without disk cache, keyed by the per-id signature
                Glide.with(getContext())
                        .load(Uri.fromFile(new File(filePath)))
                        .fallback(null)
                        .error(null)
                        .placeholder(null)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(new StringSignature(idToSignature.get(id)))
                        .into(thumbnail);

                // Recorded only for rows with a path, which is what signaturesChanged later
                // compares against.
                pathToId.put(filePath, id);
            }

            rootView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener and getAdapterPosition() are read at click time, not at bind. With no
                            // listener the click does nothing.
                            SelectionListener listener = getListener();
                            if (listener != null) {
                                listener.onItemClick(rootView, getAdapterPosition());
                            }
                        }
                    }
            );

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SelectionListener listener = getListener();
                    // The long click counts as handled only when a listener exists and returns
                    // true.
                    return listener != null && listener.onItemLongClick(rootView, getAdapterPosition());
                }
            });

            playButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SelectionListener listener = getListener();
                            if (listener != null) {
                                listener.onIconClick(rootView, getAdapterPosition());
                            }
                        }
                    });

            // The play icon is re-tinted with the filter colour on every bind.
            playIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.mpick_ic_play_color_filter), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
