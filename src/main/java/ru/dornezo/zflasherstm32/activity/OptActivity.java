/*
 * Shows the option registers that a ChipDatabase describes for one MCU as editable controls, reads
 * their current values from the chip, and writes back the registers the user changed. onCreate
 * builds one control per supported field, tags each with a ChipDatabase.FieldLocation naming its
 * register and field, and starts a ReadOptionsTask on the DeferredDispatcher. onResult stores each
 * returned array in readValues and a copy in savedValues, then refreshViews pushes readValues into
 * the tagged controls. The Write button walks the same controls through fillValues, merges in the
 * bits no control owns via uiMask, and passes the result with savedValues to WriteOptionsTask,
 * whose result comes back through onResult.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.flasher.AppSettings;
import app.flasher.ChipDatabase;
import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.StringRes;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.DeferredDispatcher;

import ru.dornezo.zflasherstm32.Flasher;
import ru.dornezo.zflasherstm32.MCU;
import ru.dornezo.zflasherstm32.ZApp;

/**
 * Acts as click listener only for the Write button, and as the DeferredDispatcher listener that
 * receives the OptionsResult of each read and write task.
 */
public class OptActivity extends Activity implements View.OnClickListener, DeferredDispatcher.ResultListener
{
    /**
     * Result of a read or write task as handled by onResult: a non-null values array replaces the
     * shown register values, a null error produces the success toast, and finished closes the
     * activity.
     */
    private static class OptionsResult implements DeferredDispatcher.Status
    {
        /**
         * Message to show, or null when the task succeeded.
         */
        final String error;
        /**
         * When true, onResult closes the activity after showing the message; the read task sets it
         * on every failure, the write task never.
         */
        final boolean finished;
        /**
         * One value per register in options.registers order, or null when the views should keep
         * what they show.
         */
        final long[] values;

        /**
         * Failure without new values that keeps the activity open; a failed write uses it so the
         * edited controls stay as they are.
         */
        OptionsResult(String error)
        {
            this.error = error;
            this.finished = false;
            this.values = null;
        }

        OptionsResult(long[] values, String error, boolean finished)
        {
            this.error = error;
            this.finished = finished;
            this.values = values;
        }

        /**
         * Both tasks report code 1, the same number onStop passes as the second argument to
         * cancelMatching.
         */
        @Override
        public int getCode()
        {
            return 1;
        }
    }

    /**
     * Spinner adapter that lists flash banks by name straight from the given list instead of the
     * ArrayAdapter's own storage; the spinner position is used directly as the bank index.
     */
    private static class BankAdapter extends ArrayAdapter<String>
    {
        private final List<ChipDatabase.FlashBank> items;

        BankAdapter(Context context, List<ChipDatabase.FlashBank> items)
        {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.items = items;
        }

        /**
         * Empties the list passed to the constructor, since the adapter keeps no copy of its own.
         */
        public void clear()
        {
            items.clear();
        }

        public int getCount()
        {
            return items.size();
        }

        /**
         * ArrayAdapter's default getView shows the string returned here, so the bank name is the
         * visible text.
         */
        public String getItem(int position)
        {
            return items.get(position).name;
        }

        public int getPosition(String item)
        {
            return indexOfName(item);
        }

        public int indexOfName(String value)
        {
            return -1;
        }

