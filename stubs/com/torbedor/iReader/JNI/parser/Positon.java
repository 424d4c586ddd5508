// Stand-in for the reader's native layout engine (not rebuilt here): an anchor in a book (its callers read none of its members).
package com.torbedor.iReader.JNI.parser;

public class Positon {
}
