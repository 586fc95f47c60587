/*
 * A dialog fragment where the user picks a file name, a folder and optional title, artist and
 * album values, then hands them back as an OutFile to an OnSaveListener. createAndShow dismisses
 * any dialog already under the same tag, stores the settings in arguments and shows the new one.
 * onCreate picks the folder (saved preference for the tag, then the argument path, then the
 * storage root) and normalises the extension and default name. onCreateView binds views and picks
 * a name not yet on disk, and onViewCreated fills the views. The folder is shown relative to the
 * storage root and turned back into a full path in confirmSave, which also saves it as a
 * preference.
 */
package com.galvolix.savefiledialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvolix.explorer.DirectoryExplorerDialog;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ExportFileDialog extends DialogFragment {

  /**
   * Public and static; onCreate re-reads it, so a value assigned before the dialog is created
   * takes effect at that dialog's onCreate.
   */
  public static File externalStorageDir = Environment.getExternalStorageDirectory();

  /**
   * Static and shared by all instances; onCreate gives it a trailing "/", which the relative
   * display and the path rebuild in confirmSave depend on.
   */
  private static String storageRootPath = externalStorageDir.getAbsolutePath();

  /**
   * Key suffix for the saved folder; the full key is dirTag plus this, e.g. dirTag "video" gives
   * "videoPREF_DIR_PATH".
   */
  private static final String PREF_DIR_PATH = "PREF_DIR_PATH";

  private static final String ARG_SAVE_DIR_TAG = "ARG_SAVE_DIR_TAG";

  private static final String ARG_SAVE_DIR_PATH = "ARG_SAVE_DIR_PATH";

  private static final String ARG_DEFAULT_PREFIX = "ARG_DEFAULT_PREFIX";

  private static final String ARG_FORMAT = "ARG_FORMAT";

  private static final String ARG_META_INFO = "ARG_META_INFO";

  private static final int DEFAULT_THEME = R.style.FsdTheme;

  private SharedPreferences prefs;

  private EditText fileNameEdit;
  private TextView formatView;
  private TextView directoryView;
  private Button changeFolderButton;
  private TextView cancelView;
  private TextView doneView;

  private LinearLayout metaInfoLayout;
  private TextView moreOptionsView;

  private EditText titleEdit;
  private EditText artistEdit;
  private EditText albumEdit;

  /**
   * From arguments; decides whether the "more options" link is shown, while the metadata fields
   * always start hidden.
   */
  private boolean showMetaInfo;

  public interface OnSaveListener {
    void onSave(OutFile file);
  }

  private OnSaveListener listener;

  private String dirTag;

  /**
   * Absolute folder path that ends with "/" once onCreate has run; the folder chooser replaces it
   * through updateDirectory.
   */
  private String saveDirPath;

  /**
   * Extension with a leading dot, e.g. ".mp4", appended to fileName when the path is built.
   */
  private String format;

  /**
   * Base name without extension; made unique on disk in onCreateView.
   */
  private String fileName;

  public static ExportFileDialog newInstance(FragmentManager manager, String saveDirPath, String dirTag, String fileNamePrefix, String extension, int theme, OnSaveListener listener) {
    // Shows the dialog at once, with metadata entry allowed.
    return createAndShow(manager, saveDirPath, dirTag, fileNamePrefix, extension, theme, true, listener);
  }

  public static ExportFileDialog createAndShow(FragmentManager manager, String saveDirPath, String dirTag, String fileNamePrefix, String extension, int theme, boolean isMetaInfoAvailable, OnSaveListener listener) {
    ExportFileDialog dialog = createInstance(saveDirPath, dirTag, fileNamePrefix, extension, theme, isMetaInfoAvailable, listener);
    // Using one fixed tag means a dialog shown this way replaces any earlier one still open.
    dismissByTag(manager, "ExportFileDialog");
    dialog.show(manager, "ExportFileDialog");
    return dialog;
  }

  private static ExportFileDialog createInstance(String saveDirPath, String dirTag, String fileNamePrefix, String extension, int theme, boolean isMetaInfoAvailable, OnSaveListener listener) {
    ExportFileDialog dialog = new ExportFileDialog();
    Bundle args = new Bundle();
    args.putString(ARG_SAVE_DIR_PATH, saveDirPath);
    args.putString(ARG_SAVE_DIR_TAG, dirTag);
    args.putString(ARG_DEFAULT_PREFIX, fileNamePrefix);
    args.putString(ARG_FORMAT, extension);
    args.putBoolean(ARG_META_INFO, isMetaInfoAvailable);
    dialog.setArguments(args);
    // The listener is held in a field, not the bundle, so a fragment recreated by the system has
    // none; confirmSave checks for null.
    dialog.setOnSaveListener(listener);
    // A theme of 0 selects DEFAULT_THEME.
    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, theme == 0 ? DEFAULT_THEME : theme);
    return dialog;
  }

  /**
   * Tries the base name first, then adds 1, 2 and so on; e.g. "clip" with ".mp4" when clip.mp4 and
   * clip1.mp4 exist becomes "clip2". Locale.ENGLISH keeps the digits ASCII.
   */
  private void generateUniqueFileName() {
    String fileName = this.fileName;

    String suffix = "";

    int i = 0;
    while (new File(saveDirPath, fileName + suffix + format).exists()) {
      suffix = String.format(Locale.ENGLISH, "%d", ++i);
    }

    this.fileName = fileName + suffix;
  }

  private static void dismissByTag(FragmentManager fm, String tag) {
    Fragment fragment = fm.findFragmentByTag(tag);
    if (fragment != null) {
      ((DialogFragment) fragment).dismiss();
      fm.beginTransaction().remove(fragment).commit();
    }
  }

  /**
   * Called when a folder is chosen; e.g. root "/sdcard/" and folder "/sdcard/Movies" become
   * "/sdcard/Movies/" and are shown as "/Movies/".
   */
  private void updateDirectory(File file) {
    saveDirPath = file.getAbsolutePath();

    if (!saveDirPath.endsWith("/")) {
      saveDirPath += "/";
    }

    String path = saveDirPath;

    if (path.startsWith(storageRootPath)) {
      path = path.substring(storageRootPath.length());
      if (!path.startsWith("/")) {
        path = "/" + path;
      }
    }

    directoryView.setText(path);
  }

  private boolean ensureDirectoryExists(String path) {
    // mkdirs returns true only when it created the folder, so an existing folder passes only if it
    // is a directory and not hidden; null or empty fails.
    return !TextUtils.isEmpty(path) && (new File(path).mkdirs() || new File(path).exists() && new File(path).isDirectory() && !new File(path).isHidden());
  }

  /**
   * Runs once from onViewCreated, after onCreateView has made fileName unique, so the edit field
   * shows the unique name.
   */
  private void refreshViews() {
    String path = saveDirPath;

    if (path.startsWith(storageRootPath)) {
      path = path.substring(storageRootPath.length());
      if (!path.startsWith("/")) {
        path = "/" + path;
      }
    }

    directoryView.setText(path);
    formatView.setText(format);

    fileNameEdit.setText(fileName);

    setClickListeners();
  }

  private void setClickListeners() {
    changeFolderButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The chosen folder goes through updateDirectory, which updates both the stored path and
        // the displayed text.
        DirectoryExplorerDialog.show(getFragmentManager(), null, 0, new DirectoryExplorerDialog.FolderSelectListener() {
          @Override public void onFolderSelected(File dir) {
            updateDirectory(dir);
          }
        });
      }
    });

    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        dismiss();
      }
    });

    doneView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        confirmSave();
      }
    });
  }

  private void confirmSave() {
    fileName = fileNameEdit.getText().toString().trim();
    if (TextUtils.isEmpty(fileName)) {
      // An empty name becomes the current time in milliseconds.
      fileName = "" + new Date().getTime();
    }
    // Replaces each of \ / : * ? # " < > | with "_", e.g. "a/b:c" becomes "a_b_c".
    fileName = fileName.replaceAll("[\\\\/:*?#\"<>|]", "_");

    // Read back from the view, so it keeps the leading dot onCreate added.
    format = formatView.getText().toString().toLowerCase().trim();

    // Reverses the relative display of a folder under the storage root: the leading "/" is
    // dropped because storageRootPath already ends with "/". A folder elsewhere is shown in full.
    if (saveDirPath.startsWith(storageRootPath)) {
      saveDirPath = storageRootPath + directoryView.getText().toString().substring(1);
    }
    if (!saveDirPath.endsWith("/")) {
      saveDirPath += "/";
    }

    // Saved under the tag's key so the next dialog with the same dirTag opens in this folder;
    // commit writes synchronously.
    prefs.edit().putString(dirTag + PREF_DIR_PATH, saveDirPath).commit();

    // Arguments are the full path, the three metadata fields (read even if their section stayed
    // hidden) and the name with extension.
    final OutFile file = new OutFile(saveDirPath + fileName + format
                                     , titleEdit.getText().toString()
                                     , artistEdit.getText().toString()
                                     , albumEdit.getText().toString()
                                     , fileName + format);

    if (listener != null) listener.onSave(file);

    dismiss();
  }

  public void setOnSaveListener(OnSaveListener listener) {
    this.listener = listener;
  }

  /**
   * Does nothing when the fragment is not attached, e.g. after dismissByTag has removed it.
   */
  @Override public void dismiss() {
    if (isAdded()) {
      super.dismiss();
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Recomputed before the folder fallbacks below, which may use it.
    storageRootPath = externalStorageDir.getAbsolutePath();

    if (!storageRootPath.endsWith("/")) {
      storageRootPath += "/";
    }

    prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Activity.MODE_PRIVATE);

    final Bundle args = getArguments();
    dirTag = args.getString(ARG_SAVE_DIR_TAG);

    if (!TextUtils.isEmpty(saveDirPath)) {
      dirTag += "_";
    }

    // Without a saved value this is "", which ensureDirectoryExists rejects, so the argument path
    // is tried next.
    String prefDirPath = prefs.getString(dirTag + PREF_DIR_PATH, "");
    String argsDirPath = args.getString(ARG_SAVE_DIR_PATH);

    if (ensureDirectoryExists(prefDirPath)) {
      saveDirPath = new File(prefDirPath).getAbsolutePath();
    } else if (argsDirPath != null && ensureDirectoryExists(argsDirPath)) {
      saveDirPath = new File(argsDirPath).getAbsolutePath();
    } else {
      saveDirPath = storageRootPath;
    }

    String extension = args.getString(ARG_FORMAT);

    // A null or blank extension throws, and so does one of a single character such as "."; "MP4"
    // becomes ".mp4" below.
    if (extension == null || TextUtils.isEmpty(extension.trim())) {
      throw new IllegalArgumentException("Format should not be null");
    }

    if (extension.length() <= 1) {
      throw new IllegalArgumentException("Invalid format");
    }

    format = extension.toLowerCase();

    fileName = args.getString(ARG_DEFAULT_PREFIX);

    if (TextUtils.isEmpty(fileName)) {
      fileName = "" + new Date().getTime();
    }

    if (!saveDirPath.endsWith("/")) {
      saveDirPath += "/";
    }

    if (!format.startsWith(".")) {
      format = "." + format;
    }

    fileName = fileName.replaceAll("[\\\\/:*?#\"<>|]", "_");

    showMetaInfo = args.getBoolean(ARG_META_INFO);
  }

  /**
   * Asks for a window without a title, matching the no-title style set in createInstance.
   */
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }
    return dialog;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.fsd_export_file, container, false);

    fileNameEdit = (EditText) contentView.findViewById(R.id.file_name);
    formatView = (TextView) contentView.findViewById(R.id.format);
    directoryView = (TextView) contentView.findViewById(R.id.directory);
    changeFolderButton = (Button) contentView.findViewById(R.id.change_folder);
    cancelView = (TextView) contentView.findViewById(R.id.cancel_action);
    doneView = (TextView) contentView.findViewById(R.id.done_action);
    metaInfoLayout = (LinearLayout) contentView.findViewById(R.id.meta_info);
    moreOptionsView = (TextView) contentView.findViewById(R.id.more_options);

    albumEdit = (EditText) contentView.findViewById(R.id.ed_album);
    artistEdit = (EditText) contentView.findViewById(R.id.ed_artist);
    titleEdit = (EditText) contentView.findViewById(R.id.ed_title);

    // The link reveals the metadata fields and then hides itself.
    moreOptionsView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        metaInfoLayout.setVisibility(View.VISIBLE);
        moreOptionsView.setVisibility(View.GONE);
      }
    });

    metaInfoLayout.setVisibility(View.GONE);
    moreOptionsView.setVisibility(showMetaInfo ? View.VISIBLE : View.GONE);
    // Runs here, before onViewCreated puts fileName into the edit field.
    generateUniqueFileName();

    return contentView;
  }

  @Override public void onStart() {
    super.onStart();

    Window window = getDialog().getWindow();
    if (window != null) {
      // The window resizes for the keyboard, which starts hidden.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                              WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    refreshViews();
  }
}
