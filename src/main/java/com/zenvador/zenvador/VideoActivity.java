/*
 * Plays a Vimeo video in the player view, choosing the French video when the device language
 * matches fr and the other video otherwise.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.os.Bundle;

import com.ct7ct7ct7.androidvimeoplayer.view.VimeoPlayerView;

public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        VimeoPlayerView vimeoPlayerView = (VimeoPlayerView)findViewById(R.id.vimeoPlayer);

        int videoId;
        String hash;
        // Locale.getLanguage returns the ISO language code, so "fr" matches every French locale,
        // for example fr-CA.
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.contains("fr")) {
            videoId = 460696213;
            hash = "<VIMEO_VIDEO_HASH_FR>";
        } else {
            videoId = 329403208;
            hash = "<VIMEO_VIDEO_HASH>";
        }

        vimeoPlayerView.initialize(videoId, hash, "https://vimeo.com");
    }
}
