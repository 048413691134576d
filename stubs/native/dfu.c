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

#define BOOT_TARGET dfu
#include "boot.h"
