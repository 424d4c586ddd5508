/*
 * Plain record of a download's file path, last-modified value, total size and bytes written.
 */
package com.torbedor.net;

         public class FileDownloadInfo {

				public String lastModified;
				public String filePathName;
				public int fileSize;
				public int fileWriteLength;

		}
