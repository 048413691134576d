/*
 * Backs a list view with a list of FileEntry items. setEntries swaps in the whole list and asks
 * the view to redraw. getView reuses a recycled row or inflates item_fm, then sets the icon chosen
 * by the entry's type and the entry's name.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.flasher.DrawableRes;
import app.flasher.IdRes;
import app.flasher.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of FileEntry items, each with the icon of its type.
 */
public class FileListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts empty, so getCount is 0 before setEntries runs. The raw List lets StorageAdapter keep
     * StorageEntry items in this same field.
     */
    private List entries = new ArrayList();

    public FileListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show only after
     * another notifyDataSetChanged.
     */
    public void setEntries(List entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the current order and change after
        // setEntries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(LayoutRes.item_fm, parent, false);
        // Every item must be a FileEntry or this cast fails; a subclass that stores other types
        // overrides getView, as StorageAdapter does.
        FileEntry entry = (FileEntry) entries.get(position);
        // Indexed by type: 0 file, 1 "..", 2 folder, 3 .hex, 4 .bin, 5 .dfu.
        int[] icons = {DrawableRes.ic_file_white, DrawableRes.ic_folder_up_white, DrawableRes.ic_folder_white,
                DrawableRes.ic_file_hex_white, DrawableRes.ic_file_bin_white, DrawableRes.ic_file_dfu_white};
        // A type outside 0 to 5, such as 7 or a negative byte, falls back to the plain file icon.
        int type = entry.getType();
        ((ImageView) v.findViewById(IdRes.icon)).setImageResource(type >= 0 && type < icons.length ? icons[type] : icons[0]);
        ((TextView) v.findViewById(IdRes.text)).setText(entry.getName());
        return v;
    }
}
