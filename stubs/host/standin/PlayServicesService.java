// Stand-in for Google Play services (a host program): its client-telemetry service. The binder
// checks the interface token, reads the TelemetryData sent and keeps it in `received`.
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayServicesService extends Service {
    public static final String TELEMETRY = "com.google.android.gms.common.telemetry.service.START";
    public static final List<TelemetryData> received = Collections.synchronizedList(new ArrayList<>());

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
                data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
                received.add(data.readTypedObject(TelemetryData.CREATOR));
                reply.writeNoException();
                return true;
            }
        };
    }
}
