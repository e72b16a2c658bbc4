/*
 * Maps a page URL to the navigation tab whose rules fit it best. select rejects untrusted URLs,
 * decodes the query into a map, then scores every rule of every tab and keeps the highest. Ties go
 * to the earlier tab or rule, because only a strictly greater score replaces the choice.
 */
package net.dordetor.dongdian;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MobileNavigation {
  static final class Rule {
    final String path; final boolean exact; final Map<String, String> query;
    Rule(String path, boolean exact, Map<String, String> query) { this.path = path; this.exact = exact; this.query = query; }
    // Longer paths win; rules that also match query parameters outrank path-only rules.
    int score(String requestPath, Map<String, String> values) {
      // A non-exact rule for /mobile/teacher matches /mobile/teacher/plan but not
      // /mobile/teacherx; an exact rule matches only the path itself.
      if (!requestPath.equals(path) && (exact || !requestPath.startsWith(path + "/"))) return -1;
      // Each query key the rule names must be present with that exact decoded value; extra request
      // parameters are ignored.
      for (Map.Entry<String, String> item : query.entrySet()) if (!item.getValue().equals(values.get(item.getKey()))) return -1;
      // Path /mobile/teacher scores 15, or 10015 with a query condition.
      return path.length() + (query.isEmpty() ? 0 : 10000);
    }
  }
  static final class Tab {
    final String role, id, label, href, icon; final int color; final List<Rule> rules;
    Tab(String role, String id, String label, String href, String icon, int color, List<Rule> rules) {
      this.role = role; this.id = id; this.label = label; this.href = href; this.icon = icon; this.color = color; this.rules = rules;
    }
  }
  final List<Tab> tabs = new ArrayList<>();
  Tab select(String url) {
    if (!ServerPolicy.isTrusted(url)) return null;
    // Parse failures and bad percent escapes fall into the catch and yield null, the same as no
    // match.
    try {
      URI uri = new URI(url);
      Map<String, String> values = new LinkedHashMap<>();
      if (uri.getRawQuery() != null) for (String item : uri.getRawQuery().split("&")) {
        String[] pair = item.split("=", 2);
        // putIfAbsent keeps the first value of a repeated key; a key with no = maps to an empty
        // string.
        values.putIfAbsent(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
      }
      Tab selected = null; int best = -1;
      for (Tab tab : tabs) for (Rule rule : tab.rules) {
        int score = rule.score(uri.getPath(), values);
        if (score > best) { selected = tab; best = score; }
      }
      return selected;
    } catch (Exception error) { return null; }
  }
  private static String decode(String value) throws UnsupportedEncodingException {
    return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
  }
}
