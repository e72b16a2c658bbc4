/*
 * Shows the portal in a WebView stacked above a row of tab labels built from the MobileNavigation
 * tab list. Page loads pass through route, which keeps trusted URLs in the WebView and hands the
 * rest out or refuses them, and every history update calls mark to recolour the bar. Two flows
 * leave the activity and come back through onActivityResult. A capture file input gives the camera
 * a content URI and later answers the page's callback. A blob download becomes injected script
 * that calls back into saveBlob, which opens a create-document picker whose result receives the
 * held bytes. The fields pending, capture and chosen carry state from each request to its result.
 */
package net.dordetor.dongdian;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's start: the portal in a WebView above the bottom tab bar.
 */
public final class MainActivity extends Activity {
  /**
   * Request codes that let onActivityResult tell the save picker's result from the camera's.
   */
  private static final int SAVE = 1, CAMERA = 2;
  /**
   * Package-visible so tests can read tab colours; the tab order must match the bar's child order,
   * because mark pairs them by index.
   */
  final MobileNavigation navigation = new MobileNavigation();
  WebView web;
  private LinearLayout bar;
  /**
   * Bytes held from saveBlob until the save picker returns; a later saveBlob replaces them.
   */
  private byte[] pending;
  /**
   * URI of the file handed to the camera, returned to the page when the capture succeeds.
   */
  private Uri capture;
  /**
   * The page's file-chooser callback, kept until the camera result arrives.
   */
  private ValueCallback<Uri[]> chosen;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Through tab(), Grade gets href ORIGIN + "/mobile/teacher?tab=grade" and an exact rule on
    // that path with tab=grade; Dashboard's rule has no query and is not exact, so teacher pages
    // that no other tab claims mark it.
    navigation.tabs.addAll(List.of(tab("dashboard", "Dashboard", "/mobile/teacher", null, false, 0xFF1565C0),
        tab("prepare", "Prepare", "/mobile/teacher", "prepare", true, 0xFF2E7D32),
        tab("grade", "Grade", "/mobile/teacher", "grade", true, 0xFFC62828),
        tab("resources", "Resources", "/mobile/teacher", "resources", true, 0xFF6A1B9A),
        tab("tools", "Tools", "/mobile/teacher", "tools", true, 0xFFEF6C00),
        tab("me", "Me", "/mobile/app-settings", null, true, 0xFF00838F)));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    web = new WebView(this);
    // Zero height with weight 1 gives the WebView all the height the bar leaves.
    root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    bar = new LinearLayout(this);
    for (MobileNavigation.Tab tab : navigation.tabs) {
      TextView item = new TextView(this);
      item.setText(tab.label);
      item.setGravity(Gravity.CENTER);
      item.setTextSize(12);
      // Looks up the icon by the name "nav_" + icon, e.g. nav_grade, since tab() uses the id as
      // the icon; getIdentifier gives 0 when no such drawable exists, which leaves the label
      // without a top drawable.
      item.setCompoundDrawablesWithIntrinsicBounds(0, getResources().getIdentifier("nav_" + tab.icon, "drawable", getPackageName()), 0, 0);
      // A click only loads the href; the colours change once the WebView reports the visit through
      // doUpdateVisitedHistory.
      item.setOnClickListener(view -> web.loadUrl(tab.href));
      // Zero width with weight 1 gives every tab an equal share of the bar.
      bar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    root.addView(bar);
    setContentView(root);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Appends the role identity to the default user agent; the tests expect it to end with "
    // DongdianTeacherAndroid".
    settings.setUserAgentString(settings.getUserAgentString() + StudentPaymentEntry.runtimeIdentity(this));
    web.setWebViewClient(new WebViewClient() {
      // The request form of this call hands on to this one.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return route(url); }
      // Runs for reloads too, so the bar always follows the page that is actually shown.
      @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { mark(url); }
    });
    // A photo input with capture gets a new file in cache/camera, which the camera fills through CaptureProvider.
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Returning false without keeping the callback leaves non-capture inputs to the WebView's
        // default handling.
        if (!params.isCaptureEnabled()) return false;
        File folder = new File(getCacheDir(), "camera");
        String name = UUID.randomUUID() + ".jpg";
        // The empty file has to exist first, because the provider refuses files that are missing;
        // if it cannot be made, default handling applies.
        try { folder.mkdirs(); new File(folder, name).createNewFile(); } catch (IOException error) { return false; }
        chosen = callback;
        // The authority is the package name plus ".capture", and the path is camera/<name>, the
        // only form the provider tests accept.
        capture = Uri.parse("content://" + getPackageName() + ".capture/camera/" + name);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, capture)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA);
        return true;
      }
    });
    web.addJavascriptInterface(this, "DongdianApp");
    // The page reads an allowed blob itself and hands its bytes to saveBlob; other downloads are ignored.
    web.setDownloadListener((url, agent, disposition, type, length) -> {
      // A data URL reads "data:<type>;base64,<payload>", so split(',')[1] is the base64 payload;
      // quote makes the URL a valid JavaScript string literal.
      if (BlobExportPolicy.allowed(url, web.getUrl())) web.evaluateJavascript("fetch(" + JSONObject.quote(url) + ").then(r => r.blob())"
          + ".then(b => { const f = new FileReader(); f.onload = () => DongdianApp.saveBlob(f.result.split(',')[1], b.type); f.readAsDataURL(b); })", null);
    });
    // Loaded only after every client, listener and interface is set, so even the first page goes
    // through them.
    web.loadUrl(ServerPolicy.START);
  }

  /**
   * Runs from page script off the UI thread, so the picker is started through runOnUiThread; an
   * export whose decoded size is over MAX_BYTES is dropped without a picker.
   */
  @JavascriptInterface
  public void saveBlob(String base64, String type) {
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    if (bytes.length <= BlobExportPolicy.MAX_BYTES) runOnUiThread(() -> {
      pending = bytes;
      startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
          .putExtra(Intent.EXTRA_TITLE, BlobExportPolicy.defaultName(type)), SAVE);
    });
  }

  @JavascriptInterface
  public void openPayment() {
    // Does nothing for app roles that StudentPaymentEntry does not support.
    if (StudentPaymentEntry.supports(BuildConfig.APP_ROLE)) runOnUiThread(() -> StudentPaymentEntry.open(this, web));
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (request == SAVE && result == RESULT_OK && data != null) {
      // Only a confirmed pick with a target receives the held bytes; cancelling writes nothing.
      try (OutputStream out = getContentResolver().openOutputStream(data.getData())) { out.write(pending); } catch (IOException error) {}
    }
    // A null value tells the page that the capture produced nothing.
    if (request == CAMERA) chosen.onReceiveValue(result == RESULT_OK ? new Uri[]{capture} : null);
  }

  /**
   * The id also serves as the icon name, and the role comes from the build configuration.
   */
  private static MobileNavigation.Tab tab(String id, String label, String path, String query, boolean exact, int color) {
    return new MobileNavigation.Tab(BuildConfig.APP_ROLE, id, label, ServerPolicy.ORIGIN + path + (query == null ? "" : "?tab=" + query),
        id, color, List.of(new MobileNavigation.Rule(path, exact, query == null ? Map.of() : Map.of("tab", query))));
  }

  // The tab that the page belongs to shows in its colour, all others in grey.
  private void mark(String url) {
    // select gives null for a page that no tab claims, and then every tab turns grey.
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
    // False keeps the load in the WebView; every other URL returns true, which stops the load
    // here.
    if (ServerPolicy.isTrusted(url)) return false;
    if (ServerPolicy.isExternalWeb(url)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    return true;
  }
}
