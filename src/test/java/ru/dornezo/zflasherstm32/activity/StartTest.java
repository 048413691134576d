/*
 * Robolectric tests of how the app starts. One test attaches a permitted USB adapter and checks
 * the action bar title and subtitle, the two tabs and the default main screen. The other sets
 * AppSettings fields, closes the app, blanks those fields and relaunches, expecting the values
 * back. AppRun.closeAll runs after each test.
 */
package ru.dornezo.zflasherstm32.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.flasher.AppSettings;
import app.flasher.IdRes;
import app.flasher.StringRes;
import standin.UsbAdapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void close() {
        AppRun.closeAll();
    }

    @Test
    public void opensWithTheAttachedAdapterAndTheMainScreen() {
        // Vendor 0x0483 and product 0x3748, with permission already granted; the subtitle
        // assertion below expects this adapter to be named ST-Link/v2.
        UsbAdapters.attach(RuntimeEnvironment.getApplication(), 0x0483, 0x3748, true);
        MainActivity activity = AppRun.launch().get();

        View bar = activity.getActionBar().getCustomView();
        assertEquals(activity.getString(StringRes.app_name), ((TextView) bar.findViewById(IdRes.nTitle)).getText().toString());
        assertEquals("ST-Link/v2", ((TextView) bar.findViewById(IdRes.nSubtitle)).getText().toString());
        assertEquals(2, activity.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.btnGo).getVisibility());
        assertTrue(((RadioButton) activity.findViewById(IdRes.rbSWDUSB)).isChecked());
    }

    @Test
    public void settingsAreKeptAcrossRestarts() {
        AppRun.launch();
        AppSettings.action = 3;
        AppSettings.rwAddress = 0x08004000;
        AppSettings.writeFlags = 0x15;
        AppSettings.mcu8 = "STM8S103F3";
        AppRun.closeAll();
        // Blanking the static fields before relaunching means the checks below pass only if
        // launching reads the values back from stored settings.
        AppSettings.action = 0;
        AppSettings.rwAddress = 0;
        AppSettings.writeFlags = 0;
        AppSettings.mcu8 = null;

        MainActivity second = AppRun.launch().get();
        assertEquals(0x08004000, AppSettings.rwAddress);
        assertEquals(0x15, AppSettings.writeFlags);
        assertEquals("STM8S103F3", AppSettings.mcu8);
        // The restored action 3 must also show up as the action spinner's selected position.
        assertEquals(3, ((Spinner) second.findViewById(IdRes.spnAction)).getSelectedItemPosition());
    }
}
