/*
 * Finds a file's real type from its first bytes by matching a hex signature against a fixed table,
 * and renames an upload when its claimed extension disagrees with the content. getFileRealName
 * checks only files whose extension appears somewhere in the table. The header is read with
 * mark/reset, so the same stream can still be read in full afterward. The class can also copy a
 * stream into memory and ask the JDK for a content type based on a path.
 */
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileTypeUtil
{
  private static Log log = LogFactory.getLog(FileTypeUtil.class);

  /**
   * Keys are uppercase hex for 2 to 4 leading bytes. Values are comma-separated candidate
   * extensions, and an empty value makes getFileRealName return a fixed error name.
   */
  private static final HashMap<String, String> mFileTypes = new HashMap<>(16);
  /**
   * Filled by the static block with every extension named in the table; the same extension can
   * appear more than once.
   */
  private static List<String> presetExtList = new ArrayList<>(10);

  public static String getFileRealName(String fileName, BufferedInputStream buffInputStream) throws IOException {
    // The text after the last dot, in lowercase; a name with no dot uses the whole name.
    String ext_old = fileName.substring(fileName.lastIndexOf('.') + 1);
    ext_old = ext_old.toLowerCase();

    // Extensions the table never names skip the content check, and the name is returned unchanged.
    if (!presetExtList.contains(ext_old)) {
      return fileName;
    }
    String ext_new = getFileType(buffInputStream);

    // null means no 8-, 6- or 4-digit signature matched, or the header could not be read; the name
    // is then kept.
    if (ext_new == null) {
      return fileName;
    }

    if (ext_new.equals("")) {
      return "errorfile.errorfile";
    }

    // If the claimed extension is among the candidates it is kept, otherwise the first candidate
    // is used. Example: "report.pdf" with header 504B0304 lists pdf, so it stays "report.pdf";
    // "a.png" with header 25504446 becomes "a.pdf". A kept extension is the lowercased one, so
    // "R.PDF" becomes "R.pdf".
    if (ext_new.contains(",")) {
      String[] extArray = ext_new.split(",");
      List<String> extList = Arrays.asList(extArray);
      for (String ext : extList) {
        if (ext.equalsIgnoreCase(ext_old)) {
          ext_new = ext_old;
          break;
        }
      }

      ext_new = ext_new.split(",")[0];
    }

    return fileName.substring(0, fileName.lastIndexOf('.')) + "." + ext_new;
  }

  public static String getFileType(BufferedInputStream buffInputStream) throws IOException {
    // Lookups use 8 uppercase hex digits, then the first 6 and 4 for the shorter signatures. Bytes
    // the read leaves unfilled stay zero, so a short or empty stream still produces a key.
    String fileHeader = getFileHeader(buffInputStream, 4);

    String type = mFileTypes.get(fileHeader);
    // Example: header FFD8FFDB misses at 8 digits and matches FFD8FF at 6, giving "jpg". FFD8FFE0
    // matches directly with its own candidate list.
    for (int n = 6; type == null && fileHeader != null && n >= 4; n -= 2) {
      type = mFileTypes.get(fileHeader.substring(0, n));
    }
    return type;
  }

  public static String getFileHeader(BufferedInputStream buffInputStream, int byteCount) throws IOException {
    String value = null;
    try {
      byte[] header = new byte[byteCount];

      // With the read limit equal to the bytes read, reset returns the stream to its start, so
      // later readers still see the whole file.
      buffInputStream.mark(byteCount);

      buffInputStream.read(header, 0, header.length);
      buffInputStream.reset();

      value = bytesToHexString(header);
    } catch (Exception e) {
      // On any failure the method returns null, which getFileType passes through as no match.
      log.error("获取文件路径失败", e);
    }

    return value;
  }

  /**
   * Reads the input to its end into memory and does not close it. This gives a copy that can be
   * read again, since the input stream itself can only be read once.
   */
  public static ByteArrayOutputStream cloneInputStream(InputStream input)
    throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte[] buffer = new byte[1024];
    int len;
    // read returns -1 only at end of stream; a read of 0 bytes simply loops again.
    while ((len = input.read(buffer)) > -1) {
      baos.write(buffer, 0, len);
    }
    baos.flush();
    return baos;
  }

  /**
   * Returns null for a null or empty array; otherwise returns two uppercase hex digits per byte.
   */
  private static String bytesToHexString(byte[] src)
  {
    StringBuilder builder = new StringBuilder();
    if ((src == null) || (src.length <= 0))
    {
      return null;
    }
    for (byte aSrc : src)
    {
      // Masking with 0xFF turns a signed byte into 0 to 255. For example, (byte)0xFF is -1,
      // becomes 255, and prints as "FF"; 0x0A prints as "A" and is padded to "0A" below.
      String hv = Integer.toHexString(aSrc & 0xFF).toUpperCase();
      if (hv.length() < 2)
      {
        builder.append(0);
      }

      builder.append(hv);
    }
    return builder.toString();
  }

  public static String getContentType(String filename)
  {
    String type = null;

    Path path = Paths.get(filename);
    try
    {
      // probeContentType returns null when no installed detector can tell the type. An invalid
      // path makes Paths.get above throw InvalidPathException, which this catch does not handle.
      type = Files.probeContentType(path);
    } catch (IOException e) {
      log.error("获取文件ContentType失败,err:" + e);
    }
    return type;
  }

  /**
   * Runs once at class load. It fills the signature table first, then derives presetExtList from
   * it, so the list always reflects the table.
   */
  static
  {
    mFileTypes.put("25215053", "ps,eps");
    mFileTypes.put("89504E47", "png");
    mFileTypes.put("5B6D6169", "ini");
    mFileTypes.put("AC9EBD8F", "qdf");
    mFileTypes.put("47494638", "gif");
    mFileTypes.put("41433130", "dwg");
    mFileTypes.put("44656C69", "eml");
    mFileTypes.put("000001BA", "mpg");
    mFileTypes.put("00001A00", "wk4,wk3");
    mFileTypes.put("6D6F6F76", "mov");
    mFileTypes.put("504B0304", "jar,doc,docx,xlsx,zip,ppt,pptx,war,xls,pdf,boq");
    mFileTypes.put("2E524D46", "rm,rmvb");
    mFileTypes.put("FFD8FF", "jpg");
    mFileTypes.put("2E7261FD", "ram");
    mFileTypes.put("E3828596", "pwl");
    mFileTypes.put("57415645", "wav");
    mFileTypes.put("3026B275", "asf");
    mFileTypes.put("49545346", "chm");
    mFileTypes.put("FF575043", "wpb");

    mFileTypes.put("CFAD12FE", "dbx");

    mFileTypes.put("49492A00", "tif,tiff,dcx");
    mFileTypes.put("2142444E", "pst");
    mFileTypes.put("45860000", "qbb");
    mFileTypes.put("41564920", "avi");

    mFileTypes.put("696B2E71", "js");
    mFileTypes.put("2877696E", "js");

    mFileTypes.put("3C21444F", "html");

    mFileTypes.put("53520100", "sly");
    mFileTypes.put("D0CF11E0", "doc,xls,wps,vsd");
    mFileTypes.put("576F7264", "lwp");

    mFileTypes.put("49443303", "mp3");
    mFileTypes.put("25504446", "pdf");
    mFileTypes.put("00000020", "mp4");
    mFileTypes.put("7F454C46", "elf");
    mFileTypes.put("7061636B", "java");
    mFileTypes.put("60EA", "arj");
    mFileTypes.put("7B5C7274", "rtf");
    mFileTypes.put("38425053", "psd");
    mFileTypes.put("464C5601", "flv");
    mFileTypes.put("1F8B08", "gz");
    mFileTypes.put("6431303A", "torrent");
    mFileTypes.put("48544D4C", "css");
    mFileTypes.put("20006040", "wk1");
    mFileTypes.put("40656368", "bat");
    mFileTypes.put("40456368", "bat");
    mFileTypes.put("494E5345", "sql");

    mFileTypes.put("4D5A9000", "exe");
    mFileTypes.put("4D5A5000", "exe");
    mFileTypes.put("4D546864", "mid");
    mFileTypes.put("CAFEBABE", "class");

    mFileTypes.put("52617221", "rar,arar");

    mFileTypes.put("0xD0CF11", "ole2");
    mFileTypes.put("EFBBBF3C", "xml");
    mFileTypes.put("5374616E", "mdb");
    mFileTypes.put("4D616E69", "mf");
    mFileTypes.put("308203C9", "cer");
    mFileTypes.put("3C68746D", "html,doc");
    mFileTypes.put("23212F75", "py");
    mFileTypes.put("44435301", "asp");
    mFileTypes.put("00010000", "ttf");
    mFileTypes.put("424D5218", "dib,pcx,bmp");

    mFileTypes.put("2F2A2A0A", "java");
    mFileTypes.put("3C254020", "jsp,aspx,doc");
    mFileTypes.put("3C3F786D", "jmx");
    mFileTypes.put("E4BDA0E6", "jar");
    mFileTypes.put("23204143", "crt");
    mFileTypes.put("2D2D2D2D", "pem");
    mFileTypes.put("30820AC8", "p12");
    mFileTypes.put("7B22636F", "json");
    mFileTypes.put("4A616D65", "csv");
    mFileTypes.put("5B4D616E", "cfg");
    mFileTypes.put("FFD8FFE0", "jpeg,jpg,pcx,tga,ppt");

    mFileTypes.put("74746366", "ttc");
    mFileTypes.put("3C3F7068", "php");
    mFileTypes.put("093CB99C", "log");
    mFileTypes.put("6578706F", "bash,sh");

    mFileTypes.put("00000014", "mp4");
    mFileTypes.put("420D0D0A", "pyc");

    mFileTypes.put("00000000", "");

    // Multi-valued entries are split, so "ps,eps" adds both ps and eps.
    for (Map.Entry<String, String> entry : mFileTypes.entrySet()) {

      String extString = entry.getValue();
      if (extString.contains(","))
        presetExtList.addAll(Arrays.asList(extString.split(",")));
      else
        presetExtList.add(extString); }
  }
}
