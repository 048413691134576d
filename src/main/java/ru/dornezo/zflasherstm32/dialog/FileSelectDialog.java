/*
 * Lets the user browse the file system and pick a file. The result goes to
 * MainActivity.onActivityResult with request code 0 and an Intent with action
 * "action.OPEN_DOCUMENT" and a file URI. loadDirectory refills the shared entries list and the
 * adapter and sets currentPath, which the path labels, item clicks and OK all build on. A popup
 * anchored on the navigation bar offers the app's external storage roots as jump targets. In file
 * mode a name field is shown and only OK delivers the result; otherwise tapping a file delivers it
 * at once.
 */
package ru.dornezo.zflasherstm32.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.flasher.DrawableRes;
import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapter.FileEntry;
import adapter.FileListAdapter;
import adapter.StorageAdapter;
import adapter.StorageEntry;

import ru.dornezo.zflasherstm32.activity.MainActivity;

public class FileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private View rootView=null;
    /**
     * Read from "bIsFile"; true shows the file-name field and adds the OK button.
     */
    private boolean isFileMode;

    private String currentPath=null;

    /**
     * Non-directories are ignored, leaving the listing and currentPath unchanged. Entry types: 1
     * for "..", added only when a parent exists, and 2 for directories. Files get 4 for .bin, 3
     * for .hex and 5 for .dfu, ignoring case, and 0 otherwise. When listFiles returns null only
     * ".." is kept and nothing is sorted. An existing adapter is reused.
     */
    private void loadDirectory(File path) {
        Log.d("GoTo", "Path " + path);
        if (!path.isDirectory()) return;

        entries.clear();

        if (path.getParentFile()!=null)
            entries.add(new FileEntry("..",(byte)1));

        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                int fileType=2;
                if (file.isFile()){
                    String name=file.getName().toLowerCase();
                    fileType=0;
                    if (name.endsWith(".bin")) fileType=4;
                    else if (name.endsWith(".hex")) fileType=3;
                    else if (name.endsWith(".dfu")) fileType=5;
                }
                entries.add(new FileEntry(file.getName(),(byte)fileType));
            }
            Collections.sort(entries);
        }
        ListView lv=(ListView)rootView.findViewById(IdRes.lvFS);
        FileListAdapter adapter=(FileListAdapter)lv.getAdapter();
        if (adapter==null) adapter= new FileListAdapter(getActivity());
        adapter.setEntries(entries);
        lv.setAdapter(adapter);
        currentPath = path.getAbsolutePath();

        updatePathLabels();
    }

    public static FileSelectDialog newInstance(int title, String dir, boolean isFile, String name) {
        FileSelectDialog dialog=new FileSelectDialog();
        Bundle args = new Bundle();
        args.putInt("iTitle", title);
        args.putString("sPath", dir);
        args.putBoolean("bIsFile", isFile);
        args.putString("sFileDefault", name);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Splits currentPath at the last slash. "/storage/emulated/0/Download" gives title "Download"
     * and subtitle "/storage/emulated/0"; "/sdcard" gives an empty prefix, which becomes "/".
     */
    private void updatePathLabels() {
        String fileName = currentPath;
        String filePath = "";

        if(currentPath.contains("/")) {
            fileName = currentPath.substring(currentPath.lastIndexOf('/') + 1);
            filePath = currentPath.substring(0, currentPath.lastIndexOf('/'));
        }

        if(filePath.isEmpty()) {
            filePath="/";
        }

        TextView titleView=(TextView)rootView.findViewById(IdRes.nTitle);
        TextView subtitleView=(TextView)rootView.findViewById(IdRes.nSubtitle);
        subtitleView.setText(filePath);
        titleView.setText(fileName);
    }

    /**
     * Created on each click of the navigation bar and reset to null when it is dismissed or a
     * storage root is picked.
     */
    private ListPopupWindow popupWindow         = null;

    /**
     * Adds one entry per non-null app-specific external files dir, cut before "/Android" so it
     * opens the storage root. For example, "/storage/emulated/0/Android/data/app/files" becomes
     * "/storage/emulated/0". Labels are the storage string plus a counter from 1; null dirs do not
     * use up a number.
     */
    public List getStorageEntries()
    {
        List entries = new ArrayList(4);
        int extCount=1;
        File[] storageDirs = getActivity().getExternalFilesDirs(null);
        if (storageDirs != null) {
            for (File storageDirPath : storageDirs) {
                if (storageDirPath == null) continue;
                String path = storageDirPath.getAbsolutePath();
                if(path.contains("/Android"))
                    path = path.substring(0, path.indexOf("/Android"));
                entries.add(new StorageEntry(getActivity().getString(StringRes.storage)+" "+(extCount++),
                        path,getActivity().getResources().getDrawable(DrawableRes.ic_sd_card_white)));
            }
        }

        return entries;
    }

    /**
     * Only meaningful in file mode, where the etFile field is visible.
     */
    public void setFileName(String fileName) {
        EditText fileField=(EditText)rootView.findViewById(IdRes.etFile);
        fileField.setText(fileName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("iTitle");
        isFileMode = getArguments().getBoolean("bIsFile");
        currentPath = getArguments().getString("sPath");

        // Without a given folder, browsing starts at the primary external storage.
        if (currentPath==null) currentPath = Environment.getExternalStorageDirectory().getPath();
        // "sFile" is present only after onSaveInstanceState, so a non-empty value marks a
        // recreated dialog whose "sPath" is already a folder.
        String savedFileName = getArguments().getString("sFile");
        String defaultFileName = getArguments().getString("sFileDefault");

        rootView= LayoutInflater.from(getActivity()).inflate(LayoutRes.dlg_select_folder, null);
        ListView lv=(ListView)rootView.findViewById(IdRes.lvFS);
        lv.setOnItemClickListener(this);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setDrawingCacheEnabled(false);

        final View navigationView =rootView.findViewById(IdRes.rlNavigation);
        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow = new ListPopupWindow(getActivity());
                popupWindow.setAnchorView(navigationView);

                StorageAdapter adapter = new StorageAdapter(getActivity());
                adapter.setEntries(getStorageEntries());
                popupWindow.setAdapter(adapter);
                // The popup width is the navigation bar's width minus its horizontal padding.
                popupWindow.setContentWidth(navigationView.getWidth()- navigationView.getPaddingLeft()- navigationView.getPaddingRight());
                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (parent == null) {
                            return;
                        }

                        StorageEntry entry = (StorageEntry) parent.getItemAtPosition(position);

                        if (entry == null) {
                            return;
                        }

                        loadDirectory(new File(entry.path));

                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    }
                });
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });
                popupWindow.setModal(true);
                popupWindow.show();
            }
        });

        File path = new File(currentPath);
        String default_fname=savedFileName;
        // A path that exists and is not a file, or that ends with "/", is opened as the folder
        // with the default name. Any other path counts as a file: "/x/fw.bin" opens "/x" with
        // "fw.bin" preselected, even if that file does not exist.
        if (TextUtils.isEmpty(savedFileName)){
            if ((path.exists() || currentPath.endsWith("/"))&&!path.isFile())
                default_fname=defaultFileName;
            else {
                // The path points to a file: open its folder and preselect the file
                currentPath = path.getParent();
                default_fname = path.getName();
                path=path.getParentFile();
            }
        }

        loadDirectory(path);

        if (isFileMode) {
            EditText et=((EditText)rootView.findViewById(IdRes.etFile));
            et.setVisibility(View.VISIBLE);
            et.setText(default_fname);
        }

        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(rootView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FileSelectDialog.this.dismiss();
                    }
                });
        if (isFileMode){
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText et = (EditText) rootView.findViewById(IdRes.etFile);
                    String file_name=et.getText().toString();
                    // The typed name is joined to the folder being shown, and the file need not
                    // exist.
                    Uri file_uri=Uri.fromFile(new File(FileSelectDialog.this.currentPath+"/"+file_name));
                    ((MainActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, new Intent("action.OPEN_DOCUMENT", file_uri));
                    FileSelectDialog.this.dismiss();
                }
            });
        }

        return builder.create();
    }

    /**
     * Click positions are looked up here, so this list must hold the entries, in the same order,
     * that loadDirectory gave the adapter.
     */
    public final List entries                 = new ArrayList();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry ent=(FileEntry)entries.get(position);

        File file;
        // Type 1 is the ".." entry; its parent is null at the root, so the click is then ignored.
        if (ent.getType()== 1) file=(new File(currentPath)).getParentFile();
        else file=new File(currentPath+"/"+ent.getName());

        if (file==null) return ;

        // Outside file mode a file is delivered at once; in file mode it only fills the name
        // field. Anything else goes to loadDirectory, which ignores non-directories.
        if (file.isFile()) {
            if (!isFileMode){
                Uri file_uri=Uri.fromFile(new File(file.getPath()));
                ((MainActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, new Intent("action.OPEN_DOCUMENT", file_uri));
                this.dismiss();
            } else {
                setFileName(file.getName());
            }
        } else {
            loadDirectory(file);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State goes into the arguments bundle, which onCreateDialog reads again when the dialog
        // is recreated.
        getArguments().putString("sPath",currentPath);
        if (isFileMode) {
            String fname=((EditText) rootView.findViewById(IdRes.etFile)).getText().toString();
            getArguments().putString("sFile",fname);
        }
    }
}
