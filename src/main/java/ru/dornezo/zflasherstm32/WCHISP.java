/*
 * Static native entry points with the same signatures as DFU's, minus the cancel call. Device,
 * file and address arguments go straight to native code.
 */
package ru.dornezo.zflasherstm32;

public abstract class WCHISP {
    public static native int cErase(int fd);

    public static native void cFlags(int flags);

    public static native int cGetMCUInfo(int fd, MCU mcu);

    public static native int cOpRead(int fd, long[] addresses, long[] values, int count);

    public static native int cOpWrite(int fd, long[] addresses, long[] values, int count);

    public static native int cRead(int fd, int fileFd, int address, int size, int mode);

    public static native int cVerify(int fd, int fileFd, int address, int size, int mode);

    public static native int cWrite(int fd, int fileFd, int address, int size, int mode);
}
