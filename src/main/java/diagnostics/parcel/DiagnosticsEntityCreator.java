/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel in the SafeParcel field layout. It reads tagged
 * fields until the object's end offset, keeps the last value seen for each known id, and passes
 * them to the constructor. Unknown ids are skipped, so a writer that adds fields still parses.
 */
package diagnostics.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class DiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the absolute offset where this object's fields end, and the loop must not read
        // past it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        int value = 0;
        String namespace = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Missing fields keep their defaults: 0 for version and value, null for namespace.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId == 3) {
                        value = SafeParcelReader.readInt(parcel, header);
                    } else {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    }
                } else {
                    namespace = SafeParcelReader.createString(parcel, header);
                }
            } else {
                version = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FavaDiagnosticsEntity(version, namespace, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
