/*
 * Current run state of a task: running, pending, paused or stopped.
 */
package com.torbedor.iReader.core.download;

public enum TaskStatus {
    RUNNING, PENDING, PAUSED, STOPPED;
}
