/*
 * Classifies URLs against the one teacher origin. isTrusted needs https, the same host, no user
 * info, the default port and a path the teacher role may open. isExternalWeb accepts https links
 * to any other host. Parse failures count as neither.
 */
package net.dordetor.dongdian;

import java.net.URI;

final class ServerPolicy {
  static final String ORIGIN = "https://teacher.portal.example";
  static final String START = ORIGIN + "/mobile/teacher/start";
  private static final String HOST = URI.create(ORIGIN).getHost();

  static boolean isTrusted(String url) {
    try {
      URI uri = new URI(url);
      // A null path from the URI is refused by RolePolicy.
      return "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
          && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
        && RolePolicy.allows("teacher", uri.getPath());
    } catch (Exception error) { return false; }
  }

  static boolean isExternalWeb(String url) {
    try {
      URI uri = new URI(url);
      return uri.getHost() != null && !HOST.equalsIgnoreCase(uri.getHost())
          && uri.getRawUserInfo() == null && "https".equalsIgnoreCase(uri.getScheme());
    } catch (Exception error) { return false; }
  }
}
