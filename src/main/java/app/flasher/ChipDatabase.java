/*
 * Reads register and flash-bank descriptions for one chip from Android XML resources. find picks a
 * list of resource ids from the chip's family, its isStm8 result or its name prefix, probes each
 * resource with matchesChip for a chipid or device entry that fits, and parses the first match in
 * the constructor. Parsing is a pull-parser state machine: register and field elements build
 * Register and RegisterField objects, and ids or names attributes drop the ones that do not apply
 * to the chip. Callers then read banks by index and look fields up by name, and RegisterField
 * turns a raw register value into a field value and hex text.
 */
package app.flasher;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import app.util.AppUtils;

import ru.dornezo.zflasherstm32.MCU;

@SuppressWarnings({"all", "MagicNumber"})
public class ChipDatabase implements Serializable {

    // Named start address of one flash bank, as read from a flash element.
    public static class FlashBank implements Serializable {
        public final String name;
        public final long address;

        FlashBank(String name, long address) {
            this.name = name;
            this.address = address;
        }
    }

    // One kept register; fields holds only its non-excluded fields, in document order.
    public static class Register implements Serializable {
        public final boolean excluded;
        public String name;
        public String description;
        public int addressOffset;
        public List<RegisterField> fields;
        /**
         * For a kept register, this equals its position in registers, because it is set just
         * before the add.
         */
        public int index;

        public Register(boolean excluded) {
            this.excluded = excluded;
        }
    }

    // Bit field of a register; values, when present, maps each raw field value to a label and has
    // 1 << bitWidth slots.
    public static class RegisterField implements Serializable {

        public final boolean excluded;
        public String name;
        public String description;
        public String[] values;
        public int bitOffset, granularityOffset;
        public int bitWidth, granularity;
        /**
         * Raw value of the last value element that carried a parsable def attribute, or -1 if none
         * did.
         */
        public int encodedValue;

        RegisterField(boolean excluded) {
            this.excluded = excluded;
            this.bitWidth = 0;
            this.bitOffset = 0;
            this.encodedValue = -1;
            this.granularityOffset = 0;
            this.granularity = 0;
        }

        /**
         * True if any bit of the field is set in value; with bitWidth 0 the mask is empty and the
         * result is false.
         */
        public boolean isSet(long value) {
            return (value & getMask()) != 0;
        }

        /**
         * Sets bitWidth consecutive bits starting at bitOffset, so offset 4 and width 3 give 0x70.
         */
        public long getMask() {
            long mask = 0;
            for (int s = 0; s < bitWidth; s++) {
                mask |= 1L << (bitOffset + s);
            }
            return mask;
        }

        public long extractValue(long value) {
            // Masks first and then shifts down, so value 0x50 with offset 4 and width 3 yields 5.
            return (value & getMask()) >> bitOffset;
        }

        public String formatValue(long value) {
            long v = extractValue(value);
            // Whole bytes times two: width 3 gives 2 digits, and width 12 gives 4, so 0x5 in a
            // 12-bit field prints "0x0005". A width of 0 still gets one digit, "0x0".
            int hexDigits = (bitWidth / 8 + (bitWidth % 8 > 0 ? 1 : 0)) * 2;
            return String.format("0x%0" + Math.max(hexDigits, 1) + "X", v);
        }
    }

    // Pairs a field with the register that holds it, as returned by findField.
    public static class FieldLocation {
        public final Register register;
        public final RegisterField field;

        public FieldLocation(Register register, RegisterField field) {
            this.register = register;
            this.field = field;
        }
    }

    // Probed in this order for chips that reach the default list; the first resource whose chipid
    // or device entry matches is used.
    private static final int[] defaultIds = {
            XmlRes.opt_f0, XmlRes.opt_f1, XmlRes.opt_f2, XmlRes.opt_f3, XmlRes.opt_f4,
            XmlRes.opt_f7, XmlRes.opt_l0, XmlRes.opt_l1, XmlRes.opt_l4, XmlRes.opt_l5,
            XmlRes.opt_g0, XmlRes.opt_g4, XmlRes.opt_wb, XmlRes.opt_h5, XmlRes.opt_h7, XmlRes.opt_u5,
            XmlRes.opt_c0
    };

