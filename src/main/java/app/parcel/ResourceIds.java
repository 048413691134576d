/*
 * Exposes a single string resource id as a static field for other code.
 */
package app.parcel;

import ru.dornezo.zflasherstm32.R;

@SuppressWarnings("all")
public abstract class ResourceIds {

    public static int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;

}
