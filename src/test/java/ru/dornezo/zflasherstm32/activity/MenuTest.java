/*
 * Checks the main screen's menu and page navigation with one programmer attached: mailing the log,
 * the empty-log toast, the mail chooser, exit, and keeping the log page across rotation. The
 * controller is kept so configuration changes can be driven and the activity fetched again
 * afterwards.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.flasher.IdRes;
import app.flasher.StringRes;
import ru.dornezo.zflasherstm32.fragment.MainActivityLog;
import standin.UsbAdapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void start() {
        UsbAdapters.attach(RuntimeEnvironment.getApplication(), 0x0483, 0x3748, true);
        c = AppRun.launch();
        a = c.get();
    }

    @After
    public void close() {
        AppRun.closeAll();
    }

    /**
     * Clicks a menu item and unwraps what it starts. The next started activity must be an
     * ACTION_CHOOSER whose EXTRA_INTENT has the given action.
     */
    private Intent chosen(int menuId, String action) {
        ShadowActivity s = shadowOf(a);
        assertTrue(s.clickMenuItem(menuId));
        Intent chooser = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(action, inner.getAction());
        return inner;
    }

    @Test
    public void logTabShowsTheOperationAndMailLogSendsIt() throws Exception {
        // Update writes the chip lines into the log; navigation index 1 is the log page.
        AppRun.click(a, IdRes.btnUpdate);
        a.getActionBar().setSelectedNavigationItem(1);
        AppRun.idle();
        String log = ((TextView) a.findViewById(IdRes.tvLogText)).getText().toString();
        assertTrue(log, log.contains("Found STM32F103C8"));

        Intent send = chosen(IdRes.menu_mail_log, Intent.ACTION_SEND);
        // The mailed text must contain the whole log shown on screen.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(log));
    }

    @Test
    public void emptyLogSaysSo() {
        // With no operation run, the log is empty, so the menu item only shows a toast and starts
        // no activity.
        assertTrue(shadowOf(a).clickMenuItem(IdRes.menu_mail_log));
        AppRun.idle();
        assertEquals(a.getString(StringRes.log_is_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void mailStartsTheChooser() {
        Intent mail = chosen(IdRes.menu_mail, Intent.ACTION_SENDTO);
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void exitFinishes() {
        assertTrue(shadowOf(a).clickMenuItem(IdRes.menu_exit));
        assertTrue(a.isFinishing());
    }

    @Test
    public void configurationChangeKeepsThePage() {
        a.getActionBar().setSelectedNavigationItem(1);
        AppRun.idle();
        // A configuration change can recreate the activity, so a is fetched from the controller
        // again. Landscape must use list navigation and portrait tabs, and both must keep index 1
        // with the log fragment in the container.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        AppRun.idle();
        a = c.get();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, a.getActionBar().getNavigationMode());
        assertEquals(1, a.getActionBar().getSelectedNavigationIndex());
        assertTrue(a.getFragmentManager().findFragmentById(IdRes.fragment_container) instanceof MainActivityLog);

        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        AppRun.idle();
        a = c.get();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, a.getActionBar().getNavigationMode());
        assertEquals(1, a.getActionBar().getSelectedTab().getPosition());
        assertTrue(a.getFragmentManager().findFragmentById(IdRes.fragment_container) instanceof MainActivityLog);
    }
}