    private static final int[] gd32Ids = {
            XmlRes.opt_gd32f10, XmlRes.opt_gd32f1x, XmlRes.opt_gd32f4,
            XmlRes.opt_gd32h7, XmlRes.opt_gd32e5
    };

    private static final int[] at32Ids = {
            XmlRes.opt_at32f4, XmlRes.opt_at32f43x
    };

    private static final int[] ch32Ids = {
            XmlRes.opt_ch32v0, XmlRes.opt_ch32v1, XmlRes.opt_ch32v2, XmlRes.opt_ch32l1,
            XmlRes.opt_ch5xx
    };

    private static final int[] mm32Ids = {
            XmlRes.opt_mm32f0, XmlRes.opt_mm32f5
    };

    private static final int[] n32Ids = {
            XmlRes.opt_n32x4, XmlRes.opt_n32x0
    };

    // Chosen when the chip's family is 3, before any name check.
    private static final int[] dfuIds = {
            XmlRes.opt_dfu_f1, XmlRes.opt_dfu_f2, XmlRes.opt_dfu_f7, XmlRes.opt_dfu_g0,
            XmlRes.opt_dfu_l0, XmlRes.opt_dfu_l4p, XmlRes.opt_dfu_wb, XmlRes.opt_dfu_h7,
            XmlRes.opt_dfu_l5
    };

    // Chosen when isStm8 is true, before any name check.
    private static final int[] extendedIds = {
            XmlRes.opt_s32k, XmlRes.opt_af51, XmlRes.opt_s8k, XmlRes.opt_l8k,
            XmlRes.opt_l8k2, XmlRes.opt_l32k, XmlRes.opt_tl50
    };

    // Raw list of FlashBank objects in document order; getBankAddress casts each element back.
    private final List banks = new ArrayList();
    public final List<Register> registers = new ArrayList();

