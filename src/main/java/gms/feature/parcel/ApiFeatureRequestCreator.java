/*
 * Rebuilds an ApiFeatureRequest from a SafeParcel-layout parcel. Field 1 is a typed list of
 * Feature, field 2 a boolean, and fields 3 and 4 strings. Any other id is skipped.
 */
package gms.feature.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String packageName = null;
        // Each value stays null or false when its field is absent, and a repeated id overwrites
        // the earlier value.
        ArrayList features = null;
        String sessionId = null;
        boolean urgent = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                features = SafeParcelReader.createTypedList(parcel, header, Feature.CREATOR);
            } else if (fieldId != 2) {
                if (fieldId == 3) {
                    sessionId = SafeParcelReader.createString(parcel, header);
                } else if (fieldId != 4) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    packageName = SafeParcelReader.createString(parcel, header);
                }
            } else {
                urgent = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // Throws if the reader did not stop exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 1 to 4, even though the locals are declared in another order.
        return new ApiFeatureRequest(features, urgent, sessionId, packageName);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ApiFeatureRequest[size];
    }
}
