// Stand-in for aFileChooser's FileChooserActivity (com.ipaulpro.afilechooser), which the picker
// starts when no app answers its "pick a file" chooser; the library is not served. A small folder
// browser: tapping a folder opens it, ".." goes up, tapping a file returns its Uri as the result.
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends ListActivity {
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        showFolder(Environment.getExternalStorageDirectory());
    }

    private void showFolder(File folder) {
        setTitle(folder.getPath());
        entries.clear();
        List<String> names = new ArrayList<>();
        // The ".." row is this stub's own way up; the library goes back through its fragment back
        // stack.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorts by full path and keeps hidden files, whereas aFileChooser hides them and lists
            // folders before files.
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
