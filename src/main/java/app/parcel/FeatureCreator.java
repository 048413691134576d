package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

import safeparcel.ParcelReader;

/**
 * Implementation of {@link Parcelable.Creator} for {@link Feature}.
 */
public final class FeatureCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        // Defaults for absent fields: null name, field 2 as zero, version -1.
        long version = -1;
        int versionLong = 0;
        // Fields are read until dataPosition reaches size, the end of this object; unknown ids are
        // skipped, so extra fields from newer writers do not break reading.
        int size = ParcelReader.validateParcel(parcel);
        while (parcel.dataPosition() < size) {
            int field = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(field)) {
                case 1:
                    name = ParcelReader.createString(parcel, field);
                    break;

                case 2:
                    versionLong = ParcelReader.readInt(parcel, field);
                    break;

                case 3:
                    version = ParcelReader.readLong(parcel, field);
                    break;

                default:
                    ParcelReader.skipUnknownField(parcel, field);
                    break;
            }
        }
        // Runs only after the loop has consumed every field up to size.
        ParcelReader.finishBlock(parcel, size);
        return new Feature(name, versionLong, version);
    }

    @Override
    public final Object[] newArray(int i) {
        return new Feature[i];
    }
}
