/*
 * Tests call register, add rows, then launch an activity, and use idle and waitFor to drive the
 * main looper until loaders deliver. Only query reads from the tables. Rows change only through
 * add and delete(table, id), because the provider's own insert, delete and update do nothing.
 */
package com.galvolix.mediapicker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's media store for the picker tests: the `media` authority answered from an in-memory
 * SQLite table per kind (content://media/external/video|audio/media[/id]), with rows the test adds.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * create(null) opens a database that exists only in memory and lives as long as this provider.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    public static TestMediaStore register() {
        // Grants storage read first, since without it the picker holds back its pages.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers this class under the media authority, the one that MediaStore content URIs
        // use.
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        for (String table : new String[]{"video", "audio"}) {
            // Both tables share one schema, so video and audio rows have the same columns.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT,"
                    + " mime_type TEXT, date_added INTEGER, _data TEXT, date_modified INTEGER, _size INTEGER,"
                    + " duration INTEGER, resolution TEXT, artist TEXT, album_id INTEGER, album TEXT)");
        }
        return true;
    }

    /**
     * Returns the new row's id, which tests append to a MediaStore content URI. Columns not set
     * here stay null.
     */
    public long add(String table, String title, String path, long size, long duration, String artist) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", path);
        values.put("_size", size);
        values.put("duration", duration);
        values.put("artist", artist);
        // later rows are newer
        values.put("date_added", System.nanoTime());
        return db.insert(table, null, values);
    }

    /**
     * Removes the row straight from the table, not through the provider's delete, which does
     * nothing.
     */
    public void delete(String table, long id) {
        db.delete(table, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 3) {
            selection = "_id = " + Long.parseLong(segments.get(3));
        }
        return db.query(segments.get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; idling afterwards runs the
        // work those steps posted to the main looper.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (loaders finish on background threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 1000 times, 10 ms apart, which is about ten seconds, and idles between
        // checks so results posted to the main thread get applied. One final check decides.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.call()) {
            throw new AssertionError("condition not met");
        }
    }

    /**
     * Returns the first fragment of the given type in the support fragment manager, and fails the
     * test when there is none.
     */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The text of view {@code textId} in each laid-out row, top to bottom. */
    public static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, so rows scrolled off screen are
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
