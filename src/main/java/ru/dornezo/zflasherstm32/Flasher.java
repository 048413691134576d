/*
 * Drives a USB flashing session on Android. detectDevice scans the attached USB devices and stores
 * one adapter kind in shared static state. Every later operation reads that kind to choose which
 * attached device to open and which native interface (STLINK, WCHISP or DFU) to call. Each
 * operation opens its own connection, makes one native call with the connection's descriptor,
 * closes the connection and reports the outcome: most post a ResultMessage to messageQueue, while
 * readMemory and writeMemory return the code. Progress text, log text and file facts from
 * FileOpenTask travel through the same queue as message objects told apart by getCode, and
 * setFlags, setMcu and setClock push settings to the native side in separate calls.
 */
package ru.dornezo.zflasherstm32;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import app.flasher.AppSettings;

import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.DeferredDispatcher;
import app.util.UsbPermissions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static members, so every caller shares one detected device kind and one message
 * queue.
 */
public class Flasher {

    // Kind of adapter found by detectDevice(), 0 when nothing is attached
    private static int deviceType = 0;

    /**
     * Every message this class produces goes through this one queue, and consumers tell them apart
     * by getCode: 1 progress, 2 result, 3 text, 4 MCU info, 5 file info. The same queue is handed
     * to FileOpenTask.execute and to cancelMatching in loadFile.
     */
    public static final DeferredDispatcher messageQueue = new DeferredDispatcher();

    static {
        // Runs once, when Flasher is first initialized, and loads the native libraries in the
        // listed order; if one cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError,
        // class initialization fails and no Flasher method becomes usable.
        System.loadLibrary("usb-1.0.27");
        System.loadLibrary("jaylink-0.3");
        System.loadLibrary("usbserial-0.2");
        System.loadLibrary("stlink-0.7");
        System.loadLibrary("dfu-1.4");
        System.loadLibrary("wchisp-0.1");
    }

    /**
     * Returns the kind stored by the last detectDevice call; it is 0 before any call or when
     * nothing matched.
     */
    public static int getDeviceType() {
        return deviceType;
    }

    /**
     * Packs one bit per option: 1 for the resetTarget argument, 2 connectUnderReset, 4
     * skipBlankPages, 8 useFlashLoader, 16 useStartAddress. For example, resetTarget true with
     * only skipBlankPages set gives 1 | 4 = 5. AppSettings is read at call time, so a settings
     * change reaches the native side only when this runs again, and the same value goes to all
     * three native interfaces.
     */
    public static void setFlags(boolean resetTarget) {
        int flags = 0;
        if (resetTarget) {
            flags |= 1;
        }
        if (AppSettings.connectUnderReset) {
            flags |= 2;
        }
        if (AppSettings.skipBlankPages) {
            flags |= 4;
        }
        if (AppSettings.useFlashLoader) {
            flags |= 8;
        }
        if (AppSettings.useStartAddress) {
            flags |= 16;
        }
        STLINK.cFlags(flags);
        DFU.cFlags(flags);
        WCHISP.cFlags(flags);
    }

    /**
     * Only the STLINK interface receives the chip name; WCHISP and DFU get nothing from this call.
     */
    public static void setMcu(String mcuName) {
        STLINK.cSetMCU(mcuName);
    }

    /**
     * Both speeds go to STLINK only, in a single call.
     */
    public static void setClock(int swdClock, int swimSpeed) {
        STLINK.cSetClk(swdClock, swimSpeed);
    }

    /**
     * Code 5 is also FileOpenTask's task id and the first argument loadFile passes to
     * cancelMatching. type -2 with size 0 reports that the descriptor open returned -2.
     */
    public static class FileInfoMessage implements DeferredDispatcher.Status {

        /**
         * type is what STLINK.cGetFileType returned (0 to 4), or defaultType, or -2; size comes
         * from STLINK.cGetFileSize and is 0 when the second descriptor could not be opened.
         */
        public final int type;
        public final int size;

        FileInfoMessage(int type, int size) {
            this.type = type;
            this.size = size;
        }

        @Override
        public int getCode() {
            return 5;
        }
    }

    /**
     * Posted by getMcuInfo just before its ResultMessage; mcu is the filled object when the native
     * call returned 0, and null otherwise.
     */
    public static class McuInfoMessage implements DeferredDispatcher.Status {

        public final MCU mcu;

        McuInfoMessage(MCU mcu) {
            this.mcu = mcu;
        }

        @Override
        public int getCode() {
            return 4;
        }
    }

    /**
     * Posted by jSetProgress, which passes percent and text through unchanged.
     */
    public static class ProgressMessage implements DeferredDispatcher.Status {

        public final int percent;
        public final String text;

        ProgressMessage(int percent, String text) {
            this.percent = percent;
            this.text = text;
        }

        @Override
        public int getCode() {
            return 1;
        }
    }

    /**
     * operation holds the type argument the operation was called with. status holds the native
     * result, or one of the codes 19, 23, 25 and 26 that Java sets before or in place of the
     * native call.
     */
    public static class ResultMessage implements DeferredDispatcher.Status {

        public final int operation;
        public final int status;

        ResultMessage(int operation, int status) {
            this.operation = operation;
            this.status = status;
        }

        @Override
        public int getCode() {
            return 2;
        }
    }

    /**
     * Posted by jAddText, which makes sure text ends in a newline before building this message.
     */
    public static class TextMessage implements DeferredDispatcher.Status {

