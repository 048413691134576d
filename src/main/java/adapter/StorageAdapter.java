package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.flasher.IdRes;
import app.flasher.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of StorageEntry items: the volume's icon and name.
 */
public class StorageAdapter extends BaseAdapter {
    private final Context context;
    private List entries = new ArrayList();

    public StorageAdapter(Context context) {
        this.context = context;
    }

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(LayoutRes.item_fm, parent, false);
        StorageEntry entry = (StorageEntry) entries.get(position);
        ((ImageView) v.findViewById(IdRes.icon)).setImageDrawable(entry.icon);
        ((TextView) v.findViewById(IdRes.text)).setText(entry.name);
        return v;
    }
}
