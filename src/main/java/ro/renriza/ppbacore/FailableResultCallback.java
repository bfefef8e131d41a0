/*
 * Delivers either a result or a typed exception from asynchronous work.
 */
package ro.renriza.ppbacore;

public interface FailableResultCallback<T, E extends Exception> {
    void onSuccess(T result);

    void onFailure(E exception);
}
