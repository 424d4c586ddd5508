package com.torbedor.iReader.bookLibrary.model;

public class ChannelListBean {
    public static class NavList {
    }
}
