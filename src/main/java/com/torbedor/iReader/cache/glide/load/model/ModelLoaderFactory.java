/*
 * Builds a ModelLoader from a context and the shared loader collection, with a teardown hook.
 */
package com.torbedor.iReader.cache.glide.load.model;

import android.content.Context;

public interface ModelLoaderFactory<T, Y> {
    ModelLoader<T, Y> build(Context context, GenericLoaderFactory factories);

    void teardown();
}
