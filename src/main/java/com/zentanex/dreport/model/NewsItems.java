/*
 * Parses news entries from JSON into NewsItem objects, each holding one or more styled text runs,
 * an optional sized image, its section, last-in-group and headline flags, and a read flag the UI
 * changes. Parse errors are logged rather than thrown, so an object may be only partly filled. The
 * static fields hold values shared by the whole process.
 */
package com.zentanex.dreport.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItems {

    /**
     * Static and shared across all items; nothing here assigns it.
     */
    public static long updated;
    public static String hopUrl = "https://articles.example/article/";
    public static String adUnit = "YOUR_AD_UNIT_ID";

    public static class NewsItem {

        public List<Text> texts;
        public Img img;
        public boolean isRead;
        public NewsItems.NewsItem.Section section;
        public int id;
        public String url;
        public boolean isLast;
        public boolean isHeadLine;

        public enum Section {

            TOP,
            LEFT,
            MIDDLE,
            RIGHT,
            /**
             * A filter value only; parsing never assigns ALL to an item.
             */
            ALL
        }

        public static class Text {

            public String title;
            public boolean italics;
            public TextColor textColor;

            public enum TextColor {
                BLACK,
                RED,
                BLUE
            }

            /**
             * Reads "t" as the title and "c" as a colour name; only "red" and "blue" match,
             * anything else gives BLACK. Italics depends on whether "i" is present, not on its
             * value. If "t" or "c" is missing, the error is logged and textColor stays null.
             */
            Text(JSONObject textJson) {

                try {

                    title = textJson.getString("t");
                    String color = textJson.getString("c");
                    switch (color) {

                        case "red":
                            textColor = Text.TextColor.RED;
                            break;
                        case "blue":
                            textColor = Text.TextColor.BLUE;
                            break;
                        default:
                            textColor = Text.TextColor.BLACK;
                            break;
                    }

                    italics = textJson.has("i");
                } catch (Exception e) {
                    Log.w("DRUDGE", e);
                }
            }
        }

        /**
         * Width and height are the declared image size; the adapter treats zero or negative values
         * as unknown and shows a square image.
         */
        public static class Img {

            public final int height;
            public final int width;
            public final String src;

            Img(String src, int width, int height) {
                this.src = src;
                this.height = height;
                this.width = width;
            }
        }



        /**
         * Builds a single black text run, since the empty colour string falls to BLACK; a null
         * title becomes "Drudge". section stays null, so the item shows only under ALL.
         */
        public NewsItem(String url, String title) {
            this.url = url;
            this.texts = new ArrayList<>(1);
            if (title == null) {
                title = "Drudge";
            }
            try {
                texts.add(new Text(new JSONObject().put("t", title).put("c","")));
            } catch (JSONException e) {

                Log.w("DRUDGE", e);
            }
        }

        /**
         * Expects "href", an optional "p" with "src" and a "d" object holding "w" and "h", an
         * optional "l" flag, a "txts" array and an optional "h" marker for headlines. If a step
         * fails, later fields keep their defaults, including id 0.
         */
        public NewsItem(JSONObject newsItemJson, int sectionID, int id) {

            try {
                url = newsItemJson.getString("href");

                if (newsItemJson.has("p")) {
                    img = new Img(newsItemJson.getJSONObject("p").getString("src"),
                            newsItemJson.getJSONObject("p").getJSONObject("d").getInt("w"),
                            newsItemJson.getJSONObject("p").getJSONObject("d").getInt("h"));
                }
                if (newsItemJson.has("l")) {
                    isLast = newsItemJson.getBoolean("l");
                }

                JSONArray texts = newsItemJson.getJSONArray("txts");
                this.texts = new ArrayList<>(texts.length());
                for (int i = 0; i < texts.length(); i++) {
                    this.texts.add(new Text(texts.getJSONObject(i)));
                }

                // Section IDs 0 to 3 map to TOP, LEFT, MIDDLE and RIGHT; any other ID leaves
                // section null.
                switch (sectionID) {
                    case 0:
                        section = NewsItem.Section.TOP;
                        break;
                    case 1:
                        section = NewsItem.Section.LEFT;
                        break;
                    case 2:
                        section = NewsItem.Section.MIDDLE;
                        break;
                    case 3:
                        section = NewsItem.Section.RIGHT;
                        break;
                }

                isHeadLine = newsItemJson.has("h");
                this.id = id;
            } catch (Exception e) {
                Log.e("DRUDGE", "", e);
            }
        }

        /**
         * Gives the id and URL joined by a hyphen, for example "3-" followed by the URL.
         */
        public String toString() {
            return id + "-" + url;
        }
    }
}