    // Parses resource resId in one pass. currentRegister and currentField track the open register
    // and field, and a field is recognized only inside a register. On any exception the trace is
    // printed and parsing stops, keeping whatever was read before it.
    private ChipDatabase(Context context, int resId, int chipId, String chipName) {
        XmlResourceParser xml = context.getResources().getXml(resId);
        try {
            // Moves past the start-document state so the loop begins at the first real event.
            xml.next();

            int eventType = xml.getEventType();
            ChipDatabase.Register currentRegister = null;
            ChipDatabase.RegisterField currentField = null;
            // Text of the innermost element. It is captured only inside a register and cleared on
            // every end tag, so a closing element sees its own text or null.
            String tagValue = null;
            // Attributes of the value element being read, kept until its end tag uses them.
            int valValue = -1, defValue = -1;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName;

                if (eventType == XmlPullParser.START_TAG) { // Открытие тега
                    if (currentRegister == null) {
                        // Flash elements count only outside a register. Attribute 0 is parsed as
                        // the address and attribute 1, when present, as the name; otherwise names
                        // count up, so the second unnamed bank is "Bank 2".
                        if ("flash".equals(xml.getName())) {
                            // Определение FLASH банков (1-ого и 2-ого)
                            if (xml.getAttributeCount() > 1)
                                banks.add(new ChipDatabase.FlashBank(
                                        xml.getAttributeValue(1),
                                        AppUtils.parseLong(xml.getAttributeValue(0))));
                            else
                                banks.add(new ChipDatabase.FlashBank(
                                        "Bank " + (banks.size() + 1),
                                        AppUtils.parseLong(xml.getAttributeValue(0))));
                        } else if ("register".equals(xml.getName())) {
                            // Any single ids or names attribute can exclude the register. An
                            // excluded register is still parsed to its end tag and then dropped.
                            boolean exclude = false;
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                exclude |= excludesChip(xml.getAttributeName(i), xml.getAttributeValue(i), chipId, chipName);
                            }
                            currentRegister = new ChipDatabase.Register(exclude);
                            currentRegister.fields = new ArrayList();
                        }
                    } else {
                        if ("field".equals(xml.getName())) {
                            boolean exclude = false;
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                exclude |= excludesChip(xml.getAttributeName(i), xml.getAttributeValue(i), chipId, chipName);
                            }
                            currentField = new ChipDatabase.RegisterField(exclude);
                        } else if (currentField != null) {
                            if (currentField.bitWidth > 0 && "values".equals(xml.getName())) {
                                // bitWidth must already be closed when values opens; width 3 gives
                                // 8 slots indexed by raw value.
                                currentField.values = new String[1 << currentField.bitWidth];
                            } else if (currentField.values != null && "value".equals(xml.getName())) {
                                // v selects the slot and def marks the default; a missing or
                                // unparsable attribute stays -1.
                                valValue = defValue = -1;
                                for (int i = 0; i < xml.getAttributeCount(); i++) {
                                    String av = xml.getAttributeValue(i);
                                    if ("v".equals(xml.getAttributeName(i))) valValue = AppUtils.parseIntOr(av, -1);
                                    else if ("def".equals(xml.getAttributeName(i))) defValue = AppUtils.parseIntOr(av, -1);
                                }
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) { // Закрытие тега
                    if (currentRegister != null) {
                        tagName = xml.getName();

                        if (currentField != null) {
                            if ("name".equals(tagName)) {
                                currentField.name = tagValue;
                            } else if ("description".equals(tagName)) {
                                currentField.description = tagValue;
                            } else if ("bitOffset".equalsIgnoreCase(tagName)) {
                                currentField.bitOffset = AppUtils.parseIntOr(tagValue, 0);
                            } else if ("bitWidth".equalsIgnoreCase(tagName)) {
                                currentField.bitWidth = AppUtils.parseIntOr(tagValue, 0);
                            } else if ("field".equals(tagName)) {
                                // When a values list exists but no value element filled any slot,
                                // each slot gets its own index in hex, so width 2 gives 0x0
                                // through 0x3.
                                if (currentField.bitWidth > 0 && currentField.values != null) {
                                    // Если значения полей небыли явно указаны, но описаны битовые диапазоны
                                    // то заполним значения 1:1 ключ/значение
                                    int c = 0;
                                    for (int i = 0; i < currentField.values.length; i++) {
                                        if (currentField.values[i] == null) c++;
                                    }
                                    if (c == currentField.values.length) {
                                        for (int i = 0; i < currentField.values.length; i++)
                                            currentField.values[i] = String.format("0x%x", i);
                                    }
                                }
                                // Clearing currentField makes later name and description end tags
                                // apply to the register again.
                                if (!currentField.excluded) currentRegister.fields.add(currentField);
                                currentField = null;
                            } else if ("value".equals(tagName)) {
                                if (currentField.values != null && valValue >= 0)
                                    currentField.values[valValue] = tagValue;
                                // A def attribute with any parsable number makes this value the
                                // field's encodedValue.
                                if (defValue != -1 && valValue != -1)
                                    currentField.encodedValue = valValue;
                                valValue = defValue = -1;
                            } else if ("granularity".equals(tagName)) {
                                currentField.granularity = AppUtils.parseIntOr(tagValue, 0);
                            } else if ("granularityOffset".equals(tagName)) {
                                currentField.granularityOffset = AppUtils.parseIntOr(tagValue, 0);
                            }
                        } else { // register close
                            if ("name".equals(tagName)) {
                                currentRegister.name = tagValue;
                            } else if ("description".equals(tagName)) {
                                currentRegister.description = tagValue;
                            } else if ("addressOffset".equalsIgnoreCase(tagName)) {
                                currentRegister.addressOffset = AppUtils.parseIntOr(tagValue, 0);
                            } else if ("register".equals(xml.getName())) {
                                currentRegister.index = registers.size();
                                if (!currentRegister.excluded)
                                    registers.add(currentRegister);
                                currentRegister = null;
                            }
                        }
                    }
                    tagValue = null;
                } else if (eventType == XmlPullParser.TEXT) { // Read tag content
                    // Text outside a register, such as around flash elements, is ignored.
                    if (currentRegister != null)
                        tagValue = xml.getText();
                }

                eventType = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            xml.close();
        }
    }

    // Compares the pattern with the start of chipName character by character, with a lowercase 'x'
    // matching any character; the name may be longer, so "AB1x" matches "AB12C", but a pattern
    // longer than the name fails.
    private static boolean matchesPattern(String chipName, String pattern) {
        if (chipName == null || pattern == null || chipName.isEmpty() || pattern.length() > chipName.length())
            return false;

        for (var i = 0; i < pattern.length(); i++) {
            char c1 = chipName.charAt(i);
            char c2 = pattern.charAt(i);
            // Совпали или это символ 'x' (замена любого символа)
            if (c1 != c2 && c2 != 'x')
                return false;
        }
        return true;
    }

    // The checks run in order, so family 3 wins over the name, and any name beginning with "CH"
    // uses the CH list. Resources are tried in list order and the first match is parsed, so a chip
    // matched by two files gets the earlier one; null means none matched.
    public static ChipDatabase find(Context context, MCU chip) {
        int[] ids;
        if (chip.family == 3)
            ids = dfuIds;
        else if (chip.isStm8())
            ids = extendedIds;
        else if (chip.name == null)
            ids = defaultIds;
        else if (chip.name.startsWith("GD32"))
            ids = gd32Ids;
        else if (chip.name.startsWith("AT32"))
            ids = at32Ids;
        else if (chip.name.startsWith("CH"))
            ids = ch32Ids;
        else if (chip.name.startsWith("MM32"))
            ids = mm32Ids;
        else if (chip.name.startsWith("N32"))
            ids = n32Ids;
        else
            ids = defaultIds;

        // Each resource is opened once to probe it, and the match is opened again to parse it.
        for (int resId : ids) {
            if (matchesChip(context, resId, chip.chipId, chip.name))
                return new ChipDatabase(context, resId, chip.chipId, chip.name);
        }
        return null;
    }

    // Decides whether one attribute rules out the chip. ids excludes unless its text contains the
    // id as "0x" plus at least three uppercase hex digits, found by a substring search, so id
    // 0x413 looks for "0x413". names holds comma-separated patterns and excludes when none
    // matches; it does nothing when the name is null or the list is empty. Any other attribute
    // excludes nothing.
    private static boolean excludesChip(String attrName, String attrValue, int chipId, String chipName) {
        if ("ids".equals(attrName))
            return !attrValue.contains(String.format("0x%03X", chipId));
        else if ("names".equals(attrName) && chipName != null && !attrValue.isEmpty()) {
            String[] m = attrValue.split(",");
            for (var v : m) {
                if (matchesPattern(chipName, v)) return false; // если нашлось совпадение SVD параметров микроконтроллера не исключаем
            }
            // Если не нашлось совпадение SVD параметров микроконтроллера исключаем
            return true;
        }

        return false;
    }

    // Stops at the first chipid whose attribute 0 equals chipId, or the first device whose
    // attribute 0 pattern fits the name. A parse error or no match gives false.
    private static boolean matchesChip(Context context, int resId, int chipId, String chipName) {
        XmlResourceParser xml = context.getResources().getXml(resId);

        try {
            xml.next();

            int eventType = xml.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("chipid".equals(xml.getName())) {
                        if (AppUtils.parseIntOr(xml.getAttributeValue(0), 0) == chipId)
                            return true;
                    } else if ("device".equals(xml.getName()) && chipName != null) {
                        if (matchesPattern(chipName, xml.getAttributeValue(0)))
                            return true;
                    }
                }

                eventType = xml.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            xml.close();
        }

        return false;
    }

    // Returns the list itself, not a copy.
    public List getBanks() {
        return banks;
    }

    // Searches registers and then their fields in document order, ignoring case, and returns the
    // first match; null means no kept field has that name.
    public ChipDatabase.FieldLocation findField(String fieldName) {
        for (ChipDatabase.Register reg : registers) {  // Итерация по регистрами
            for (ChipDatabase.RegisterField field : reg.fields) { // Итерация по полям
                if (fieldName.equalsIgnoreCase(field.name)) {
                    return new ChipDatabase.FieldLocation(reg, field);
                }
            }
        }
        return null;
    }

    // The index follows the order of flash elements, and an index outside the list throws
    // IndexOutOfBoundsException.
    public long getBankAddress(int i) {
        return ((ChipDatabase.FlashBank) banks.get(i)).address;
    }

    public boolean hasMultipleBanks() {
        return banks.size() > 1;
    }
}