        /**
         * Only the closed spinner shows bold 18sp text; drop-down rows come from the inherited
         * getDropDownView and keep the default look.
         */
        public View getView(int position, View convertView, android.view.ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setTextSize(18);
            }
            return view;
        }
    }

    /**
     * Spinner adapter for fields with named values; it pairs each label with the number the field
     * stores, so valueAt and indexOfValue can turn a spinner position into register bits and back.
     */
    private static class OptionAdapter extends ArrayAdapter<String>
    {
        private static class OptionItem
        {
            final String text;
            final int value;

            OptionItem(String text, int value)
            {
                this.text = text;
                this.value = value;
            }
        }

        /**
         * Takes the place of ArrayAdapter's internal list, because getCount and getItem read from
         * here.
         */
        private final List<OptionItem> items;

        OptionAdapter(Context context, String[] options)
        {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            items = new ArrayList<>();
            if (options != null)
                setOptions(options);
        }

        /**
         * Appends without checking for an entry with the same value; refreshViews calls it only
         * after indexOfValue found none.
         */
        public void addOption(String text, int value)
        {
            items.add(new OptionItem(text, value));
        }

        public void clear()
        {
            items.clear();
        }

        public int getCount()
        {
            return items.size();
        }

        public String getItem(int position)
        {
            return items.get(position).text;
        }

        /**
         * Field value stored at a spinner position; fillValues encodes it into the register.
         */
        int valueAt(int position)
        {
            return items.get(position).value;
        }

        /**
         * Linear search for the first entry holding the value, or -1; refreshViews uses -1 to
         * decide whether to add a "[current]" entry.
         */
        int indexOfValue(int value)
        {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).value == value)
                    return i;
            return -1;
        }

        public int getPosition(String item)
        {
            return indexOfName(item);
        }

        public int indexOfName(String value)
        {
            return -1;
        }

        /**
         * Each non-null entry becomes one option whose value is its array index, so gaps keep
         * later values right: {"A", null, "C"} yields "0x00 - A" with value 0 and "0x02 - C" with
         * value 2.
         */
        public void setOptions(String[] options)
        {
            items.clear();
            for (int i = 0; i < options.length; i++) {
                if (options[i] != null) {
                    items.add(new OptionItem(String.format("0x%02X - %s", i, options[i]), i));
                }
            }
        }
    }

    /**
     * Text view that shows a field value in hexadecimal and edits it through a dialog; its tag
     * must be a ChipDatabase.FieldLocation before it is clicked, because the dialog title and
     * message come from that field.
     */
    private static class HexValueView extends TextView implements View.OnClickListener
    {
        private final int hexDigits;
        private int value;

        public HexValueView(Context context, int bitWidth)
        {
            super(context);
            // Bits are rounded up to whole bytes and doubled: a 12-bit field gives (1 + 1) * 2 = 4
            // digits, an 8-bit field (1 + 0) * 2 = 2.
            hexDigits = (bitWidth / 8 + (bitWidth % 8 > 0 ? 1 : 0)) * 2;
            value = 0;
            setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Widget_TextView);
            setOnClickListener(this);
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Pads to hexDigits, so 0x3 in a 4-digit view reads "0x0003"; larger values simply print
         * wider.
         */
        public void setValue(int value)
        {
            this.value = value;
            setText(String.format("0x%0" + hexDigits + "X", value));
        }

        @Override
        public void onClick(View source)
        {
            final ChipDatabase.FieldLocation tag = (ChipDatabase.FieldLocation) getTag();
            // The length limit leaves room for the "0x" prefix plus hexDigits digits, e.g. 6
            // characters for a 4-digit field.
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter.LengthFilter(hexDigits + 2),
                    new InputFilter() {
                        private final Pattern pattern = Pattern.compile("[0-9xA-Fa-f]");

                        @Override
                        public CharSequence filter(CharSequence source, int start, int end,
                                                   Spanned dest, int dstart, int dend)
                        {
                            // matches() needs the whole inserted text to be one character, so
                            // typing keeps a single hex digit or x, while a multi-character
                            // insertion is replaced by nothing.
                            return pattern.matcher(source).matches() ? null : "";
                        }
                    }
            };
            final EditText input = new EditText(getContext());
            // The dialog starts from the current value in the same padded format the view
            // displays.
            input.setText(String.format("0x%0" + hexDigits + "X", value));
            input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setFilters(filters);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(tag.field.name);
            builder.setMessage(tag.field.description);
            builder.setView(input);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The current value is passed as the fallback to AppUtils.parseIntOr, and
                    // setValue reformats the view text; nothing reaches the chip until Write is
                    // pressed.
                    setValue(AppUtils.parseIntOr(input.getText().toString(), value));
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Bit mask of pages shown as a checklist, where item i maps to bit i of selection; when
     * inverted, a checked item is a cleared bit, so the mask is complemented on the way in and
     * out.
     */
    private static class PageMask
    {
        private final boolean inverted;
        /**
         * One label per bit, set by fillLabels; getCheckedStates needs it set first.
         */
        private CharSequence[] labels;
        private int selection;

        public PageMask(boolean inverted)
        {
            this.inverted = inverted;
        }

        public CharSequence[] getLabels()
        {
            return labels;
        }

        public int getSelection()
        {
            return selection;
        }

        /**
         * Example with inverted true and selection 0xFFFFFFFA: the complement is 0x5, so items 0
         * and 2 are checked and the rest unchecked.
         */
        public boolean[] getCheckedStates()
        {
            boolean[] results = new boolean[labels.length];
            int mask = inverted ? ~selection : selection;
            for (int i = 0; i < labels.length; i++)
                results[i] = (mask & (1 << i)) != 0;
            return results;
        }

        /**
         * Each label covers granularity pages starting at offset: text "Page", offset 2,
         * granularity 4 and length 3 give "Page 2-5", "Page 6-9", "Page 10-13"; with granularity 1
         * each label names a single page.
         */
        public void fillLabels(String text, int offset, int granularity, int length)
        {
            labels = new CharSequence[length];
            int pageStart = 0;
            for (int i = 0; i < length; i++) {
                if (granularity == 1)
                    labels[i] = String.format(Locale.ENGLISH, "%s %d", text, offset + pageStart);
                else
                    labels[i] = String.format(Locale.ENGLISH, "%s %d-%d", text, offset + pageStart, offset + pageStart + granularity - 1);
                pageStart += granularity;
            }
        }

        public void setSelection(int selection)
        {
            this.selection = selection;
        }

        /**
         * Edits the selection in the displayed sense: with inverted true and selection 0xFFFFFFFF,
         * setChecked(1, true) gives mask 0x2 and stores 0xFFFFFFFD, clearing bit 1.
         */
        public void setChecked(int item, boolean value)
        {
            int mask = inverted ? ~selection : selection;
            if (value)
                mask |= (1 << item);
            else
                mask &= ~(1 << item);
            selection = inverted ? ~mask : mask;
        }
    }

    /**
     * Hex view whose click opens a multi-choice page list instead of a text prompt; the shown
     * value stays the source of truth, and the PageMask is only a scratch copy while the dialog is
     * open.
     */
    private static class PageMaskView extends HexValueView
    {
        private final String title;
        private final PageMask pageMask;

        public PageMaskView(Context context, String title, int bitWidth, PageMask pageMask)
        {
            super(context, bitWidth);
            this.title = title;
            this.pageMask = pageMask;
            setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Widget_TextView);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View source)
        {
            final ChipDatabase.FieldLocation tag = (ChipDatabase.FieldLocation) getTag();
            // Reloads the mask from the shown value on each open, so ticks made in a cancelled
            // dialog are dropped.
            pageMask.setSelection(getValue());
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMultiChoiceItems(pageMask.getLabels(), pageMask.getCheckedStates(), new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                {
                    pageMask.setChecked(which, isChecked);
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Only OK copies the edited mask back into the view; Cancel leaves the view as
                    // it was.
                    setValue(pageMask.getSelection());
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Background read of every register of one bank, each at the bank base address plus its
     * addressOffset.
     */
    private static class ReadOptionsTask extends BackgroundTask
    {
        private final MCU mcu;
        private final long address;
        private final List<ChipDatabase.Register> registers;

        ReadOptionsTask(MCU mcu, long address, List<ChipDatabase.Register> registers)
        {
            this.mcu = mcu;
            this.address = address;
            this.registers = registers;
        }

        @Override
        protected DeferredDispatcher.Status compute()
        {
            // Device type 0 is reported with error code 19 and finished set, so the activity
            // closes once onResult shows the message.
            if (Flasher.getDeviceType() == 0)
                return new OptionsResult(null,
                        AppUtils.getErrorMessage(ZApp.getInstance(), 19, mcu.getProtocol()), true);
            int length = registers.size();
            // The address list is one slot longer than the values and ends with a 0 entry: two
            // registers at offsets 0 and 8 from base B give {B, B+8, 0}.
            long[] addresses = new long[length + 1];
            for (int i = 0; i < length; i++)
                addresses[i] = address + registers.get(i).addressOffset;
            addresses[length] = 0;
            long[] values = new long[length];

            // Values land in register order, which onResult relies on when it copies them into
            // readValues.
            int res = Flasher.readMemory(mcu.getProtocol(), mcu.family, addresses, values);

            // A failed read also sets finished, so the activity closes instead of showing controls
            // with unknown values.
            if (res != 0) {
                return new OptionsResult(null,
                        AppUtils.getErrorMessage(ZApp.getInstance(), res, mcu.getProtocol()), true);
            }
            // Success carries the values and no error, so onResult refreshes the views and shows
            // the success toast.
            return new OptionsResult(values, null, false);
        }
    }

    /**
     * Background write that sends only the registers whose new value differs from the value last
     * read or written.
     */
    private static class WriteOptionsTask extends BackgroundTask
    {
        private final MCU mcu;
        private final long address;
        private final List<ChipDatabase.Register> registers;
        private final long[] newValues;
        private final long[] oldValues;

        WriteOptionsTask(MCU mcu, long address, List<ChipDatabase.Register> registers, long[] newValues, long[] oldValues)
        {
            this.mcu = mcu;
            this.address = address;
            this.registers = registers;
            this.newValues = newValues;
            this.oldValues = oldValues;
        }

        @Override
        protected DeferredDispatcher.Status compute()
        {
            if (Flasher.getDeviceType() == 0)
                return new OptionsResult(null,
                        AppUtils.getErrorMessage(ZApp.getInstance(), 19, mcu.getProtocol()), true);
            int length = registers.size();
            long[] addresses = new long[length + 1];
            long[] values = new long[length];

            // idx counts changed registers, whose addresses and values are packed to the front in
            // register order; with three registers where only the second changed, addresses become
            // {B+offset1, 0, 0, 0} and values {new1, 0, 0}.
            int idx = 0;
            for (int i = 0; i < length; i++) {
                ChipDatabase.Register register = registers.get(i);
                // unchanged option bytes are skipped
                if (oldValues[i] != newValues[i]) {
                    addresses[idx] = address + register.addressOffset;
                    values[idx] = newValues[i];
                    idx++;
                }
            }
            // The 0 entry ends the list right after the last changed register, as in the read
            // task.
            addresses[idx] = 0;

            // With no changes the write call is skipped and the task reports success.
            int res = idx == 0 ? 0 : Flasher.writeMemory(mcu.getProtocol(), mcu.family, addresses, values);

            if (res != 0) {
                // A failed write keeps the activity open and carries no values, so the views keep
                // the user's edits and savedValues is unchanged.
                return new OptionsResult(AppUtils.getErrorMessage(ZApp.getInstance(), res, mcu.getProtocol()));
            }
            // On success newValues becomes the new baseline in onResult, so a second Write without
            // edits sends nothing.
            return new OptionsResult(newValues, null, false);
        }
    }

    /**
     * Register and field layout from the "options" intent extra; its registers list fixes the
     * index order of every long[] below.
     */
    private ChipDatabase options;
    /**
     * Target MCU from the "mcu" intent extra; it supplies protocol and family to the tasks and the
     * boot and page sizes used when building controls.
     */
    private MCU mcu;

    /**
     * Register values from the last successful read or write; refreshViews shows them, and
     * fillValues falls back to them for text it cannot parse.
     */
    private long[] readValues;
    /**
     * Separate copy of readValues given to WriteOptionsTask as the old values, so only registers
     * that differ from it are written.
     */
    private long[] savedValues;
    // bits of each register that are edited through the UI
    private long[] uiMask;

    /**
     * Runs the read and write tasks and hands their results to onResult while the activity is its
     * listener.
     */
    private final DeferredDispatcher taskManager = new DeferredDispatcher();

    /**
     * Dialog of the running task, or null when none is shown; onResult dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Bank whose address the tasks use; it starts at 0 and follows the bank spinner.
     */
    private int bankIndex;

    /**
     * Walks the view tree depth-first and ORs each tagged control's field bits into
     * values[register.index]; values must start at zero, because only bits are set. Hidden views
     * are skipped, so a hidden section adds nothing.
     */
    private void fillValues(final ViewGroup root, final long[] values)
    {
        for (int i_view = 0; i_view < root.getChildCount(); i_view++) {
            final View view = root.getChildAt(i_view);
            if (view.getVisibility() != View.VISIBLE)
                continue;
            // A Spinner is a ViewGroup too, so it is excluded here and read as a control instead
            // of walked as a container.
            if (view instanceof ViewGroup && !(view instanceof Spinner)) {
                fillValues((ViewGroup) view, values);
                continue;
            }
            // Untagged views such as labels and separator lines are not fields.
            final ChipDatabase.FieldLocation tag = (ChipDatabase.FieldLocation) view.getTag();
            if (tag == null)
                continue;
            if (view instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) view;
                // An unchecked box adds nothing, leaving the field's bit clear.
                if (checkBox.isChecked())
                    values[tag.register.index] |= tag.field.getMask();
            } else if (view instanceof EditText) {
                EditText editText = (EditText) view;
                String text = editText.getText().toString();
                long value = AppUtils.parseLongOr(text, -1);
                // Text that AppUtils.parseLongOr rejects comes back as the -1 fallback.
                if (value == -1) {
                    // Data0 and Data1 text is reset to 0xFF; any other field gets its value and
                    // text back from readValues.
                    if ("Data0".equals(tag.field.name) || "Data1".equals(tag.field.name)) {
                        editText.setText("0xFF");
                        value = 0xFFL;
                    } else {
                        value = tag.field.extractValue(readValues[tag.register.index]);
                        editText.setText(tag.field.formatValue(readValues[tag.register.index]));
                    }
                }
                // encodeField drops bits beyond the field width, so an oversized entry cannot
                // spill into neighbouring fields.
                values[tag.register.index] |= encodeField(value, tag.field);
            } else if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                int position = spinner.getSelectedItemPosition();
                // A spinner with no selection reports a negative position and adds nothing.
                if (position >= 0) {
                    OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
                    long value = adapter.valueAt(position);
                    values[tag.register.index] |= encodeField(value, tag.field);
                }
            } else if (view instanceof HexValueView) {
                // This branch also covers PageMaskView, which keeps its mask in the same value.
                HexValueView hex = (HexValueView) view;
                long value = hex.getValue();
                values[tag.register.index] |= encodeField(value, tag.field);
            }
        }
    }

    /**
     * Collects the edited register values from the whole layout under rlRoot.
     */
    private long[] getUserValues()
    {
        return buildValues((ViewGroup) findViewById(IdRes.rlRoot));
    }

    /**
     * Builds one value per register: bits owned by controls come from the controls, all other bits
     * from readValues. Example: readValues 0x12345678 with uiMask 0x0000FF00 keeps 0x12340078 from
     * the chip and takes bits 8 to 15 from the controls.
     */
    private long[] buildValues(final ViewGroup root)
    {
        int count = options.registers.size();
        long[] values = new long[count];
        fillValues(root, values);
        // bits not shown in the UI keep the values read from the chip
        for (int i = 0; i < count; i++)
            values[i] |= readValues[i] & ~uiMask[i];
        return values;
    }

    /**
     * Shifts the value to the field position and keeps only the field bits: value 0x1A5, bitOffset
     * 8 and mask 0xFF00 give 0x1A500 & 0xFF00 = 0xA500.
     */
    private long encodeField(long value, final ChipDatabase.RegisterField field)
    {
        return (value << field.bitOffset) & field.getMask();
    }

    /**
     * Creates a fresh indeterminate dialog for each task, which onResult dismisses; with
     * AppSettings.keepScreenOn the screen stays on while it is shown.
     */
    private void showProgress()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        if (AppSettings.keepScreenOn) {
            Window window = progressDialog.getWindow();
            if (window != null)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressDialog.show();
    }

    /**
     * Pushes readValues into every visible tagged control under rlRoot.
     */
    private void refreshAllViews()
    {
        refreshViews((ViewGroup) findViewById(IdRes.rlRoot));
    }

    /**
     * Same tree walk as fillValues in the other direction: each tagged control is set from its
     * field's bits in readValues.
     */
    private void refreshViews(final ViewGroup root)
    {
        for (int i_view = 0; i_view < root.getChildCount(); i_view++) {
            final View view = root.getChildAt(i_view);
            if (view.getVisibility() != View.VISIBLE)
                continue;
            if (view instanceof ViewGroup && !(view instanceof Spinner)) {
                refreshViews((ViewGroup) view);
                continue;
            }
            final ChipDatabase.FieldLocation tag = (ChipDatabase.FieldLocation) view.getTag();
            if (tag == null)
                continue;
            if (view instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) view;
                checkBox.setChecked(tag.field.isSet(readValues[tag.register.index]));
            } else if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setText(tag.field.formatValue(readValues[tag.register.index]));
            } else if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
                int value = (int) tag.field.extractValue(readValues[tag.register.index]);
                // A value that matches no named option gets an extra "[current]" entry, so the
                // spinner can still show what the chip holds; the entry stays in the adapter, so
                // later refreshes find it with indexOfValue instead of adding it again.
                int index = adapter.indexOfValue(value);

                if (index < 0) {
                    // When encodedValue is non-negative, the label borrows that entry of the
                    // field's value names; otherwise it shows only the number.
                    if (tag.field.encodedValue >= 0)
                        adapter.addOption(String.format("0x%02X - %s [current]", value, tag.field.values[tag.field.encodedValue]), value);
                    else
                        adapter.addOption(String.format("0x%02X [current]", value), value);
                    index = adapter.indexOfValue(value);
                }

                spinner.setSelection(index);
            } else if (view instanceof HexValueView) {
                HexValueView hex = (HexValueView) view;
                // Page mask views receive the raw field bits, which PageMask reads when its dialog
                // opens.
                int value = (int) tag.field.extractValue(readValues[tag.register.index]);
                hex.setValue(value);
            }
        }
    }

    /**
     * Runs for each finished read or write task: dismisses the progress dialog, stores any
     * returned values, shows either the success toast or the error, and closes the activity when
     * the result asks for it.
     */
    @Override
    public void onResult(DeferredDispatcher.Status status)
    {
        OptionsResult data = (OptionsResult) status;
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (data.values != null) {
            // readValues takes the returned array itself while savedValues gets a copy, so the two
            // stay separate arrays.
            readValues = data.values;
            System.arraycopy(readValues, 0, savedValues, 0, readValues.length);
            refreshAllViews();
        }

        if (data.error == null) {
            ZApp.showToastResource(StringRes.completed_successfully, Toast.LENGTH_SHORT);
        } else {
            ZApp.showToast(data.error, Toast.LENGTH_SHORT);
        }

        // super.finish is called directly, which skips this class's finish and its
        // ZApp.cancelToast call right after the message was shown.
        if (data.finished)
            super.finish();
    }

    /**
     * Clears the toast whenever the activity is closed through this method.
     */
    @Override
    public void finish()
    {
        ZApp.cancelToast();
        super.finish();
    }

    /**
     * Write button handler: starts a write of the current control values to the selected bank,
     * compared against savedValues.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == IdRes.btnWrite) {
            showProgress();
            // getUserValues runs here on the UI thread before the task starts, because it reads
            // views.
            new WriteOptionsTask(mcu, options.getBankAddress(bankIndex), options.registers, getUserValues(), savedValues).execute(taskManager);
        }
    }

    /**
     * Reads the MCU and chip layout from the intent, and closes at once without both. Otherwise it
     * builds the controls, records in uiMask which register bits they own, and starts the first
     * read of bank 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_opt);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mcu = (MCU) getIntent().getSerializableExtra("mcu");
        options = (ChipDatabase) getIntent().getSerializableExtra("options");
        if (mcu != null && options != null) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);

            int length = options.registers.size();
            readValues = new long[length];
            savedValues = new long[length];

            uiMask = new long[length];
            // All three arrays start at zero; uiMask gains bits as controls are created, and the
            // first read fills readValues.
            for (int i = 0; i < length; i++)
                readValues[i] = savedValues[i] = uiMask[i] = 0;

            bankIndex = 0;

            ChipDatabase.FieldLocation fdUserData0 = options.findField("Data0");
            ChipDatabase.FieldLocation fdUserData1 = options.findField("Data1");
            // The user data section is used only when both Data0 and Data1 exist; their EditTexts
            // from the layout get the tags, and the field loop below skips these fields so they
            // are not shown twice.
            if (fdUserData0 != null && fdUserData1 != null) {
                uiMask[fdUserData0.register.index] |= fdUserData0.field.getMask();
                uiMask[fdUserData1.register.index] |= fdUserData1.field.getMask();
                findViewById(IdRes.etData0).setTag(fdUserData0);
                findViewById(IdRes.etData1).setTag(fdUserData1);
            } else {
                findViewById(IdRes.tvUserData).setVisibility(View.GONE);
                findViewById(IdRes.llUserData).setVisibility(View.GONE);
            }

            // The bank spinner appears only when the chip has several banks and mcu.bootSize is
            // positive; otherwise every read and write uses bank 0.
            if (options.hasMultipleBanks() && mcu.bootSize > 0) {
                BankAdapter adapter = new BankAdapter(this, options.getBanks());
                Spinner spnBank = (Spinner) findViewById(IdRes.spnBank);
                spnBank.setAdapter(adapter);
                spnBank.setSelection(bankIndex);
                spnBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id)
                    {
                        // Each bank change re-reads the same register layout at that bank's
                        // address. The initial selection, reported after layout, is the bank that
                        // the first read below already covers.
                        if (position == bankIndex)
                            return;
                        bankIndex = position;
                        showProgress();
                        new ReadOptionsTask(mcu, options.getBankAddress(bankIndex), options.registers).execute(taskManager);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
            } else {
                findViewById(IdRes.spnBank).setVisibility(View.GONE);
            }

            // Paddings: 1 dp for separator lines and 5 dp elsewhere, with register titles indented
            // 30 dp.
            int padSmall = AppUtils.dpToPx(this, 1);
            int pad = AppUtils.dpToPx(this, 5);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = (LinearLayout) findViewById(IdRes.llUserConfiguration);

            // Builds the controls register by register; the registers named below get no heading,
            // but their fields are still shown.
            for (ChipDatabase.Register register : options.registers) {
                if (!options.registers.isEmpty() && register.name != null
                        && !"OBR".equals(register.name)
                        && !"OPTCR".equals(register.name)
                        && !"OPTR".equals(register.name)
                        && !"OPTSR".equals(register.name)
                        && !"OPT".equals(register.name)
                        && !"User Data".equals(register.name)
                        && !"USD".equals(register.name)
                        && !register.name.startsWith("OBSTAT")
                        && !register.name.startsWith("OBCTL")
                ) {

                    // Register heading, followed by a white rule.
                    TextView textView = new TextView(this);
                    textView.setText(register.name);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Widget_TextView);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setPadding(pad * 6, pad, pad, pad);
                    layout.addView(textView);

                    View line = new View(this);
                    line.setLayoutParams(lineParams);
                    line.setPadding(pad, padSmall, pad, padSmall);
                    line.setBackgroundColor(Color.WHITE);
                    layout.addView(line);
                }
                // Each field gets one control chosen by its shape: a single bit without value
                // names becomes a CheckBox, a field with value names a Spinner, a wider field a
                // page mask or hex view, and anything else is skipped. Each created control's mask
                // is ORed into uiMask, so buildValues takes those bits from the UI.
                int fields_count = register.fields.size();
                for (int j_field = 0; j_field < fields_count; j_field++) {
                    final ChipDatabase.RegisterField fld = register.fields.get(j_field);
                    if ("Data0".equals(fld.name) || "Data1".equals(fld.name))
                        continue;   // reserved fields

                    if (fld.bitWidth == 1 && fld.values == null) {
                        uiMask[register.index] |= fld.getMask();
                        TextView textView = new TextView(this);
                        textView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
                        textView.setText(fld.description);
                        textView.setPadding(pad, 0, pad, 0);
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(fld.name);
                        // LEVEL2_PROT and WPRMOD boxes are shown but disabled; they stay in
                        // uiMask, so their bits are written back as they were read.
                        checkBox.setEnabled(!"LEVEL2_PROT".equalsIgnoreCase(fld.name) && !"WPRMOD".equalsIgnoreCase(fld.name));
                        checkBox.setTag(new ChipDatabase.FieldLocation(register, fld));
                        layout.addView(checkBox);
                        layout.addView(textView);
                    } else if (fld.values != null) {
                        uiMask[register.index] |= fld.getMask();
                        TextView textView = new TextView(this);
                        textView.setText(fld.name);
                        textView.setTextColor(Color.WHITE);
                        textView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Widget_TextView);
                        textView.setPadding(pad, pad, pad, 0);

                        // The spinner values are the array indices of fld.values, which
                        // refreshViews compares with the value extracted from the register.
                        OptionAdapter adapter = new OptionAdapter(this, fld.values);
                        Spinner spinner = new Spinner(this);
                        spinner.setAdapter(adapter);
                        spinner.setLayoutParams(spinnerParams);
                        spinner.setTag(new ChipDatabase.FieldLocation(register, fld));

                        layout.addView(textView);
                        layout.addView(spinner);
                    } else if (fld.bitWidth > 1) {
                        TextView textView = new TextView(this);
                        textView.setText(fld.name);
                        textView.setTextColor(Color.WHITE);
                        textView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Widget_TextView);
                        textView.setPadding(pad, pad, pad, 0);
                        final View control;
                        // A page mask is used when the field has a granularity and the MCU reports
                        // a page size; otherwise the raw value is edited in hex.
                        if (fld.granularity > 0 && mcu.pageSize > 0) {
                            // count is the number of checklist entries, capped at bitWidth since
                            // each entry maps to one bit. Example: pageSize 64, granularity 4 and
                            // granularityOffset 1 give (16 - 1) * 4 = 60, capped to 8 for an 8-bit
                            // field.
                            int count = mcu.pageSize / fld.granularity - fld.granularityOffset;
                            count *= fld.granularity;
                            if (count > fld.bitWidth)
                                count = fld.bitWidth;
                            if (count < 1) {
                                // Fields left with no entries get no control and no uiMask bits,
                                // so their bits keep the values read from the chip.
                                continue;   // no pages to show
                            }
                            // Names starting with "n" store checked pages as set bits; all other
                            // names store them as cleared bits.
                            PageMask pageMask = new PageMask(!fld.name.startsWith("n"));
                            // Labels count pages from granularityOffset in steps of granularity.
                            pageMask.fillLabels("Page", fld.granularityOffset, fld.granularity, count);
                            String title = fld.name.contains("WRP") || fld.name.equals("WP") || fld.name.equals("EPPS") ? "Write protect" : fld.name;   // n_WRPx
                            control = new PageMaskView(this, title, fld.bitWidth, pageMask);
                            control.setTag(new ChipDatabase.FieldLocation(register, fld));
                            control.setPadding(pad, 0, pad, 0);
                        } else {
                            control = new HexValueView(this, fld.bitWidth);
                            control.setTag(new ChipDatabase.FieldLocation(register, fld));
                            control.setPadding(pad, 0, pad, 0);
                        }
                        // Placed after the skip above, so only fields that got a control claim
                        // their bits.
                        uiMask[register.index] |= fld.getMask();

                        // Tapping the field name opens the same dialog as tapping its value.
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                ((View.OnClickListener) control).onClick(control);
                            }
                        });

                        layout.addView(textView);
                        layout.addView(control);
                    } else {
                        // Fields with bitWidth below 1 and no value names get no control and no
                        // separator.
                        continue;   // unsupported field type
                    }
                    View line = new View(this);
                    line.setLayoutParams(lineParams);
                    line.setPadding(pad, padSmall, pad, padSmall);
                    // The rule after the register's last field is white like the heading rule;
                    // rules between fields are gray.
                    line.setBackgroundColor(j_field + 1 == fields_count ? Color.WHITE : Color.GRAY);
                    layout.addView(line);
                }
            }

            findViewById(IdRes.btnWrite).setOnClickListener(this);

            // The first read of bank 0 runs behind a progress dialog, and its result fills the
            // controls via onResult.
            showProgress();

            new ReadOptionsTask(mcu, options.getBankAddress(bankIndex), options.registers).execute(taskManager);
        } else {
            // Without an MCU or a layout there is nothing to show, so the activity closes.
            finish();
        }
    }

    /**
     * The action bar's up arrow closes the activity through finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with onResume, so the activity is the dispatcher's listener only while in the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        taskManager.removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        taskManager.addListener(this, this);
    }

    /**
     * Runs after onPause has already removed the listener; the second argument equals the code
     * that OptionsResult reports.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        taskManager.cancelMatching(100, 1);
    }
}
