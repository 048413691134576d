/*
 * Covers the settings screen and the donation state that gates flashing. Billing ownership,
 * MainActivity.flasherEnabled and AppSettings are static. Each test therefore starts with no
 * purchases, flashing enabled, settings reloaded from preferences and one programmer attached.
 * Preference rows are tapped by key. Results are checked in default SharedPreferences, in
 * AppSettings, and on the main screen after it resumes or launches.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.flasher.AppSettings;
import app.flasher.IdRes;
import app.flasher.StringRes;
import ru.dornezo.zflasherstm32.fragment.MainActivityLog;
import standin.UsbAdapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndDonationTest {
    @Before
    public void unpaid() {
        // Purchases left in the static list would otherwise carry into the next test.
        BillingClient.owned.clear();
        MainActivity.flasherEnabled = true;
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        UsbAdapters.attach(RuntimeEnvironment.getApplication(), 0x0483, 0x3748, true);
    }

    @After
    public void close() {
        BillingClient.owned.clear();
        AppRun.closeAll();
    }

    private static SettingsActivity settings() {
        // Builds and fully starts a settings activity; idle lets queued work finish before rows
        // are tapped.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppRun.idle();
        return a;
    }

    /**
     * Finds the row whose preference key matches and clicks it with a real row view from the
     * adapter; fails with the key as message if no row matches.
     */
    private static void tap(SettingsActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (key.equals(((Preference) ad.getItem(i)).getKey())) {
                list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
                AppRun.idle();
                return;
            }
        }
        fail(key);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsScreenStoresWhatTheAppReads() throws Exception {
        SettingsActivity s = settings();
        // One tap must leave connectUnderReset false once the main screen loads the settings.
        tap(s, "iConnectUnderReset");
        tap(s, "iSWDCLK");
        // Item 3 of the clock list stores "950", which the next Update must write into the log as
        // "SWD clock 950".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppRun.idle();
        assertEquals("950", prefs().getString("iSWDCLK", null));

        MainActivity main = AppRun.launch().get();
        assertFalse(AppSettings.connectUnderReset);
        AppRun.click(main, IdRes.btnUpdate);
        main.getActionBar().setSelectedNavigationItem(1);
        AppRun.idle();
        String log = ((MainActivityLog) main.getFragmentManager().findFragmentByTag("mFragmentLog")).getLogText();
        assertTrue(log, log.contains("SWD clock 950\n"));
    }

    @Test
    public void aboutLinksTheStoreAndOpenSourceDialogShows() {
        SettingsActivity s = settings();
        tap(s, "iAbout");
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // About must open the store page for this package with ACTION_VIEW.
        assertEquals(Uri.parse("market://details?id=ru.dornezo.zflasherstm32"), store.getData());
        tap(s, "iOpenSource");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(s.getString(StringRes.open_source_mes), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void restoreStaysUnpaidUntilDonateOk() throws Exception {
        ActivityController<MainActivity> c = AppRun.launch();
        MainActivity main = c.get();
        AppRun.click(main, IdRes.btnUpdate);
        File f = new File(main.getCacheDir(), "big.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 40 << 10 = 40960 bytes, large enough that the badge shows the donation text while
            // unpaid.
            out.write(new byte[40 << 10]);
        }
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        TextView badge = main.findViewById(IdRes.tvSize);
        AppRun.until(() -> badge.isShown() && main.getString(StringRes.donation).equals(badge.getText().toString()));
        assertTrue(MainActivity.flasherEnabled);
        assertFalse(AppSettings.getDonated());

        // The main screen is paused and stopped while settings is open, then restarted, so its
        // resume sees the new donation preference.
        c.pause().stop();
        SettingsActivity s = settings();
        tap(s, "iDonate");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(StringRes.donation_unavailable), ((TextView) d.findViewById(IdRes.text)).getText().toString());
        // With billing unavailable, pressing OK must still store bDF. The restarted main screen
        // must then turn flasherEnabled off and show the real size, 40KB.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(prefs().getBoolean("bDF", false));
        c.restart().resume();
        AppRun.idle();
        assertFalse(MainActivity.flasherEnabled);
        assertEquals("40KB", badge.getText().toString());
    }

    @Test
    public void elevenOpenSourceTapsUnlock() {
        SettingsActivity s = settings();
        tap(s, "iOpenSource");
        TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // Ten clicks on the message leave the state unpaid; the eleventh sets donated and stores
        // bD.
        for (int i = 0; i < 10; i++) {
            text.performClick();
        }
        assertFalse(AppSettings.getDonated());
        text.performClick();
        assertTrue(AppSettings.getDonated());
        assertTrue(prefs().getBoolean("bD", false));
    }

    @Test
    public void purchaseReportedByTheStoreIsStored() {
        Purchase p = new Purchase("donate_1", "t1", false);
        // Launching the main screen with this purchase owned is enough: the purchase must become
        // acknowledged, bD must be stored and flasherEnabled must become false.
        BillingClient.owned.add(p);
        AppRun.launch();
        assertTrue(p.isAcknowledged());
        assertTrue(AppSettings.getDonated());
        assertTrue(prefs().getBoolean("bD", false));
        assertFalse(MainActivity.flasherEnabled);
    }
}
