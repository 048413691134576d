/*
 * Sends TelemetryData across a Binder by hand. logTelemetry writes the interface token and the
 * parceled record, makes the first transaction, and checks the reply for an exception the service
 * wrote. Both parcels are recycled in finally. A RemoteException becomes a RuntimeException, so
 * callers need not catch it.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.TelemetryData;

public final class TelemetryServiceProxy implements IInterface {
    private final IBinder remote;

    TelemetryServiceProxy(@NonNull IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    public final void logTelemetry(@NonNull TelemetryData telemetryData) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // writeTypedObject puts a non-null marker before the record, so the receiving side
            // must read it in the same way.
            data.writeTypedObject(telemetryData, 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, so a failure on the service
            // side reaches the caller here.
            reply.readException();
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
