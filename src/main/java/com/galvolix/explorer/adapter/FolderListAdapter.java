package com.galvolix.explorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvolix.explorer.R;

import java.io.File;
import java.util.List;

/**
 * Shows one row per folder, displaying the folder's name.
 */
public class FolderListAdapter extends BaseListAdapter<File> {
    public FolderListAdapter(Context context, List<File> items) {
        super(context, items);
    }

    @Override
    public View newView(Context context, int position, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.dsd_folder_item, parent, false);
        // bindView reads this holder, so every row must come from newView.
        view.setTag(new FolderViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, File item) {
        ((FolderViewHolder) view.getTag()).bind(item);
    }

    private class FolderViewHolder {
        TextView nameView;

        FolderViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.folder_name);
        }

        void bind(File folder) {
            // Only visible directories get their name written. Other items clear the row's text,
            // so a recycled row never shows the name of the item it held before.
            if (folder != null && !folder.isHidden() && folder.isDirectory()) {
                nameView.setText(folder.getName());
            } else {
                nameView.setText(null);
            }
        }
    }
}
