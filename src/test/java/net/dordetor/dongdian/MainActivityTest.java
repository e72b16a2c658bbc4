/*
 * Robolectric tests that drive MainActivity through its shadowed WebView. They call the clients,
 * listeners and JavaScript interface that the activity installed, the way the WebView would, and
 * read the intents it started back from the ShadowActivity. The field initialisers build a fresh,
 * fully set-up activity for each test. Together they cover the start page and user agent, URL
 * routing, the tab bar, blob export, photo capture through CaptureProvider and what that provider
 * refuses.
 */
package net.dordetor.dongdian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // Started from the launcher intent that the manifest declares, as Android does.
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
      .getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)).setup().get();
  /**
   * Records every activity the MainActivity starts, with or without a result.
   */
  private final ShadowActivity started = shadowOf(activity);
  /**
   * Exposes the last loaded URL, the last evaluated script and the installed clients of the
   * activity's WebView.
   */
  private final ShadowWebView page = shadowOf(activity.web);

  @Test public void startsOnThePortal() {
    // The manifest's launch intent must carry the launcher category, so the app starts on this
    // activity.
    assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    assertEquals(ServerPolicy.START, page.getLastLoadedUrl());
    assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" DongdianTeacherAndroid"));
  }

  @Test public void routesNavigation() {
    // A trusted portal page stays in the WebView, so no intent is expected for it.
    assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(activity.web, ServerPolicy.ORIGIN + "/mobile/teacher"));
    assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(activity.web, "https://example.org/help"));
    Intent view = started.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/help", view.getDataString());
    // A portal path outside the teacher's areas and a plain-http page are both refused.
    for (String refused : new String[]{ServerPolicy.ORIGIN + "/learn", "http://example.org/"}) {
      assertTrue(refused, page.getWebViewClient().shouldOverrideUrlLoading(activity.web, refused));
    }
    // Refused URLs start nothing, unlike the https page above.
    assertNull(started.getNextStartedActivity());
  }

  @Test public void tabBarLoadsTabsAndFollowsThePage() {
    // The bar is the second child of the root, after the WebView.
    ViewGroup bar = (ViewGroup) ((ViewGroup) activity.web.getParent()).getChildAt(1);
    // Index 2 is Grade in the order onCreate adds the tabs.
    TextView grade = (TextView) bar.getChildAt(2);
    // Index 1 of the compound drawables is the top one, which shows that nav_grade resolved.
    assertNotNull(grade.getCompoundDrawables()[1]);
    grade.performClick();
    assertEquals(ServerPolicy.ORIGIN + "/mobile/teacher?tab=grade", page.getLastLoadedUrl());
    String[] urls = {ServerPolicy.START, page.getLastLoadedUrl(), ServerPolicy.ORIGIN + "/mobile/app-settings", "https://example.org/"};
    // marked[u] is the tab expected to be coloured for urls[u]: START marks Dashboard 0, the Grade
    // href marks 2, app-settings marks Me 5, and a foreign host marks none (-1), so all stay grey.
    for (int u = 0, marked[] = {0, 2, 5, -1}; u < urls.length; u++) {
      page.getWebViewClient().doUpdateVisitedHistory(activity.web, urls[u], false);
      for (int i = 0; i < bar.getChildCount(); i++) {
        assertEquals(urls[u], i == marked[u] ? activity.navigation.tabs.get(i).color : Color.GRAY, ((TextView) bar.getChildAt(i)).getCurrentTextColor());
      }
    }
  }

  @Test public void savesAnAllowedBlob() throws Exception {
    String blob = "blob:" + ServerPolicy.ORIGIN + "/1";
    // A blob of the portal's own origin, while the page is on START, is expected to get the fetch
    // script.
    page.getDownloadListener().onDownloadStart(blob, "", "", "text/csv", 3);
    assertTrue(page.getLastEvaluatedJavascript().contains(JSONObject.quote(blob)));
    ((MainActivity) page.getJavascriptInterface("DongdianApp")).saveBlob(Base64.encodeToString(new byte[]{1, 2}, Base64.DEFAULT), "text/csv");
    Intent create = started.getNextStartedActivityForResult().intent;
    assertEquals(BlobExportPolicy.defaultName("text/csv"), create.getStringExtra(Intent.EXTRA_TITLE));
    File file = new File(activity.getCacheDir(), "saved");
    // A file URI stands in for the picker's choice; the held bytes must land in that file.
    started.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(file.toPath()));
  }

  @Test public void ignoresOtherDownloadsAndLargeBlobs() {
    // A blob from another origin gets no script at all.
    page.getDownloadListener().onDownloadStart("blob:https://example.org/1", "", "", "text/csv", 3);
    assertNull(page.getLastEvaluatedJavascript());
    // One byte over the limit must not open the picker.
    activity.saveBlob(Base64.encodeToString(new byte[BlobExportPolicy.MAX_BYTES + 1], Base64.DEFAULT), "text/csv");
    assertNull(started.getNextStartedActivity());
  }

  private final List<Uri[]> chosen = new ArrayList<>();

  private boolean choose(boolean capture) {
    // chosen::add records whatever the activity hands back to the page.
    return page.getWebChromeClient().onShowFileChooser(activity.web, chosen::add, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    });
  }

  @Test public void capturesAPhotoThroughTheProvider() throws Exception {
    assertFalse(choose(false));
    assertTrue(choose(true));
    Intent camera = started.getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, camera.getFlags());
    Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // Writes through the provider as the camera app would.
    try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { out.write(new byte[]{1, 2}); }
    started.receiveResult(camera, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{uri}, chosen.get(0));
    Cursor row = activity.getContentResolver().query(uri, null, null, null, null);
    assertTrue(row.moveToFirst());
    // Column 0 is expected to hold the file name and column 1 its size, so two bytes read back as
    // "<name>.jpg2".
    assertEquals(uri.getLastPathSegment() + 2, row.getString(0) + row.getLong(1));
    choose(true);
    // Cancelling the camera must hand the page null.
    started.receiveResult(started.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(chosen.get(1));
  }

  @Test public void captureProviderServesOnlyCameraFiles() throws Exception {
    CaptureProvider provider = Robolectric.setupContentProvider(CaptureProvider.class);
    File folder = new File(activity.getCacheDir(), "camera");
    folder.mkdirs();
    new File(folder, "x.jpg").createNewFile();
    String base = "content://" + BuildConfig.APPLICATION_ID + ".capture/";
    // Refused forms: an encoded parent step, another folder, another authority, and a file that
    // does not exist.
    for (String refused : new String[]{base + "camera/..%2Fcamera%2Fx.jpg", base + "other/x.jpg",
        "content://other.capture/camera/x.jpg", base + "camera/missing.jpg"}) {
      assertThrows(refused, FileNotFoundException.class, () -> provider.openFile(Uri.parse(refused), "r"));
      assertNull(refused, provider.query(Uri.parse(refused), null, null, null, null));
    }
    Uri uri = Uri.parse(base + "camera/x.jpg");
    // The provider only serves files; every write operation is expected to throw.
    assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, null));
    assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, null, null, null));
    assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
  }
}
