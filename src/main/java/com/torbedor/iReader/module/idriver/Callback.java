package com.torbedor.iReader.module.idriver;

/**
 * Passed with a transact call to a module, which answers through it later.
 */
public interface Callback {
}
