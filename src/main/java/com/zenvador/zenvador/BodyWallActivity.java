/*
 * Posts a manikin to the wall with a display name and a message. The name is pre-filled with the
 * current user's first name, and the manikin comes from the MANIKIN intent extra. A WebView shows
 * justified explanatory text in which the site address is turned into a link. share rejects a
 * blank name and otherwise sends a "Wall" share request with fixed color strings. It finishes with
 * RESULT_OK on success and shows an alert on any failure.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.ShareRequest;
import com.zenvador.zenvador.utils.Preferences;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shares manikin with Wall
 */
public class BodyWallActivity extends Activity {

    /**
     * Intent extra key under which the caller passes the NEManikin to post.
     */
    public static String MANIKIN = "MANIKIN";
    DisplayMetrics metrics = new DisplayMetrics();
    private EditText editMessage;
    private EditText editName;
    private NEManikin manikin;
    private Button share_button;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_share);
        //setup edit text fields and share button
        editMessage = (EditText) findViewById(R.id.editMessage);
        editName = (EditText) findViewById(R.id.editName);
        // NEManikinContainerActivity.user must be set before this screen opens; it supplies the
        // default name here and the user id in share.
        editName.setText(NEManikinContainerActivity.user.firstName);
        share_button = (Button) findViewById(R.id.share_button);
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();

            }
        });
        // The manikin is read after the click listener is installed, but share uses it only on a
        // click, which comes after onCreate.
        manikin = (NEManikin) getIntent().getSerializableExtra(MANIKIN);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Close
        findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WebView webView = (WebView)findViewById(R.id.tvWWText);
        String fontColor = "black";
        String html = "<html>\n"
                + " <head></head>\n"
                + " <body style=\"text-align:justify;color:" + fontColor + ";background-color:transparent;\">\n"
                + getString(R.string.BIG_WW_TEXT).replace("http://www.showcase.example",
                " <a href=\"http://www.showcase.example\">http://www.showcase.example</a>")
                +" </body>\n"
                + "</html>";
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.getSettings().setDefaultFontSize(13);
        // The empty base URL and the transparent background below let the text sit over the
        // layout, matching the transparent body style in the HTML.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void share() {
        final String displayName = editName.getText().toString().trim();
        // The check uses the trimmed name, so a name of only spaces is rejected. The request below
        // sends the untrimmed text.
        if (displayName.length() == 0) {
            BaseActivity.showAlert(BodyWallActivity.this, getString(R.string.GENERIC_ERROR_TITLE),getString(R.string.FIELDS_ERROR_TOWALL_TEXT), getString(R.string.OK));
            return;
        }

        ZenvadorAPI apiService;
        try {
            // If the client cannot be built, the post is dropped silently.
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        ShareRequest request = new ShareRequest();
        request.ManikinId = manikin.humId;
        request.ResourceType = "manikin";
        // Unlike the per-user share, no recipient Id is set; the post is identified by Purpose
        // "Wall".
        request.GrantBy = "email";
        request.DisplayName = editName.getText().toString();
        request.WallMessage = editMessage.getText().toString();
        request.Purpose = "Wall";
        // These fixed color strings are sent with every wall post; the manikin's own settings are
        // not read here.
        request.Clothing.BottomColor = "11#191919#000000#000000&300";
        request.Clothing.TopColor = "10#191919#4C4C4C#000000&300";
        request.ManikinColor = "0#E7B38B#131313#000000&300";

        Call<ResponseBody> call = apiService.shareManikin(String.valueOf(NEManikinContainerActivity.user.userId), request,
                BaseActivity.getAuthHeader());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit leaves body() null on a non-success status, which shows the
                // ERROR409_TOWALL_TEXT message and keeps the screen open for another try.
                if (response.body() != null) {
                    setResult(RESULT_OK);
                    finish();
                } else
                    BaseActivity.showAlert(BodyWallActivity.this, getString(R.string.GENERIC_ERROR_TITLE),getString(R.string.ERROR409_TOWALL_TEXT), getString(R.string.OK));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or parsing failures show the generic wall error, and the screen stays
                // open.
                BaseActivity.showAlert(BodyWallActivity.this, getString(R.string.GENERIC_ERROR_TITLE),getString(R.string.GENERIC_ERROR_TOWALL_TEXT), getString(R.string.OK));
            }
        });
    }


}
