/* Stand-in for the WCH ISP native library and the chip behind it, simulated in memory: a
   CH32V203C8 (QingKe V4 RISC-V core) in its USB bootloader. */
#include "sim.h"

#define F(r, n) JNIEXPORT r JNICALL Java_ru_dornezo_zflasherstm32_WCHISP_##n

static chip_t v203 = {0x08000000, 0x10000, 0, 0, 256, 0, 4};
static target_t wch = {"CH32V203C8", 0xE02, 0x5C680082, 0x20310500, 20 << 10, 256, 0, 256, 4, 5, &v203};

#define BOOT_TARGET wch
#include "boot.h"
