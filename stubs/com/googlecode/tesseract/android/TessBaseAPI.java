// Stand-in for com.googlecode.tesseract.android.TessBaseAPI (tess-two; its natives are Android-only). It hands the
// work to tess4j (net.sourceforge.tess4j) over the system libtesseract, with the same datapath layout:
// <datapath>/tessdata/<language>.traineddata.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pixa;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.Word;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TessBaseAPI {
    private Tesseract tesseract;
    private BufferedImage image;
    private Rectangle rectangle;

    /**
     * As in tess-two, a missing traineddata file for any of the '+'-joined languages throws
     * IllegalArgumentException. Unlike tess-two, this stub does not check the data path itself
     * first, and it always returns true instead of the native init's outcome.
     */
    public boolean init(String datapath, String language) {
        for (String lang : language.split("\\+")) {
            if (!new File(datapath, "tessdata/" + lang + ".traineddata").exists())
                throw new IllegalArgumentException("Data file not found at " + datapath + "/tessdata/" + lang + ".traineddata");
        }
        tesseract = new Tesseract();
        tesseract.setDatapath(new File(datapath, "tessdata").getPath());
        tesseract.setLanguage(language);
        return true;
    }

    public void setPageSegMode(int mode) {
        tesseract.setPageSegMode(mode);
    }

    public void setImage(Bitmap bitmap) {
        image = toBufferedImage(bitmap);
        rectangle = null;
    }

    public void setRectangle(Rect rect) {
        rectangle = new Rectangle(rect.left, rect.top, rect.width(), rect.height());
    }

    public String getUTF8Text() {
        if (image == null)
            return null;
        try {
            return tesseract.doOCR(image, rectangle).trim();
        } catch (TesseractException e) {
            return null;
        }
    }

    public Pixa getWords() {
        ArrayList<Rect> rects = new ArrayList<>();
        List<Word> words = image == null ? Collections.<Word>emptyList()
                : tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_WORD);
        for (Word word : words) {
            Rectangle b = word.getBoundingBox();
            rects.add(new Rect(b.x, b.y, b.x + b.width, b.y + b.height));
        }
        return new Pixa(rects);
    }

    public void clear() {
        image = null;
        rectangle = null;
    }

    public void end() {
        clear();
        tesseract = null;
    }

    /** The bitmap's pixels as an RGB image tess4j reads. */
    private static BufferedImage toBufferedImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }
}
