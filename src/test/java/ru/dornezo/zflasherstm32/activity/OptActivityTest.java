/*
 * Tests the option-byte editor. openOptions attaches a programmer, runs Update until the expected
 * chip shows, taps the options button and captures the intent it starts. editor builds OptActivity
 * from that intent, waits for its dialog to close and maps each visible field view by field name.
 * Chip memory is seeded and checked directly through Flasher.readMemory and writeMemory. This lets
 * a test change memory behind an open editor and see exactly which registers a write touched.
 */
package ru.dornezo.zflasherstm32.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.flasher.ChipDatabase;
import app.flasher.IdRes;
import ru.dornezo.zflasherstm32.Flasher;
import standin.UsbAdapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptActivityTest {
    private ActivityController<OptActivity> opt;

    @After
    public void close() {
        // Shuts a still-open editor before the shared teardown.
        if (opt != null) {
            opt.pause().stop().destroy();
        }
        AppRun.closeAll();
    }

    private Intent openOptions(int vid, int pid, String chip) throws InterruptedException {
        UsbAdapters.attach(RuntimeEnvironment.getApplication(), vid, pid, true);
        MainActivity main = AppRun.launch().get();
        AppRun.click(main, IdRes.btnUpdate);
        assertEquals(chip, ((TextView) main.findViewById(IdRes.tvDevice)).getText().toString());
        AppRun.click(main, IdRes.btnOpt);
        return shadowOf(main).getNextStartedActivity();
    }

    private Map<String, View> editor(Intent intent) throws InterruptedException {
        // Any earlier editor is destroyed, so each call reads the chip afresh; tests call this
        // again to see what was really written.
        if (opt != null) {
            opt.pause().stop().destroy();
        }
        opt = Robolectric.buildActivity(OptActivity.class, intent).setup();
        idleDialog();
        Map<String, View> views = new HashMap<>();
        collect(opt.get().findViewById(IdRes.rlRoot), views);
        return views;
    }

    /**
     * Depth-first walk: a visible view tagged with a FieldLocation is stored under its field name,
     * and its children are not searched. A hidden tagged view is skipped, but its children are
     * still searched if it is a group. When two views share a name, the one found last wins.
     */
    private static void collect(View view, Map<String, View> views) {
        if (view.getTag() instanceof ChipDatabase.FieldLocation && view.getVisibility() == View.VISIBLE) {
            views.put(((ChipDatabase.FieldLocation) view.getTag()).field.name, view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static void idleDialog() throws InterruptedException {
        // Needs a dialog to have been shown; it waits until the most recent one is no longer
        // showing.
        AppRun.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Reads one value per address. The address array is passed with one extra trailing zero slot,
     * and the call must return 0.
     */
    private static long[] read(int type, int family, long... addresses) {
        long[] values = new long[addresses.length];
        assertEquals(0, Flasher.readMemory(type, family, java.util.Arrays.copyOf(addresses, addresses.length + 1), values));
        return values;
    }

    private static void write(int type, int family, long[] addresses, long... values) {
        // Uses the same padded address array as read; values pair with addresses by position.
        assertEquals(0, Flasher.writeMemory(type, family, java.util.Arrays.copyOf(addresses, addresses.length + 1), values));
    }

    private static boolean checked(Map<String, View> views, String name) {
        return ((CheckBox) views.get(name)).isChecked();
    }

    @Test
    public void swdEditorReadsTheChipAndWritesOnlyTheToggledRegister() throws InterruptedException {
        Intent intent = openOptions(0x0483, 0x3748, "STM32F103C8");
        // All seeded addresses except 0x1FFFF802, which holds the field toggled later.
        long[] others = {0x1FFFF800L, 0x1FFFF804L, 0x1FFFF808L, 0x1FFFF80AL, 0x1FFFF80CL, 0x1FFFF80EL};
        write(0, 0, others, 0xA5, 0x340012, 0x3C, 0xFF, 0xFF, 0xFF);
        write(0, 0, new long[]{0x1FFFF802L}, 0x5A);

        Map<String, View> views = editor(intent);
        // The seeded values decide the display: 0x340012 at 0x1FFFF804 shows as Data0 0x12 and
        // Data1 0x34, and the WRP fields use the page-mask view.
        assertEquals("0xA5 - Off", ((Spinner) views.get("RDP")).getSelectedItem());
        assertFalse(checked(views, "WDG_SW"));
        assertTrue(checked(views, "nRST_STOP"));
        assertFalse(checked(views, "nRST_STDBY"));
        assertEquals("0x12", ((EditText) views.get("Data0")).getText().toString());
        assertEquals("0x34", ((EditText) views.get("Data1")).getText().toString());
        for (String wrp : new String[]{"WRP0", "WRP1", "WRP2", "WRP3"}) {
            assertEquals("PageMaskView", views.get(wrp).getClass().getSimpleName());
        }
        assertEquals("0x3C", ((TextView) views.get("WRP0")).getText().toString());
        assertEquals("0xFF", ((TextView) views.get("WRP3")).getText().toString());
        assertEquals(View.GONE, opt.get().findViewById(IdRes.spnBank).getVisibility());

        // These registers are overwritten behind the open editor, so if Write sent back the values
        // it had loaded, they would no longer read 0x11.
        write(0, 0, others, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11);
        views.get("WDG_SW").performClick();
        opt.get().findViewById(IdRes.btnWrite).performClick();
        idleDialog();
        // Toggling WDG_SW turns 0x5A into 0x5B, and no other register changes.
        assertArrayEquals(new long[]{0x5B}, read(0, 0, 0x1FFFF802L));
        assertArrayEquals(new long[]{0x11, 0x11, 0x11, 0x11, 0x11, 0x11}, read(0, 0, others));
        // A fresh editor must show the new state read back from the chip.
        assertTrue(checked(editor(intent), "WDG_SW"));
    }

    @Test
    public void wchIspOpensTheCh32EditorAndLeavesUnshownProtectionAlone() throws InterruptedException {
        Intent intent = openOptions(0x4348, 0x55e0, "CH32V203C8");
        Map<String, View> views = editor(intent);
        // IWDG_SW belongs to the OPT register; WRPR1 is shown and WRPR2 is not.
        assertEquals("OPT", ((ChipDatabase.FieldLocation) views.get("IWDG_SW").getTag()).register.name);
        assertTrue(views.containsKey("WRPR1"));
        assertFalse(views.containsKey("WRPR2"));

        // A value seeded at 0x1FFFF80C before the write must read back unchanged, while the
        // toggled field takes effect.
        write(5, 4, new long[]{0x1FFFF80CL}, 0x11);
        boolean was = checked(views, "IWDG_SW");
        views.get("IWDG_SW").performClick();
        opt.get().findViewById(IdRes.btnWrite).performClick();
        idleDialog();
        assertArrayEquals(new long[]{0x11}, read(5, 4, 0x1FFFF80CL));
        assertEquals(!was, checked(editor(intent), "IWDG_SW"));
    }
}