        public final int level;
        public final String text;

        TextMessage(int level, String text) {
            this.level = level;
            this.text = text;
        }

        @Override
        public int getCode() {
            return 3;
        }
    }

    /**
     * Immutable row of chipTable; the three size fields hold the numbers written there, for
     * example 32 * 1024 = 32768 for a flash size.
     */
    public static class ChipInfo {

        public final String name;
        public final int ramSize;
        public final int flashSize;
        public final int eepromSize;
        public final int chipId;

        public ChipInfo(String name, int ramSize, int flashSize, int eepromSize, int chipId) {
            this.name = name;
            this.ramSize = ramSize;
            this.flashSize = flashSize;
            this.eepromSize = eepromSize;
            this.chipId = chipId;
        }
    }

    /**
     * Works out a firmware file's type and size from its contents. compute returns a
     * FileInfoMessage, or null when the file cannot be opened or its type falls outside 0 to 4.
     */
    private static class FileOpenTask extends BackgroundTask {

        private final Uri uri;
        private final int defaultType;

        FileOpenTask(Uri uri, int defaultType) {
            this.uri = uri;
            this.defaultType = defaultType;
        }

        @Override
        public int getTaskId() {
            return 5;
        }

        @Override
        protected DeferredDispatcher.Status compute() {
            // The third argument true is passed on to AppUtils. A return of -2 gets its own
            // message with size 0, while any other negative value ends the task with null.
            int fd = AppUtils.openFileDescriptorFd(ZApp.getInstance(), this.uri, true);
            if (fd == -2) {
                return new FileInfoMessage(-2, 0);
            }
            if (fd < 0) {
                return null;
            }
            // The type is probed from the file by the native side, not from its name; values
            // outside 0 to 4 are rejected, which is the same range getFileType produces.
            int type = STLINK.cGetFileType(fd);
            if (type < 0 || type > 4) {
                return null;
            }
            int size = 0;
            // A second descriptor is opened for the size query instead of reusing fd; if this open
            // fails, size stays 0.
            fd = AppUtils.openFileDescriptorFd(ZApp.getInstance(), this.uri, true);
            if (fd >= 0) {
                size = STLINK.cGetFileSize(fd, type);
            }
            // Only an unknown type 0 together with a zero size falls back to defaultType. A known
            // type keeps its value even with size 0, so type 1 with size 0 is reported as (1, 0).
            if (size == 0 && type == 0) {
                type = this.defaultType;
            }
            return new FileInfoMessage(type, size);
        }
    }

    /**
     * The descriptor number, the product id and the connection that owns the descriptor, which
     * each operation closes when it is done. The product id goes to every STLINK call beside the
     * descriptor.
     */
    private static class DeviceHandle {

        public final int fileDescriptor;
        public final int productId;
        public final UsbDeviceConnection connection;

        DeviceHandle(int fileDescriptor, int productId, UsbDeviceConnection connection) {
            this.fileDescriptor = fileDescriptor;
            this.productId = productId;
            this.connection = connection;
        }
    }

