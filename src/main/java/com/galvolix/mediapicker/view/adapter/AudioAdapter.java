/*
 * Binds audio rows from MediaStore cursor columns: title with a file-name fallback, artist,
 * formatted duration, album art loaded by Glide, and a selection mark taken from the base
 * adapter's selection. Row taps, long taps and play-button taps are forwarded to the adapter's
 * SelectionListener with the row's current position. The listener decides what to select or play;
 * this class only shows the result.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvolix.mediapicker.R;
import com.media.file.util.MediaFileUtils;

/**
 * Cursor-backed adapter for audio rows: album art (or the placeholder), title, artist, duration
 * and a play button.
 */
public class AudioAdapter extends SelectableAdapter {
    /**
     * The album id from cursor column 3 is appended as the last path segment, e.g. album 42 gives
     * .../albumart/42.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Drawable shown while the art loads and when there is none; 0 shows nothing.
     */
    private final int placeHolder;

    /**
     * The cursor may be null until the loader delivers one; the base adapter then reports zero
     * rows.
     */
    public AudioAdapter(Context context, Cursor cursor, int placeHolder) {
        super(context, cursor);
        this.placeHolder = placeHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are built for it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mpick_audio_item, parent, false);
        return new AudioHolder(itemView);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        ((AudioHolder) holder).bind(cursor);
    }

    /**
     * Looks the child views up once per row view, so later binds only set values.
     */
    public class AudioHolder extends RecyclerView.ViewHolder {
        ImageView art;
        FrameLayout playButton;
        FrameLayout activeMark;
        TextView titleView;
        TextView artistView;
        TextView durationView;

        AudioHolder(View itemView) {
            super(itemView);
            art = (ImageView) itemView.findViewById(R.id.photo);
            playButton = (FrameLayout) itemView.findViewById(R.id.play);
            activeMark = (FrameLayout) itemView.findViewById(R.id.mpick_active);
            titleView = (TextView) itemView.findViewById(R.id.audio_title);
            artistView = (TextView) itemView.findViewById(R.id.audio_artist);
            durationView = (TextView) itemView.findViewById(R.id.audio_duration);
        }

        void bind(Cursor cursor) {
            // columns of MediaCursorLoader's audio projection
            String title = cursor.getString(0);
            String filePath = cursor.getString(1);
            // Example: an empty title with path /music/a.mp3 shows "a".
            titleView.setText(TextUtils.isEmpty(title) ? MediaFileUtils.getBaseName(filePath) : title);
            artistView.setText(cursor.getString(2));
            // Column 4 is in ms, e.g. 185000 shows "3:05".
            durationView.setText(MediaFileUtils.formatDuration(cursor.getLong(4)));
            // Column 9 is the row's MediaStore id, the same key the selection is stored under.
            // INVISIBLE keeps the mark's layout space whether it is shown or not.
            activeMark.setVisibility(isSelected(cursor.getLong(9)) ? View.VISIBLE : View.INVISIBLE);

            // Both the loading state and an album without artwork show the same placeholder
            // drawable.
            Glide.with(getContext())
                    .load(ContentUris.withAppendedId(ALBUM_ART_URI, cursor.getLong(3)))
                    .placeholder(placeHolder)
                    .error(placeHolder)
                    .into(art);

            // Listeners are set again on each bind and read getAdapterPosition only at click time,
            // so they report where the row is now, not where it was bound. The listener is fetched
            // at click time too and may be null.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectionListener listener = getListener();
                    if (listener != null) {
                        listener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SelectionListener listener = getListener();
                    // The long click is consumed only when a listener exists and returns true.
                    return listener != null && listener.onItemLongClick(itemView, getAdapterPosition());
                }
            });
            // The play button reports onIconClick, and because it takes the tap itself, the row's
            // click listener does not also fire.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectionListener listener = getListener();
                    if (listener != null) {
                        listener.onIconClick(itemView, getAdapterPosition());
                    }
                }
            });
        }
    }
}
