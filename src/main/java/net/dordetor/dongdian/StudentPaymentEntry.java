/*
 * No role supports payment entry, the identity string is fixed and open does nothing.
 */
package net.dordetor.dongdian;

import android.app.Activity;
import android.webkit.WebView;

final class StudentPaymentEntry {
  static boolean supports(String role) { return false; }
  static String runtimeIdentity(Activity activity) { return " DongdianTeacherAndroid"; }
  static void open(Activity activity, WebView view) {}
}
