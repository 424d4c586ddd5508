/*
 * Downloads a URL into a local file over HTTP while letting a reader pull bytes from that file as
 * it grows. init sets the target path and an optional ".tmp" path, setRange and setHttpHeaders
 * shape the request, and start builds a fresh DownloadHttpClient whose events come back through
 * the listener. A finished download with a temp file renames it to the final path. read reopens
 * whichever file exists on each call and sleeps a second when no bytes are ready. The closed flag,
 * set by completion, failure or close, tells read to stop waiting, and notVideo makes read throw
 * instead.
 */
package download.stream;

import android.text.TextUtils;

import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.NetWork;

import download.task.Download;

import com.torbedor.iReader.tools.FILE;
import io.util.StreamReader;

import net.download.DownloadHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadStream implements Download, StreamReader {
    private NetWork network;
    private DownloadHttpClient client;
    private String tmpFilePath;
    private String filePath;
    private String url;
    /**
     * Set only through markClosed and never cleared here, so once true, read returns -1 on an
     * empty read instead of sleeping.
     */
    private boolean closed;
    private boolean notVideo;
    private FileInputStream inputStream;
    /**
     * When true, bytes go to filePath plus ".tmp" and reach filePath only by the rename in
     * onComplete.
     */
    private boolean useTmpFile;
    /**
     * True only after setRange; it decides whether a Range header is sent and whether createClient
     * keeps an existing temp file for resuming.
     */
    private boolean rangeSet;
    private int rangeStart;
    private int rangeEnd;
    private Map<String, Object> params;
    private Map<String, String> headers;
    private Object lock = new Object();

    public DownloadStream(NetWork network) {
        this.network = network;
        headers = new HashMap();
        params = new HashMap();
    }

    public void init(String url, String filePath, boolean useTmpFile) {
        this.url = url;
        this.filePath = filePath;
        this.useTmpFile = useTmpFile;
        if (this.useTmpFile) {
            // Example: filePath "/a/v.mp4" gives tmpFilePath "/a/v.mp4.tmp"; without a temp file
            // tmpFilePath stays null.
            tmpFilePath = filePath + ".tmp";
        }
    }

    @Override
    public void start() {
        // createClient must run first because it replaces the client the headers are set on, and
        // without a range it deletes any stale temp file before the resume check below.
        createClient();

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                client.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        if (rangeSet) {
            int start = rangeStart;
            int end = rangeEnd;

            // Resume logic: bytes already in the temp file move the requested start forward.
            // Example: range 100 to 0 with 400 bytes on disk sends "bytes=500-"; range 0 to 1000
            // with 1000 bytes on disk has reached the end, so the temp file is deleted and the
            // range is requested again from 0.
            if (useTmpFile && FILE.isExist(tmpFilePath)) {
                int haveDownload = (int) FILE.getSize(tmpFilePath);
                if (end != 0 && (start + haveDownload) >= end) {
                    FILE.delete(tmpFilePath);
                } else {
                    start += haveDownload;
                }
            }

            // An end of 0 means open-ended, giving a header like "bytes=500-" with no upper bound.
            String valueRange = "bytes=" + start + "-";
            if (end != 0) {
                valueRange += end;
            }

            client.setRequestProperty("Range", valueRange);
        }

        try {
            boolean result = false;
            // The target is created empty if absent so read can open it before data arrives; a
            // failed create throws into the catch and ends in fail.
            File tempFile = new File(useTmpFile ? tmpFilePath : filePath);
            if (!tempFile.exists()) {
                result = tempFile.createNewFile();
            } else {
                result = true;
            }
            if (!result) {
                throw new IOException();
            }
            // The client gets the original rangeStart and rangeEnd, not the start shifted by the
            // resume step above.
            client.setFileContinueBaseRange(rangeStart, rangeEnd);
            client.getUrlFileContinue(url, useTmpFile ? tmpFilePath : filePath);
        } catch (Exception e) {
            fail();
        }
    }


    @Override
    public void pause() {
        // Stops the transfer but keeps the partial file, so a later start with a range can resume
        // from it.
        if (client != null) {
            client.cancel();
        }
    }

    @Override
    public void waiting() {
        // Same as pause: the transfer stops and the partial file stays.
        if (client != null) {
            client.cancel();
        }
    }

    @Override
    public void cancel() {
        // Unlike pause, the client is also asked to delete its file.
        if (client != null) {
            client.cancel();
            client.deleteFile();
        }
    }

    @Override
    public boolean isClose() {
        return closed;
    }

    @Override
    public Object getParams(String key) {
        return params.get(key);
    }

    @Override
    public void setParams(HashMap<String, Object> values) {
        // Replaces the whole map rather than merging; getParams reads from the map given here.
        this.params = values;
    }

    @Override
    public void setHttpHeaders(HashMap<String, String> headers) {
        // Replaces the headers sent by the next start; start skips the header loop only if this is
        // null.
        this.headers = headers;
    }

    @Override
    public void setRange(int start, int end) {
        // Takes effect only on the next start; an end of 0 leaves the range open-ended.
        rangeSet = true;
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int size = 0;
        int result = -1;
        String filePath = null;
        if (FILE.isExist(this.filePath)) {
            filePath = this.filePath;
        } else if (FILE.isExist(tmpFilePath)) {
            filePath = tmpFilePath;
        }
        if (filePath != null) {
            int read = 0;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            inputStream = new FileInputStream(filePath);
            // Bytes are read only if the file already holds more than offset bytes. Example:
            // offset 500 with 300 bytes written leaves read at 0, which leads to the wait below.
            if (inputStream.available() > offset) {
                long skipSize = inputStream.skip(offset);
                if (skipSize == offset) {
                    read = inputStream.read(buffer, 0, length);
                }
            }
            size = read;
        }
        // An empty read throws when the response was not video, returns -1 once the download is
        // closed, and otherwise sleeps a second and returns the count so the caller can try again.
        if (size == 0 || size == -1) {
            if (notVideo) {
                throw new IOException("video content-type err");
            }
            if (closed) {
                return result;
            } else {
                // wait for more data to be downloaded
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        result = size;
        return result;
    }

    @Override
    public void close() {
        // Stops the transfer, releases the file stream and marks closed, so later empty reads
        // return -1 instead of sleeping.
        if (client != null) {
            client.cancel();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        markClosed();
    }

    /**
     * Routes client events: finish goes to onComplete, error to fail, response headers to the
     * content-type check.
     */
    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(BaseHttpRequest httpClient, int event, Object data) {
            switch (event) {
                case HttpConstants.EVENT_ON_FINISH_FILE:
                    onComplete();
                    break;
                case HttpConstants.EVENT_ON_ERROR:
                    fail();
                    break;
                case HttpConstants.EVENT_ON_RESP_HEAD:
                    doCheckNotVideo(httpClient, data);
                    break;
                case HttpConstants.EVENT_ON_FILE_WRITE:
                    onCanceled();
                    break;

            }
        }
    };
    private void onCanceled() {

    }

    private void doCheckNotVideo(BaseHttpRequest httpClient, Object data) {
        // Skipped when isLocaltionStatus is true. A missing or non-video content-type sets
        // notVideo and cancels the request, so the next empty read throws.
        if (!httpClient.isLocaltionStatus()) {
            HashMap headerMap = (HashMap) data;
            String contentType = (String) headerMap.get("content-type");
            if (TextUtils.isEmpty(contentType) || !contentType.contains("video")) {
                notVideo = true;
                httpClient.cancel();
            }
        }
    }

    private void onComplete() {
        // Marked closed first so readers stop waiting; with a temp file, success needs the file to
        // exist and renames it to filePath, and a missing temp file goes to fail, which also only
        // marks closed.
        markClosed();
        if (!useTmpFile || FILE.isExist(tmpFilePath)) {
            if (useTmpFile) {
                FILE.rename(tmpFilePath, filePath);
            }
        } else {
            fail();
        }
    }

    private void markClosed() {
        closed = true;
    }

    public String getTmpFile() {
        return tmpFilePath;
    }

    private void fail() {
        markClosed();
    }

    private void createClient() {
        // Without a range a leftover temp file is deleted, so the download starts from byte 0; any
        // earlier client is cancelled before a new one is bound to the listener.
        if (!this.rangeSet && useTmpFile) {
            FILE.delete(tmpFilePath);
        }
        if (client != null) {
            client.cancel();
            client = null;
        }

        client = new DownloadHttpClient(network);
        client.setOnHttpEventListener(listener);
    }
}
