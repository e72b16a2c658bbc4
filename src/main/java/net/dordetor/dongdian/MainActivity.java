package net.dordetor.dongdian;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The app's start: the portal in a WebView above the bottom tab bar.
 */
public final class MainActivity extends Activity {
  final MobileNavigation navigation = new MobileNavigation();
  WebView web;
  private LinearLayout bar;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    navigation.tabs.addAll(List.of(tab("dashboard", "Dashboard", "/mobile/teacher", null, false, 0xFF1565C0),
        tab("prepare", "Prepare", "/mobile/teacher", "prepare", true, 0xFF2E7D32),
        tab("grade", "Grade", "/mobile/teacher", "grade", true, 0xFFC62828),
        tab("resources", "Resources", "/mobile/teacher", "resources", true, 0xFF6A1B9A),
        tab("tools", "Tools", "/mobile/teacher", "tools", true, 0xFFEF6C00),
        tab("me", "Me", "/mobile/app-settings", null, true, 0xFF00838F)));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    web = new WebView(this);
    root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
    bar = new LinearLayout(this);
    for (MobileNavigation.Tab tab : navigation.tabs) {
      TextView item = new TextView(this);
      item.setText(tab.label);
      item.setGravity(Gravity.CENTER);
      item.setCompoundDrawablesWithIntrinsicBounds(0, getResources().getIdentifier("nav_" + tab.icon, "drawable", getPackageName()), 0, 0);
      item.setOnClickListener(view -> web.loadUrl(tab.href));
      bar.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }
    root.addView(bar);
    setContentView(root);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setUserAgentString(settings.getUserAgentString() + StudentPaymentEntry.runtimeIdentity(this));
    web.setWebViewClient(new WebViewClient() {
      // The request form of this call hands on to this one.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return route(url); }
      @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { mark(url); }
    });
    web.loadUrl(ServerPolicy.START);
  }

  private static MobileNavigation.Tab tab(String id, String label, String path, String query, boolean exact, int color) {
    return new MobileNavigation.Tab(BuildConfig.APP_ROLE, id, label, ServerPolicy.ORIGIN + path + (query == null ? "" : "?tab=" + query),
        id, color, List.of(new MobileNavigation.Rule(path, exact, query == null ? Map.of() : Map.of("tab", query))));
  }

  // The tab that the page belongs to shows in its colour, all others in grey.
  private void mark(String url) {
    MobileNavigation.Tab selected = navigation.select(url);
    for (int i = 0; i < bar.getChildCount(); i++) {
      TextView item = (TextView) bar.getChildAt(i);
      int color = navigation.tabs.get(i) == selected ? selected.color : Color.GRAY;
      item.setTextColor(color);
      item.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    }
  }

  // Trusted pages stay in the WebView, other https hosts open outside the app, anything else is refused.
  private boolean route(String url) {
    if (ServerPolicy.isTrusted(url)) return false;
    if (ServerPolicy.isExternalWeb(url)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    return true;
  }
}
