/*
 * Records how a promise was settled: resolve keeps the value, and either reject keeps only the
 * code, dropping the message.
 */
package ro.renriza.testsupport;

import com.facebook.react.bridge.Promise;

/** A JS promise as PpbaModule settles it. */
public class Settled implements Promise {
    public volatile Object value;
    public volatile String code;

    public boolean isSettled() {
        // A resolve with null sets nothing, so the promise still reads as unsettled.
        return value != null || code != null;
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage());
    }
}
