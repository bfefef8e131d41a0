/*
 * Callback interface that receives a value of type T on success.
 */
package ro.renriza.ppbacore;

public interface ResultCallback<T> {

    void onSuccess(T data);
}
