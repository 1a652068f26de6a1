/*
 * Runs Tesseract text recognition for one language at a time, using language data files kept under
 * a tessdata folder in the app's external files directory. The constructor reads three string
 * arrays that share one index: language codes, the code handed to Tesseract, and a comma-separated
 * list of the data files each language needs. isDataAvailable checks that those files exist. init
 * then builds the engine, and recognizeText, recognizeToPixa, getTextInRect and clear work on that
 * engine until release ends it.
 */
package com.ixlatra.urduchinesetranslator.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pixa;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.ixlatra.urduchinesetranslator.R;

import java.io.File;
import java.util.Arrays;

public class OcrEngine {

    /**
     * Starts empty and has the external files directory appended; if that call returns null,
     * string concatenation makes the path the text "null".
     */
    private String dataDir ="";
    /**
     * Null until init succeeds, and set back to null when init fails, so the recognize methods
     * return their empty results.
     */
    private TessBaseAPI tess;

    private String firstCountryCode;
    private String secondLanguageId;
    private String secondCountryCode;
    /**
     * Searched for the language id; the index found selects the matching entries in mappingCodes
     * and fileList.
     */
    private String[] languageCodes;
    private String[] mappingCodes;
    private String[] fileList;

    public OcrEngine(Context context) {
        languageCodes = context.getResources().getStringArray(R.array.tessdata_array_language_codes);
        mappingCodes = context.getResources().getStringArray(R.array.tessdata_array_mapping_codes);
        fileList = context.getResources().getStringArray(R.array.tessdata_file_list);
        context.getString(R.string.first_language_id);
        firstCountryCode = context.getString(R.string.first_country_code);
        secondLanguageId = context.getString(R.string.second_language_id);
        secondCountryCode = context.getString(R.string.second_country_code);
        dataDir += context.getExternalFilesDir(null);
    }

    /**
     * Tries the bare id first and then id plus "-" plus the country code; for example "ab" with
     * country "XY" falls back to looking up "ab-XY". Returns false when neither form is listed.
     */
    public boolean isDataAvailable(String languageId) {
        // Only the second language id takes the second country code; every other id, unknown ones
        // included, uses the first.
        String countryCode = firstCountryCode;
        if(languageId.equals(secondLanguageId)) {
            countryCode = secondCountryCode;
        }
        int index = -1;
        if (Arrays.asList(languageCodes).indexOf(languageId) != -1){
            index = Arrays.asList(languageCodes).indexOf(languageId);
        } else {
            index = Arrays.asList(languageCodes).indexOf(languageId + "-" + countryCode);
        }
        if(index == -1)
            return false;
        // Each comma-separated name must exist as a file under dataDir/tessdata; the first missing
        // one returns false.
        String[] fileNames = fileList[index].split(",");
        for (String s : fileNames) {
            if (!(new File(dataDir + "/tessdata/" + s).exists()))
                return false;
        }
        return true;
    }

    public void init(String languageId) {
        String countryCode = firstCountryCode;
        if(languageId.equals(secondLanguageId))
            countryCode = secondCountryCode;
        // Same lookup as isDataAvailable; if neither form matches, index is -1 and
        // mappingCodes[-1] throws. On any failure the catch below drops the engine, so the
        // recognize methods find none, and throws on to the caller.
        int index = Arrays.asList(languageCodes).indexOf(languageId) != -1 ? Arrays.asList(languageCodes).indexOf(languageId): Arrays.asList(languageCodes).indexOf(languageId + "-" + countryCode);
        try
        {
            tess = new TessBaseAPI();
            if (!tess.init(dataDir, mappingCodes[index]))
                throw new IllegalStateException("OCR engine not initialised for " + languageId);
            // Mode 3 is Tesseract's fully automatic page segmentation without orientation and
            // script detection.
            tess.setPageSegMode(3);
        }
        catch (Exception ex)
        {
            tess = null;
            throw ex;
        }
    }

    /**
     * Returns the word-level regions of the whole bitmap as a Pixa, or null when there is no
     * bitmap or no engine.
     */
    public Pixa recognizeToPixa(Bitmap bitmap) {
        if(bitmap != null && tess != null) {
            tess.setImage(bitmap);
            return tess.getWords();
        }
        return null;
    }

    /**
     * Ends the native engine if init created one; the field keeps its reference.
     */
    public void release(){
        if(tess != null)
            tess.end();
    }

    /**
     * Returns an empty string rather than null when there is no bitmap or no engine.
     */
    public String recognizeText(Bitmap bitmap) {
        String outputText = "";
        if(bitmap != null && tess != null) {
            tess.setImage(bitmap);
            outputText = tess.getUTF8Text();

        }

        return outputText;
    }

    /**
     * Works on the image set by the last recognize call, limited to rect; init must have succeeded
     * first, because tess is dereferenced without a null check.
     */
    public String getTextInRect(Rect rect) {
        tess.setRectangle(rect);
        return tess.getUTF8Text();
    }

    /**
     * Like getTextInRect, this needs a successful init, because tess is not checked for null.
     */
    public void clear(){
        tess.clear();
    }

    public String getDataDir() {
        return dataDir;
    }
}
