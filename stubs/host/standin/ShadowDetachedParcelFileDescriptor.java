// Host stand-in: Robolectric's ParcelFileDescriptor cannot detach its descriptor (detachFd needs
// Android's FileDescriptor.getOwnerId$). This shadow hands back the real descriptor number and keeps
// its owner from being collected, which would close it.
package standin;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachedParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final List<ParcelFileDescriptor> detached = new ArrayList<>();

    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        synchronized (detached) {
            detached.add(descriptor);
        }
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(getFileDescriptor());
    }
}
