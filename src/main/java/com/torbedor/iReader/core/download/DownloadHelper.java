/*
 * Declares an empty final class with no fields or methods.
 */
package com.torbedor.iReader.core.download;

public final class DownloadHelper
{
}
