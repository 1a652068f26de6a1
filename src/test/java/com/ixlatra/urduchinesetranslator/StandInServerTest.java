package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.urduchinesetranslator.util.ImageSearch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import standin.server.StandInServer;

/** The app's addresses reach the stand-in server on this machine, and its answers depend on the input. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    @Before
    public void startServer() throws Exception {
        StandInServer.ensureStarted();
    }

    @Test
    public void translationTemplateReachesTheServerWordByWord() throws Exception {
        String url = TranslationUrls.baseUrl.replace("{1}", "ur").replace("{2}", "zh") + URLEncoder.encode("سلام دوست", "UTF-8");
        JSONArray segments = new JSONArray(ImageSearch.downloadPage(url)).getJSONArray(0);
        assertEquals("你好朋友", segments.getJSONArray(0).getString(0));
        assertEquals("nǐ hǎo péngyou", segments.getJSONArray(1).getString(3));
        url = TranslationUrls.url.replace("{1}", "zh").replace("{2}", "ur") + URLEncoder.encode("猫和狗", "UTF-8");
        assertEquals("بلی 和 کتا", new JSONArray(ImageSearch.downloadPage(url)).getJSONArray(0).getJSONArray(0).getString(0));
    }

    @Test
    public void imageSearchFindsTheImagesOfTheWordOnly() {
        String template = "https://www.google.com/search?tbm=isch&source=lnms&tbm=isch&sa=X&lr=lang_{1}&q=";
        String cat = ImageSearch.firstImageUrl(ImageSearch.downloadPage(template.replace("{1}", "zh") + "%E7%8C%AB"));
        assertTrue(cat, cat.endsWith("/images/cat.png"));
        assertTrue(ImageSearch.imageUrls(ImageSearch.downloadPage(template.replace("{1}", "ur") + "unknown")).isEmpty());
    }
}
