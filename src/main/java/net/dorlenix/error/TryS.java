/*
 * A supplier that may throw the checked exception E, as Result.tryGet expects.
 */
package net.dorlenix.error;

@FunctionalInterface
public interface TryS<T, E extends Exception> {
    T get() throws E;
}
