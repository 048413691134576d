/* Stand-in for the DFU native library and the chip behind it, simulated in memory: an
   STM32F405RG in its DFU bootloader (16/64/128 KiB sectors). */
#include "sim.h"

#define F(r, n) JNIEXPORT r JNICALL Java_ru_dornezo_zflasherstm32_DFU_##n

static chip_t f405 = {0x08000000, 0x100000, 0, 0, 0x4000, 1, 4};
static target_t dfu = {"STM32F405RG", 0xE02, 0x410FC241, 0x413, 192 << 10, 2048, 0, 0x4000, 3, 4, &f405};

F(jint, cCancel)(JNIEnv *e, jclass k)
{
    sim_cancel = 1;
    return 0;
}

F(jint, cErase)(JNIEnv *e, jclass k, jint fd)
{
    op_t o = OP(&dfu, -1);
    return sim_erase(&o, 0);
}

F(void, cFlags)(JNIEnv *e, jclass k, jint flags)
{
    sim_flags = flags;
}

F(jint, cGetMCUInfo)(JNIEnv *e, jclass k, jint fd, jobject mcu)
{
    op_t o = OP(&dfu, -1);
    return sim_info(&o, mcu);
}

F(jint, cOpRead)(JNIEnv *e, jclass k, jint fd, jlongArray addrs, jlongArray values, jint count)
{
    op_t o = OP(&dfu, -1);
    return sim_opread(&o, addrs, values);
}

F(jint, cOpWrite)(JNIEnv *e, jclass k, jint fd, jlongArray addrs, jlongArray values, jint count)
{
    op_t o = OP(&dfu, -1);
    return sim_opwrite(&o, addrs, values);
}

F(jint, cRead)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&dfu, -1);
    return sim_read(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}

F(jint, cVerify)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&dfu, -1);
    return sim_verify(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}

F(jint, cWrite)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&dfu, -1);
    return sim_write(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}
