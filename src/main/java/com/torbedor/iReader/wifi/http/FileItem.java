package com.torbedor.iReader.wifi.http;

import java.io.File;

/**
 * One part of a multipart/form-data body: a form field (its value kept) or a file (its bytes
 * written where the UploadListener says).
 */
public class FileItem {

    /** Extension of the client's file name, with its dot; set by the listener. */
    public String mExtName;

    /** Where the file's bytes went; set by the listener. */
    public File mOutputFile;

    private final String mFieldName;
    private final String mName;
    private final FileItemHeaders mHeaders;
    private String mValue;

    public FileItem(String fieldName, String name, FileItemHeaders headers) {
        mFieldName = fieldName;
        mName = name;
        mHeaders = headers;
    }

    /** A part without a file name is a plain form field. */
    public boolean isFormField() {
        return mName == null;
    }

    /** The client's file name, null for a form field. */
    public String getName() {
        return mName;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public FileItemHeaders getHeaders() {
        return mHeaders;
    }

    public String getString() {
        return mValue;
    }

    public void setString(String value) {
        mValue = value;
    }
}
