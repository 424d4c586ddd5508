package com.torbedor.iReader.read.Search;

public class SearchItem {
}
