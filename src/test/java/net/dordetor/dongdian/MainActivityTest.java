package net.dordetor.dongdian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // Started from the launcher intent that the manifest declares, as Android does.
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
      .getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)).setup().get();

  @Test public void startsOnThePortal() {
    assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    assertEquals(ServerPolicy.START, shadowOf(activity.web).getLastLoadedUrl());
    assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" DongdianTeacherAndroid"));
    assertTrue(activity.web.getSettings().getJavaScriptEnabled());
  }

  @Test public void routesNavigation() {
    WebViewClient client = shadowOf(activity.web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(activity.web, ServerPolicy.ORIGIN + "/mobile/teacher?tab=grade"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(activity.web, "https://example.org/help"));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/help", view.getDataString());
    for (String refused : new String[]{ServerPolicy.ORIGIN + "/learn", "http://example.org/", "intent://x#Intent;end"}) {
      assertTrue(refused, client.shouldOverrideUrlLoading(activity.web, refused));
      assertNull(refused, shadowOf(activity).getNextStartedActivity());
    }
    assertEquals(ServerPolicy.START, shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test public void tabBarLoadsTabsAndFollowsThePage() {
    ViewGroup bar = (ViewGroup) ((ViewGroup) activity.web.getParent()).getChildAt(1);
    TextView grade = (TextView) bar.getChildAt(2);
    assertEquals("Grade", grade.getText().toString());
    assertNotNull(grade.getCompoundDrawables()[1]);
    grade.performClick();
    assertEquals(ServerPolicy.ORIGIN + "/mobile/teacher?tab=grade", shadowOf(activity.web).getLastLoadedUrl());
    String[] urls = {ServerPolicy.START, ServerPolicy.ORIGIN + "/mobile/teacher?tab=grade", ServerPolicy.ORIGIN + "/mobile/app-settings", "https://example.org/"};
    int[] marked = {0, 2, 5, -1};
    for (int u = 0; u < urls.length; u++) {
      shadowOf(activity.web).getWebViewClient().doUpdateVisitedHistory(activity.web, urls[u], false);
      for (int i = 0; i < bar.getChildCount(); i++) {
        int color = i == marked[u] ? activity.navigation.tabs.get(i).color : Color.GRAY;
        assertEquals(urls[u], color, ((TextView) bar.getChildAt(i)).getCurrentTextColor());
      }
    }
  }

  @Test public void savesAnAllowedBlob() throws Exception {
    String blob = "blob:" + ServerPolicy.ORIGIN + "/1";
    shadowOf(activity.web).getDownloadListener().onDownloadStart(blob, "", "", "text/csv", 3);
    assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains(JSONObject.quote(blob)));
    MainActivity bridge = (MainActivity) shadowOf(activity.web).getJavascriptInterface("DongdianApp");
    bridge.saveBlob(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT), "text/csv");
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(BlobExportPolicy.defaultName("text/csv"), create.getStringExtra(Intent.EXTRA_TITLE));
    File file = new File(activity.getCacheDir(), "saved");
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
  }

  @Test public void ignoresOtherDownloadsAndLargeBlobs() {
    shadowOf(activity.web).getDownloadListener().onDownloadStart("blob:https://example.org/1", "", "", "text/csv", 3);
    assertNull(shadowOf(activity.web).getLastEvaluatedJavascript());
    activity.saveBlob(Base64.encodeToString(new byte[BlobExportPolicy.MAX_BYTES + 1], Base64.DEFAULT), "text/csv");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
