/*
 * Bridges the glide-style image loader to OkHttp, turning each GlideUrl model into an
 * OkHttpStreamFetcher that reads the image as an InputStream. The nested factory builds these
 * loaders; when created without a client it uses one OkHttpClient shared across all
 * default-constructed factories and created on first use. The width and height passed to
 * getResourceFetcher are ignored, since sizing is left to the decoder.
 */
package com.torbedor.iReader.cache;

import android.content.Context;

import com.torbedor.iReader.cache.glide.load.data.DataFetcher;
import com.torbedor.iReader.cache.glide.load.model.GenericLoaderFactory;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.load.model.ModelLoader;
import com.torbedor.iReader.cache.glide.load.model.ModelLoaderFactory;
import com.torbedor.iReader.reject.VersionCode;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@VersionCode(710000)
public class OkHttpGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    private final OkHttpClient client;
    public OkHttpGlideUrlLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new OkHttpStreamFetcher(client, model);
    }

    public static class OkHttpGlideUrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * volatile makes the double-checked lazy creation below publish a fully built client to
         * other threads.
         */
        private static volatile OkHttpClient sharedClient;
        private OkHttpClient client;

        private static OkHttpClient getSharedClient() {
            if (sharedClient == null) {
                // The second null check inside the lock stops two threads from each creating a
                // client.
                synchronized (OkHttpGlideUrlLoaderFactory.class) {
                    if (sharedClient == null) {
                        sharedClient = new OkHttpClient();
                    }
                }
            }
            return sharedClient;
        }

        public OkHttpGlideUrlLoaderFactory() {
            this(getSharedClient());
        }

        public OkHttpGlideUrlLoaderFactory(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context,
                                                        GenericLoaderFactory factories) {
            // Every built loader shares this factory's client.
            return new OkHttpGlideUrlLoader(client);
        }

        @Override
        public void teardown() {
        }
    }
}
