// Stand-in for com.googlecode.leptonica.android.Pixa (tess-two's leptonica wrapper; its natives are Android-only):
// the word boxes TessBaseAPI.getWords() found, in image pixels.
package com.googlecode.leptonica.android;

import android.graphics.Rect;

import java.util.ArrayList;

public class Pixa {
    private final ArrayList<Rect> boxRects;

    public Pixa(ArrayList<Rect> boxRects) {
        this.boxRects = boxRects;
    }

    public ArrayList<Rect> getBoxRects() {
        return boxRects;
    }

    public Rect getBoxRect(int index) {
        return boxRects.get(index);
    }
}
