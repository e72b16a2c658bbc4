/*
 * Decides whether a role may open a server path. Encoded, backslash, doubled-slash and dot-dot
 * paths are refused outright. Privacy and app settings are shared, students stay within their own
 * trees, and teachers get everything except the root, student areas and other /mobile pages.
 */
package net.dordetor.dongdian;

final class RolePolicy {
  /**
   * Matches whole segments, so /learning is not under /learn.
   */
  private static boolean under(String path, String root) { return path.equals(root) || path.startsWith(root + "/"); }

  static boolean allows(String role, String path) {
    if (path == null || path.contains("%") || path.contains("\\")
        || path.contains("//") || path.contains("/../")) return false;
    if (path.equals("/privacy") || path.equals("/privacy/")) return role.equals("student") || role.equals("teacher");
    if (path.equals("/mobile/app-settings")) return role.equals("student") || role.equals("teacher");
    if (role.equals("student")) {
      return under(path, "/learn") || under(path, "/student")
          || under(path, "/api/student") || under(path, "/mobile/student");
    }
    if (!role.equals("teacher")) return false;
    return !path.equals("/") && !under(path, "/learn") && !under(path, "/student")
        && !under(path, "/api/student") && !under(path, "/s")
        && (!under(path, "/mobile") || under(path, "/mobile/teacher"));
  }
}
