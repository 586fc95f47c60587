/*
 * Tests the folder picker fragment tagged "ExplorerDialog". It is opened either from the export
 * dialog's change-folder button or directly through show(). Before each test, the shared external
 * storage root is emptied, Robolectric's environment is pointed at it, and a new host activity is
 * built. Helpers read names from the list adapter, tap rows by name and drain the main looper,
 * because fragment transactions and click handlers take effect only once it runs. The tests cover
 * browsing visible folders, going back, handing the chosen folder to its caller, creating folders
 * with name checks, and the storage permission request.
 */
package com.galvolix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectoryExplorerDialogTest {

    /**
     * Both permissions are always granted or reported together, in this order, so the results
     * arrays in the permission test line up with it.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Activity host;
    private File root;

    @Before
    public void setUp() {
        // Both dialogs read external storage into static fields once; the host's storage follows them.
        root = ExportFileDialog.externalStorageDir;
        // Only the root's contents are removed, since the static field keeps pointing at the root
        // itself; listFiles returns null when the root does not exist yet, hence the guard.
        File[] files = root.listFiles();
        if (files != null) for (File f : files) deleteTree(f);
        // Recreates the root in case it was missing, so the listing and the folder creation in
        // each test have a place to work.
        root.mkdirs();
        // Points Environment at the same root the dialogs already hold, so the explorer, the save
        // dialog and the test all agree on the top folder.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Deletes children first, because File.delete fails on a directory that is not empty.
     */
    private static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File c : files) deleteTree(c);
        f.delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draining first commits any pending fragment transaction; without it, the lookup by tag would
     * return null right after a click that opens the explorer.
     */
    private DirectoryExplorerDialog explorer() {
        idle();
        return (DirectoryExplorerDialog) host.getFragmentManager().findFragmentByTag("ExplorerDialog");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Sorted, so that the assertions do not depend on the order in which the file system lists
     * folders.
     */
    private static List<String> listed(DirectoryExplorerDialog explorer) {
        ListAdapter adapter = ((ListView) explorer.getView().findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((File) adapter.getItem(i)).getName());
        Collections.sort(names);
        return names;
    }

    /**
     * Clicks every row whose file has the given name, passing no view and using the position as
     * the row id.
     */
    private static void tap(DirectoryExplorerDialog explorer, String name) {
        ListView list = (ListView) explorer.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) list.performItemClick(null, i, i);
        }
    }

    /**
     * Draining after the click lets posted work, such as closing the fragment or refreshing the
     * list, finish before the test asserts.
     */
    private static void click(DirectoryExplorerDialog explorer, int id) {
        explorer.getView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void changeFolderBrowsesVisibleFoldersAndHandsTheChosenOneToTheSaveDialog() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(STORAGE);
        new File(root, "Movies/Clips").mkdirs();
        new File(root, "Music").mkdirs();
        new File(root, ".hidden").mkdirs();
        new File(root, "file.txt").createNewFile();
        final List<OutFile> saved = new ArrayList<>();
        // The save dialog starts in the root and is asked for a file named "clip" with extension
        // "mp4"; its listener records every OutFile it hands back.
        ExportFileDialog save = ExportFileDialog.newInstance(host.getFragmentManager(), root.getPath(), "main", "clip", "mp4", 0, new ExportFileDialog.OnSaveListener() {
            @Override public void onSave(OutFile file) { saved.add(file); }
        });
        idle();
        save.getView().findViewById(R.id.change_folder).performClick();
        DirectoryExplorerDialog explorer = explorer();

        View view = explorer.getView();
        assertEquals(root.getName(), text(view, R.id.folder_name));
        // At the root there is no parent to return to, so the back icon is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.ic_back).getVisibility());
        // The hidden dot folder and the plain file are left out, and the nested Clips folder does
        // not show up until Movies is entered.
        assertEquals(List.of("Movies", "Music"), listed(explorer));
        ListView list = (ListView) view.findViewById(R.id.list);
        // Checks that a freshly built row shows the name of the adapter item at its position.
        assertEquals(((File) list.getAdapter().getItem(0)).getName(), text(list.getAdapter().getView(0, null, list), R.id.folder_name));
        // a row reused for a folder deleted since the listing keeps no name from before
        int music = ((File) list.getAdapter().getItem(0)).getName().equals("Music") ? 0 : 1;
        View row = list.getAdapter().getView(1 - music, null, list);
        deleteTree(new File(root, "Music"));
        // The reused row was last bound to the other folder; once Music is deleted, rebinding it
        // at Music's position must leave the name blank instead of the stale one.
        assertEquals("", text(list.getAdapter().getView(music, row, list), R.id.folder_name));

        // Going back while already at the root keeps the explorer at the root.
        click(explorer, R.id.back);
        assertEquals(root.getName(), text(view, R.id.folder_name));
        tap(explorer, "Movies");
        assertEquals("Movies", text(view, R.id.folder_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ic_back).getVisibility());
        assertEquals(List.of("Clips"), listed(explorer));
        // Entering Clips and then going back must return to Movies, one level at a time.
        tap(explorer, "Clips");
        click(explorer, R.id.back);
        assertEquals("Movies", text(view, R.id.folder_name));

        // Selecting closes the explorer; the save dialog then shows the chosen folder relative to
        // the root, with a slash on each side.
        click(explorer, R.id.select);
        assertFalse(explorer.isAdded());
        assertEquals("/Movies/", text(save.getView(), R.id.directory));
        save.getView().findViewById(R.id.done_action).performClick();
        // The saved path joins the chosen folder with the name and extension the save dialog was
        // opened with.
        assertEquals(new File(root, "Movies/clip.mp4").getPath(), saved.get(0).path);
    }

    /**
     * Fills the name prompt, the latest dialog, whose text field is the first child of its custom
     * frame. It confirms either with the keyboard's done action or with the positive button, so
     * both paths get exercised.
     */
    private static void createFolder(String name, boolean withDoneKey) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) prompt.findViewById(R.id.custom)).getChildAt(0);
        input.setText(name);
        if (withDoneKey) input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        else prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void createFolderRefusesInvalidNamesCreatesNewOnesAndEntersExistingOnes() {
        shadowOf(host.getApplication()).grantPermissions(STORAGE);
        new File(root, "Old").mkdirs();
        final List<File> chosen = new ArrayList<>();
        DirectoryExplorerDialog.show(host.getFragmentManager(), null, 0, new DirectoryExplorerDialog.FolderSelectListener() {
            @Override public void onFolderSelected(File folder) { chosen.add(folder); }
        });
        DirectoryExplorerDialog explorer = explorer();
        View view = explorer.getView();

        click(explorer, R.id.add_folder);
        // A name containing a slash is refused with a toast, and nothing is created.
        createFolder("a/b", false);
        assertEquals(host.getString(R.string.dsd_invalid_folder_name), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Old"), listed(explorer));

        click(explorer, R.id.add_folder);
        // A name that already exists is entered rather than refused, and here it is confirmed with
        // the done key.
        createFolder("Old", true);
        assertEquals("Old", text(view, R.id.folder_name));

        click(explorer, R.id.add_folder);
        // The surrounding spaces are trimmed, and the folder is created inside the current folder
        // (Old), which then becomes the current folder.
        createFolder(" New ", false);
        assertEquals("New", text(view, R.id.folder_name));
        assertTrue(new File(root, "Old/New").isDirectory());

        click(explorer, R.id.select);
        // The listener receives exactly the folder that was current when select was pressed.
        assertEquals(List.of(new File(root, "Old/New")), chosen);
    }

    @Test
    public void withoutStorageItAsksListsAfterTheGrantAndClosesOnDenial() {
        // No permission has been granted yet, and no listener is passed.
        DirectoryExplorerDialog.show(host.getFragmentManager(), null, 0, null);
        // The folder exists on disk, but the list must stay empty until storage access is granted.
        new File(root, "Movies").mkdirs();
        DirectoryExplorerDialog explorer = explorer();
        assertEquals(List.of(), listed(explorer));
        // The platform's permission request screen is expected to be started for the missing
        // permissions.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host).getNextStartedActivityForResult().intent.getAction());

        shadowOf(host.getApplication()).grantPermissions(STORAGE);
        // The grant is applied to the shadow application first, so that permission checks made
        // inside the callback already succeed.
        explorer.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("Movies"), listed(explorer));

        // A single denied entry is enough to close the explorer, even though the other permission
        // was granted.
        explorer.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(explorer.isAdded());
    }
}
