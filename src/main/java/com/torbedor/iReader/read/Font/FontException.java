/*
 * Checked exception for font parsing that can carry a numeric error code and an offending value
 * alongside the usual message and cause.
 */
package com.torbedor.iReader.read.Font;

public class FontException extends Exception
{

    public static short ERR_VERSION_NOT_SUPPORT;
    public static short ERR_FORMAT_EXCEPTION;
    public static short ERR_IO_EXCEPTION;
    public static short ERR_CHECKSUM_EXCEPTION;
    public static short ERR_TTC_TAG_EXCEPTION;

    /**
     * The codes are negative, so they never match the mErrCode of 0 left by the constructors that
     * take no code.
     */
    static
    {
        ERR_VERSION_NOT_SUPPORT = -1;
        ERR_FORMAT_EXCEPTION = -2;
        ERR_IO_EXCEPTION = -3;
        ERR_CHECKSUM_EXCEPTION = -4;
        ERR_TTC_TAG_EXCEPTION = -5;
    }

    int mErrCode;
    int mValue;

    public FontException()
    {
    }

    public FontException(String message)
    {
        super(message);
    }

    public FontException(Throwable cause)
    {
        super(cause);
    }

    public FontException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Keeps only e.toString() as the message; e itself is not passed on as the cause.
     */
    public FontException(Exception e)
    {
        this(e.toString());
    }

    /**
     * mValue holds the value that failed a check, for example an unsupported version or a bad font
     * count.
     */
    public FontException(int code, int value)
    {
        mErrCode = code;
        mValue = value;
    }

    public FontException(String msg, int code, int value)
    {
        super(msg);
        mErrCode = code;
        mValue = value;
    }

    public final int getErrCode()
    {
        return mErrCode;
    }

    public final int getValue()
    {
        return mValue;
    }
}
