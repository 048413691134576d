package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Implementation of {@link Parcelable.Creator} for {@link Feature}.
 */
public final class FeatureCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        // Defaults for absent fields: null name, field 2 as zero, version -1.
        long version = -1;
        int oldVersion = 0;
        // Fields are read until dataPosition reaches end, the end of this object; unknown ids are
        // skipped, so extra fields from newer writers do not break reading.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;

                case 2:
                    oldVersion = SafeParcelReader.readInt(parcel, header);
                    break;

                case 3:
                    version = SafeParcelReader.readLong(parcel, header);
                    break;

                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Runs only after the loop has consumed every field up to end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, oldVersion, version);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Feature[size];
    }
}
