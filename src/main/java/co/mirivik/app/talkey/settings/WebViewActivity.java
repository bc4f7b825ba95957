/*
 * Reads the page name once, in onCreate, from the starting intent's action and loads that page;
 * the profile picture URL comes from AppSettings.
 */
package co.mirivik.app.talkey.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.service.AppSettings;

/**
 * Shows one page in a WebView. The page name comes as the intent action: "profile_pic" shows the
 * stored profile picture URL, any other name the local asset page of that name.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = (WebView) findViewById(R.id.web_view);
        String page = getIntent().getAction();
        if ("profile_pic".equals(page)) {
            webView.loadUrl(new AppSettings(this).getPicUrl());
        } else {
            // For example, action help loads help.html from the app's assets; with no action the
            // name becomes the text null, giving null.html.
            webView.loadUrl("file:///android_asset/" + page + ".html");
        }
    }
}
