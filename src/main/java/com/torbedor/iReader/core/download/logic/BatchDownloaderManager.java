package com.torbedor.iReader.core.download.logic;

public class BatchDownloaderManager {
}
