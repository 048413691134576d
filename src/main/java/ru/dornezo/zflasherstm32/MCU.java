/*
 * Holds one target chip's description, filled either by setInformation or from a Flasher.ChipInfo.
 * Both paths set flashAddress and eepromAddress from the core and the name prefix, and getProtocol
 * and getChipName derive further values from the stored fields.
 */
package ru.dornezo.zflasherstm32;

import java.io.Serializable;

public class MCU implements Serializable {
    public String name = null;
    public int optionMask;
    public int core = 0;
    public int chipId = 0;
    public int pageSize;
    public int bufferSize;
    public int reservedSize;
    public int bootSize;
    public int ramSize = 0;
    public int eepromSize = 0;
    public int flashSize = 0;
    public int family = 0;
    public int flashAddress = 0;
    public int optionAddress = 0;
    public int eepromAddress = 0;

    public MCU() {
    }

    /**
     * Checks run in order, so family 3 returns 4 whatever the core. Otherwise core 8 gives 1, the
     * other listed core gives 3, family 4 gives 5, and anything else gives 0.
     */
    public int getProtocol() {
        if (this.family == 3) {
            return 4;
        }
        if (this.core == 8) {
            return 1;
        }
        if (this.core == -1145368303) {
            return 3;
        }
        return this.family == 4 ? 5 : 0;
    }

    public boolean hasOption(int mask) {
        return (this.optionMask & mask) != 0;
    }

    public boolean isStm8() {
        return this.core == 8;
    }

    public String getChipName() {
        // Only a family 3 chip whose chipId, with its low 12 bits cleared, equals the listed value
        // gets "Unknown". Any other chip prints its id in hex, so chipId 0x413 gives "0x413".
        if (this.family != 3 || (this.chipId & -4096) != 204800) {
            return String.format("0x%X", new Object[]{Integer.valueOf(this.chipId)});
        }
        return "Unknown";
    }

    public void setInformation(String mcuName, int optMask, int coreId, int idcode, int eeprom, int ram, int flash, int buffer, int boot, int reserved, int page, int mcuFamily) {
        this.name = String.valueOf(mcuName);
        if (mcuFamily == 3) {
            this.name += " (DFU)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("setInformation ");
        sb.append(this.name);
        this.optionMask = optMask;
        this.core = coreId;
        this.chipId = idcode;
        this.eepromSize = eeprom;
        this.ramSize = ram;
        this.flashSize = flash;
        this.pageSize = page;
        this.bufferSize = buffer;
        this.bootSize = boot;
        this.reservedSize = reserved;
        this.family = mcuFamily;
        // isStm8 reads this.core, so these lines must stay after core is assigned. With no EEPROM
        // the address is 0. Otherwise STM8S and STM8AF names get 0x4000, other STM8 names get
        // 0x1000, and other cores get 0x08080000.
        this.flashAddress = isStm8() ? 0x8000 : 0x08000000;
        this.eepromAddress = eeprom == 0 ? 0 : !isStm8() ? 0x08080000
                : this.name.startsWith("STM8S") || this.name.startsWith("STM8AF") ? 0x4000 : 0x1000;
    }

    public MCU(Flasher.ChipInfo ci) {
        this.name = ci.name;
        this.optionMask = 0;
        this.core = 8;
        this.chipId = ci.chipId;
        this.eepromSize = ci.eepromSize;
        this.ramSize = ci.ramSize;
        this.flashSize = ci.flashSize;
        this.flashAddress = 0x8000;
        this.eepromAddress = ci.eepromSize == 0 ? 0
                : ci.name.startsWith("STM8S") || ci.name.startsWith("STM8AF") ? 0x4000 : 0x1000;
        // Page size is 1/64 of flash below 8192 bytes and 1/128 otherwise, so 4096 bytes gives 64
        // and 32768 gives 256.
        if (ci.flashSize < 8192) {
            this.pageSize = ci.flashSize / 64;
        } else {
            this.pageSize = ci.flashSize / 128;
        }
        this.bufferSize = 32768;
        this.reservedSize = 0;
        this.bootSize = 0;
        if (this.ramSize > 0) {
            if (ci.name.startsWith("STM8AF") || ci.name.startsWith("STM8S")) {
                this.reservedSize = 16384;
            } else if (ci.name.startsWith("STM8AL") || ci.name.startsWith("STM8L")) {
                this.reservedSize = 4096;
            }
        }
        this.family = 2;
    }
}
