package com.ixlatra.urduchinesetranslator;

/**
 * The translation request: "{1}" is the source and "{2}" the target language code, and the
 * URL-encoded text is appended.
 */
public class TranslationUrls {
    public static final String baseUrl = "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t&dt=rm&dt=bd&sl={1}&tl={2}&q=";
    public static final String url = baseUrl;
    public static final String translateUrl = baseUrl;
}
