/*
 * Collects a source, an optional previous drawable and an optional executor through chained calls,
 * then creates an AnimDrawable in build. Each from overload stores a small Source object that
 * knows how to open its input. At build time that Source opens an AnimDecoder through the matching
 * static opener. It passes the decoder, a byte length where one is known, and the stored drawable
 * and executor to AnimDrawable. Later calls overwrite earlier ones, so the last source and
 * executor setting win.
 */
package com.torbedor.widget.anim;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AnimDrawableBuilder {

    /**
     * Turns the stored input into a drawable; files, assets, descriptors and content URIs are
     * opened only when this runs.
     */
    private interface Source {
        AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException;
    }

    /**
     * Handed unchanged to AnimDrawable; stays null if with is never called.
     */
    private AnimDrawable oldDrawable;

    /**
     * Null unless threadPoolSize or taskExecutor was called, in which case AnimDrawable receives
     * null.
     */
    private ScheduledThreadPoolExecutor executor;
    private Source source;

    public AnimDrawable build() throws IOException {
        if (source == null) {
            // Fails before touching any input if no from overload was called.
            throw new NullPointerException("Source is not set");
        }
        return source.build(oldDrawable, executor);
    }

    public AnimDrawableBuilder with(AnimDrawable drawable) {
        this.oldDrawable = drawable;
        return this;
    }

    public AnimDrawableBuilder threadPoolSize(int threadPoolSize) {
        // Creates a fresh executor with that many core threads, replacing any set earlier,
        // including one passed to taskExecutor.
        this.executor = new ScheduledThreadPoolExecutor(threadPoolSize);
        return this;
    }

    public AnimDrawableBuilder taskExecutor(ScheduledThreadPoolExecutor ste) {
        this.executor = ste;
        return this;
    }

    public AnimDrawableBuilder from(InputStream inputStream) {
        this.source = new InputStreamSource(inputStream);
        return this;
    }

    public AnimDrawableBuilder from(AssetFileDescriptor assetFileDescriptor) {
        // The descriptor, length and start offset are copied out now; the AssetFileDescriptor
        // object itself is not kept.
        this.source = new FileDescriptorSource(assetFileDescriptor);
        return this;
    }

    public AnimDrawableBuilder from(FileDescriptor fileDescriptor) {
        this.source = new FileDescriptorSource(fileDescriptor);
        return this;
    }

    public AnimDrawableBuilder from(AssetManager assetManager, String assetName) {
        this.source = new AssetSource(assetManager, assetName);
        return this;
    }

    public AnimDrawableBuilder from(ContentResolver resolver, Uri uri) {
        this.source = new ContentUriSource(resolver, uri);
        return this;
    }

    public AnimDrawableBuilder from(File file) {
        this.source = new FileSource(file);
        return this;
    }

    public AnimDrawableBuilder from(String filePath) {
        this.source = new FileSource(filePath);
        return this;
    }

    public AnimDrawableBuilder from(byte[] bytes) {
        this.source = new ByteArraySource(bytes);
        return this;
    }

    public AnimDrawableBuilder from(ByteBuffer byteBuffer) {
        this.source = new ByteBufferSource(byteBuffer);
        return this;
    }

    public AnimDrawableBuilder from(Resources resources, int resourceId) {
        // Unlike the other overloads, the raw resource is opened here rather than in build, then
        // follows the same path as from(InputStream).
        this.source = new InputStreamSource(resources.openRawResource(resourceId));
        return this;
    }

    /**
     * Passes -1 as the length because a stream's size is not known up front; openStream rejects a
     * stream without mark support with IllegalArgumentException.
     */
    private static class InputStreamSource implements Source {
        private final InputStream inputStream;

        private InputStreamSource(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException {
            return new AnimDrawable(AnimDecoder.openStream(inputStream, false), (long) -1, oldDrawable, executor);
        }
    }

    /**
     * Holds either a plain descriptor or one taken from an AssetFileDescriptor, whose offset
     * locates the data inside a larger file.
     */
    private static class FileDescriptorSource implements Source {
        private final FileDescriptor fileDescriptor;
        private final long length;
        private final long startOffset;

        private FileDescriptorSource(AssetFileDescriptor assetFileDescriptor) {
            this.fileDescriptor = assetFileDescriptor.getFileDescriptor();
            this.length = assetFileDescriptor.getLength();
            this.startOffset = assetFileDescriptor.getStartOffset();
        }

        private FileDescriptorSource(Resources resources, int resourceId) {
            this(resources.openRawResourceFd(resourceId));
        }

        /**
         * A plain descriptor gets length -1 and offset 0, so openFileDescriptor does no
         * repositioning before the WebP check.
         */
        private FileDescriptorSource(FileDescriptor fileDescriptor) {
            this.fileDescriptor = fileDescriptor;
            this.length = -1;
            this.startOffset = 0;
        }

        @Override
        public AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException {
            return new AnimDrawable(AnimDecoder.openFileDescriptor(this.fileDescriptor, this.startOffset, false), this.length, oldDrawable, executor);
        }
    }

    private static class AssetSource implements Source {
        private final AssetManager assetManager;
        private final String assetName;

        private AssetSource(AssetManager assetManager, String assetName) {
            this.assetManager = assetManager;
            this.assetName = assetName;
        }

        @Override
        public AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException {
            // openFd runs inside build, so a missing asset surfaces as an IOException from build,
            // not from from.
            return new FileDescriptorSource(assetManager.openFd(assetName)).build(oldDrawable, executor);
        }
    }

    private static class ContentUriSource implements Source {
        private final ContentResolver contentResolver;
        private final Uri uri;

        private ContentUriSource(ContentResolver contentResolver, Uri uri) {
            this.contentResolver = contentResolver;
            this.uri = uri;
        }

        @Override
        public AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException {
            // The BufferedInputStream gives the provider's stream the mark support that openStream
            // requires.
            return new InputStreamSource(new BufferedInputStream(contentResolver.openInputStream(uri))).build(oldDrawable, executor);
        }
    }

    private static class FileSource implements Source {
        private final File file;

        private FileSource(File file) {
            this.file = file;
        }

        private FileSource(String filePath) {
            this.file = new File(filePath);
        }

        @Override
        public AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException {
            // Arguments are evaluated left to right, so for a missing file openFile throws before
            // file.length() is reached.
            return new AnimDrawable(AnimDecoder.openFile(file.getPath(), false), file.length(), oldDrawable, executor);
        }
    }

    private static class ByteArraySource implements Source {
        private final byte[] bytes;

        private ByteArraySource(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException {
            // The whole array length is reported as the size, e.g. 2048 for a 2048-byte array,
            // though the WebP check read only 12 bytes.
            return new AnimDrawable(AnimDecoder.openByteArray(bytes, false), (long) bytes.length, oldDrawable, executor);
        }
    }

    private static class ByteBufferSource implements Source {
        private final ByteBuffer byteBuffer;

        private ByteBufferSource(ByteBuffer byteBuffer) {
            this.byteBuffer = byteBuffer;
        }

        @Override
        public AnimDrawable build(AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) throws IOException {
            // Reports capacity, not remaining, so a 4096-capacity buffer reports 4096 whatever its
            // position.
            return new AnimDrawable(AnimDecoder.openByteBuffer(byteBuffer, false), (long) byteBuffer.capacity(), oldDrawable, executor);
        }
    }

}
