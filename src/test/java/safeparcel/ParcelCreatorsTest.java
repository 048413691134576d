/*
 * Robolectric test that the app's Parcelable.Creator classes read what Google's classes write.
 * Each real object is written to a parcel and read back by its creator, which must consume the
 * whole parcel and marshal to the same bytes as the original. A hand-built ModuleInstallResponse
 * parcel is then read, and its two header ints are corrupted to check that each bad header gives a
 * ParseException.
 */
package safeparcel;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.parcel.FeatureCreator;
import diagnostics.parcel.DiagnosticsEntityCreator;
import gms.feature.parcel.ApiFeatureRequestCreator;
import gms.moduleinstall.parcel.ModuleAvailabilityResponseCreator;
import gms.moduleinstall.parcel.ModuleInstallIntentResponseCreator;
import gms.moduleinstall.parcel.ModuleInstallResponseCreator;
import gms.moduleinstall.parcel.ModuleInstallStatusUpdateCreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorsTest {
    /**
     * Writes the value and rewinds to position 0, so the parcel is ready to be read from its
     * start.
     */
    private static Parcel written(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void creatorsReadWhatTheRealClassesWrite() {
        Object[][] cases = {
                {new FeatureCreator(), new Feature("f", 2, 5L)},
                {new DiagnosticsEntityCreator(), new FavaDiagnosticsEntity(1, "ns", 4)},
                {new ApiFeatureRequestCreator(), new ApiFeatureRequest(Arrays.asList(new Feature("a", 1L), new Feature("b", 3L)), true, "s", "pkg")},
                {new ModuleAvailabilityResponseCreator(), new ModuleAvailabilityResponse(true, 2)},
                {new ModuleInstallResponseCreator(), new ModuleInstallResponse(7, true)},
                {new ModuleInstallStatusUpdateCreator(), new ModuleInstallStatusUpdate(3, 2, 10L, null, 9)},
        };
        for (Object[] c : cases) {
            Parcel parcel = written((Parcelable) c[1]);
            Parcelable read = (Parcelable) ((Parcelable.Creator<?>) c[0]).createFromParcel(parcel);
            // The creator must have read every byte, leaving no trailing data unparsed.
            assertEquals(parcel.dataSize(), parcel.dataPosition());
            // Comparing the bytes each object writes checks every serialized field, whether or not
            // the class defines equals.
            assertArrayEquals(written((Parcelable) c[1]).marshall(), written(read).marshall());
        }
        // The intent case compares the PendingIntent read back with the one written, rather than
        // marshalled bytes.
        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 1, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        Parcel withIntent = written(new ModuleInstallIntentResponse(intent));
        assertEquals(intent, ((ModuleInstallIntentResponse) new ModuleInstallIntentResponseCreator().createFromParcel(withIntent)).getPendingIntent());
        assertEquals(withIntent.dataSize(), withIntent.dataPosition());

        // The second int, 32, is the byte count after the two header ints: pairs of 4+4, then
        // 4+4+8, then 4+4 bytes.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0xFFFF4F45);
        parcel.writeInt(32);
        parcel.writeInt(0x00040001);
        parcel.writeInt(7);
        parcel.writeInt(0xFFFF0009);
        parcel.writeInt(8);
        parcel.writeLong(-1);
        parcel.writeInt(0x00040002);
        parcel.writeInt(1);
        parcel.setDataPosition(0);
        Parcelable response = (Parcelable) new ModuleInstallResponseCreator().createFromParcel(parcel);
        assertArrayEquals(written(new ModuleInstallResponse(7, true)).marshall(), written(response).marshall());
        // Each bad pair changes only the header: a first word one off, or a length of 28 or 36
        // that stops 4 bytes before or runs 4 bytes past the 32 bytes present.
        for (int[] bad : new int[][] {{0xFFFF4F46, 32}, {0xFFFF4F45, 28}, {0xFFFF4F45, 36}}) {
            // The same parcel is reused; overwriting its first two ints leaves the 32-byte body as
            // it was.
            parcel.setDataPosition(0);
            parcel.writeInt(bad[0]);
            parcel.writeInt(bad[1]);
            parcel.setDataPosition(0);
            assertThrows(SafeParcelReader.ParseException.class, () -> new ModuleInstallResponseCreator().createFromParcel(parcel));
        }
    }
}
