// Stand-in for com.google.android.gms.vision.text.TextRecognizer (Mobile Vision, play-services-vision), which is
// not served here. It does the recognition with tess4j over the system tesseract and its English data (the
// on-device module of Play services reads Latin script); each text block it finds becomes a TextBlock.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

public class TextRecognizer {
    static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static final String LANGUAGE = "eng";

    private TextRecognizer() {
    }

    /**
     * Here it is operational only when the English tesseract data file exists; in Mobile Vision it
     * means the device has downloaded the text recognizer's native dependencies.
     */
    public boolean isOperational() {
        return new File(TESSDATA, LANGUAGE + ".traineddata").exists();
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        if (frame.getBitmap() == null || !isOperational())
            return blocks;
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(TESSDATA);
        tesseract.setLanguage(LANGUAGE);
        List<Word> words = tesseract.getWords(toImage(frame.getBitmap()), ITessAPI.TessPageIteratorLevel.RIL_BLOCK);
        for (Word word : words) {
            String text = word.getText().trim();
            if (text.isEmpty())
                continue;
            java.awt.Rectangle b = word.getBoundingBox();
            blocks.append(blocks.size(), new TextBlock(text, new Rect(b.x, b.y, b.x + b.width, b.y + b.height)));
        }
        return blocks;
    }

    private static BufferedImage toImage(android.graphics.Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
