// Stand-in for the framework's hidden Predicate interface, which SDK 35 no longer holds.
package com.android.internal.util;

/**
 * Stand-in for the framework's hidden Predicate interface, which SDK 35 no longer holds.
 * The app only names its class literal.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
