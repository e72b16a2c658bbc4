package net.dordetor.dongdian;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * The app's start: the portal in a WebView above the bottom tab bar.
 */
public final class MainActivity extends Activity {
  WebView web;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    web = new WebView(this);
    root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setUserAgentString(settings.getUserAgentString() + StudentPaymentEntry.runtimeIdentity(this));
    web.setWebViewClient(new WebViewClient() {
      // The request form of this call hands on to this one.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return route(url); }
    });
    web.loadUrl(ServerPolicy.START);
  }

  // Trusted pages stay in the WebView, other https hosts open outside the app, anything else is refused.
  private boolean route(String url) {
    if (ServerPolicy.isTrusted(url)) return false;
    if (ServerPolicy.isExternalWeb(url)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    return true;
  }
}
