/*
 * Downloads an HTML page over HTTPS and pulls image addresses out of it with Jsoup. downloadPage
 * returns the page text, or an empty string on any failure. firstImageUrl and imageUrls then read
 * the data-src attribute of img elements with class rg_i, skipping those where it is empty.
 */
package com.ixlatra.urduchinesetranslator.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class ImageSearch {

    /**
     * Looks only inside the div with id islmp and stops at the first non-empty data-src; returns
     * an empty string when there is none.
     */
    public static String firstImageUrl(String page)
    {
        String url = "";
        Element doc = Jsoup.parse(page);
        ArrayList<Element> list = doc.select("div#islmp img.rg_i");
        if(list.size() > 0)
        {
            for (Element link : list)
            {
                url = link.attr("data-src");
                if(!"".equals(url))
                {
                    break;
                }
            }
        }

        return url;
    }

    /**
     * Searches the whole page. The counter check runs after each add, so at most 16 addresses are
     * returned: the 16th add makes the counter 16, which is above 15.
     */
    public static ArrayList<String> imageUrls(String page)
    {
        ArrayList<String> urls = new ArrayList<>();
        Element doc = Jsoup.parse(page);
        ArrayList<Element> list = doc.select("img.rg_i");
        String url ="";
        if(list.size() > 0)
        {
            int counter =0;
            for (Element link : list)
            {
                url = link.attr("data-src");
                if(!"".equals(url)) {
                    urls.add(url);
                    counter++;
                    if (counter > 15)
                        break;
                }
            }
        }

        return urls;
    }

    /**
     * Exceptions in the first block are swallowed and leave the stream null, so building the
     * reader below throws and the method returns an empty string. A plain http address fails the
     * HTTPS cast and ends the same way.
     */
    public static String downloadPage(String address) {
        URL url;
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        try {
            url = new URL(address);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Sends a fixed User-Agent header instead of the platform default.
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // Connect and read time out after 10 seconds each.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            in = urlConnection.getInputStream();
        }
        catch (Exception e) {
        }
        try {

            BufferedReader reader = new BufferedReader( new InputStreamReader(in, "utf-8"), 8);
            String line;
            StringBuilder webPage = new StringBuilder();
            while ((line = reader.readLine()) != null)
            {
                webPage.append(line + "\n");
            }
            in.close();
            return webPage.toString();
        } catch (Exception e) {
            return "";
        } finally {
            // Closes the connection and its stream on every path, a failed read included.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
