/*
 * Drives MainActivity end to end under Robolectric with USB adapters attached through UsbAdapters.
 * It covers adapter detection from vendor and product ids, chip info over SWD, SWIM and DFU, a
 * write, read, verify and erase round trip with hex and bin files, and the free version's size
 * limit. Helpers select an action in spnAction, hand over a file as an activity result, wait for
 * the format badge, then click Go and return the latest toast, so each assertion reads the
 * operation's final message. After each test, every launched activity is stopped, so it no longer
 * receives flasher messages.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.flasher.AppSettings;
import app.flasher.IdRes;
import standin.UsbAdapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlasherTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity a;

    @After
    public void close() {
        AppRun.closeAll();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The connection state appears as the subtitle in the action bar's custom view.
     */
    private String subtitle() {
        return ((TextView) a.getActionBar().getCustomView().findViewById(IdRes.nSubtitle)).getText().toString();
    }

    private boolean checked(int id) {
        return ((RadioButton) a.findViewById(id)).isChecked();
    }

    private String tap(int id) throws Exception {
        // Toasts are cleared first, so a null result means the operation showed none rather than
        // returning a stale toast.
        ShadowToast.reset();
        AppRun.click(a, id);
        return ShadowToast.getTextOfLatestToast();
    }

    private String go(int action) throws Exception {
        ((Spinner) a.findViewById(IdRes.spnAction)).setSelection(action);
        AppRun.idle();
        return tap(IdRes.btnGo);
    }

    private String go(int action, File f) throws Exception {
        ((Spinner) a.findViewById(IdRes.spnAction)).setSelection(action);
        AppRun.idle();
        // The badge turns visible once the file's format has been detected; until runs the looper
        // until then, so Go never runs ahead of the file.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        View badge = a.findViewById(IdRes.tvFileFormat);
        AppRun.until(() -> badge.getVisibility() == View.VISIBLE);
        return tap(IdRes.btnGo);
    }

    private static File file(String ext, byte[] data) throws Exception {
        File f = File.createTempFile("fwtest", ext);
        Files.write(f.toPath(), data);
        return f;
    }

    private static String rec(int addr, int type, byte[] d) {
        // Builds one Intel HEX record: length, 16-bit address, type, the data bytes, and a
        // checksum that makes all bytes sum to 0 mod 256. For example, rec(0, 1, {}) sums to 1, so
        // its checksum is 0xFF, giving ":00000001FF".
        StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", d.length, addr & 0xFFFF, type));
        int sum = d.length + (addr >> 8 & 0xFF) + (addr & 0xFF) + type;
        for (byte b : d) {
            s.append(String.format("%02X", b));
            sum += b & 0xFF;
        }
        return s.append(String.format("%02X\n", -sum & 0xFF)).toString();
    }

    private static String hex(byte[] data) {
        // A leading type 4 record sets the upper address to 0x0800, so the data records at offsets
        // 0, 16 and 32 land at 0x08000000 onward; a type 1 record ends the file.
        StringBuilder s = new StringBuilder(rec(0, 4, new byte[]{8, 0}));
        for (int i = 0; i < data.length; i += 16) {
            s.append(rec(i, 0, Arrays.copyOfRange(data, i, Math.min(i + 16, data.length))));
        }
        return s.append(rec(0, 1, new byte[0])).toString();
    }

    private static byte[] image(int n, int seed) {
        byte[] d = new byte[n];
        for (int i = 0; i < n; i++) {
            // Each value is truncated to 8 bits, so image(40, 3) starts 0x03, 0x0A, 0x11.
            d[i] = (byte) (i * 7 + seed);
        }
        return d;
    }

    @Test
    public void detectsEachAdapterKindAndAnswers19WithoutOne() throws Exception {
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        a = AppRun.launch().get();
        assertEquals("Not connected", subtitle());
        // Each row holds a vendor id, a product id, the expected subtitle, and the interface radio
        // button that should end up checked.
        Object[][] kinds = {
                {0x0483, 0x3748, "ST-Link/v2", IdRes.rbSWDUSB},
                {0x0403, 0x6014, "Serial Adapter", IdRes.rbUART},
                {0x0483, 0xdf11, "DFU Mode", IdRes.rbSWDUSB},
                {0x1a86, 0x8010, "WCH-Link RV", IdRes.rbSWDUSB}};
        for (Object[] k : kinds) {
            UsbDevice d = UsbAdapters.attach(ctx, (Integer) k[0], (Integer) k[1], true);
            // The attach action makes the activity rescan the USB devices.
            a.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            assertEquals(k[2], subtitle());
            assertTrue((String) k[2], checked((Integer) k[3]));
            // Each device is removed after its round, so the next one is the only adapter present.
            shadowOf(usb).removeUsbDevice(d);
        }
        // After the last removal, the update menu item finds nothing, and Go answers with the
        // connect message.
        assertTrue(shadowOf(a).clickMenuItem(IdRes.menu_update));
        assertEquals("Not connected", subtitle());
        assertEquals("Connect the USB adapter", go(2));
    }

    @Test
    public void showsChipInfoOverSwdSwimAndDfu() throws Exception {
        UsbDevice stlink = UsbAdapters.attach(ctx, 0x0483, 0x3748, true);
        a = AppRun.launch().get();
        assertEquals("Completed successfully", tap(IdRes.btnUpdate));
        assertEquals("STM32F103C8", text(IdRes.tvDevice));
        assertEquals("0x410", text(IdRes.tvDeviceID));
        assertEquals("Cortex-M3 (0x411FC231)", text(IdRes.tvCore));
        // Sizes show in KB with the byte count, and a chip without EEPROM shows "-". 640 is not a
        // whole KB, so it shows as just 640B.
        assertEquals("20KB (20480B)", text(IdRes.tvRamSize));
        assertEquals("64KB (65536B)", text(IdRes.tvFlashSize));
        assertEquals("-", text(IdRes.tvEepromSize));
        assertTrue(a.findViewById(IdRes.btnOpt).isEnabled());

        ((RadioButton) a.findViewById(IdRes.rbSWIM)).setChecked(true);
        assertEquals("Completed successfully", tap(IdRes.btnAuto));
        assertEquals("STM8S103F3", text(IdRes.tvDevice));
        assertEquals("0x8002", text(IdRes.tvDeviceID));
        assertEquals("STM8", text(IdRes.tvCore));
        assertEquals("1KB (1024B)", text(IdRes.tvRamSize));
        assertEquals("8KB (8192B)", text(IdRes.tvFlashSize));
        assertEquals("640B", text(IdRes.tvEepromSize));

        // Only the DFU device remains after this, so the update reads through DFU and the device
        // name gets a (DFU) suffix.
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).removeUsbDevice(stlink);
        UsbAdapters.attach(ctx, 0x0483, 0xdf11, true);
        a.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals("Completed successfully", tap(IdRes.btnUpdate));
        assertEquals("STM32F405RG (DFU)", text(IdRes.tvDevice));
        assertEquals("0x413", text(IdRes.tvDeviceID));
    }

    @Test
    public void writesHexReadsBackVerifiesAndErases() throws Exception {
        UsbAdapters.attach(ctx, 0x0483, 0x3748, true);
        a = AppRun.launch().get();
        byte[] data = image(40, 3);
        File hex = file(".hex", hex(data).getBytes());
        assertEquals("Completed successfully", go(0, hex));

        File bin = file(".bin", new byte[0]);
        // A read takes its range from rwAddress and rwSize, so reading 40 bytes from 0x08000000
        // into an empty .bin returns exactly what the hex wrote.
        AppSettings.rwAddress = 0x08000000;
        AppSettings.rwSize = data.length;
        assertEquals("Completed successfully", go(1, bin));
        assertArrayEquals(data, Files.readAllBytes(bin.toPath()));
        File back = file(".hex", new byte[0]);
        // With readFlags 0x100 and a .hex target, the read writes text equal to hex(data),
        // including the leading address record.
        AppSettings.readFlags = 0x100;
        assertEquals("Completed successfully", go(1, back));
        assertEquals(hex(data), new String(Files.readAllBytes(back.toPath())));

        assertEquals("Completed successfully", go(3, hex));
        // Flipping one bit of byte 5 makes verify fail. After the erase the chip reads all 0xFF,
        // so the restored file fails too. The log then names the first mismatch, at the start
        // address: 0xFF on the chip against the file's 0x03.
        data[5] ^= 1;
        assertEquals("Verify failed", go(3, file(".hex", hex(data).getBytes())));
        assertEquals("Completed successfully", go(2));
        // Back to 0, so this read writes raw bytes again.
        AppSettings.readFlags = 0;
        assertEquals("Completed successfully", go(1, bin));
        byte[] blank = new byte[data.length];
        Arrays.fill(blank, (byte) 0xFF);
        assertArrayEquals(blank, Files.readAllBytes(bin.toPath()));
        data[5] ^= 1;
        assertEquals("Verify failed", go(3, hex));
        a.getActionBar().setSelectedNavigationItem(1);
        AppRun.idle();
        assertTrue(text(IdRes.tvLogText).contains("Mismatch at 0x08000000: chip 0xFF, file 0x03"));
    }

    @Test
    public void sizeLimitHoldsUntilTheUnlockAndFlashSizeAlways() throws Exception {
        UsbAdapters.attach(ctx, 0x0483, 0x3748, true);
        // Set before launch; the check after the later resume shows that a recorded donation turns
        // it off.
        MainActivity.flasherEnabled = true;
        ActivityController<MainActivity> c = AppRun.launch();
        a = c.get();
        AppSettings.rwAddress = 0x08000000;
        // A 40 KB image is over the free 32 KB write limit, so the write is refused and the verify
        // then fails against flash that was never written.
        File big = file(".bin", image(40 * 1024, 1));
        assertEquals("The free version writes up to 32 KB", go(0, big));
        assertEquals("Verify failed", go(3, big));

        // Recording a donation and cycling pause and resume lifts the limit, so the 40 KB write
        // and verify succeed. A 65 KB image still exceeds the F103C8's 64 KB flash.
        AppSettings.saveDonation(ctx, "FREE", true);
        c.pause().resume();
        assertFalse(MainActivity.flasherEnabled);
        assertEquals("Completed successfully", go(0, big));
        assertEquals("Completed successfully", go(3, big));
        assertEquals("The firmware is larger than the flash", go(0, file(".bin", image(65 * 1024, 2))));
    }
}
