/*
 * Stand-in for the Vimeo player view (com.ct7ct7ct7.androidvimeoplayer.view), which no package
 * registry serves. Written from this app's caller only: VideoActivity. It plays nothing: it shows
 * the address of the video it was given, which is all this machine (no network) can offer.
 */
package com.ct7ct7ct7.androidvimeoplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VimeoPlayerView extends TextView {

    public VimeoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Takes the video by its id and access hash on the site at baseUrl, and shows its address,
     * baseUrl/videoId.
     */
    public void initialize(int videoId, String hash, String baseUrl) {
        setText(baseUrl + "/" + videoId);
    }
}
