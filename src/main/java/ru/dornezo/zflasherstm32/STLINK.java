package ru.dornezo.zflasherstm32;

/**
 * Native entry points. Unlike DFU and WCHISP, these take the adapter's product id and long
 * addresses and sizes, and they add clock and MCU-name setters.
 */
public class STLINK {
    public static native int cCancel();

    public static native int cErase(int fd, int productId, int mode);

    public static native void cFlags(int flags);

    public static native int cGetFileSize(int fileFd, int type);

    public static native int cGetFileType(int fileFd);

    public static native int cGetMCUInfo(int fd, int productId, MCU mcu, int flags);

    public static native int cOpRead(int fd, int productId, long[] addresses, long[] values, int sectorSize);

    public static native int cOpWrite(int fd, int productId, long[] addresses, long[] values, int sectorSize);

    public static native int cRead(int fd, int productId, int fileFd, long address, long size, int mode);

    public static native void cSetClk(int swdClock, int swimSpeed);

    public static native void cSetMCU(String name);

    public static native int cVerify(int fd, int productId, int fileFd, int address, long size, int mode);

    public static native int cWrite(int fd, int productId, int fileFd, long address, long size, int mode);
}
