package com.torbedor.iReader.tools;

public class PatchUtil {
}
