/*
 * Maps file names to MIME content types through a fixed extension table, and decides whether the
 * server may fetch a given URL. getFileContentType tries an exact extension match first, then a
 * case-insensitive scan of the table, then falls back to a generic binary type. isAllowedUrl
 * compares only the host:port part of the URL.
 */
package kd.bos.web.actions.utils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.url.UrlService;

public class AttachmentUtil
{
  /**
   * Built once at class load; every key is lowercase, so upper- or mixed-case extensions only
   * match through the scan below.
   */
  private static final Map<String, String> typeMap = getTypeMap();

  @Deprecated
  public static String getImageContentType(String restFileName)
  {
    return getFileContentType(restFileName);
  }

  public static String getFileContentType(String fileName)
  {
    // With no dot, lastIndexOf gives -1 and the whole name is used as the extension. A null name
    // throws.
    String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
    if (typeMap.containsKey(ext)) {
      return typeMap.get(ext);
    }
    // Example: "photo.JPG" gives ext "JPG", which misses the exact lookup; the scan then matches
    // "jpg" and returns image/jpeg.
    for (Map.Entry<String, String> entry : typeMap.entrySet()) {
      String key = entry.getKey();

      if (key.equalsIgnoreCase(ext)) {
        return entry.getValue();
      }
    }
    return "application/octet-stream";
  }

  /**
   * 服务端只从本系统地址或 attachment.fetch.hosts 中列出的地址（host:port，逗号分隔）获取文件
   */
  public static boolean isAllowedUrl(String url)
  {
    try {
      // getAuthority includes the port when the URL has one. A malformed URL, or one with no
      // authority (which makes the call below throw), ends in the catch and returns false.
      String authority = new URL(url).getAuthority();
      // The property list is split on commas only, with no trimming, and matched case-sensitively,
      // so entries must be written exactly as host:port with no spaces.
      return authority.equalsIgnoreCase(new URL(UrlService.getDomainContextUrl()).getAuthority())
        || Arrays.asList(System.getProperty("attachment.fetch.hosts", "").split(",")).contains(authority);
    } catch (Exception e) {
      return false;
    }
  }

  private static Map<String, String> getTypeMap() {
    Map<String, String> map = new HashMap<>(16);

    map.put("jpeg", "image/jpeg");
    map.put("jpg", "image/jpeg");
    map.put("jpe", "image/jpeg");
    map.put("jfif", "image/jpeg");
    map.put("gif", "image/gif");
    map.put("bmp", "image/bmp");
    map.put("dib", "image/dib");
    map.put("png", "image/png");
    map.put("rle", "image/rle");
    map.put("emf", "image/x-emf");
    map.put("pcx", "image/x-pcx");
    map.put("dcx", "application/x-dcx");
    map.put("pic", "image/pict");
    map.put("tga", "image/x-tga");
    map.put("tif", "image/tiff");
    map.put("wmf", "image/x-wmf");

    map.put("pdf", "application/pdf");
    return map;
  }
}
