package com.torbedor.iReader.read.ui;

/**
 * Which part of the page a tap falls in: the page cut in a three by three grid, cells numbered
 * row by row (Nine_Five is the centre).
 */
public class GestureArea {

    public enum AreaType {
        Nine
    }

    public enum Area {
        Nine_One, Nine_Two, Nine_Three, Nine_Four, Nine_Five, Nine_Six, Nine_Seven, Nine_Eight, Nine_Nine
    }

    public static Area getGestureArea(AreaType type, int width, int height, int x, int y) {
        int col = width <= 0 ? 1 : Math.max(0, Math.min(2, x * 3 / width));
        int row = height <= 0 ? 1 : Math.max(0, Math.min(2, y * 3 / height));
        return Area.values()[row * 3 + col];
    }
}
