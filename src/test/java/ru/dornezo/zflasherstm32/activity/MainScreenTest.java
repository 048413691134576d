/*
 * Exercises the main flashing screen with one programmer attached and flashing enabled. Tests
 * choose or drop a firmware file and check the format and size badges. They open the settings and
 * chip dialogs and check what gets stored and redrawn, and they run an action against a chosen
 * STM8 chip. Each test launches a fresh activity in start and closes it in close; dialogs are
 * reached through their fragment tags after idling.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import app.flasher.AppSettings;
import app.flasher.IdRes;
import app.flasher.StringRes;
import ru.dornezo.zflasherstm32.Flasher;
import standin.UsbAdapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity a;

    @Before
    public void start() {
        // This static flag is also changed by the donation tests, so it is set here to keep a
        // value left false elsewhere from disabling flashing.
        MainActivity.flasherEnabled = true;
        UsbAdapters.attach(RuntimeEnvironment.getApplication(), 0x0483, 0x3748, true);
        a = AppRun.launch().get();
    }

    @After
    public void close() {
        AppRun.closeAll();
    }

    /**
     * Files are made in the TemporaryFolder rule, so each test gets new ones and names can repeat
     * across tests.
     */
    private File file(String name, byte[] data) throws IOException {
        File f = tmp.newFile(name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }

    /**
     * Builds Intel HEX text: an extended address record, then one 16-byte data record of 0x5A
     * bytes per 16 bytes of n (n is rounded up to a multiple of 16), then the end record. The
     * checksum is the two's complement of the record's byte sum. For at = 0 the sum is 16 + 16 ×
     * 0x5A = 0x5B0, so the record ends in 50.
     */
    private static byte[] hex(int n) {
        StringBuilder s = new StringBuilder(":020000040800F2\n");
        for (int at = 0; at < n; at += 16) {
            // With at = H·256 + L, this is 16 + H + L plus a multiple of 256, which the final &
            // 0xFF drops, so adding at whole gives the right checksum.
            int sum = 16 + (at >> 8) + at;
            s.append(String.format(":10%04X00", at & 0xFFFF));
            for (int i = 0; i < 16; i++, sum += 0x5A) s.append("5A");
            s.append(String.format("%02X\n", -sum & 0xFF));
        }
        return s.append(":00000001FF\n").toString().getBytes();
    }

    private TextView text(int id) {
        return (TextView) a.findViewById(id);
    }

    /**
     * Both badges may appear after the call that sets the file returns, so tests poll for them
     * before reading their text.
     */
    private void awaitBadges() throws InterruptedException {
        AppRun.until(() -> text(IdRes.tvFileFormat).getVisibility() == View.VISIBLE
                && text(IdRes.tvSize).getVisibility() == View.VISIBLE);
    }

    private Dialog dialog(String tag) {
        AppRun.idle();
        // Idles first so a dialog opened by a click is attached under its tag before the lookup.
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void choosingAFileSetsTheBadges() throws Exception {
        // The file is handed over by calling onActivityResult directly, with request code 0 and
        // only the data Uri set.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("fw.hex", hex(2048)))));
        awaitBadges();
        assertEquals("fw.hex", text(IdRes.etFile).getText().toString());
        assertEquals("HEX", text(IdRes.tvFileFormat).getText().toString());
        // 2048 data bytes from hex(2048) give "2KB".
        assertEquals("2KB", text(IdRes.tvSize).getText().toString());

        AppRun.click(a, IdRes.btnUpdate);
        // 40 << 10 = 40960 bytes; at this size the badge shows the donation text in place of the
        // size and keeps the limit message in its tag.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("big.bin", new byte[40 << 10]))));
        awaitBadges();
        assertEquals("BIN", text(IdRes.tvFileFormat).getText().toString());
        assertEquals(a.getString(StringRes.donation), text(IdRes.tvSize).getText().toString());
        assertEquals(a.getString(StringRes.errors_donate_limit_32), text(IdRes.tvSize).getTag());
    }

    @Test
    public void droppedImageBiggerThanTheChipWarnsAfterUpdate() throws Exception {
        a.findViewById(IdRes.rbSWIM).performClick();
        ClipData clip = ClipData.newRawUri("fw", Uri.fromFile(file("s8.bin", new byte[10 << 10])));
        View root = a.getFragmentManager().findFragmentByTag("mFragmentMain").getView();
        // A view receives the drop only if it returned true for ACTION_DRAG_STARTED, so both
        // events must be accepted. The clip carries a file Uri for a 10 << 10 = 10240-byte image.
        assertTrue(root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build()));
        assertTrue(root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build()));
        awaitBadges();
        assertEquals("10KB", text(IdRes.tvSize).getText().toString());
        // With no chip detected yet, the tag restates the size; after Auto finds STM8S103F3 in
        // SWIM mode, the same tag carries the exceeds-flash message.
        assertEquals(a.getString(StringRes.hex_file_size, "10KB"), text(IdRes.tvSize).getTag());

        AppRun.click(a, IdRes.btnAuto);
        assertEquals("STM8S103F3", text(IdRes.tvDevice).getText().toString());
        assertEquals(a.getString(StringRes.errors_fw_exceeds_flash), text(IdRes.tvSize).getTag());
    }

    @Test
    public void settingsDialogSavesAndRedraws() {
        // The static settings are seeded so the dialog opens with a non-default address and known
        // flags.
        AppSettings.rwAddress = 0x08004000;
        AppSettings.rwSize = 0;
        AppSettings.writeFlags = 8;
        assertTrue(a.findViewById(IdRes.tvDescribe).performClick());
        AlertDialog d = (AlertDialog) dialog("dialog_action_settings");
        EditText address = d.findViewById(IdRes.etAddress);
        assertEquals("0x08004000", address.getText().toString());
        // Tapping the bank label rewrites the address field to 0x08000000, and that value is the
        // one saved.
        assertTrue(d.findViewById(IdRes.tvBank1).performClick());
        assertEquals("0x08000000", address.getText().toString());
        ((EditText) d.findViewById(IdRes.etSize)).setText("2048");
        ((CheckBox) d.findViewById(IdRes.cbNoReset)).setChecked(false);
        ((CheckBox) d.findViewById(IdRes.cbErasePage)).setChecked(false);
        ((CheckBox) d.findViewById(IdRes.cbVerify)).setChecked(true);
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        AppRun.idle();

        assertEquals(0x08000000, AppSettings.rwAddress);
        assertEquals(2048, AppSettings.rwSize);
        // The seeded 8 is not kept: the saved flags are 6, as set by the three boxes just changed.
        assertEquals(6, AppSettings.writeFlags);
        String desc = text(IdRes.tvDescribe).getText().toString();
        // The size appears as eight hex digits: 2048 = 0x00000800.
        assertTrue(desc, desc.contains("0x00000800") && desc.contains(a.getString(StringRes.erase_full))
                && desc.contains(a.getString(StringRes.verify_flash_short)));
        assertFalse(desc.contains(a.getString(StringRes.no_reset_mcu_short)));
    }

    @Test
    public void stm8ChipPickedInSwimModeKeepsSwim() throws Exception {
        AppSettings.rwAddress = 0x08004000;
        AppSettings.eraseFlags = 0;
        a.findViewById(IdRes.rbSWIM).performClick();
        assertTrue(a.findViewById(IdRes.btnSelect).performClick());
        Dialog d = dialog("dialog_action_chip");
        ListView list = d.findViewById(IdRes.list);
        // In SWIM mode the chip list opens with exactly the STM8S parts.
        assertEquals(Flasher.findChips("STM8S").size(), list.getAdapter().getCount());
        ((Spinner) d.findViewById(IdRes.spnSeries)).setSelection(4);
        AppRun.idle();
        int pick = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((Flasher.ChipInfo) list.getAdapter().getItem(i)).name;
            assertTrue(name, name.startsWith("STM8L"));
            if (name.equals("STM8L052C6")) pick = i;
        }
        list.performItemClick(null, pick, pick);
        AppRun.idle();

        assertEquals("STM8L052C6", AppSettings.mcu8);
        assertEquals("STM8L052C6", text(IdRes.tvDevice).getText().toString());
        assertEquals("2KB (2048B)", text(IdRes.tvRamSize).getText().toString());
        assertEquals("256B", text(IdRes.tvEepromSize).getText().toString());
        assertEquals("32KB (32768B)", text(IdRes.tvFlashSize).getText().toString());
        // For this chip the device id row is hidden, and neither the mode nor the seeded address
        // is changed by the pick.
        assertEquals(View.GONE, a.findViewById(IdRes.trDeviceId).getVisibility());
        assertTrue(((RadioButton) a.findViewById(IdRes.rbSWIM)).isChecked());
        assertEquals(0x08004000, AppSettings.rwAddress);

        ((Spinner) a.findViewById(IdRes.spnAction)).setSelection(2);
        // Action index 2 followed by Go must report success by toast; the log page, at navigation
        // index 1, must then name the mode and the chip.
        AppRun.click(a, IdRes.btnGo);
        assertEquals(a.getString(StringRes.completed_successfully), ShadowToast.getTextOfLatestToast());
        a.getActionBar().setSelectedNavigationItem(1);
        AppRun.idle();
        String log = text(IdRes.tvLogText).getText().toString();
        assertTrue(log, log.contains("SWIM") && log.contains("MCU STM8L052C6"));
    }
}
