/*
 * Stand-in for the Twitter kit's tweet composer (com.twitter.sdk.android.tweetcomposer), which no
 * package registry serves. Written from this app's caller only: BodyShareActivity.shareTwitter.
 * Instead of a composer screen it hands the tweet on to any app that takes an ACTION_SEND.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {

    /**
     * Collects the text, link and image of a tweet; show() sends them as one ACTION_SEND: the
     * text followed by the link as EXTRA_TEXT, the image as EXTRA_STREAM.
     */
    public static class Builder {
        private final Context context;
        private String text;
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public void show() {
            StringBuilder tweet = new StringBuilder();
            if (text != null) tweet.append(text);
            if (url != null) {
                if (tweet.length() > 0) tweet.append(' ');
                tweet.append(url.toString());
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, tweet.toString());
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, image);
                intent.setType("image/*");
            } else {
                intent.setType("text/plain");
            }
            // Only an activity can start another one in its own task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
