/*
 * Unchecked error for an unsupported Feature; its message is built on each call as "Missing "
 * followed by the feature's string form.
 */
package app.error;

import com.google.android.gms.common.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {

    private final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public String getMessage() {
        return "Missing " + feature;
    }
}
