// Stand-in for the task of Xiaomi's wearable SDK (not served here): it is finished when it is
// returned, and each listener added runs at once.
package com.xiaomi.xms.wearable.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> success(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failure(String message) {
        return new Task<>(null, new Exception(message));
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            listener.onFailure(error);
        }
        return this;
    }
}
