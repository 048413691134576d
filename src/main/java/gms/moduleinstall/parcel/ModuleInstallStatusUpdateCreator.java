/*
 * Rebuilds a ModuleInstallStatusUpdate from a SafeParcel-layout parcel. Five field ids are sent to
 * three int and two Long locals, unknown ids are skipped, and the values are passed to the
 * constructor in field-id order.
 */
package gms.moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int sessionId = 0;
        int installState = 0;
        int errorCode = 0;
        // These are boxed, so an absent field 3 or 4 reaches the constructor as null rather than
        // 0.
        Long downloadedBytes = null;
        Long totalBytes = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    sessionId = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    installState = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // readLong yields a primitive long, which is autoboxed into the Long local.
                    downloadedBytes = SafeParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    totalBytes = SafeParcelReader.readLong(parcel, header);
                    break;
                case 5:
                    errorCode = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Field 5, errorCode, goes last after the two byte counts, matching the constructor's
        // parameter order.
        return new ModuleInstallStatusUpdate(sessionId, installState, downloadedBytes, totalBytes, errorCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInstallStatusUpdate[size];
    }
}
