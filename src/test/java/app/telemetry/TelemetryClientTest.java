/*
 * Sends one TelemetryData through TelemetryClient to PlayServicesService, which Robolectric binds
 * for the TELEMETRY action in the package com.google.android.gms. The setup installs that package,
 * maps the bind intent to the service's binder, and empties received, so each test sees only its
 * own sends. send builds a client with api "test" and runs the main looper before returning the
 * task. One test compares the parceled bytes that arrived with the data sent; the other makes the
 * bind fail and expects a StatusException on the task.
 */
package app.telemetry;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.client.TelemetryOptions;
import app.error.StatusException;
import standin.PlayServicesService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelemetryData data = new TelemetryData(3, Collections.singletonList(
            new MethodInvocation(270, 1, 2, 100L, 180L, "method", "module", 5, 6)));

    @Before
    public void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.setLongVersionCode(203400000);
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent intent = new Intent(PlayServicesService.TELEMETRY).setPackage(info.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.packageName, PlayServicesService.class.getName()),
                Robolectric.setupService(PlayServicesService.class).onBind(intent));
        // received is static, so without this clear the counts would carry over between tests.
        PlayServicesService.received.clear();
    }

    private Task<Void> send() {
        Task<Void> task = new TelemetryClient(app, new TelemetryOptions("test")).sendTelemetryData(data);
        // Runs the queued main-looper work, so the task is read after the bind and the connection
        // callbacks have had their turn.
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    /**
     * Marshalling both records compares every field in one array check, without relying on an
     * equals method on TelemetryData.
     */
    private static byte[] bytes(TelemetryData data) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    @Test
    public void telemetryArrivesWholeAtPlayServices() {
        assertTrue(send().isSuccessful());
        assertEquals(1, PlayServicesService.received.size());
        assertArrayEquals(bytes(data), bytes(PlayServicesService.received.get(0)));
    }

    @Test
    public void refusedBindFailsTheTask() {
        // With the action unbindable, the bind fails, the task gets SERVICE_MISSING, and nothing
        // reaches the service.
        shadowOf(app).declareActionUnbindable(PlayServicesService.TELEMETRY);
        StatusException e = (StatusException) send().getException();
        assertEquals(ConnectionResult.SERVICE_MISSING, e.getStatus().getStatusCode());
        assertTrue(PlayServicesService.received.isEmpty());
    }
}
