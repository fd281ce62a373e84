/*
 * Holds either the value a supplier returned or the exception of the chosen type that it threw;
 * get returns the value or rethrows the stored exception.
 */
package net.dorlenix.error;

public final class Result<T, E extends Exception> {
    private final T value;
    private final E error;

    private Result(T value, E error) {
        this.value = value;
        this.error = error;
    }

    public static <T, E extends Exception> Result<T, E> tryGet(Class<E> type, TryS<T, E> supplier) {
        try {
            return new Result<>(supplier.get(), null);
        } catch (Exception e) {
            // An exception that is not of type E is rethrown at once rather than stored.
            if (!type.isInstance(e)) throw (RuntimeException) e;
            return new Result<>(null, type.cast(e));
        }
    }

    public T get() throws E {
        if (error != null) throw error;
        return value;
    }
}
