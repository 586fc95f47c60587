/*
 * Robolectric tests of ExportFileDialog and one test of EllipsizingTextView. The dialog picks a
 * folder, a unique file name and optional title, artist and album, then hands an OutFile to the
 * listener. Each test empties the dialog's own static storage dir, points external storage at it,
 * and opens the dialog through show. It types into fields with type and presses buttons with
 * click, idling the main looper after each step so dismissals and callbacks run. saved collects
 * every OutFile passed on.
 */
package com.galvolix.savefiledialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportFileDialogTest {

  /**
   * A folder outside the storage root, for the full-path test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One entry per save, in order; cancel adds nothing.
   */
  private final List<OutFile> saved = new ArrayList<>();
  private final ExportFileDialog.OnSaveListener listener = new ExportFileDialog.OnSaveListener() {
    @Override public void onSave(OutFile file) { saved.add(file); }
  };
  private Activity host;
  private File root;

  @Before public void setUp() {
    // The dialogs read external storage into static fields once; the host's storage follows them.
    root = ExportFileDialog.externalStorageDir;
    // The same static dir is reused across tests, so this empties what earlier tests left there
    // and recreates the folder.
    clear(root);
    ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    host = Robolectric.buildActivity(Activity.class).setup().get();
    shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /**
   * Deletes depth-first, so children go before their folder; listFiles is null for a plain file or
   * a missing path. The final mkdirs puts the top folder back after its contents are gone.
   */
  static void clear(File dir) {
    File[] files = dir.listFiles();
    if (files != null) for (File f : files) { clear(f); f.delete(); }
    dir.mkdirs();
  }

  private ExportFileDialog show(String dir, String tag, String prefix) {
    // Every dialog here saves with the "mp4" extension.
    ExportFileDialog dialog = ExportFileDialog.newInstance(host.getFragmentManager(), dir, tag, prefix, "mp4", 0, listener);
    shadowOf(Looper.getMainLooper()).idle();
    return dialog;
  }

  private static String text(ExportFileDialog dialog, int id) {
    return ((TextView) dialog.getView().findViewById(id)).getText().toString();
  }

  private static void type(ExportFileDialog dialog, int id, String s) {
    ((EditText) dialog.getView().findViewById(id)).setText(s);
  }

  private static void click(ExportFileDialog dialog, int id) {
    dialog.getView().findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void doneHandsAnOutFileWithAUniqueNameTheFolderAndTheMetadata() throws Exception {
    File videos = new File(root, "Videos");
    videos.mkdirs();
    // clip.mp4 already exists, so the offered name steps on to clip1.
    new File(videos, "clip.mp4").createNewFile();
    ExportFileDialog dialog = show(videos.getPath(), "main", "clip");

    assertEquals("clip1", text(dialog, R.id.file_name));
    assertEquals(".mp4", text(dialog, R.id.format));
    // A folder under the storage root is shown relative to it, with a slash at both ends.
    assertEquals("/Videos/", text(dialog, R.id.directory));
    View meta = dialog.getView().findViewById(R.id.meta_info);
    assertEquals(View.GONE, meta.getVisibility());
    // More options reveals the metadata fields and hides its own button.
    click(dialog, R.id.more_options);
    assertEquals(View.VISIBLE, meta.getVisibility());
    assertEquals(View.GONE, dialog.getView().findViewById(R.id.more_options).getVisibility());

    type(dialog, R.id.ed_title, "T");
    type(dialog, R.id.ed_artist, "Ar");
    type(dialog, R.id.ed_album, "Al");
    click(dialog, R.id.done_action);

    assertEquals(1, saved.size());
    OutFile out = saved.get(0);
    assertEquals(new File(videos, "clip1.mp4").getPath(), out.path);
    assertEquals("clip1.mp4", out.name);
    assertEquals("T", out.title);
    assertEquals("Ar", out.artist);
    assertEquals("Al", out.album);
    // Done also closes the dialog.
    assertFalse(dialog.isAdded());
  }

  @Test public void anEmptyNameBecomesATimeStampAndForbiddenCharactersBecomeUnderscores() {
    // Forbidden characters in the prefix are already replaced in the offered name.
    ExportFileDialog dialog = show(root.getPath(), "main", "a/b?c");
    assertEquals("a_b_c", text(dialog, R.id.file_name));
    assertEquals("/", text(dialog, R.id.directory));
    type(dialog, R.id.file_name, "x:y*z");
    click(dialog, R.id.done_action);
    assertEquals(new File(root, "x_y_z.mp4").getPath(), saved.get(0).path);

    dialog = show(root.getPath(), "main", "clip");
    // A blank name becomes thirteen digits plus the extension.
    type(dialog, R.id.file_name, "  ");
    click(dialog, R.id.done_action);
    assertTrue(saved.get(1).name, saved.get(1).name.matches("\\d{13}\\.mp4"));
  }

  @Test public void theFolderIsRememberedPerTagAndCancelHandsNothing() {
    File first = new File(root, "First");
    File second = new File(root, "Second");
    click(show(first.getPath(), "main", "clip"), R.id.done_action);
    assertTrue(first.isDirectory());

    ExportFileDialog dialog = show(second.getPath(), "main", "clip");
    // The tag "main" remembers First from the earlier save and ignores the Second passed in.
    assertEquals("/First/", text(dialog, R.id.directory));
    click(dialog, R.id.cancel_action);
    assertEquals(1, saved.size());
    assertFalse(dialog.isAdded());
    // Cancel removes the dialog, tagged "ExportFileDialog", from the fragment manager.
    assertNull(host.getFragmentManager().findFragmentByTag("ExportFileDialog"));

    // Another tag has no remembered folder, so it shows the folder passed in.
    assertEquals("/Second/", text(show(second.getPath(), "other", "clip"), R.id.directory));
  }

  @Test public void aFolderOutsideTheStorageRootIsShownAndSavedInFull() throws Exception {
    File card = tmp.newFolder("card");
    ExportFileDialog dialog = show(card.getPath(), "card", "clip");
    // Outside the storage root the path is shown whole, with a trailing slash.
    assertEquals(card.getPath() + "/", text(dialog, R.id.directory));
    click(dialog, R.id.done_action);
    assertEquals(new File(card, "clip.mp4").getPath(), saved.get(0).path);
  }

  @Test public void aLayoutsMaxLinesShortensTheText() {
    // The attribute set supplies maxLines 2, as a layout file would.
    EllipsizingTextView view = new EllipsizingTextView(host,
        Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "2").build());
    // each line of the text is a line of the layout
    view.setText("first line\nsecond line\nthird line");
    view.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
    view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, 200, view.getMeasuredHeight());
    // The text is checked after a full measure, layout and draw pass at 200 px wide: the third
    // line is dropped and "..." ends the second.
    view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    assertEquals("first line\nsecond line...", view.getText().toString());
  }
}
