/*
 * Decides whether a blob URL may be exported, only from a trusted page and only for blobs of the
 * server's own origin, and builds a default file name from the MIME type.
 */
package net.dordetor.dongdian;

final class BlobExportPolicy {
  static final int MAX_BYTES = 4 * 1024 * 1024;

  static boolean allowed(String url, String pageUrl) {
    return ServerPolicy.isTrusted(pageUrl) && url != null && url.startsWith("blob:" + ServerPolicy.ORIGIN + "/");
  }

  static String defaultName(String type) {
    // Null or unlisted types fall back to .bin.
    String extension = "application/pdf".equals(type) ? ".pdf"
      : "text/plain".equals(type) ? ".txt"
      : "text/csv".equals(type) ? ".csv"
      : "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(type) ? ".docx"
      : ".bin";
    return "\u61c2\u70b9AI-\u5b66\u4e60\u8d44\u6599" + extension;
  }
}
