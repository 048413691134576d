/* Stand-in for the WCH ISP native library and the chip behind it, simulated in memory: a
   CH32V203C8 (QingKe V4 RISC-V core) in its USB bootloader. */
#include "sim.h"

#define F(r, n) JNIEXPORT r JNICALL Java_ru_dornezo_zflasherstm32_WCHISP_##n

static chip_t v203 = {0x08000000, 0x10000, 0, 0, 256, 0, 4};
static target_t wch = {"CH32V203C8", 0xE02, 0x5C680082, 0x20310500, 20 << 10, 256, 0, 256, 4, 5, &v203};

F(jint, cErase)(JNIEnv *e, jclass k, jint fd)
{
    op_t o = OP(&wch, -1);
    return sim_erase(&o, 0);
}

F(void, cFlags)(JNIEnv *e, jclass k, jint flags)
{
    sim_flags = flags;
}

F(jint, cGetMCUInfo)(JNIEnv *e, jclass k, jint fd, jobject mcu)
{
    op_t o = OP(&wch, -1);
    return sim_info(&o, mcu);
}

F(jint, cOpRead)(JNIEnv *e, jclass k, jint fd, jlongArray addrs, jlongArray values, jint count)
{
    op_t o = OP(&wch, -1);
    return sim_opread(&o, addrs, values);
}

F(jint, cOpWrite)(JNIEnv *e, jclass k, jint fd, jlongArray addrs, jlongArray values, jint count)
{
    op_t o = OP(&wch, -1);
    return sim_opwrite(&o, addrs, values);
}

F(jint, cRead)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&wch, -1);
    return sim_read(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}

F(jint, cVerify)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&wch, -1);
    return sim_verify(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}

F(jint, cWrite)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&wch, -1);
    return sim_write(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}
