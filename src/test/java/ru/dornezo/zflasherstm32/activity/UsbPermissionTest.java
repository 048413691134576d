/*
 * Robolectric test of the USB permission path. An adapter is attached without permission, and the
 * update button starts the flash worker, which registers a receiver and waits. Once permission is
 * given and the grant broadcast is sent, the worker must finish, unregister the receiver and show
 * the detected chip.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.flasher.IdRes;
import standin.UsbAdapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbPermissionTest {

    @After
    public void close() {
        AppRun.closeAll();
    }

    @Test
    public void asksForPermissionAndGoesOnOnceGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent granted = new Intent("ru.dornezo.zflasher.USB_DEVICE_PERMISSION");
        UsbManager usb = app.getSystemService(UsbManager.class);
        assertFalse(usb.hasPermission(UsbAdapters.attach(app, 0x0483, 0x3748, false)));
        MainActivity main = AppRun.launch().get();
        assertTrue(main.findViewById(IdRes.btnUpdate).performClick());
        Thread worker = MainActivity.flashThread;
        // Waits for both the receiver and the blocked worker, so the broadcast below cannot arrive
        // before anything listens for it.
        AppRun.until(() -> shadowOf(app).hasReceiverForIntent(granted) && worker.getState() == Thread.State.WAITING);
        TextView device = main.findViewById(IdRes.tvDevice);
        assertEquals(" - ", device.getText().toString());

        // The same ids give the same device name, so this updates the existing entry with
        // permission granted.
        assertTrue(usb.hasPermission(UsbAdapters.attach(app, 0x0483, 0x3748, true)));
        app.sendBroadcast(granted);
        AppRun.idle();
        worker.join(30000);
        AppRun.idle();
        assertFalse(shadowOf(app).hasReceiverForIntent(granted));
        assertEquals("STM32F103C8", device.getText().toString());
    }
}
