/*
 * Checks, under Robolectric, rules of AppSettings and app.util. It covers what loadSettings sets
 * from empty preferences and how far it gets when a value fails to parse. It also covers how
 * DeferredDispatcher holds results while no listener is attached, how AppUtils parses numbers, and
 * which message getErrorMessage picks for an error code and detail. AppSettings fields are static
 * and shared across tests, so the settings test first sets them away from their defaults to prove
 * that loadSettings overwrote them.
 */
package app.util;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.flasher.AppSettings;
import app.flasher.StringRes;
import ru.dornezo.zflasherstm32.activity.AppRun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freshSettingsLoadTheDefaultsAndABadClockKeepsLaterFields() {
        // Each field starts away from its default, so the assertions below show that loadSettings
        // replaced it.
        AppSettings.writeFlags = 7;
        AppSettings.rwAddress = 1;
        AppSettings.rw8Address = 1;
        AppSettings.mcu8 = "X";
        AppSettings.keepScreenOn = AppSettings.connectUnderReset = AppSettings.useStartAddress = false;
        AppSettings.loadSettings(app);
        assertTrue(AppSettings.keepScreenOn && AppSettings.useFlashLoader && AppSettings.skipBlankPages
                && AppSettings.connectUnderReset && AppSettings.useStartAddress);
        // Empty preferences give 0 for every flag set except writeFlags, which is 0b10, along with
        // the two start addresses 0x08000000 and 0x8000 and zero sizes.
        assertEquals(Arrays.asList(0, 0b10, 0, 0, 0, 0x08000000, 0, 0x8000, 0), Arrays.asList(AppSettings.action,
                AppSettings.writeFlags, AppSettings.readFlags, AppSettings.verifyFlags, AppSettings.eraseFlags,
                AppSettings.rwAddress, AppSettings.rwSize, AppSettings.rw8Address, AppSettings.rw8Size));
        assertNull(AppSettings.mcu8);
        assertNull(AppSettings.flashFile);
        assertFalse(AppSettings.getDonated());

        // "fast" for iSWDCLK makes loading throw NumberFormatException. keepScreenOn, read before
        // that point, takes the stored false. connectUnderReset keeps true from the first load, so
        // it is read after the clock and never reached.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("iSWDCLK", "fast")
                .putBoolean("iKeepScreenOn", false).putBoolean("iConnectUnderReset", false).commit();
        assertThrows(NumberFormatException.class, () -> AppSettings.loadSettings(app));
        assertFalse(AppSettings.keepScreenOn);
        assertTrue(AppSettings.connectUnderReset);
    }

    @Test
    public void dispatcherHoldsStatusesWhileNoListenerIsAttached() {
        DeferredDispatcher d = new DeferredDispatcher();
        List<Integer> a = new ArrayList<>();
        List<Integer> b = new ArrayList<>();
        DeferredDispatcher.ResultListener la = s -> a.add(s.getCode());
        DeferredDispatcher.ResultListener lb = s -> b.add(s.getCode());
        // Two results queued before any listener exists are held, not dropped.
        d.enqueue(() -> 1);
        d.enqueue(() -> 2);
        AppRun.idle();
        // Attaching la and idling delivers both held results in order.
        d.addListener(la, app);
        AppRun.idle();
        assertEquals(Arrays.asList(1, 2), a);
        // lb joins after 1 and 2 were delivered to la, so it gets only 3: results already
        // delivered are not replayed to a later listener.
        d.addListener(lb, app);
        d.enqueue(() -> 3);
        AppRun.idle();
        assertEquals(Arrays.asList(1, 2, 3), a);
        assertEquals(Arrays.asList(3), b);
        d.removeListener(la);
        d.removeListener(lb);
        // With both listeners removed, 4 is held again and reaches lb when it reattaches, while la
        // stays at 1, 2, 3.
        d.enqueue(() -> 4);
        AppRun.idle();
        assertEquals(Arrays.asList(3), b);
        d.addListener(lb, app);
        AppRun.idle();
        assertEquals(Arrays.asList(3, 4), b);
        assertEquals(Arrays.asList(1, 2, 3), a);
    }

    @Test
    public void numbersParseAsDocumented() {
        // parseIntOr takes hex with 0x or 0X and signed decimal, and reads 0xFFFFFFFF as the
        // 32-bit pattern -1. Out-of-range decimal, signed hex, a bare 0x, empty text and fractions
        // all return the fallback.
        assertEquals(16, AppUtils.parseIntOr("0X10", 9));
        assertEquals(-1, AppUtils.parseIntOr("0xFFFFFFFF", 9));
        assertEquals(-5, AppUtils.parseIntOr("-5", 9));
        for (String bad : new String[]{"2147483648", "-0x10", "0x", "", "1.5"}) {
            assertEquals(bad, 9, AppUtils.parseIntOr(bad, 9));
        }
        // parseLong reads hex wider than 32 bits and throws on bad text; parseLongOr returns its
        // fallback instead.
        assertEquals(0x1FFFFFFFFL, AppUtils.parseLong("0x1ffffffff"));
        assertEquals(-12L, AppUtils.parseLong("-12"));
        assertThrows(NumberFormatException.class, () -> AppUtils.parseLong("12h"));
        assertEquals(7L, AppUtils.parseLongOr("0xZ", 7));
    }

    @Test
    public void errorCodesGiveTheirMessages() {
        // Code 0 gives the success message. Codes 24 and 18 put an interface and RESET into the
        // connection message. 23 names SWIM as unsupported, 21 gives the donate-limit message, and
        // an unknown code such as 99 gives completed_with_errors.
        assertEquals(app.getString(StringRes.completed_successfully), AppUtils.getErrorMessage(app, 0, 0));
        assertEquals(app.getString(StringRes.errors_target_connection, "SWIM, RESET"), AppUtils.getErrorMessage(app, 24, 1));
        assertEquals(app.getString(StringRes.errors_target_connection, "SWD, RESET"), AppUtils.getErrorMessage(app, 18, 9));
        assertEquals(app.getString(StringRes.errors_interface_unsupported, "SWIM"), AppUtils.getErrorMessage(app, 23, 0));
        assertEquals(app.getString(StringRes.errors_donate_limit_16), AppUtils.getErrorMessage(app, 21, 0));
        assertEquals(app.getString(StringRes.completed_with_errors), AppUtils.getErrorMessage(app, 99, 0));
        // Code 19 normally gives connect_stlink. With the shadowed manufacturer, the USB host
        // feature and sys.oppo.otg_support at 0, it gives usb_host_turn_off, and setting the value
        // back to 1 restores connect_stlink.
        assertEquals(app.getString(StringRes.connect_stlink), AppUtils.getErrorMessage(app, 19, 0));
        ShadowBuild.setManufacturer("OnePlus");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        ContentResolver cr = app.getContentResolver();
        Settings.Global.putString(cr, "sys.oppo.otg_support", "0");
        assertEquals(app.getString(StringRes.usb_host_turn_off), AppUtils.getErrorMessage(app, 19, 0));
        Settings.Global.putString(cr, "sys.oppo.otg_support", "1");
        assertEquals(app.getString(StringRes.connect_stlink), AppUtils.getErrorMessage(app, 19, 0));
    }
}
