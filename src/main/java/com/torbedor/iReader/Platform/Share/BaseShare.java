package com.torbedor.iReader.Platform.Share;

public abstract class BaseShare {
}
