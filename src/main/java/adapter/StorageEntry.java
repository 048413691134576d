/*
 * Holds one storage volume for StorageAdapter: its shown name, its path and its row icon, all
 * fixed at construction.
 */
package adapter;

import android.graphics.drawable.Drawable;

public class StorageEntry {
    public final String name;
    public final String path;
    public final Drawable icon;

    public StorageEntry(String name, String path, Drawable icon) {
        this.name = name;
        this.path = path;
        this.icon = icon;
    }
}
