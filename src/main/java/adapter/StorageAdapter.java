/*
 * Shows storage volumes in the file list's row layout. It keeps FileListAdapter's list, count and
 * item lookup, and replaces only getView, so each row takes its drawable and name straight from a
 * StorageEntry.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.flasher.IdRes;
import app.flasher.LayoutRes;

/**
 * Rows of StorageEntry items: the volume's icon and name, in the rows of the file list.
 */
public class StorageAdapter extends FileListAdapter {

    public StorageAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_fm, parent, false);
        // setEntries must be given StorageEntry items here; any other type fails this cast.
        StorageEntry entry = (StorageEntry) getItem(position);
        ((ImageView) v.findViewById(IdRes.icon)).setImageDrawable(entry.icon);
        ((TextView) v.findViewById(IdRes.text)).setText(entry.name);
        return v;
    }
}
