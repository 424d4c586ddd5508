/*
 * Wraps an OkHttp response body so that each read from its source that returns bytes reports the
 * running byte count and the declared length to a listener as a receive event. Content type,
 * length and close go straight to the wrapped body.
 */
package com.torbedor.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 包装响应体, 每读到数据回调一次{@link HttpConstants#EVENT_ON_RECV}, 数据为{@link ProgressInfo}
 */
class ProgressResponseBody extends ResponseBody {

    private final ResponseBody mBody;
    private final HttpEventListener mListener;
    private final BaseHttpRequest mRequest;
    private BufferedSource mSource;

    ProgressResponseBody(ResponseBody body, HttpEventListener listener, BaseHttpRequest request) {
        mBody = body;
        mListener = listener;
        mRequest = request;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() {
        return mBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The source is built once and reused, so the running count below spans all reads of this
        // body.
        if (mSource == null) {
            mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                private int mRecvLength;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // End of stream (-1) and empty reads send no event. Example: reads of 8192,
                    // 8192 and 100 bytes report 8192, 16384 and 16484; contentLength is -1 when
                    // the server gave none.
                    if (read > 0 && mListener != null) {
                        mRecvLength += read;
                        ProgressInfo info = new ProgressInfo();
                        info.recvLength = mRecvLength;
                        info.contentLength = (int) contentLength();
                        mListener.onHttpEvent(mRequest, HttpConstants.EVENT_ON_RECV, info);
                    }
                    return read;
                }
            });
        }
        return mSource;
    }

    @Override
    public void close() {
        mBody.close();
    }
}
