/*
 * Keeps one shared record of the most recent failure: a code, the reporting class and method
 * names, and a message. Callers report through getInstance().set(...), which overwrites all four
 * fields at once, and readers fetch them or toString() afterwards, so only the last report
 * survives.
 */
package chm;

import android.annotation.SuppressLint;


public class ErrorLog {
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;

    private static ErrorLog instance = null;

    private String message = new String("");
    private String className = new String("");
    private String methodName = new String("");
    private int code = 0;

    private ErrorLog() {
    }

    public static ErrorLog getInstance() {
        // Created lazily on first call; the check and assignment are not synchronized.
        if(instance == null)instance = new ErrorLog();
        return instance;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void set(int code, String className, String methodName, String message) {
        this.code = code;
        this.message = message;
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("Code:%d, ClassName:%s, MethodName:%s, message:%s",
            code, className, methodName, message);
    }
}
