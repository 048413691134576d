package ru.dornezo.zflasherstm32;

/**
 * Native entry points. fd and fileFd are descriptors handed straight to native code, and the op
 * calls take parallel address and value arrays with a count.
 */
public class DFU {
    public static native int cCancel();

    public static native int cErase(int fd);

    public static native void cFlags(int flags);

    public static native int cGetMCUInfo(int fd, MCU mcu);

    public static native int cOpRead(int fd, long[] addresses, long[] values, int count);

    public static native int cOpWrite(int fd, long[] addresses, long[] values, int count);

    public static native int cRead(int fd, int fileFd, int address, int size, int mode);

    public static native int cVerify(int fd, int fileFd, int address, int size, int mode);

    public static native int cWrite(int fd, int fileFd, int address, int size, int mode);
}
