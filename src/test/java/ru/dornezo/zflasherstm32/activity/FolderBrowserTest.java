/*
 * Drives the folder browser end to end. It builds a small tree in the activity's cache folder and
 * opens the file selection dialog on that root. It then walks into a subfolder, back up through
 * "..", and down again to pick a file. Picking a file must close the dialog, put the name on the
 * main screen and bring up the format badge.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapter.FileEntry;
import app.flasher.IdRes;
import app.flasher.StringRes;
import ru.dornezo.zflasherstm32.dialog.FileSelectDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

    @After
    public void close() {
        AppRun.closeAll();
    }

    /**
     * Reads the order shown on screen, not the folder's order, by asking the adapter for each
     * FileEntry by position.
     */
    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            out.add(((FileEntry) a.getItem(i)).getName());
        }
        return out;
    }

    private static void pick(ListView lv, String name) {
        // The name must be in the list; its index is passed as both position and id, and idle lets
        // the navigation or selection finish before the next read.
        int i = names(lv).indexOf(name);
        lv.performItemClick(null, i, i);
        AppRun.idle();
    }

    @Test
    public void listsAFolderAndReturnsThePickedFile() throws Exception {
        MainActivity main = AppRun.launch().get();
        File root = new File(main.getCacheDir(), "fw");
        new File(root, "sub").mkdirs();
        new File(root, "Zdir").mkdir();
        for (String n : new String[]{"b.hex", "A.bin", "c.txt", "sub/fw.bin"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, n))) {
                out.write(new byte[256]);
            }
        }
        FileSelectDialog f = FileSelectDialog.newInstance(StringRes.select_hex_file, root.getPath(), false, null);
        f.show(main.getFragmentManager(), "fs");
        AppRun.idle();
        Dialog d = f.getDialog();
        ListView lv = d.findViewById(IdRes.lvFS);
        // Expected order is "..", then folders, then files, each group sorted ignoring case; plain
        // String order would put "Zdir" before "sub".
        List<String> top = Arrays.asList("..", "sub", "Zdir", "A.bin", "b.hex", "c.txt");
        assertEquals(top, names(lv));

        pick(lv, "sub");
        assertEquals(Arrays.asList("..", "fw.bin"), names(lv));
        assertEquals("sub", ((TextView) d.findViewById(IdRes.nTitle)).getText().toString());
        pick(lv, "..");
        assertEquals(top, names(lv));
        pick(lv, "sub");
        pick(lv, "fw.bin");

        assertFalse(d.isShowing());
        assertEquals("fw.bin", ((TextView) main.findViewById(IdRes.etFile)).getText().toString());
        TextView format = main.findViewById(IdRes.tvFileFormat);
        // Polled rather than asserted at once, because the badge may not show BIN yet when the
        // dialog closes.
        AppRun.until(() -> format.isShown() && "BIN".equals(format.getText().toString()));
    }
}
