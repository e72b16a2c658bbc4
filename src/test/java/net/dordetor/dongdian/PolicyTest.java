/*
 * Table-driven unit tests of the app's policies: which paths RolePolicy lets each role reach, how
 * ServerPolicy splits portal URLs, other https hosts and the rest, how MobileNavigation picks a
 * tab, and how BlobExportPolicy checks origins and names exports. check runs one predicate over
 * many cases and passes each case as the assertion message, so a failure names its input.
 */
package net.dordetor.dongdian;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.Test;

public class PolicyTest {
  private static void check(boolean expected, Predicate<String> rule, String... cases) {
    for (String item : cases) assertEquals(item, expected, rule.test(item));
  }

  @Test public void rolePolicyKeepsTeachersInTheirAreas() {
    check(true, path -> RolePolicy.allows("teacher", path), "/mobile/teacher/start", "/mobile/app-settings", "/privacy/", "/sx");
    // Teachers are refused other areas, the lookalike prefix "/mobile/teacherx", null, encoded
    // slashes, backslashes, double slashes and dot segments.
    check(false, path -> RolePolicy.allows("teacher", path), "/", "/learn/1", "/student", "/api/student/x", "/s/1",
        "/mobile/student", "/mobile/teacherx", null, "/a%2F", "/a\\b", "/a//b", "/a/../b");
    check(true, path -> RolePolicy.allows("student", path), "/learn", "/privacy");
    check(false, path -> RolePolicy.allows("student", path), "/mobile/teacher");
    // An unknown role reaches nothing, not even the privacy pages.
    check(false, path -> RolePolicy.allows("parent", path), "/privacy");
  }

  @Test public void serverPolicySeparatesPortalOtherHostsAndTheRest() {
    String teacherPage = "teacher.portal.example/mobile/teacher";
    // Scheme and host in capitals and the default port 443 still count as the portal.
    check(true, ServerPolicy::isTrusted, ServerPolicy.START, "HTTPS://TEACHER.portal.example:443/mobile/teacher");
    // Plain http, user info, another port, the portal's name inside another host's path, and
    // portal paths outside the teacher's areas are all untrusted.
    check(false, ServerPolicy::isTrusted, null, "http://" + teacherPage, "https://u@" + teacherPage,
        "https://teacher.portal.example:8443/mobile/teacher", "https://evil.example/" + teacherPage, ServerPolicy.ORIGIN + "/learn");
    check(true, ServerPolicy::isExternalWeb, "https://example.org:8443/x");
    // External pages must use https, carry no user info and not be the portal.
    check(false, ServerPolicy::isExternalWeb, null, ServerPolicy.START, "http://example.org/", "https://u@example.org/");
  }

  @Test public void navigationSelectsTheBestRule() {
    MobileNavigation navigation = new MobileNavigation();
    for (MobileNavigation.Rule rule : List.of(new MobileNavigation.Rule("/a", false, Map.of()),
        new MobileNavigation.Rule("/a", true, Map.of("tab", "x&y")), new MobileNavigation.Rule("/a/b", true, Map.of()))) {
      // Each tab's id is the rule's path plus its query map, e.g. "/a{tab=x&y}", so the expected
      // ids name the winning rule.
      navigation.tabs.add(new MobileNavigation.Tab("teacher", rule.path + rule.query, "", "", "", 0, List.of(rule)));
    }
    // "/a/c/d" and "/a/b/c" fall back to the non-exact "/a"; "/a/b" takes its exact rule; "/ab" is
    // not under "/a"; a decoded "x&y" wins despite a second tab value; a bad escape selects
    // nothing.
    String[][] cases = {{"/a/c/d", "/a{}"}, {"/a/b", "/a/b{}"}, {"/a/b/c", "/a{}"}, {"/ab", null},
        {"/a?tab=x%26y&tab=z", "/a{tab=x&y}"}, {"/a?tab=%zz", null}};
    for (String[] item : cases) {
      MobileNavigation.Tab tab = navigation.select(ServerPolicy.ORIGIN + item[0]);
      assertEquals(item[0], item[1], tab == null ? null : tab.id);
    }
    // A page on another host selects no tab.
    assertEquals(null, navigation.select("https://example.org/a"));
  }

  @Test public void blobExportNeedsThePortalsBlobOnATrustedPage() {
    // A null URL and a blob whose origin only starts with the portal's are refused.
    check(false, url -> BlobExportPolicy.allowed(url, ServerPolicy.START), null, "blob:" + ServerPolicy.ORIGIN + ".evil.example/1");
    check(false, page -> BlobExportPolicy.allowed("blob:" + ServerPolicy.ORIGIN + "/1", page), "https://example.org/");
    // Each type's default name must end with its extension, and an unknown type falls back to
    // ".bin".
    String[][] names = {{"application/pdf", ".pdf"}, {"text/plain", ".txt"}, {"text/csv", ".csv"}, {"image/png", ".bin"},
        {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx"}};
    for (String[] item : names) check(true, type -> BlobExportPolicy.defaultName(type).endsWith(item[1]), item[0]);
  }
}
