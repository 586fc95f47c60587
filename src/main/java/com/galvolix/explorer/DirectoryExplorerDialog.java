/*
 * Shows a folder browser over external storage that lets the user open subfolders, go back up,
 * create new folders and return the chosen folder through FolderSelectListener. The static show
 * builds the fragment with the start path in its arguments, onCreate adopts that path when it is a
 * visible existing directory, onCreateView binds the widgets and onViewCreated wires their
 * handlers. Each navigation handler changes currentDir and then calls refreshList, which checks
 * storage permissions, updates the header and hands the visible subfolders to FolderListAdapter.
 * currentDir is the state all handlers share, and the root path is the upper bound for going back.
 */
package com.galvolix.explorer;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolix.explorer.adapter.FolderListAdapter;
import com.galvolix.mediapicker.util.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryExplorerDialog extends DialogFragment {
    /**
     * Read once when the class loads, so every instance uses the same storage path.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getPath();

    /**
     * Upper bound for navigation: isRootDirectory compares against it, back does nothing here, and
     * the upward walk in refreshList stops here.
     */
    private static final String rootDirectory = storageRoot;
    /**
     * Both are needed because the dialog lists folders and also creates them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    LinearLayout backButton;
    ListView listView;
    ImageView addFolderButton;
    ImageView backIcon;
    TextView folderNameView;
    TextView cancelButton;
    TextView selectButton;

    /**
     * Starts at the root; onCreate replaces it only with a valid start directory from the
     * arguments.
     */
    private File currentDir = new File(rootDirectory);
    private FolderListAdapter adapter;
    /**
     * Set by newInstance, replaced in onAttach when the host implements the interface, and cleared
     * in onDetach. It is not stored in the arguments, so a recreated instance gets a listener only
     * from onAttach.
     */
    private FolderSelectListener listener;

    public DirectoryExplorerDialog() {
    }

    /**
     * Creates and shows a new instance of {@link DirectoryExplorerDialog}
     *
     * @param fragmentManager {@link FragmentManager}
     * @param initDir           initial explorer dir
     * @param theme             dialog theme resId
     * @param folderListener    {@link FolderSelectListener}
     * @return                  new {@link DirectoryExplorerDialog}
     */
    public static DirectoryExplorerDialog show(FragmentManager fragmentManager,
                                               String initDir,
                                               int theme,
                                               FolderSelectListener folderListener) {
        // Fails fast, since show and the tag lookup both need a manager.
        if (fragmentManager == null) {
            throw new IllegalArgumentException("fragmentManager should not be null");
        }

        DirectoryExplorerDialog dialog = newInstance(initDir, theme, folderListener);

        // Dismisses and removes any instance already under the same tag before showing, so only
        // one explorer is on screen at a time.
        removeFragmentByTag(fragmentManager, "ExplorerDialog");

        dialog.show(fragmentManager, "ExplorerDialog");

        return dialog;
    }

    private static DirectoryExplorerDialog newInstance(String initDir,
                                                       int theme,
                                                       FolderSelectListener folderListener) {
        DirectoryExplorerDialog fragment = new DirectoryExplorerDialog();

        Bundle args = new Bundle();
        args.putString("ARGS_INIT_DIRECTORY", initDir);
        fragment.setArguments(args);
        fragment.setListener(folderListener);

        // A theme of 0 falls back to R.style.DsdTheme.
        fragment.setStyle(STYLE_NO_TITLE, theme == 0 ? R.style.DsdTheme : theme);

        return fragment;
    }

    /**
     * The cast assumes whatever sits under this tag is a DialogFragment.
     */
    private static void removeFragmentByTag(FragmentManager fragmentManager, String tag) {
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            ((DialogFragment) prev).dismiss();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(prev).commit();
        }
    }

    /**
     * An empty name returns silently. A name with a reserved character shows a toast. An existing
     * visible folder is simply opened, and otherwise mkdirs creates it along with any missing
     * parents. For example, "Photos" typed in /sdcard/DCIM gives /sdcard/DCIM/Photos, and the list
     * then shows that folder's contents.
     */
    private void createFolder(String folderName) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        if (TextUtils.isEmpty(folderName))
            return;

        if (!isValidFolderName(folderName)) {
            toast.setText(getActivity().getString(R.string.dsd_invalid_folder_name));
            toast.show();
            return;
        }

        File folder = new File(currentDir, folderName);
        // An existing hidden folder or a plain file with this name falls through to mkdirs, which
        // returns false for an existing path, so the "not created" toast appears.
        if (folder.exists() && folder.isDirectory() && !folder.isHidden()) {
            currentDir = folder;
            refreshList();
        } else {
            if (folder.mkdirs()) {
                currentDir = folder;
                refreshList();
            } else {
                toast.setText(getActivity().getString(R.string.dsd_folder_not_created));
                toast.show();
            }
        }
    }

    /**
     * Returns true for an empty name; createFolder filters empty names out before calling. "a/b"
     * is rejected because it contains "/".
     */
    private boolean isValidFolderName(String folderName) {
        if (!TextUtils.isEmpty(folderName)) {
            String[] reserved = new String[]{"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
            for (String c : reserved) {
                if (folderName.contains(c))
                    return false;
            }
        }
        return true;
    }

    private void setupViews() {
        // Starts with a null list, so getCount is 0 until refreshList supplies items.
        adapter = new FolderListAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.parseColor("#d7d3d3")));
        listView.setDividerHeight(1);
        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // itemClickListener is a field initialiser, so it is already set when this runs even
        // though it is declared at the end of the class.
        listView.setOnItemClickListener(itemClickListener);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the root this click does nothing; closing from the root happens in
                // handleBack.
                if (!isRootDirectory()) {
                    File parentFile = currentDir.getParentFile();
                    if (parentFile != null) {
                        currentDir = parentFile;
                        refreshList();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null if neither newInstance nor the host supplied one; the
                // dialog still closes.
                if (listener != null)
                    listener.onFolderSelected(currentDir);
                dismiss();
            }
        });

        addFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateFolderDialog();
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Acts only on key-up and returns true so the dialog's own back handling does not
                // close it; back therefore climbs a level first.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    handleBack();
                    return true;
                }
                return false;
            }
        });

        // First listing. It may be postponed until permission is granted.
        refreshList();
    }

    private void refreshList() {
        // Without permission a request is started and nothing is listed;
        // onRequestPermissionsResult calls refreshList again after a grant.
        if (!checkPermissions())
            return;

        java.util.List<File> items = new ArrayList<>();
        if (isRootDirectory()) {
            // At the root the back row stays clickable but does nothing, so its icon is hidden and
            // its click sound muted.
            backIcon.setVisibility(View.GONE);
            backButton.setSoundEffectsEnabled(false);
        } else {
            backIcon.setVisibility(View.VISIBLE);
            backButton.setSoundEffectsEnabled(true);
        }

        folderNameView.setText(currentDir.getName());

        if (!currentDir.exists() || !currentDir.isDirectory()) {
            // A missing current directory, such as an absent storage root, is created so that it
            // can be listed.
            currentDir.mkdirs();
        }

        File[] files = currentDir.listFiles();
        // listFiles returns null when the path cannot be listed as a directory. Below the root the
        // loop climbs toward the root and the list is rebuilt from there; a root that cannot be
        // listed shows no folders.
        if (files == null && !isRootDirectory()) {
            // Walk up until a usable directory or the root is reached
            while ((!currentDir.exists() || !currentDir.isDirectory() || currentDir.isHidden()
                    || currentDir.listFiles() == null) && !isRootDirectory()) {
                currentDir = currentDir.getParentFile();
                // getParentFile returns null above a top-level path; the root is used in that
                // case.
                if (currentDir == null) {
                    currentDir = new File(rootDirectory);
                }
            }
            // The recursive call ends: the loop stops at a listable directory or at the root, and
            // a null listing at the root skips this branch.
            refreshList();
            return;
        }

        if (files == null) {
            files = new File[0];
        }

        for (File file : files) {
            // Only visible directories are listed. Files and hidden entries are skipped.
            if (file.isDirectory() && !file.isHidden()) {
                items.add(file);
            }
        }

        // Replaces the adapter's list and notifies the ListView.
        adapter.setItems(items);
    }

    private boolean isRootDirectory() {
        // File drops a trailing separator, so "/sdcard/" and "/sdcard" compare equal.
        return currentDir.getPath().equals(new File(rootDirectory).getPath());
    }

    private void showCreateFolderDialog() {
        final EditText input = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dsd_create_folder_edittext, null, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Background tinting needs API 21 or later, so older devices keep the default look.
            input.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.color.dsd_ColorAccent));
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DsdTheme)
                .setView(input)
                .setTitle(getActivity().getString(R.string.dsd_folder_name))
                .setPositiveButton(R.string.dsd_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Trimming turns "  Music " into "Music"; input made only of spaces
                        // becomes empty, and createFolder ignores it.
                        String folderName = input.getText().toString().trim();
                        createFolder(folderName);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Done key bypasses the positive button, so it creates the folder and
                // dismisses the prompt itself.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String folderName = input.getText().toString().trim();
                    createFolder(folderName);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // Opens the keyboard with the prompt and keeps the layout from resizing around it.
        android.view.Window window = dialog.getWindow();
        if (window != null)
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        dialog.show();
    }

    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    boolean checkPermissions() {
        if (!PermissionUtils.hasPermissions(getActivity(), PERMISSIONS)) {
            // Request code 1 must match the case handled in onRequestPermissionsResult.
            PermissionUtils.requestPermissions(this, PERMISSIONS, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Below the root, this reuses the back row's click handler to go up one level; at the root it
     * closes the dialog.
     */
    public void handleBack() {
        if (!isRootDirectory()) {
            backButton.callOnClick();
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Calls made while the fragment is not added, such as a late button tap or a permission
        // denial, do nothing instead of reaching the fragment manager.
        if (this.isAdded())
            super.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host activity that implements the interface overrides the listener passed to show.
        if (context != null && context instanceof FolderSelectListener) {
            this.listener = (FolderSelectListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String initDir = bundle.getString("ARGS_INIT_DIRECTORY");
            if (!TextUtils.isEmpty(initDir)) {
                File file = new File(initDir);
                // A start path that is missing, a file or hidden is ignored, and browsing begins
                // at the root.
                if (file.exists() && file.isDirectory() && !file.isHidden()) {
                    this.currentDir = new File(initDir);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The widget fields are filled here and read by setupViews from onViewCreated, so this has
        // to run first.
        View view = inflater.inflate(R.layout.dsd_directory_explorer, container, false);
        this.backButton = (LinearLayout) view.findViewById(R.id.back);
        this.backIcon = (ImageView) view.findViewById(R.id.ic_back);
        this.folderNameView = (TextView) view.findViewById(R.id.folder_name);
        this.addFolderButton = (ImageView) view.findViewById(R.id.add_folder);
        this.listView = (ListView) view.findViewById(R.id.list);
        this.cancelButton = (TextView) view.findViewById(R.id.cancel);
        this.selectButton = (TextView) view.findViewById(R.id.select);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no selection callback reaches a host that has been detached.
        this.listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    refreshList();
                } else {
                    // Without the storage permissions nothing can be listed, so the dialog closes.
                    dismiss();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume, once the dialog window exists: width wraps the content and height fills
        // the screen.
        Window window = this.getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.setupViews();
    }

    public interface FolderSelectListener {
        void onFolderSelected(File folder);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions come from the list refreshList built, so the item is a visible directory;
            // opening it rebuilds the list from inside it.
            File folder = adapter.getItem(position);

            currentDir = folder;
            refreshList();
        }
    };
}
