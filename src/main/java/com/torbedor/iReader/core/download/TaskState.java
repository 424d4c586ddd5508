/*
 * Final outcome of a task: succeeded, failed or not yet finished.
 */
package com.torbedor.iReader.core.download;

public enum TaskState {
    SUCCEEDED, FAILED, UNFINISHED;
}
