// Host stand-in: puts a USB adapter with the given vendor and product id on Robolectric's USB
// device list, the way Android lists an attached device.
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import static org.robolectric.Shadows.shadowOf;

public final class UsbAdapters {
    private UsbAdapters() {
    }

    public static UsbDevice attach(Context context, int vendorId, int productId, boolean permitted) {
        String name = String.format("/dev/bus/usb/001/%04x%04x", vendorId, productId);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in",
                "Adapter", "1.0", new UsbConfiguration[0], "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }
}
