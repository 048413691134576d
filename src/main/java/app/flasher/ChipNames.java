/*
 * Builds a display name for a chip's core from its packed core value. Bit patterns pick an ARM
 * part number or a RISC-V variant, and the result is followed by the value in hex.
 */
package app.flasher;

import ru.dornezo.zflasherstm32.MCU;

@SuppressWarnings("all")
public abstract class ChipNames {

    public static String getCoreName(MCU chip) {
        String coreType = "Unknown";
        // Family 3 and this one core value skip decoding and return "Unknown".
        if (chip.family != 3 && chip.core != 0xBBBB1111) {
            // Core value 8 returns "STM8" with no hex suffix.
            if (chip.core == 8) return "STM8";
            int partNum;
            // The top byte equals 'A' and the part number is bits 4 to 15, so 0x410FC241 gives
            // 0xC24 and "Cortex-M4 (0x410FC241)".
            if (((chip.core >> 24) & 255) == 'A') { // ARM core
                partNum = (chip.core >> 4) & 0x0fff;
                switch (partNum) {
                    case 0xC20:
                        coreType = "Cortex-M0";
                        break;
                    case 0xC23:
                        coreType = "Cortex-M3";
                        break;
                    case 0xC24:
                        coreType = "Cortex-M4";
                        break;
                    case 0xC27:
                        coreType = "Cortex-M7";
                        break;
                    case 0xC21:
                        coreType = "Cortex-M1";
                        break;
                    case 0xC60:
                        coreType = "Cortex-M0+";
                        break;
                    case 0xD20:
                        coreType = "Cortex-M23";
                        break;
                    case 0xD21:
                        coreType = "Cortex-M33";
                        break;
                    case 0xD22:
                        coreType = "Cortex-M55";
                        break;
                    case 0xD23:
                        coreType = "Cortex-M85";
                        break;
                    case 0xD24:
                        coreType = "Cortex-M52";
                        break;
                    case 0x123:
                        coreType = "STAR-MC1";
                        break;
                    default:
                        coreType = null;
                }
            } else if (((chip.core >> 16) & 0x7fff) == 0x5C68) {
                partNum = (chip.core >> 5) & 0x1f;
                switch (partNum) {
                    case 2: // V2
                        coreType = "RISC-V QingKe-V2";
                        break;
                    case 3: // V3
                        coreType = "RISC-V QingKe-V3";
                        break;
                    case 4: // V4
                        coreType = "RISC-V QingKe-V4";
                        break;
                    default:
                        coreType = null;
                        break;
                }
                if (coreType != null && (chip.core & 0x1f) > 0 && (chip.core & 0x1f) < 27) // append a suffix letter from the low bits
                    coreType = coreType + (char) ((chip.core & 0x1f) + 0x40);
            } else
                coreType = null;
            // A core that is not recognized gets only its eight-digit hex value.
            return coreType != null ? coreType + " (" + String.format("0x%08X", chip.core) + ")" : String.format("0x%08X", chip.core);
        }
        return coreType;
    }
}
