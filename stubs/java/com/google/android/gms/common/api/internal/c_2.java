// Stand-in for Google's obfuscated remote call of play-services-base: one operation that runs on a
// connected client, with the features it needs; built by a_2.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;

import app.connection.RemoteOperation;
import app.tasks.TaskResultSource;

public final class c_2 {
    private final RemoteOperation operation;
    private final Feature[] features;

    private c_2(RemoteOperation operation, Feature[] features) {
        this.operation = operation;
        this.features = features;
    }

    public static a_2 a() {
        return new a_2();
    }

    public Feature[] features() {
        return features.clone();
    }

    public void run(Object client, TaskResultSource source) {
        operation.accept(client, source);
    }

    public static final class a_2 {
        private RemoteOperation operation;
        private Feature[] features = new Feature[0];

        private a_2() {
        }

        public c_2 a() {
            if (operation == null) throw new IllegalStateException("No operation set");
            return new c_2(operation, features);
        }

        public void b(RemoteOperation operation) {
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