    /**
     * Resets deviceType to 0 and then walks the attached devices twice. In the first pass each
     * matching device overwrites deviceType, so with several adapters the last match in HashMap
     * iteration order wins. The second pass sets 10 for any listed serial adapter, which overrides
     * whatever the first pass found. Every operation later reads the stored kind, so this must run
     * before them.
     */
    public static int detectDevice(Context context) {
        deviceType = 0;
        // A missing USB service or device list leaves the kind at 0, which the operations later
        // report as 19.
        UsbManager usbm = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbm == null) {
            return deviceType;
        }
        HashMap<String, UsbDevice> usbList = usbm.getDeviceList();
        if (usbList == null) {
            return deviceType;
        }
        for (String key : usbList.keySet()) {
            UsbDevice usbDevice = usbList.get(key);
            if (usbDevice == null) {
                continue;
            }
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            // 0x0483 is the vendor of the ST-LINK and DFU constants below.
            if (vid == 0x0483) {
                // The four product lists under 0x0483 share no id, so each pid maps to exactly one
                // of kinds 1 to 4.
                if (AppUtils.containsValue(stlinkV1Pids, pid)) {
                    deviceType = 1;
                } else if (AppUtils.containsValue(stlinkV2Pids, pid)) {
                    deviceType = 2;
                } else if (AppUtils.containsValue(stlinkV21Pids, pid)) {
                    deviceType = 3;
                } else if (AppUtils.containsValue(dfuPids, pid)) {
                    deviceType = 4;
                }
            } else if (vid == altLinkVendor) {
                if (AppUtils.containsValue(altLinkPids, pid)) {
                    deviceType = 4;
                }
            } else if (vid == nxpVendor) {
                if (AppUtils.containsValue(nxpPids, pid)) {
                    deviceType = 4;
                }
            } else if (vid == jlinkVendor) {
                if (AppUtils.containsValue(jlinkPids, pid)) {
                    deviceType = 5;
                }
            } else if (vid == wchIspVendor) {
                if (AppUtils.containsValue(wchIspPids, pid)) {
                    deviceType = 7;
                } else if (AppUtils.containsValue(wchIspAltPids, pid)) {
                    deviceType = 8;
                }
            } else if (vid == ch34xVendor) {
                if (AppUtils.containsValue(ch34xPids, pid)) {
                    deviceType = 9;
                }
            }
            // The check reads deviceType, which an earlier device may already have set, so a
            // generic pair is recorded only when nothing has matched yet. For example, vid 0x0483
            // with pid 0x572A fits none of the 0x0483 lists; if no device matched before it,
            // containsPair finds the pair and the kind becomes 6.
            if (deviceType == 0 && AppUtils.containsPair(genericVendorIds, genericProductIds, vid, pid)) {
                deviceType = 6;
            }
        }
        // Serial adapters take precedence over anything found above
        for (String key : usbList.keySet()) {
            UsbDevice usbDevice = usbList.get(key);
            if (usbDevice == null) {
                continue;
            }
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            // Vendors shared with the first pass use different product lists here. For example,
            // pid 0x7523 under wchIspVendor is in wchIsp2Pids, so it becomes 10 even though the
            // first pass ignored it.
            switch (vid) {
                case ftdiVendor: // FTDI
                    if (AppUtils.containsValue(ftdiPids, pid)) {
                        deviceType = 10;
                    }
                    break;
                case prolificVendor: // Prolific
                    if (AppUtils.containsValue(prolificPids, pid)) {
                        deviceType = 10;
                    }
                    break;
                case cp210xVendor: // CP210x
                    if (AppUtils.containsValue(cp210xPids, pid)) {
                        deviceType = 10;
                    }
                    break;
                case wchIspVendor: // WCH
                    if (AppUtils.containsValue(wchIsp2Pids, pid)) {
                        deviceType = 10;
                    }
                    break;
                case ch34xVendor: // CH340xxx
                    if (AppUtils.containsValue(ch34xIspPids, pid)) {
                        deviceType = 10;
                    }
                    break;
            }
        }
        return deviceType;
    }

    /**
     * Normalizes the text before queuing: null is dropped, a leading carriage return becomes a
     * newline and a missing trailing newline is added. For example, "\rDone" becomes "\nDone\n",
     * while "Line\n" is queued unchanged.
     */
    public static void jAddText(int level, String str) {
        if (str == null) {
            return;
        }
        if (str.startsWith("\r")) {
            str = "\n" + str.substring(1);
        }
        if (!str.endsWith("\n")) {
            str = str + "\n";
        }
        messageQueue.enqueue(new TextMessage(level, str));
    }

    /**
     * Queued without any check or change, so text may be null.
     */
    public static void jSetProgress(int progress, String str) {
        messageQueue.enqueue(new ProgressMessage(progress, str));
    }

    /**
     * Maps the name by extension after lowercasing, so "FW.HEX" gives 1. Both .srec and .s19 give
     * 2, .dfu gives 3 and .elf gives 4, while null or any other name gives 0.
     */
    public static int getFileType(String fileName) {
        if (fileName == null) {
            return 0;
        }
        fileName = fileName.toLowerCase();
        if (fileName.endsWith(".hex")) {
            return 1;
        } else if (fileName.endsWith(".dfu")) {
            return 3;
        } else if (fileName.endsWith(".elf")) {
            return 4;
        } else if (fileName.endsWith(".srec") || fileName.endsWith(".s19")) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the chipTable entries whose name starts with startWith, in table order, or every
     * entry when startWith is null. The match is case-sensitive. For example, "STM8S103" yields
     * the STM8S103F2, STM8S103F3 and STM8S103K3 rows.
     */
    public static ArrayList findChips(String startWith) {
        ArrayList res = new ArrayList<>();
        for (ChipInfo ci : chipTable) {
            if (startWith == null || ci.name.startsWith(startWith)) {
                res.add(ci);
            }
        }
        return res;
    }

    // Returns 0 when the detected adapter does not support the operation type
    private static int getSectorSize(int type, int option) {
        // The operations OR the returned size into the native flags, and a result of 0 makes them
        // skip the native call. For type 0, kinds 1 to 3 give 4096, kind 5 gives 12288, kind 7
        // gives 20480, and kinds 6 and 8 give 16384. For type 1, kinds 1 to 3 give 8192. For type
        // 3, only kind 10 gives a size, chosen by option: 0 or 5 give 40960, 6 gives 45056 and 7
        // gives 49152. Anything else gives 0.
        int size = 0;
        if (type == 0) {
            switch (deviceType) {
                case 1:
                case 2:
                case 3:
                    size = 4096;
                    break;
                case 5:
                    size = 12 * 1024;
                    break;
                case 7:
                    size = 20 * 1024;
                    break;
                case 6:
                case 8:
                    size = 16 * 1024;
                    break;
            }
        } else if (type == 1) {
            switch (deviceType) {
                case 1:
                case 2:
                case 3:
                    size = 8 * 1024;
                    break;
            }
        } else if (type == 3) {
            switch (deviceType) {
                case 10:
                    switch (option) {
                        default:
                            size = 0;
                            break;
                        case 6:
                            size = 44 * 1024;
                            break;
                        case 7:
                            size = 48 * 1024;
                            break;
                        case 0:
                        case 5:
                            size = 40 * 1024;
                            break;
                    }
                    break;
            }
        }
        return size;
    }

    /**
     * Opens the device of the detected kind, runs one read and posts ResultMessage(type, res).
     * Types 0, 1 and 3 go to STLINK with the sector size ORed into flags, so flags 5 with size
     * 4096 becomes 4101. When no size applies, the native call is skipped and res is 23 for type
     * 1, 26 for type 3 and 25 for type 0. Type 5 goes to WCHISP and every other type to DFU, both
     * without a sector size. If no device opens, res stays 19.
     */
    public static void readBlock(int type, int option, int fileFd, int address, int size, int flags) {
        DeviceHandle handle;
        int res = 19; // no device
        if ((handle = openByType(deviceType)) != null) {
            switch (type) {
                case 0:
                case 1:
                case 3: {
                    int sectorSize = getSectorSize(type, option);
                    if (sectorSize != 0) {
                        res = STLINK.cRead(handle.fileDescriptor, handle.productId, fileFd, address, size, flags | sectorSize);
                    } else if (type == 1) {
                        res = 23;
                    } else if (type == 3) {
                        res = 26;
                    } else {
                        res = 25;
                    }
                }
                break;
                case 5: {
                    res = WCHISP.cRead(handle.fileDescriptor, fileFd, address, size, flags);
                }
                break;
                default:
                    res = DFU.cRead(handle.fileDescriptor, fileFd, address, size, flags);
            }
            // The connection is closed right after the native call on every path that opened it,
            // so the descriptor does not outlive this operation.
            handle.connection.close();
        }
        messageQueue.enqueue(new ResultMessage(type, res));
    }

    /**
     * Same dispatch and result codes as readBlock, but with the write entry points; the outcome is
     * only posted, never returned.
     */
    public static void writeBlock(int type, int option, int fileFd, int address, int size, int flags) {
        DeviceHandle handle;
        int res = 19; // no device
        if ((handle = openByType(deviceType)) != null) {
            switch (type) {
                case 0:
                case 1:
                case 3: {
                    int sectorSize = getSectorSize(type, option);
                    if (sectorSize != 0) {
                        res = STLINK.cWrite(handle.fileDescriptor, handle.productId, fileFd, address, size, flags | sectorSize);
                    } else if (type == 1) {
                        res = 23;
                    } else if (type == 3) {
                        res = 26;
                    } else {
                        res = 25;
                    }
                }
                break;
                case 5: {
                    res = WCHISP.cWrite(handle.fileDescriptor, fileFd, address, size, flags);
                }
                break;
                default:
                    res = DFU.cWrite(handle.fileDescriptor, fileFd, address, size, flags);
            }
            handle.connection.close();
        }
        messageQueue.enqueue(new ResultMessage(type, res));
    }

    /**
     * Same dispatch and result codes as readBlock, but with the verify entry points; the outcome
     * goes to messageQueue only.
     */
    public static void verifyBlock(int type, int option, int fileFd, int address, int size, int flags) {
        DeviceHandle handle;
        int res = 19; // no device
        if ((handle = openByType(deviceType)) != null) {
            switch (type) {
                case 0:
                case 1:
                case 3: {
                    int sectorSize = getSectorSize(type, option);
                    if (sectorSize != 0) {
                        res = STLINK.cVerify(handle.fileDescriptor, handle.productId, fileFd, address, size, flags | sectorSize);
                    } else if (type == 1) {
                        res = 23;
                    } else if (type == 3) {
                        res = 26;
                    } else {
                        res = 25;
                    }
                }
                break;
                case 5: {
                    res = WCHISP.cVerify(handle.fileDescriptor, fileFd, address, size, flags);
                }
                break;
                default:
                    res = DFU.cVerify(handle.fileDescriptor, fileFd, address, size, flags);
            }
            handle.connection.close();
        }
        messageQueue.enqueue(new ResultMessage(type, res));
    }

    /**
     * One MCU object is filled by whichever native interface is chosen, and STLINK gets the bare
     * sector size where the block operations pass flags. Two messages go out in order,
     * McuInfoMessage and then ResultMessage, so a consumer sees the chip data, or null after any
     * nonzero res, before the result.
     */
    public static void getMcuInfo(int type, int option) {
        MCU mcu = new MCU();
        DeviceHandle handle;
        int res = 19; // no device
        if ((handle = openByType(deviceType)) != null) {
            switch (type) {
                case 0:
                case 1:
                case 3: {
                    int sectorSize = getSectorSize(type, option);
                    if (sectorSize != 0) {
                        res = STLINK.cGetMCUInfo(handle.fileDescriptor, handle.productId, mcu, sectorSize);
                    } else if (type == 1) {
                        res = 23;
                    } else if (type == 3) {
                        res = 26;
                    } else {
                        res = 25;
                    }
                }
                break;
                case 5: {
                    res = WCHISP.cGetMCUInfo(handle.fileDescriptor, mcu);
                }
                break;
                default:
                    res = DFU.cGetMCUInfo(handle.fileDescriptor, mcu);
            }
            handle.connection.close();
        }
        messageQueue.enqueue(new McuInfoMessage(res == 0 ? mcu : null));
        messageQueue.enqueue(new ResultMessage(type, res));
    }

    /**
     * Dispatches like readBlock but returns res to the caller instead of posting it, including 19
     * when no device opens. The address and value arrays go straight to the native call; WCHISP
     * and DFU get 0 where STLINK gets the sector size.
     */
    public static int readMemory(int type, int option, long[] addresses, long[] values) {
        DeviceHandle handle;
        int res = 19; // no device
        if ((handle = openByType(deviceType)) != null) {
            switch (type) {
                case 0:
                case 1:
                case 3: {
                    int sectorSize = getSectorSize(type, option);
                    if (sectorSize != 0) {
                        res = STLINK.cOpRead(handle.fileDescriptor, handle.productId, addresses, values, sectorSize);
                    } else if (type == 1) {
                        res = 23;
                    } else if (type == 3) {
                        res = 26;
                    } else {
                        res = 25;
                    }
                }
                break;
                case 5: {
                    res = WCHISP.cOpRead(handle.fileDescriptor, addresses, values, 0);
                }
                break;
                default:
                    res = DFU.cOpRead(handle.fileDescriptor, addresses, values, 0);
            }
            handle.connection.close();
        }
        return res;
    }

    /**
     * Mirror of readMemory with the write entry points, with the same codes returned directly and
     * nothing posted.
     */
    public static int writeMemory(int type, int option, long[] addresses, long[] values) {
        DeviceHandle handle;
        int res = 19; // no device
        if ((handle = openByType(deviceType)) != null) {
            switch (type) {
                case 0:
                case 1:
                case 3: {
                    int sectorSize = getSectorSize(type, option);
                    if (sectorSize != 0) {
                        res = STLINK.cOpWrite(handle.fileDescriptor, handle.productId, addresses, values, sectorSize);
                    } else if (type == 1) {
                        res = 23;
                    } else if (type == 3) {
                        res = 26;
                    } else {
                        res = 25;
                    }
                }
                break;
                case 5: {
                    res = WCHISP.cOpWrite(handle.fileDescriptor, addresses, values, 0);
                }
                break;
                default:
                    res = DFU.cOpWrite(handle.fileDescriptor, addresses, values, 0);
            }
            handle.connection.close();
        }
        return res;
    }

    /**
     * Only STLINK receives flags, combined with the sector size. The WCHISP and DFU erase calls
     * take the descriptor alone, so flags has no effect for types other than 0, 1 and 3.
     */
    public static void erase(int type, int option, int flags) {
        DeviceHandle handle;
        int res = 19; // no device
        if ((handle = openByType(deviceType)) != null) {
            switch (type) {
                case 0:
                case 1:
                case 3: {
                    int sectorSize = getSectorSize(type, option);
                    if (sectorSize != 0) {
                        res = STLINK.cErase(handle.fileDescriptor, handle.productId, sectorSize | flags);
                    } else if (type == 1) {
                        res = 23;
                    } else if (type == 3) {
                        res = 26;
                    } else {
                        res = 25;
                    }
                }
                break;
                case 5: {
                    res = WCHISP.cErase(handle.fileDescriptor);
                }
                break;
                default:
                    res = DFU.cErase(handle.fileDescriptor);
            }
            handle.connection.close();
        }
        messageQueue.enqueue(new ResultMessage(type, res));
    }

    /**
     * Calls cancelMatching with 5, the code FileOpenTask and FileInfoMessage share, and then
     * starts a fresh task on the queue. defaultType matters only when the probe reports type 0
     * with size 0.
     */
    public static void loadFile(Uri uri, int defaultType) {
        messageQueue.cancelMatching(5, 0);
        new FileOpenTask(uri, defaultType).execute(messageQueue);
    }

    /**
     * Maps a kind to the vendor and product lists to open. Where a kind has several lists, they
     * are tried in order and the first handle wins: kind 10 tries ftdiPids, ch34xIspPids,
     * wchIsp2Pids, cp210xPids and then prolificPids. Kind 0 or any unlisted value returns null,
     * which the operations report as 19.
     */
    private static DeviceHandle openByType(int deviceType) {
        DeviceHandle res;
        switch (deviceType) {
            case 1:
                return openByVendor(stlinkV1Vendor, stlinkV1Pids);
            case 2:
                return openByVendor(stlinkV2Vendor, stlinkV2Pids);
            case 3:
                return openByVendor(stlinkV21Vendor, stlinkV21Pids);
            case 5:
                return openByVendor(jlinkVendor, jlinkPids);
            case 7:
                return openByVendor(wchIspVendor, wchIspPids);
            case 8:
                return openByVendor(wchIspVendor, wchIspAltPids);
            case 9:
                return openByVendor(ch34xVendor, ch34xPids);
            case 10:
                res = openByVendor(ftdiVendor, ftdiPids);
                if (res == null) {
                    res = openByVendor(ch34xVendor, ch34xIspPids);
                }
                if (res == null) {
                    res = openByVendor(wchIspVendor, wchIsp2Pids);
                }
                if (res == null) {
                    res = openByVendor(cp210xVendor, cp210xPids);
                }
                if (res == null) {
                    res = openByVendor(prolificVendor, prolificPids);
                }
                return res;
            case 4:
                res = openByVendor(dfuVendor, dfuPids);
                if (res == null) {
                    res = openByVendor(altLinkVendor, altLinkPids);
                }
                if (res == null) {
                    res = openByVendor(nxpVendor, nxpPids);
                }
                return res;
            case 6:
                // Kind 6 passes both generic arrays whole; whether they are matched index by index
                // is left to UsbPermissions.matchesDevice.
                return openFromLists(genericVendorIds, genericProductIds);
            default:
                break;
        }
        return null;
    }

    /**
     * Wraps the single vendor id in a one-element array so that single-vendor and list lookups
     * share openFromLists.
     */
    private static DeviceHandle openByVendor(int vendorId, int[] productIds) {
        return openFromLists(new int[]{vendorId}, productIds);
    }

    /**
     * Returns a handle for the first device, in HashMap value order, that matchesDevice accepts,
     * and that first match decides the outcome. If permission is missing and the request returns
     * false, or openDevice gives null, the method returns null without trying later matching
     * devices. A returned handle owns the open connection, and the caller must close it.
     */
    private static DeviceHandle openFromLists(int[] vendorIds, int[] productIds) {
        UsbManager usbManager = (UsbManager) ZApp.getInstance().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }

        HashMap<String, UsbDevice> usbList = usbManager.getDeviceList();
        if (usbList == null || usbList.isEmpty()) {
            return null;
        }

        for (UsbDevice usbDevice : usbList.values()) {
            if (!UsbPermissions.matchesDevice(usbDevice, vendorIds, productIds)) {
                continue;
            }
            // Permission is requested only when it is not already held, and the boolean result of
            // the request alone decides whether to go on.
            if (!usbManager.hasPermission(usbDevice)
                    && !UsbPermissions.requestUsbPermission(usbManager, usbDevice)) {
                return null;
            }
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                return null;
            }
            // A negative descriptor leaves no usable handle, so the connection opened just above
            // is closed before returning null; on success the connection stays open inside
            // DeviceHandle.
            int fd = connection.getFileDescriptor();
            if (fd < 0) {
                connection.close();
                return null;
            }
            return new DeviceHandle(fd, usbDevice.getProductId(), connection);
        }

        return null;
    }

    /**
     * The three ST-LINK product lists share one vendor id; detectDevice tells them apart only by
     * which list holds the pid.
     */
    private static final int stlinkV1Vendor = 0x0483;
    private static final int[] stlinkV1Pids = new int[]{
            0x3744,
    };

    private static final int stlinkV2Vendor = 0x0483;
    private static final int[] stlinkV2Pids = new int[]{
            0x3748,
            0x374a,
            0x374b,
            0x3752,
    };

    private static final int stlinkV21Vendor = 0x0483;
    private static final int[] stlinkV21Pids = new int[]{
            0x3753,
            0x3754,
            0x3755,
            0x3757,
            0x374d,
            0x374e,
            0x374f,
    };

    /**
     * Used both for detecting kind 5 and for opening it in openByType.
     */
    private static final int jlinkVendor = 0x1366;
    private static final int[] jlinkPids = new int[]{
            0x0101,
            0x0102,
            0x0103,
            0x0104,
            0x0105,
            0x0106,
            0x0107,
            0x0108,
            0x1010,
            0x1011,
            0x1012,
            0x1013,
            0x1014,
            0x1015,
            0x1016,
            0x1017,
            0x1018,
            0x1020,
            0x1051,
            0x1055,
            0x1061,
    };

    /**
     * This vendor has three lists: wchIspPids for kind 7, wchIspAltPids for kind 8 and wchIsp2Pids
     * for kind 10.
     */
    private static final int wchIspVendor = 0x1a86;
    private static final int[] wchIspPids = new int[]{
            0x8010,
    };

    private static final int[] wchIspAltPids = new int[]{
            0x8011,
            0x8012,
    };

    /**
     * This vendor has ch34xPids for kind 9 and ch34xIspPids for kind 10.
     */
    private static final int ch34xVendor = 0x4348;
    private static final int[] ch34xPids = new int[]{
            0x55e0,
    };

    /**
     * Has the same value as the ST-LINK vendor, so a 0x0483 device with pid 0xdf11 becomes kind 4,
     * and openByType(4) tries this list first.
     */
    private static final int dfuVendor = 0x0483;
    private static final int[] dfuPids = new int[]{
            0xdf11, // STM32 Bootloader
    };

    /**
     * Tried second when opening kind 4.
     */
    private static final int altLinkVendor = 0x28e9;
    private static final int[] altLinkPids = new int[]{
            0x0189,
    };

    /**
     * Tried last when opening kind 4.
     */
    private static final int nxpVendor = 0x1fc9;
    private static final int[] nxpPids = new int[]{
            0x000c,
            0x0003,
    };

    // Paired by index with genericProductIds
    private static final int[] genericVendorIds = new int[]{
            0x2A86,
            0xC251,
            0xC251,
            0xC251,
            0xC251,
            0xC251,
            0xC251,
            0x1209,
            0x0D28,
            0x1FC9,
            0x1FC9,
            0x03EB,
            0x03EB,
            0x03EB,
            0x03EB,
            0x03EB,
            0x03EB,
            0x03EB,
            0x0483,
            0x0483,
            0xD6E7,
    };

    /**
     * Must keep the same length and order as genericVendorIds. Each array holds 21 entries, and
     * index i of one pairs with index i of the other, so any new entry goes in at the same index
     * in both.
     */
    private static final int[] genericProductIds = new int[]{
            0x8011,
            0xF000,
            0xF001,
            0xF002,
            0x2722,
            0x2723,
            0x2750,
            0xDA42,
            0x0204,
            0x0090,
            0x0143,
            0x2111,
            0x2140,
            0x2141,
            0x2144,
            0x2145,
            0x216C,
            0x2175,
            0x572A,
            0x5711,
            0x3507,
    };

    /**
     * Holds two ids that also appear in wchIsp2Pids, but under ch34xVendor, so the vendor id tells
     * the two apart.
     */
    private static final int[] ch34xIspPids = new int[]{
            0x5523,
            0x7523,
    };

    /**
     * Consulted only in the second pass of detectDevice and as the third serial list in
     * openByType(10).
     */
    private static final int[] wchIsp2Pids = new int[]{
            0x7523,
            0x7522,
            0x5523,
            0x0445,
            0xe523,
            0x55d2,
            0x55d3,
            0x55d4,
            0x55d5,
            0x55d6,
            0x55d7,
            0x55d8,
            0x55da,
            0x55db,
            0x55dd,
            0x55df,
            0x8040,
    };

    /**
     * Tried fourth when opening kind 10.
     */
    private static final int cp210xVendor = 0x10c4;
    private static final int[] cp210xPids = new int[]{
            0xea60,
            0xea61,
            0xea63,
            0xea70,
            0xea71,
            0xea80,
    };

    /**
     * Tried first when opening kind 10.
     */
    private static final int ftdiVendor = 0x0403;
    private static final int[] ftdiPids = new int[]{
            0x6014,
            0x6015,
            0xfbfa,
            0x0000,
    };

    /**
     * Tried last when opening kind 10.
     */
    private static final int prolificVendor = 0x067b;
    private static final int[] prolificPids = new int[]{
            0x2303,
            0x23a3,
            0x23b3,
            0x23c3,
            0x23d3,
            0x23e3,
            0x23f3,
    };

    /**
     * Rows give name, RAM, flash, EEPROM and chipId, grouped by name prefix; findChips returns
     * them in this order. Many rows share a chipId, for example 0x8002 for both STM8S003F3 and
     * STM8S103F3, so the id alone does not pick out one row.
     */
    public static final ChipInfo[] chipTable = new ChipInfo[]{
            new ChipInfo("STM8AF516", 2 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8AF517", 3 * 1024, 48 * 1024, 1 * 1536, 0x8001),
            new ChipInfo("STM8AF518", 4 * 1024, 64 * 1024, 1 * 1536, 0x8001),
            new ChipInfo("STM8AF519", 6 * 1024, 96 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF51A", 6 * 1024, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF526", 6 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8AF528", 6 * 1024, 64 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF52A", 6 * 1024, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF612", 512, 8 * 1024, 383, 0x8001),
            new ChipInfo("STM8AF614", 1 * 1024, 16 * 1024, 512, 0x8001),
            new ChipInfo("STM8AF614", 1 * 1024, 16 * 1024, 512, 0x8001),
            new ChipInfo("STM8AF6166", 2 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8AF6168", 2 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8AF6169", 2 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8AF617", 3 * 1024, 48 * 1024, 1536, 0x8001),
            new ChipInfo("STM8AF6186", 4 * 1024, 64 * 1024, 1 * 1536, 0x8001),
            new ChipInfo("STM8AF6188", 4 * 1024, 64 * 1024, 1 * 1536, 0x8001),
            new ChipInfo("STM8AF6189", 4 * 1024, 64 * 1024, 1 * 1536, 0x8001),
            new ChipInfo("STM8AF618A", 6 * 1024, 64 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF619", 6 * 1024, 96 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF61A", 6 * 1024, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF621", 1024, 4 * 1024, 640, 0x8002),
            new ChipInfo("STM8AF622", 1024, 8 * 1024, 640, 0x8002),
            new ChipInfo("STM8AF624", 2 * 1024, 16 * 1024, 512, 0x8001),
            new ChipInfo("STM8AF626", 2 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8AF626", 2 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8AF628", 6 * 1024, 64 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8AF62A", 6 * 1024, 128 * 1024, 2 * 1024, 0x8001),

            new ChipInfo("STM8AL314", 2 * 1024, 16 * 1024, 1 * 1024, 0x8005),
            new ChipInfo("STM8AL316", 2048, 32 * 1024, 1 * 1024, 0x8005),
            new ChipInfo("STM8AL318", 4096, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8AL31E", 4 * 1024, 64 * 1024, 2 * 1024, 0x8006),

            new ChipInfo("STM8AL3L4", 2 * 1024, 16 * 1024, 1 * 1024, 0x8005),
            new ChipInfo("STM8AL3L6", 2048, 32 * 1024, 1 * 1024, 0x8005),
            new ChipInfo("STM8AL3L8", 4096, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8AL3LE", 4096, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8AL3LE", 4096, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8AL3LE", 4096, 64 * 1024, 2 * 1024, 0x8006),

            /* L */
            new ChipInfo("STM8L001J3", 1536, 8192, 0, 0x8004),
            new ChipInfo("STM8L050J3", 1024, 8192, 256, 0x8008),
            new ChipInfo("STM8L051F3", 1024, 8192, 256, 0x8008),
            new ChipInfo("STM8L052C6", 2048, 32 * 1024, 256, 0x8005),
            new ChipInfo("STM8L052R8", 4096, 65536, 256, 0x8006),
            new ChipInfo("STM8L101F1", 1536, 2048, 0, 0x8004),
            new ChipInfo("STM8L101F2", 1536, 4096, 0, 0x8004),
            new ChipInfo("STM8L101F3", 1536, 8192, 0, 0x8004),
            new ChipInfo("STM8L101G2", 1536, 4096, 0, 0x8004),
            new ChipInfo("STM8L101G3", 1536, 8192, 0, 0x8004),
            new ChipInfo("STM8L101K3", 1536, 8192, 0, 0x8004),
            new ChipInfo("STM8L151C2", 1024, 4096, 256, 0x8008),
            new ChipInfo("STM8L151C3", 1024, 8192, 256, 0x8008),
            new ChipInfo("STM8L151C4", 2048, 16 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L151C6", 2048, 32 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L151C8", 4096, 64 * 1024, 2048, 0x8006),
            new ChipInfo("STM8L151F2", 1024, 4096, 256, 0x8008),
            new ChipInfo("STM8L151F3", 1024, 8192, 256, 0x8008),
            new ChipInfo("STM8L151G2", 1024, 4096, 256, 0x8008),
            new ChipInfo("STM8L151G3", 1024, 8192, 256, 0x8008),
            new ChipInfo("STM8L151G4", 2048, 16 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L151G6", 2048, 32 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L151K2", 1024, 4096, 256, 0x8008),
            new ChipInfo("STM8L151K3", 1024, 8192, 256, 0x8008),
            new ChipInfo("STM8L151K4", 2048, 16 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L151K6", 2048, 32 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L151M8", 4096, 64 * 1024, 2048, 0x8006),
            new ChipInfo("STM8L151R6", 2048, 32 * 1024, 1024, 0x8006),
            new ChipInfo("STM8L151R8", 4096, 64 * 1024, 2048, 0x8006),
            new ChipInfo("STM8L152C4", 2*1024, 16 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L152C6", 2 * 1024, 32 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L152C8", 4 * 1024, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8L152K4", 2 * 1024, 16 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L152K6", 2 * 1024, 32 * 1024, 1024, 0x8005),
            new ChipInfo("STM8L152K8", 4 * 1024, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8L152M8", 4 * 1024, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8L152R6", 2 * 1024, 32 * 1024, 1024, 0x8006),
            new ChipInfo("STM8L152R8", 4 * 1024, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8L162M8", 4 * 1024, 64 * 1024, 2 * 1024, 0x8006),
            new ChipInfo("STM8L162R8", 4 * 1024, 64 * 1024, 2 * 1024, 0x8006),

            /* S */
            new ChipInfo("STM8S001J3", 1024, 8 * 1024, 128, 0x8002),
            new ChipInfo("STM8S003F3", 1024, 8 * 1024, 128, 0x8002),
            new ChipInfo("STM8S003K3", 1024, 8 * 1024, 128, 0x8002),
            new ChipInfo("STM8S005C6", 2 * 1024, 32 * 1024, 128, 0x8003),
            new ChipInfo("STM8S005K6", 2 * 1024, 32 * 1024, 128, 0x8003),
            new ChipInfo("STM8S007C8", 6 * 1024, 64 * 1024, 128, 0x8001),
            new ChipInfo("STM8S103F2", 1024, 4 * 1024, 640, 0x8002),
            new ChipInfo("STM8S103F3", 1024, 8 * 1024, 640, 0x8002),
            new ChipInfo("STM8S103K3", 1024, 8 * 1024, 640, 0x8002),
            new ChipInfo("STM8S105C4", 2 * 1024, 16 * 1024, 1 * 1024, 0x8003),
            new ChipInfo("STM8S105C6", 2 * 1024, 32 * 1024, 1 * 1024, 0x8003),
            new ChipInfo("STM8S105K4", 2 * 1024, 16 * 1024, 1 * 1024, 0x8003),
            new ChipInfo("STM8S105K6", 2 * 1024, 32 * 1024, 1 * 1024, 0x8003),
            new ChipInfo("STM8S105S4", 2 * 1024, 16 * 1024, 1 * 1024, 0x8003),
            new ChipInfo("STM8S105S6", 2 * 1024, 32 * 1024, 1 * 1024, 0x8003),
            new ChipInfo("STM8S207C6", 6 * 1024, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8S207C8", 6144, 64 * 1024, 1 * 1536, 0x8001),
            new ChipInfo("STM8S207CB", 6144, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S207K6", 6144, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8S207K8", 6144, 64 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8S207M8", 6144, 64 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S207MB", 6144, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S207R6", 6144, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8S207R8", 6144, 64 * 1024, 1536, 0x8001),
            new ChipInfo("STM8S207RB", 6144, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S207S6", 6144, 32 * 1024, 1 * 1024, 0x8001),
            new ChipInfo("STM8S207S8", 6144, 64 * 1024, 1536, 0x8001),
            new ChipInfo("STM8S207SB", 6144, 128 * 1024, 1536, 0x8001),
            new ChipInfo("STM8S208C6", 6 * 1024, 32 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208C8", 6 * 1024, 64 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208CB", 6 * 1024, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208M8", 6 * 1024, 64 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208MB", 6 * 1024, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208R6", 6 * 1024, 32 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208R8", 6 * 1024, 64 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208RB", 6 * 1024, 128 * 1024, 2 * 1024, 0x8001),
            new ChipInfo("STM8S208S6", 6 * 1024, 32 * 1024, 1536, 0x8001),
            new ChipInfo("STM8S208S8", 6 * 1024, 64 * 1024, 1536, 0x8001),
            new ChipInfo("STM8S208SB", 6 * 1024, 128 * 1024, 1536, 0x8001),
            new ChipInfo("STM8S903F3", 1024, 8 * 1024, 640, 0x8002),
            new ChipInfo("STM8S903K3", 1024, 8 * 1024, 640, 0x8002),

            /* TL */
            new ChipInfo("STM8TL52F4", 4 * 1024, 16 * 1024, 0, 0x8007),
            new ChipInfo("STM8TL52G4", 4 * 1024, 16 * 1024, 0, 0x8007),
            new ChipInfo("STM8TL53C4", 4 * 1024, 16 * 1024, 0, 0x8007),
            new ChipInfo("STM8TL53F4", 4 * 1024, 16 * 1024, 0, 0x8007),
            new ChipInfo("STM8TL53G4", 4 * 1024, 16 * 1024, 0, 0x8007),
    };
}
