package com.torbedor.iReader.Platform.Share;

public class ShareAdapter {
}
