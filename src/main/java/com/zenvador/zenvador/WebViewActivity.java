/*
 * Shows a titled web page chosen by intent extras. When the title is About, it renders a bundled
 * HTML asset with the app version filled in; any other title loads the URL extra. Without extras
 * the screen closes at once.
 */
package com.zenvador.zenvador;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvador.zenvador.utils.FontManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewActivity extends BaseActivity {

    /**
     * Extra keys: callers put the header title under TITLE and, for pages other than About, the
     * address to load under URL.
     */
    public static String TITLE = "title";
    public static String URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String title = extras.getString(TITLE);
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText(title);
            tvTitle.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            WebView webView = (WebView) findViewById(R.id.webView);

            // The About page is recognised by its title, ignoring case, so callers must pass that
            // word as the title.
            if (title.equalsIgnoreCase("About")) {
                StringBuilder buf = new StringBuilder();
                InputStream htmlStream = null;
                try {
                    htmlStream = getAssets().open("AboutNew.htm");
                    BufferedReader in =
                            new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));
                    String str;

                    // readLine drops line breaks, so the asset's lines are joined with no
                    // separator between them.
                    while ((str = in.readLine()) != null) {
                        buf.append(str);
                    }

                    String htm = buf.toString();

                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // The marker comment is replaced by versionName and versionCode joined by
                        // a dot; for example, versionName 2.3 with versionCode 41 gives 2.3.41.
                        htm = htm.replace("<!-- ZENVADOR_VERSION -->", pInfo.versionName + "." + pInfo.versionCode);
                        // JavaScript is enabled only for this local page; the URL branch keeps the
                        // WebView's default settings.
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.loadDataWithBaseURL("", htm, "text/html", "UTF-8", "");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Any title other than About loads the URL extra directly.
                webView.loadUrl(extras.getString(URL));
            }
        } else {
            // Without extras there is nothing to show, so the screen closes.
            finish();
        }
    }
}
