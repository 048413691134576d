// Host stand-in: Robolectric's ContentResolver hands out its own list of persisted URI grants, so
// releasing a grant while walking that list throws; Android returns a copy, as this shadow does.
package standin;

import android.content.ContentResolver;
import android.content.UriPermission;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowCopiedUriPermissions extends ShadowContentResolver {
    @Implementation
    @Override
    protected List<UriPermission> getPersistedUriPermissions() {
        return new ArrayList<>(super.getPersistedUriPermissions());
    }
}
