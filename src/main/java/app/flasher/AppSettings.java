/*
 * Keeps the flasher's user settings in public static fields that the whole app reads and writes.
 * loadSettings fills them from the default SharedPreferences, and saveSettings writes part of them
 * back. Call loadSettings before reading the fields, because some start with values other than the
 * defaults it applies: writeFlags is 0 until loaded and 0b10 afterwards when nothing is stored.
 * saveSettings persists only the action, file, flag, address, size and mcu8 values. The boolean
 * options and clock settings are only read here, and the private donated flag is exposed through
 * getDonated.
 */
package app.flasher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import ru.dornezo.zflasherstm32.Flasher;

public abstract class AppSettings {
    public static int action = 0;
    public static String flashFile = null;
    public static int writeFlags;
    public static int readFlags = 0b000;
    public static int verifyFlags = 0b0000;
    public static int eraseFlags = 0b00;
    public static int rwAddress = 0x08000000;
    public static int rwSize;
    public static String mcu8 = null;
    public static int rw8Address = 0x8000;
    public static int rw8Size;
    public static boolean keepScreenOn = true;
    public static boolean useFlashLoader = true;
    public static boolean skipBlankPages = true;
    public static boolean connectUnderReset = true;
    public static boolean useStartAddress = true;
    private static boolean donated;

    public static boolean getDonated() {
        return donated;
    }

    /**
     * Method load user settings from SharedPreferences
     *
     * @param context the context to access preferences
     */
    public static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        keepScreenOn = prefs.getBoolean("iKeepScreenOn", true);
        useFlashLoader = prefs.getBoolean("iFlashLoader", true);
        skipBlankPages = prefs.getBoolean("iSkipBlank", true);
        // Both clock settings are stored as strings and parsed here. A stored value that is not a
        // decimal integer makes parseInt throw NumberFormatException out of loadSettings, which
        // leaves the later fields unloaded.
        Flasher.setClock(Integer.parseInt(prefs.getString("iSWDCLK", "0")),
                Integer.parseInt(prefs.getString("iSWIMSpeed", "1")));
        connectUnderReset = prefs.getBoolean("iConnectUnderReset", true);
        useStartAddress = prefs.getBoolean("iUseStartAddress", true);
        action = prefs.getInt("iAction", 0);
        // the stored file is only restored below Android 10
        flashFile = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
                prefs.getString("sFlashFile", null) : null;
        writeFlags = prefs.getInt("iWriteFlags", 0b10);
        readFlags = prefs.getInt("iReadFlags", 0b000);
        verifyFlags = prefs.getInt("iVerifyFlags", 0b0000);
        eraseFlags = prefs.getInt("iEraseFlags", 0b00);
        rwAddress = prefs.getInt("iRWAddress", 0x08000000);
        rwSize = prefs.getInt("iRWSize", 0);
        mcu8 = prefs.getString("sMCU8", null);
        rw8Address = prefs.getInt("iRW8Address", 0x8000);
        rw8Size = prefs.getInt("iRW8Size", 0);
        // Either stored donation key is enough to set the flag; saveDonation decides which of the
        // two keys a call writes.
        donated = prefs.getBoolean("bD", false) || prefs.getBoolean("bDF", false);
    }

    /**
     * Method save user settings to SharedPreferences
     *
     * @param context the context to access preferences
     */
    public static void saveSettings(Context context) {
        // A null context returns without saving anything, and the in-memory fields stay as they
        // are.
        if (context == null) return;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putInt("iAction", action);
        // flashFile is saved on every Android version even though loadSettings ignores it from
        // Android 10 on. Putting a null string removes the key, and mcu8 behaves the same way.
        prefsEditor.putString("sFlashFile", flashFile);
        prefsEditor.putInt("iWriteFlags", writeFlags);
        prefsEditor.putInt("iReadFlags", readFlags);
        prefsEditor.putInt("iVerifyFlags", verifyFlags);
        prefsEditor.putInt("iEraseFlags", eraseFlags);
        prefsEditor.putInt("iRWAddress", rwAddress);
        prefsEditor.putInt("iRWSize", rwSize);
        prefsEditor.putString("sMCU8", mcu8);
        prefsEditor.putInt("iRW8Address", rw8Address);
        prefsEditor.putInt("iRW8Size", rw8Size);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        prefsEditor.apply();
    }

    public static void saveDonation(Context context, String bundleId, boolean allowSave) {
        // The flag is set before the early return, so it holds for the running process even when
        // nothing is persisted.
        donated = true;
        if (context == null || !allowSave) return;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A bundleId of exactly FREE is stored under bDF; any other value, including null, is
        // stored under bD.
        if ("FREE".equals(bundleId))
            prefsEditor.putBoolean("bDF", donated);
        else
            prefsEditor.putBoolean("bD", donated);
        prefsEditor.apply();
    }

}
