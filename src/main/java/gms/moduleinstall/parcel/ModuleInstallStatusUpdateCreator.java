package gms.moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

import safeparcel.ParcelReader;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateParcel(parcel);
        int sessionId = 0;
        int installState = 0;
        int errorCode = 0;
        // The byte counts are boxed, so a parcel without field 3 or 4 gives null rather than 0. A
        // missing count can then be told apart from a zero count.
        Long downloadedBytes = null;
        Long totalBytes = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    sessionId = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    installState = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    downloadedBytes = ParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    totalBytes = ParcelReader.readLong(parcel, header);
                    break;
                case 5:
                    errorCode = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.finishBlock(parcel, end);
        // The argument order differs from the ids: the error code, field 5, goes last.
        return new ModuleInstallStatusUpdate(sessionId, installState, downloadedBytes, totalBytes, errorCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallStatusUpdate[size];
    }
}
