/*
 * Serves a remote video through a local HTTP response by splitting it into 2 MiB chunks, each
 * cached as a file named from CacheKeys.getMD5 of the url plus the chunk index. writeStream takes
 * the real url from the request, and getVideoSize learns the total length from memory, an info
 * file or a header request. The write loops then stream the body chunk by chunk, either the whole
 * video or from a start byte. getChipReader gives a reader over a cached chunk file or a download
 * shared through DownloadTaskManager, and each lookup also starts downloads for up to
 * autoCacheNext following chunks.
 */
package app.videocache;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.NetWork;

import download.stream.DownloadStream;
import download.task.DownloadTask;
import download.task.DownloadTaskManager;
import net.download.DownloadHttpClient;

import localserver.HttpResponseWriter;
import localserver.ResponseStream;

import io.util.CacheKeys;
import com.torbedor.iReader.tools.FILE;
import io.util.Logger;
import io.util.StorageUtils;
import io.util.StreamReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class VideoCacheProxy implements ResponseStream {

    private static final int LOCK_TIMEOUT_MS = 20000;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes per cached chunk. Chunk n covers bytes n*CHUNK_SIZE up to
     * (n+1)*CHUNK_SIZE - 1.
     */
    private static final int CHUNK_SIZE = 2 * 1024 * 1024;
    private NetWork netWork;
    /**
     * Holds sizes learned from response headers, keyed by the full url. Sizes read back from info
     * files are not stored here.
     */
    private Map<String, Integer> contentLenMap;
    /**
     * The number of chunks after the current one to download ahead. It is static, so
     * setAutoCacheNext on any instance changes it for all, and 0 turns preloading off.
     */
    private static int autoCacheNext = 0;

    public VideoCacheProxy(NetWork netWork) {
        this.netWork = netWork;
        contentLenMap = new HashMap<String, Integer>();
    }

    @Override
    public boolean writeStream(OutputStream outStream, String uri, int start,
                               int max) throws IOException {

        // The real video address arrives in the path query parameter of the local request uri; a
        // missing or empty one gets a 404 and false.
        String url = Uri.parse(uri).getQueryParameter("path");
        if (url == null || url.equals("")) {
            HttpResponseWriter.send404Response(outStream, uri);
            return false;
        }

        // Resolving the chunk path here makes a missing cache directory raise IOException before
        // any header is written.
        String file = getChipFilePath(url, start);
        return writeChipResponse(url, file, outStream, start, max);
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public boolean acceptRange() {
        return true;
    }

    public void setAutoCacheNext(int autoCacheNext) {
        VideoCacheProxy.autoCacheNext = autoCacheNext;
    }

    private DownloadTask startDownloadTask(String url, String file, int rangePos) {
        // The range is widened to the whole chunk that holds rangePos. For rangePos 5,000,000,
        // chip 2 gives bytes 4,194,304 to 6,291,455 inclusive.
        int startPos = getChipId(rangePos) * CHUNK_SIZE;
        int endPos = startPos + CHUNK_SIZE - 1;
        DownloadStream download = new DownloadStream(netWork);
        download.init(url, file, true);
        download.setRange(startPos, endPos);
        download.start();
        return new DownloadTask(file, download);
    }

    private String getChipFilePath(String url, int start) throws IOException {
        File dir = StorageUtils.getAdVideoDir();
        if (dir == null) {
            throw new IOException();
        }

        int chip = getChipId(start);
        // Example: start 3,000,000 is chip 1, which gives the name <getMD5 of url>_1. A start of
        // -1 maps to chip 0 because integer division truncates toward zero.
        String fileName = CacheKeys.getMD5(url) + "_" + chip;
        File file = new File(dir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * Overwrites the url's info file with the size as decimal text. Any failure is swallowed, and
     * the size is then simply not saved.
     */
    public void setContentLenByFile(String url, int size) {
        BufferedWriter br = null;
        try {
            File file = StorageUtils.getAdVideoInfoFile(url);
            br = new BufferedWriter(new FileWriter(file));
            br.write(String.valueOf(size));
        } catch (Exception e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 when the file is absent or its first line is missing or not an integer;
     * getVideoSize treats 0 as unknown.
     */
    public int getContentLenByFile(String url) {
        int ret = 0;
        File file = StorageUtils.getAdVideoInfoFile(url);
        if (file != null && file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String str = br.readLine();
                ret = Integer.parseInt(str);
            } catch (Exception e) {
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;

    }

    private int getChipId(int start) {
        return start / CHUNK_SIZE;
    }

    private boolean writeChipResponse(String url, String file, OutputStream stream, int startPos, int max) throws IOException {

        // A start position of -1 means the request has no range
        boolean isChunk = startPos != -1 ? false : true;
        startPos = startPos != -1 ? startPos : 0;
        // This can block for up to LOCK_TIMEOUT_MS, and it throws IOException when the size stays
        // unknown, before any header is sent.
        int videoSize = getVideoSize(url);
        if (isChunk)
            writeFullVideo(url, stream, videoSize);
        else
            writeRangeVideo(url, stream, videoSize, startPos);

        return true;
    }

    private void writeFullVideo(String url, OutputStream outStream,
                                int videoSize) throws IOException {
        // Headers announce the full size before any data is sent, so a later failure only shortens
        // the body.
        HttpResponseWriter.sendOkResponse(outStream, videoSize, "video/mpeg4");

        int curReadChip = -1;
        StreamReader reader = null;
        int currentPosition = 0;
        byte[] buffer = new byte[32 * 1024];
        int count = 0;
        int readCount = 0;
        while (currentPosition < videoSize) {
            try {
                int readerChip = getChipId(currentPosition);
                // A new reader is fetched on entering a new chunk and also after a read returned
                // -1, so getChipReader can hand back the cached file if it exists by then.
                if (curReadChip != readerChip || readCount == -1) {
                    curReadChip = readerChip;
                    StreamReader next = getChipReader(url, currentPosition, videoSize);
                    // Only a chunk file is closed here: closing a download would cancel it.
                    if (reader instanceof ChunkFileReader) {
                        reader.close();
                    }
                    reader = next;
                }
                // Reads stop at the chunk boundary. At position 2,090,000 the offset is 2,090,000
                // and only 7,152 bytes remain, so count is 7,152 and the next pass moves to chunk
                // 1.
                int remainSize = CHUNK_SIZE - (currentPosition % CHUNK_SIZE);
                count = remainSize > buffer.length ? buffer.length : remainSize;
                if (null == reader) {
                    continue;
                }
                readCount = reader.read(buffer, currentPosition % CHUNK_SIZE,
                        count);
                if (readCount > 0) {
                    outStream.write(buffer, 0, readCount);
                    currentPosition += readCount;
                }
            } catch (Exception ex) {
                // Any error closes the current reader, including a download, and ends the body
                // early; writeChipResponse still returns true.
                if (null != reader) {
                    reader.close();
                    reader = null;
                }
                break;
            }
        }
        if (reader instanceof ChunkFileReader) {
            reader.close();
        }
        // The output stream is closed once the loop ends, whether it finished or broke off on an
        // error.
        outStream.close();
    }

    private void writeRangeVideo(String url, OutputStream outStream, int videoSize, int startPos) throws IOException {
        // Example: videoSize 10,000,000 and startPos 4,194,304 announce 5,805,696 bytes covering
        // 4,194,304 to 9,999,999 of 10,000,000.
        HttpResponseWriter.sendOkResponse(outStream,
                videoSize - startPos, "video/mpeg4", startPos, videoSize - 1,
                videoSize);
        int curReadChip = -1;
        StreamReader reader = null;
        // This is the same chunk loop as writeFullVideo, but it can begin mid-chunk, so the first
        // read uses startPos's offset inside its chunk.
        int currentPosition = startPos;
        byte[] buffer = new byte[32 * 1024];
        int count = 0;
        int readCount = 0;
        while (currentPosition < videoSize) {
            try {
                int readerChip = getChipId(currentPosition);
                if (curReadChip != readerChip || readCount == -1) {
                    curReadChip = readerChip;
                    StreamReader next = getChipReader(url, currentPosition, videoSize);
                    // Only a chunk file is closed here: closing a download would cancel it.
                    if (reader instanceof ChunkFileReader) {
                        reader.close();
                    }
                    reader = next;
                }
                int remainSize = CHUNK_SIZE - (currentPosition % CHUNK_SIZE);
                count = remainSize > buffer.length ? buffer.length : remainSize;
                if (null == reader) {
                    continue;
                }
                readCount = reader.read(buffer, currentPosition % CHUNK_SIZE, count);
                if (readCount > 0) {
                    outStream.write(buffer, 0, readCount);
                    currentPosition += readCount;
                } else if (readCount == -1 && reader instanceof ChunkFileReader) {
                    // A cached chunk shorter than expected has nothing more to give.
                    break;
                }

            } catch (Exception ex) {
                if (null != reader) {
                    reader.close();
                    reader = null;
                }
                break;
            }
        }
        if (reader instanceof ChunkFileReader) {
            reader.close();
        }
        outStream.close();
    }

    private StreamReader getChipReader(String url, int currentPos, int max)
            throws IOException {
        String file = getChipFilePath(url, currentPos);
        // When the chunk file is present it is read directly, and no download is started for this
        // chunk.
        if (FILE.isExist(file)) {
            preloadNextChips(url, currentPos, max);
            StreamReader reader = new ChunkFileReader(file);
            return reader;
        }
        DownloadTask task;
        // The class-wide lock, also taken in preloadNextChips, makes check-and-register one step
        // across all proxies, so concurrent requests for one chunk share a single download. A
        // closed task is replaced.
        synchronized (VideoCacheProxy.class) {
            task = DownloadTaskManager.getInstance().getDownloadTask(file);
            if (task == null || task.getDownload().isClose()) {
                task = startDownloadTask(url, file, currentPos);
                DownloadTaskManager.getInstance().addTask(task);
            }
        }
        preloadNextChips(url, currentPos, max);
        return (DownloadStream) task.getDownload();
    }

    private int getVideoSize(final String url) throws IOException {

        // Lookups go from memory to the info file to a network request, and only the network path
        // fills contentLenMap.
        if (contentLenMap.containsKey(url)) {
            return contentLenMap.get(url);
        }

        int ret = getContentLenByFile(url);
        if (ret > 0) {
            return ret;
        }

        // Ask the server for the headers and wait until the content length arrives or the timeout passes
        final Object locker = new Object();
        DownloadHttpClient channel = new DownloadHttpClient(netWork);
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int event, Object obj) {
                switch (event) {
                    case HttpConstants.EVENT_ON_RESP_HEAD:
                        Map<String, String> headerMap = (HashMap<String, String>) obj;
                        synchronized (locker) {
                            // When httpClient.isLocaltionStatus() is true, these headers are
                            // skipped without notifying, so the waiter keeps waiting for later
                            // headers or the timeout.
                            if (httpClient.isLocaltionStatus()) {
                                break;
                            }
                            String contentType = headerMap.get("content-type");
                            String conentLen = headerMap.get("content-length");

                            // A length is kept only for a video content type with a parseable
                            // value; either way the waiter is woken below.
                            if (!TextUtils.isEmpty(conentLen) && !TextUtils.isEmpty(contentType) && contentType.contains("video")) {
                                try {
                                    int video_size = Integer.parseInt(conentLen);
                                    contentLenMap.put(url, video_size);
                                    setContentLenByFile(url, video_size);
                                } catch (Exception ex) {
                                }
                            }

                            locker.notifyAll();
                        }
                        break;
                }
            }
        });

        channel.getUrlHead(url);
        synchronized (locker) {
            try {
                // Waits at most 20 seconds. notifyAll from the header callback ends the wait
                // early, and an interrupt also just ends it.
                locker.wait(LOCK_TIMEOUT_MS);
            } catch (InterruptedException e) {
            }
        }
        // A missing length, or a length of 0, becomes an IOException, so writeStream throws before
        // writing a response.
        if (!contentLenMap.containsKey(url) || contentLenMap.get(url) == 0) {
            throw new IOException();
        }
        return contentLenMap.get(url);
    }

    private void preloadNextChips(String url, int currentPos, int max) throws IOException {
        // Example: autoCacheNext 2, currentPos 1,000,000 and max 5,000,000 request chip 1 at
        // 3,097,152, then stop because 5,194,304 is not below max.
        for (int i = 1; i < autoCacheNext + 1; i++) {
            Logger.E("LOG", "cache next chip");
            int rangePos = currentPos + i * CHUNK_SIZE;
            if (rangePos >= max) {
                break;
            }
            String file = getChipFilePath(url, rangePos);
            if (!FILE.isExist(file)) {
                synchronized (VideoCacheProxy.class) {
                    // Unlike getChipReader, this leaves an existing but closed task as it is.
                    if (DownloadTaskManager.getInstance().getDownloadTask(file) == null) {
                        DownloadTask task = startDownloadTask(url, file, rangePos);
                        DownloadTaskManager.getInstance().addTask(task);
                    }
                }
            }
        }
    }

    /**
     * Reads a cached chunk file. If opening fails, fc stays null and every read throws
     * IOException, which the write loops treat as the end of the body.
     */
    class ChunkFileReader implements StreamReader {

        private FileChannel fc;

        public ChunkFileReader(String fileName) {
            try {
                RandomAccessFile rf = new RandomAccessFile(fileName, "rw");
                fc = rf.getChannel();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // offset is the read position inside the chunk file; data is written from the start of buffer
        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (fc == null) {
                throw new IOException();
            }

            fc.position(offset);
            // The whole buffer is wrapped, so count is not used. Up to buffer.length bytes go into
            // the start of buffer, fewer near the end of the file, and -1 is returned once offset
            // is at or past the end.
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            int ret = fc.read(bb);
            return ret;
        }

        @Override
        public void close() {
            try {
                if(fc != null){
                    fc.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
