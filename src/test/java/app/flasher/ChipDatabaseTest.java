/*
 * Checks how ChipDatabase.find picks and trims the option-byte register list for an MCU built from
 * a name, chip id, core and family. It covers choice by chip id within the chip kind, choice by
 * name pattern, fields excluded by id, value tables filled one to one, and the flash bank list.
 * names flattens the registers into "register.field" strings and regs joins register names with
 * spaces, so a whole list compares in one assertion. Robolectric supplies the Application that
 * find is given.
 */
package app.flasher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dornezo.zflasherstm32.MCU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChipDatabaseTest {

    /**
     * Fills only these four MCU fields; all others keep the values a new MCU has.
     */
    private static ChipDatabase find(String name, int chipId, int core, int family) {
        MCU mcu = new MCU();
        mcu.name = name;
        mcu.chipId = chipId;
        mcu.core = core;
        mcu.family = family;
        return ChipDatabase.find(RuntimeEnvironment.getApplication(), mcu);
    }

    private static List<String> names(ChipDatabase db) {
        List<String> names = new ArrayList<>();
        for (ChipDatabase.Register register : db.registers) {
            for (ChipDatabase.RegisterField field : register.fields) {
                names.add(register.name + "." + field.name);
            }
        }
        return names;
    }

    private static String regs(ChipDatabase db) {
        StringBuilder sb = new StringBuilder();
        for (ChipDatabase.Register register : db.registers) {
            sb.append(register.name).append(' ');
        }
        // trim drops the trailing space, so one register gives just its name and none gives an
        // empty string.
        return sb.toString().trim();
    }

    @Test
    public void chosenByChipIdWithinTheListOfTheChipKind() {
        assertEquals(Arrays.asList("RDP.RDP", "USER.WDG_SW", "USER.nRST_STOP", "USER.nRST_STDBY", "User Data.Data0",
                "User Data.Data1", "WRP0.WRP0", "WRP1.WRP1", "WRP2.WRP2", "WRP3.WRP3"), names(find("STM32F103C8", 0x410, 0, 0)));
        assertEquals("OPTCR", find("STM32F405RG", 0x413, 0, 0).registers.get(0).name);
        // The same name and id give a different register set with family 3 than with family 0, so
        // the family picks which list the id is looked up in.
        assertEquals("USER WRP", regs(find("STM32F405RG", 0x413, 0, 3)));
        assertEquals("OPT0 OPT1 OPT2 OPT3 OPT4 OPT5", regs(find("STM8S103F3", 0x8002, 8, 2)));
        // An id that is absent from the list gives null; the name alone does not find a match.
        assertNull(find("STM32F103C8", 0x999, 0, 0));
    }

    @Test
    public void chosenByNamePatternAndFilteredByNames() {
        ChipDatabase v203 = find("CH32V203C8", 0x20310500, 0, 4);
        // The C8 variant lacks SRAM_CODE_MODE, while the RB and the V307 have it, each with a
        // first value naming its own flash and RAM split.
        assertFalse(names(v203).contains("OPT.SRAM_CODE_MODE"));
        assertEquals("128K flash, 64K RAM", find("CH32V203RB", 0x20310500, 0, 4).findField("SRAM_CODE_MODE").field.values[0]);
        assertEquals("192K flash, 128K RAM", find("CH32V307VC", 0x30700518, 0, 4).findField("SRAM_CODE_MODE").field.values[0]);
        // A name that matches no pattern gives null.
        assertNull(find("CH32X035", 0x35, 0, 4));
        // Two chips that share id 0x8001 get different registers, with OPT7 only on the S207, so
        // the name filters the list within an id.
        assertEquals("OPT0 OPT1 OPT2 OPT3 OPT4 OPT5 OPT7 OPTBL", regs(find("STM8S207R8", 0x8001, 8, 2)));
        assertEquals("OPT0 OPT1 OPT2 OPT3 OPT4 OPT5 OPTBL", regs(find("STM8S105C6", 0x8001, 8, 2)));
    }

    @Test
    public void fieldsExcludedByIds() {
        // BFB2 is kept for id 0x430 and dropped for 0x410.
        assertNotNull(find("STM32F103ZG", 0x430, 0, 0).findField("BFB2"));
        assertNull(find("STM32F103C8", 0x410, 0, 0).findField("BFB2"));
        // WRP1's granularity depends on the chip: 4 for 0x410, and 2 with offset 16 for 0x414.
        assertEquals(4, find("STM32F103C8", 0x410, 0, 0).findField("WRP1").field.granularity);
        ChipDatabase.RegisterField wrp1 = find("STM32F103RB", 0x414, 0, 0).findField("WRP1").field;
        assertEquals(2, wrp1.granularity);
        assertEquals(16, wrp1.granularityOffset);
    }

    @Test
    public void valuesWithoutEntriesAreFilledOneToOne() {
        ChipDatabase c0 = find("STM32C011F6", 0x443, 0, 0);
        // A field with no value entries lists each raw value as a hex string, one per value, here
        // 0x0 to 0x3.
        assertArrayEquals(new String[]{"0x0", "0x1", "0x2", "0x3"}, c0.findField("BORR_LEV").field.values);
        ChipDatabase.RegisterField rdp = c0.findField("RDP").field;
        // Listed values sit at their raw index, so RDP's 0xBB reads Level 1 and unlisted slots
        // such as 0 stay null.
        assertEquals("Level 1", rdp.values[0xBB]);
        assertEquals(0xBB, rdp.encodedValue);
        assertNull(rdp.values[0]);
        assertEquals("0x0", new ChipDatabase.RegisterField(false).formatValue(0xFF));
    }

    @Test
    public void theBankListComesFromTheFlashTags() {
        ChipDatabase f1 = find("STM32F103C8", 0x410, 0, 0);
        // getBanks needs the cast to FlashBank. The F103C8 has a single bank, Bank 1 at
        // 0x1FFFF800, and the STM8S103F3's bank 0 starts at 0x4800.
        assertEquals(1, f1.getBanks().size());
        assertEquals("Bank 1", ((ChipDatabase.FlashBank) f1.getBanks().get(0)).name);
        assertEquals(0x1FFFF800L, f1.getBankAddress(0));
        assertFalse(f1.hasMultipleBanks());
        assertEquals(0x4800L, find("STM8S103F3", 0x8002, 8, 2).getBankAddress(0));
    }
}
