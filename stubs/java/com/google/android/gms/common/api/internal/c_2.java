// Stand-in for Google's obfuscated remote call of play-services-base: one operation that runs on a
// connected client, with the features it needs; built by a_2.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class c_2<A, R> {
    private final RemoteCall<A, TaskCompletionSource<R>> operation;
    private final Feature[] features;

    private c_2(RemoteCall<A, TaskCompletionSource<R>> operation, Feature[] features) {
        this.operation = operation;
        this.features = features;
    }

    public static <A, R> a_2<A, R> a() {
        return new a_2<>();
    }

    public Feature[] features() {
        return features.clone();
    }

    @SuppressWarnings("unchecked")
    public void run(Object client, TaskCompletionSource<R> source) throws RemoteException {
        operation.accept((A) client, source);
    }

    public static final class a_2<A, R> {
        private RemoteCall<A, TaskCompletionSource<R>> operation;
        private Feature[] features = new Feature[0];

        private a_2() {
        }

        public c_2<A, R> a() {
            if (operation == null) throw new IllegalStateException("No operation set");
            return new c_2<>(operation, features);
        }

        public void b(RemoteCall<A, TaskCompletionSource<R>> operation) {
            this.operation = operation;
        }

        // Missing features are never installed here, so whether to try changes nothing.
        public void c(boolean autoResolveMissingFeatures) {
        }

        public void d(Feature... features) {
            this.features = features.clone();
        }
    }
}
