// Stand-in for Google's remote call of play-services-base (TaskApiCall, which only Google's own
// API machinery runs): one operation that runs on a connected client, with the features it needs;
// built by Builder.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ServiceCall<A, R> {
    private final RemoteCall<A, TaskCompletionSource<R>> operation;
    private final Feature[] features;

    private ServiceCall(RemoteCall<A, TaskCompletionSource<R>> operation, Feature[] features) {
        this.operation = operation;
        this.features = features;
    }

    public static <A, R> Builder<A, R> builder() {
        return new Builder<>();
    }

    public Feature[] features() {
        return features.clone();
    }

    @SuppressWarnings("unchecked")
    public void run(Object client, TaskCompletionSource<R> source) throws RemoteException {
        operation.accept((A) client, source);
    }

    public static final class Builder<A, R> {
        private RemoteCall<A, TaskCompletionSource<R>> operation;
        private Feature[] features = new Feature[0];

        private Builder() {
        }

        public ServiceCall<A, R> build() {
            if (operation == null) throw new IllegalStateException("No operation set");
            return new ServiceCall<>(operation, features);
        }

        public void setOperation(RemoteCall<A, TaskCompletionSource<R>> operation) {
            this.operation = operation;
        }

        // Missing features are never installed here, so whether to try changes nothing.
        public void setAutoResolveMissingFeatures(boolean autoResolveMissingFeatures) {
        }

        public void setFeatures(Feature... features) {
            this.features = features.clone();
        }
    }
}
