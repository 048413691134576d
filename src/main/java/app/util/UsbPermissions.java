/*
 * Static USB helpers. requestUsbPermission registers a receiver for a custom action and asks
 * UsbManager for permission with a PendingIntent for that action. It then blocks on a shared lock
 * until the receiver clears the waiting flag, unregisters the receiver and returns hasPermission.
 * matchesDevice checks vendor and product ids, and getUsbStatus sorts USB host availability into
 * codes, checking a vendor OTG setting for some manufacturers. The receiver is registered without
 * a Handler, so its broadcast arrives on the main thread, and the caller must therefore not block
 * that thread.
 */
package app.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;

import ru.dornezo.zflasherstm32.ZApp;

public abstract class UsbPermissions {

    /**
     * Set for each request. Any broadcast of the action clears it, grant or denial alike, because
     * onReceive does not read the intent.
     */
    private static boolean waitingForPermission;
    private static final Object lock = new Object();

    private static final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                waitingForPermission = false;
                lock.notifyAll();
            }
        }
    };


    // Blocks until the permission broadcast arrives
    public static boolean requestUsbPermission(UsbManager manager, UsbDevice device) {
        // An immutable PendingIntent whose intent holds only the action, with request code 0.
        PendingIntent pi = PendingIntent.getBroadcast(ZApp.getInstance(), 0, new Intent("ru.dornezo.zflasher.USB_DEVICE_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);

        Context context = ZApp.getInstance();
        if (context == null)
            return false;
        waitingForPermission = true;

        // From Android 13 the receiver must be registered with an export flag; it is marked
        // exported here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(permissionReceiver, new IntentFilter("ru.dornezo.zflasher.USB_DEVICE_PERMISSION"));
        else
            context.registerReceiver(permissionReceiver, new IntentFilter("ru.dornezo.zflasher.USB_DEVICE_PERMISSION"), Context.RECEIVER_EXPORTED);
        // Asked only once the receiver is registered, so an early reply is not lost.
        manager.requestPermission(device, pi);

        synchronized (lock) {
            try {
                // A reply that came before the wait has already cleared the flag. An interrupt
                // also ends the wait and stays set for the caller; the result is then whatever
                // hasPermission reports.
                while (waitingForPermission)
                    lock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Cleared again in case an interrupt ended the wait.
        waitingForPermission = false;
        try {
            context.unregisterReceiver(permissionReceiver);
        } catch (Exception e) {}

        // The result comes from UsbManager, not from the broadcast's extras.
        return manager.hasPermission(device);
    }

    public static boolean matchesDevice(UsbDevice device, int[] vendorIds, int[] productIds) {
        // Without product ids, only the vendor id is matched.
        if (productIds == null) {
            return AppUtils.containsValue(vendorIds, device.getVendorId());
        } else {
            // When the lengths differ, vendor and product are matched on their own arrays. For
            // vendors {1,2} and products {10}, a device 2/10 matches. Equal lengths go to
            // containsPair.
            if (vendorIds.length != productIds.length)
                return AppUtils.containsValue(vendorIds, device.getVendorId()) &&
                        AppUtils.containsValue(productIds, device.getProductId());
            return AppUtils.containsPair(vendorIds, productIds, device.getVendorId(), device.getProductId());
        }
    }

    // 0: devices present or host ready, 1: USB service unavailable, 2: no USB host, 3: OTG disabled
    public static int getUsbStatus() {
        Context context = ZApp.getInstance();
        if (context == null)
            return 1;

        HashMap<String, UsbDevice> devices = null;

        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            devices = manager.getDeviceList();
        } catch (Exception e) {}

        // A missing device list, or an exception from the USB service, gives 1.
        if (devices == null)
            return 1;
        // Any attached device gives 0 without checking features.
        if (devices.size() > 0)
            return 0;

        try {
            PackageManager pm = context.getPackageManager();
            // The host feature with the OTG setting off gives 3. An exception here falls through
            // to 2.
            if (pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                if (hasOtgSupport(context) == false)
                    return 3;
                return 0;
            }
        } catch (Exception e) {}

        return 2;
    }

    private static boolean hasOtgSupport(Context context) {
        // Below Android 10, OTG is taken as supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;

        final String manufacturer = Build.MANUFACTURER;

        // Only these four manufacturers, matched without case, have their setting read; all others
        // count as supported.
        if ("oppo".equalsIgnoreCase(manufacturer) == false &&
                "realme".equalsIgnoreCase(manufacturer) == false &&
                "oneplus".equalsIgnoreCase(manufacturer) == false &&
                "vivo".equalsIgnoreCase(manufacturer) == false)
            return true;

        try {
            // Three Settings.Global keys are tried in order, and the first non-null value is used.
            String value = Settings.Global.getString(context.getContentResolver(), "persist.sys.oplus.otg_support");

            if (value == null) {
                value = Settings.Global.getString(context.getContentResolver(), "sys.oppo.otg_support");

                if (value == null)
                    value = Settings.Global.getString(context.getContentResolver(), "persist.sys.oem.otg_support");
            }

            // Only a value that parses to 0 reports OTG as off. A missing value goes to parseIntOr
            // with 1 as the fallback.
            if (AppUtils.parseIntOr(value, 1) == 0)
                return false;

        } catch (Exception e) {}
        return true;
    }

}
