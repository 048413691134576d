/*
 * Exposes one generated view id through a plain static int field.
 */
package app.resource;

import ru.dornezo.zflasherstm32.R;

public abstract class ResourceIds {
    public static int view_tree_view_model_store_owner = R.id.view_tree_view_model_store_owner;
}
