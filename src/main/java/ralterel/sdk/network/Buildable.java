/*
 * A generic contract for objects that produce a T through build().
 */
package ralterel.sdk.network;

/**
 * Something that a builder makes.
 */
public interface Buildable<T> {
    T build();
}
