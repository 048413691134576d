/*
 * Static helpers shared across the app: dp and inset layout, device naming, mapping numeric result
 * codes to localized messages, reading names, sizes and descriptors of file or content URIs,
 * managing persisted URI grants, and parsing and formatting numbers. Where a Context is needed,
 * the nullable argument goes through ZApp.resolveContext, and a null result makes the method
 * return null, -1 or nothing. Content queries and descriptor opening catch their exceptions and
 * return those same fallback values, so callers test the result rather than catch.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import app.flasher.StringRes;
import ru.dornezo.zflasherstm32.ZApp;

@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public abstract class AppUtils {
    public static int dpToPx(@NonNull Context context, int dp) {
        // The float product is rounded to the nearest int, so 10 dp at density 2.625 is 26.25 and
        // gives 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void applyWindowInsetsPadding(@Nullable View target) {
        if (target == null) return;
        // Each dispatch sets the padding to the combined system-bar and display-cutout insets and
        // returns CONSUMED, so child views receive no further insets.
        target.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
    }

    @NonNull
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The startsWith check is case-sensitive: maker "Foo" with model "Bar 2" gives "Foo Bar
        // 2", and model "Foo Bar 2" is returned as it is.
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    // Maps a result code to a message. Codes 18 and 24 add the wiring label for
    // interfaceController, code 19 first checks the USB host status, and any unlisted code, such
    // as 1, falls through to completed_with_errors.
    @NonNull
    public static String getErrorMessage(@NonNull Context context, int errorCode, int interfaceController) {
        switch (errorCode) {
            case 0:
                return context.getString(StringRes.completed_successfully);
            case 18:
            case 24:
                return context.getString(StringRes.errors_target_connection, getInterfaceLabel(interfaceController));
            case 25:
                return context.getString(StringRes.errors_interface_unsupported, "SWD");
            case 26:
                return context.getString(StringRes.errors_interface_unsupported, "SERIAL");
            case 23:
                return context.getString(StringRes.errors_interface_unsupported, "SWIM");
            case 19:
                // USB status 1 or 3 selects a USB-host message. Any other status breaks out of the
                // switch to the connect_stlink prompt.
                switch (UsbPermissions.getUsbStatus()) {
                    case 1:
                        return context.getString(StringRes.usb_host_dont_support);
                    case 3:
                        return context.getString(StringRes.usb_host_turn_off);
                    default:
                        break;
                }
                return context.getString(StringRes.connect_stlink);
            case 20:
                return context.getString(StringRes.errors_fw_exceeds_flash);
            case 11:
                return context.getString(StringRes.errors_flash_not_found);
            case 12:
                return context.getString(StringRes.errors_on_detect);
            case 13:
                return context.getString(StringRes.errors_on_detect_rop);
            case 7:
                return context.getString(StringRes.unknown_chip);
            case 14:
                return context.getString(StringRes.errors_unsupported);
            case 6:
                return context.getString(StringRes.errors_on_erase_memory);
            case 4:
                return context.getString(StringRes.errors_on_write_data);
            case 3:
                return context.getString(StringRes.errors_on_read_data);
            case 5:
                return context.getString(StringRes.errors_on_verify_data);
            case 16:
                return context.getString(StringRes.errors_write_protected);
            case 17:
                return context.getString(StringRes.errors_read_protected);
            case 10:
                return context.getString(StringRes.errors_on_write_option_bytes);
            case 9:
                return context.getString(StringRes.errors_on_read_option_bytes);
            case 2:
                return context.getString(StringRes.errors_stlink_connection);
            case 15:
                return context.getString(StringRes.errors_flash_with_error);
            case 22:
                return context.getString(StringRes.operation_canceled);
            case 8:
                return context.getString(StringRes.errors_donate_limit_32);
            case 21:
                return context.getString(StringRes.errors_donate_limit_16);
        }

        return context.getString(StringRes.completed_with_errors);
    }

    // File URIs give the last path segment of the path. Other URIs take the DISPLAY_NAME column of
    // the first row returned by the content resolver.
    @Nullable
    public static String getDisplayName(@Nullable Context context, @NonNull Uri uri) {
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return path == null ? null : new File(path).getName();
        }
        context = ZApp.resolveContext(context);
        if (context == null) return null;
        Cursor c = null;
        String result = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null) return null;
            int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // The result of moveToFirst is not checked. An empty cursor or a missing column (index
            // -1) makes getString throw, and the catch leaves result null.
            c.moveToFirst();
            result = c.getString(idx);
        } catch (Exception ignored) {
        } finally {
            // Closing in finally releases the cursor on the early return and on failure as well.
            if (c != null) c.close();
        }
        return result;
    }

    // Only file URIs map to a path; content URIs and null give null.
    @Nullable
    public static String getFilePath(@Nullable Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) return uri.getPath();
        return null;
    }

    public static long getFileSize(@Nullable Context context, @NonNull Uri uri) {
        // File URIs report -1, the same value as a failed lookup, so to callers -1 simply means
        // the size is unknown.
        if ("file".equals(uri.getScheme())) return -1;

        context = ZApp.resolveContext(context);
        if (context == null) return -1;
        Cursor c = null;
        long result = -1;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null) return -1;
            // A missing SIZE column gives index -1, so getLong throws and the method returns -1.
            int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
            c.moveToFirst();
            result = c.getLong(sizeIndex);
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    // Wiring hint used in connection errors. Any controller other than 1, 3, 4 or 5, such as 0 or
    // 2, gets "SWD, RESET".
    @NonNull
    private static String getInterfaceLabel(int controller) {
        switch (controller) {
            case 3:
                return "RX, TX, GND";
            case 1:
                return "SWIM, RESET";
            case 4:
            case 5:
                return "USB";
            default:
                return "SWD, RESET";
        }
    }

    // Returns the first persisted grant matching mode. mode must equal exactly the read flag or
    // the write flag, so a combined read|write value never matches and yields null.
    @Nullable
    public static Uri findPersistedUri(@Nullable Context context, int mode) {
        context = ZApp.resolveContext(context);
        if (context == null) return null;
        ContentResolver cr = context.getContentResolver();
        for (UriPermission perm : cr.getPersistedUriPermissions()) {
            if ((perm.isReadPermission() && mode == Intent.FLAG_GRANT_READ_URI_PERMISSION) || (perm.isWritePermission() && mode == Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                return perm.getUri();
            }
        }
        return null;
    }

    // Rounds down to whole units, except that any size below 1024 other than 0 shows as 1KB. 1536
    // gives 1KB, 1048575 gives 1023KB, and 5*1048576+1 gives 5MB. Negative sizes also take the <
    // 1024 branch and show 1KB.
    public static String formatSize(int sz) {
        String result;
        if (sz == 0) result = "0KB";
        else if (sz < 1024) result = "1KB";
        else if (sz < 1024 * 1024)
            result = Integer.toString(sz / 1024) + "KB";
        else result = Integer.toString(sz / (1024 * 1024)) + "MB";
        return result;
    }

    public static boolean containsValue(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    // a and b are read as parallel arrays. b must be at least as long as a, or indexing b past its
    // end throws.
    public static boolean containsPair(int[] a, int[] b, int va, int vb) {
        for (int i = 0; i < a.length; i++) if (a[i] == va && b[i] == vb) return true;
        return false;
    }

    public static int openFileDescriptorFd(@Nullable Context context, @Nullable Uri uri, boolean forRead) {
        if (uri == null) return -1;
        ParcelFileDescriptor fd;
        try {
            if ("file".equals(uri.getScheme())) {
                String path = uri.getPath();
                if (path == null) return -1;
                // For writing, an existing file is truncated and a missing one is created.
                int mode = forRead ? ParcelFileDescriptor.MODE_READ_ONLY :
                        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE |
                                ParcelFileDescriptor.MODE_READ_WRITE |
                                ParcelFileDescriptor.MODE_CREATE;
                fd = ParcelFileDescriptor.open(new File(path), mode);
            } else {
                context = ZApp.resolveContext(context);
                if (context == null) return -1;
                String mode = forRead ? "r" : "w";
                // From Android O on, the descriptor comes from UriDescriptors.openDescriptor.
                // Earlier releases ask the content resolver directly, with the same "r" or "w"
                // mode.
                fd = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? UriDescriptors.openDescriptor(context, uri, mode) :
                        context.getContentResolver().openFileDescriptor(uri, mode);
            }
            // detachFd hands the raw descriptor to the caller, who then owns and must close it.
            // The ParcelFileDescriptor no longer holds it.
            return fd != null ? fd.detachFd() : -1;
        } catch (Exception ex) {
            // Only a SecurityException whose message contains that phrase yields -2. Every other
            // failure, including one with a null message, yields -1.
            String msg = ex.getMessage();
            // -2 signals that access to the content has been lost
            return ((ex instanceof SecurityException) && msg != null && msg.contains("has no access to content")) ? -2 : -1;
        }
    }

    public static int parseIntOr(@NonNull String intString, int defaultVal) {
        try {
            String s = intString.toLowerCase();
            // A "0X" prefix also counts as hex, because the string is lowercased first. Hex is
            // parsed as a long and then narrowed, so "0xFFFFFFFF" gives -1 instead of failing,
            // while decimal input must fit an int. Unparsable input, including "0x" alone or
            // "-0x10", returns defaultVal.
            return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s, 10);
        } catch (Exception ignored) {
            return defaultVal;
        }
    }

    // Base 16 after a 0x or 0X prefix, base 10 otherwise. Bad input throws NumberFormatException,
    // and hex above Long.MAX_VALUE, such as sixteen f digits, fails rather than wrapping.
    public static long parseLong(@NonNull String longString) {
        String s = longString.toLowerCase();
        return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s, 10);
    }

    public static long parseLongOr(@NonNull String longString, long defaultVal) {
        try {
            return parseLong(longString);
        } catch (Exception ignored) {
            return defaultVal;
        }
    }

    // mode is passed straight through as grant flags.
    public static void persistUriPermission(@Nullable Context context, @Nullable Uri uri, int mode, boolean clear) {
        context = ZApp.resolveContext(context);
        if (context == null) return;
        ContentResolver cr = context.getContentResolver();
        // With clear set, every persisted grant matching mode, by the same exact-flag test as
        // findPersistedUri, is released for both read and write before the new grant is taken.
        if (clear) {
            for (UriPermission perm : cr.getPersistedUriPermissions()) {
                if ((perm.isReadPermission() && mode == Intent.FLAG_GRANT_READ_URI_PERMISSION) || (perm.isWritePermission() && mode == Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                    cr.releasePersistableUriPermission(perm.getUri(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        // A null uri with clear set only removes the old grants. A SecurityException here is
        // ignored, leaving uri with no persisted grant.
        if (uri != null) {
            try {
                cr.takePersistableUriPermission(uri, mode);
            } catch (SecurityException ignored) {
            }
        }
    }

    // Negative values print in 32-bit two's-complement form, so -1 gives 0xFFFFFFFF at either
    // width.
    @NonNull
    public static String formatHex(int value, boolean eightDigits) {
        // 255 gives "0x000000FF" or "0x00FF". Wider values print in full.
        return String.format(eightDigits ? "0x%08X" : "0x%04X", value);
    }
}
