package com.torbedor.iReader.Platform.Share;

public class ShareOption {
}
