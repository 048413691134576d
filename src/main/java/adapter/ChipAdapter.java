package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.StringRes;

import java.util.ArrayList;

import ru.dornezo.zflasherstm32.Flasher;

/**
 * Rows of the chip list: the chip name, and its flash, RAM and EEPROM sizes below it.
 */
public class ChipAdapter extends ArrayAdapter<Flasher.ChipInfo> {

    public ChipAdapter(Context context, ArrayList<Flasher.ChipInfo> chips) {
        super(context, LayoutRes.item_chip, chips);
    }

    // Whole kilobytes as "KB", anything else in bytes: 32768 gives "32KB", 1536 gives "1536B".
    private static String size(int bytes) {
        return bytes != 0 && bytes % 1024 == 0 ? bytes / 1024 + "KB" : bytes + "B";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(LayoutRes.item_chip, parent, false);
        Flasher.ChipInfo ci = getItem(position);
        Context c = getContext();
        ((TextView) v.findViewById(IdRes.text)).setText(ci.name);
        ((TextView) v.findViewById(IdRes.textView)).setText(c.getString(StringRes.chip_flash) + " " + size(ci.flashSize)
                + ", " + c.getString(StringRes.chip_ram) + " " + size(ci.ramSize)
                + ", " + c.getString(StringRes.chip_eeprom) + " " + size(ci.eepromSize));
        return v;
    }
}
