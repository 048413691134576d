/* Stand-in for the ST-LINK native library and the chip behind the adapter, simulated in memory:
   an STM32F103C8 over SWD or through its serial bootloader, an STM8S103F3 over SWIM. The
   interface comes from the sector size that Flasher ORs into the last argument. */
#include "sim.h"
#include <stdio.h>

#define F(r, n) JNIEXPORT r JNICALL Java_ru_dornezo_zflasherstm32_STLINK_##n

static chip_t f103 = {0x08000000, 0x10000, 0, 0, 1024, 0, 4};
static chip_t s103 = {0x8000, 0x2000, 0x4000, 640, 64, 0, 1};
static target_t swd = {"STM32F103C8", 0x602, 0x411FC231, 0x410, 20 << 10, 1024, 0, 1024, 0, 0, &f103};
static target_t swim = {"STM8S103F3", 0x202, 8, 0x8002, 1024, 64, 0, 64, 2, 1, &s103};
static target_t uart = {"STM32F103C8", 0xE02, (int) 0xBBBB1111u, 0x410, 20 << 10, 256, 0, 1024, 0, 3, &f103};

static target_t *pick(int mode)
{
    int s = mode & ~0xFFF;
    return s == 0x2000 ? &swim : s >= 0xA000 ? &uart : &swd;
}

F(jint, cCancel)(JNIEnv *e, jclass k)
{
    sim_cancel = 1;
    return 0;
}

F(jint, cErase)(JNIEnv *e, jclass k, jint fd, jint pid, jint mode)
{
    op_t o = OP(pick(mode), pid);
    return sim_erase(&o, mode & 0xFFF);
}

F(void, cFlags)(JNIEnv *e, jclass k, jint flags)
{
    sim_flags = flags;
}

F(jint, cGetFileSize)(JNIEnv *e, jclass k, jint ffd, jint type)
{
    return sim_file_size(ffd, type);
}

F(jint, cGetFileType)(JNIEnv *e, jclass k, jint ffd)
{
    return sim_file_type(ffd);
}

F(jint, cGetMCUInfo)(JNIEnv *e, jclass k, jint fd, jint pid, jobject mcu, jint flags)
{
    op_t o = OP(pick(flags), pid);
    return sim_info(&o, mcu);
}

F(jint, cOpRead)(JNIEnv *e, jclass k, jint fd, jint pid, jlongArray addrs, jlongArray values, jint sector)
{
    op_t o = OP(pick(sector), pid);
    return sim_opread(&o, addrs, values);
}

F(jint, cOpWrite)(JNIEnv *e, jclass k, jint fd, jint pid, jlongArray addrs, jlongArray values, jint sector)
{
    op_t o = OP(pick(sector), pid);
    return sim_opwrite(&o, addrs, values);
}

F(jint, cRead)(JNIEnv *e, jclass k, jint fd, jint pid, jint ffd, jlong addr, jlong size, jint mode)
{
    op_t o = OP(pick(mode), pid);
    return sim_read(&o, ffd, (uint32_t) addr, (uint32_t) size, mode & 0xFFF);
}

F(void, cSetClk)(JNIEnv *e, jclass k, jint swdClock, jint swimSpeed)
{
    sim_clk = swdClock;
    sim_speed = swimSpeed;
}

F(void, cSetMCU)(JNIEnv *e, jclass k, jstring name)
{
    const char *s = name ? (*e)->GetStringUTFChars(e, name, NULL) : NULL;
    snprintf(sim_mcu, sizeof sim_mcu, "%s", s ? s : "");
    if (s)
        (*e)->ReleaseStringUTFChars(e, name, s);
}

F(jint, cVerify)(JNIEnv *e, jclass k, jint fd, jint pid, jint ffd, jint addr, jlong size, jint mode)
{
    op_t o = OP(pick(mode), pid);
    return sim_verify(&o, ffd, (uint32_t) addr, (uint32_t) size, mode & 0xFFF);
}

F(jint, cWrite)(JNIEnv *e, jclass k, jint fd, jint pid, jint ffd, jlong addr, jlong size, jint mode)
{
    op_t o = OP(pick(mode), pid);
    return sim_write(&o, ffd, (uint32_t) addr, (uint32_t) size, mode & 0xFFF);
}
