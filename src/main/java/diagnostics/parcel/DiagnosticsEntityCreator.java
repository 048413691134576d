package diagnostics.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import safeparcel.ParcelReader;

public final class DiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateParcel(parcel);
        int version = 0;
        int value = 0;
        String namespace = null;
        // Field 1 is the version, 2 the namespace and 3 the value; other ids are skipped. The
        // constructor takes them as version, namespace, value, and absent fields stay 0 or null.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId == 3) {
                        value = ParcelReader.readInt(parcel, header);
                    } else {
                        ParcelReader.skipUnknownField(parcel, header);
                    }
                } else {
                    namespace = ParcelReader.createString(parcel, header);
                }
            } else {
                version = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.finishBlock(parcel, end);
        return new FavaDiagnosticsEntity(version, namespace, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
