/*
 * Models entries of a comment list: either a comment parsed from JSON or a bare entry of a given
 * type, such as an ad, built without data. getAge turns a comment's stored timestamp into a short
 * relative age.
 */
package com.zentanex.dreport.model;

import android.text.format.DateUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentItems {

    public enum CommentType {

        COMMENT,
        ADS // Advertisement
    }

    public static class CommentItem {

        /**
         * Seconds since the epoch, read from "ts"; getAge multiplies by 1000 to get milliseconds.
         */
        private long updated;
        public int commentId;
        public String text;

        public CommentType type;
        public boolean selected;

        public CommentItem(CommentType type) {
            this.type = type;
        }

        /**
         * Reads "c", "ts" and "ci" in that order; if a key is missing the error is logged, fields
         * read before it keep their values, the rest stay default and type stays null.
         */
        public CommentItem(JSONObject comment) {

            try {
                this.text = comment.getString("c");
                this.updated = comment.getLong("ts");
                this.commentId = comment.getInt("ci");
                this.type = CommentType.COMMENT;
            } catch (JSONException e) {
                Log.d("DRUDGE", e.getMessage());
            }
        }

        /**
         * Produces an abbreviated phrase relative to now, such as five minutes ago, counted in
         * whole minutes.
         */
        public String getAge() {
            return DateUtils.getRelativeTimeSpanString(this.updated * 1000,
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
    }
}
