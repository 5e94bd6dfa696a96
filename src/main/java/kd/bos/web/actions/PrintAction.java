/*
 * Handles the print web endpoints. Most handlers first run a print-template permission gate, then
 * read query parameters or a JSON body, pass the work to a print service through
 * DispatchServiceHelper, and write the result back as JSON or as a file stream. The permission
 * gates checkModifyPermission and checkViewPermission both go through checkPermission(String),
 * which only enforces a function permission when the tenant property print.limit is "true". The
 * download handler branches by parameter. Resources named by rcId come from
 * BosPrintBusinessService file info. Attachments named by attachId come from a stored print task
 * result and must pass an ownership check first. Request bodies are read fully into memory before
 * JSON parsing.
 */
package kd.bos.web.actions;

import dm.jdbc.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.AttachmentUtil;

/**
 * Each handler takes the servlet request and response directly and writes its own output. The only
 * state the methods share is the static log and the distributed cache.
 */
public class PrintAction {
  private static final String MESSAGE = "message";
  private static final String BOS_WEBACTIONS = "bos-webactions";
  private static final String ACCOUNT_ID = "accountId";
  private static final String SERVICE_ID = "serviceId";
  private static final String PRINT_SERVICE = "PrintService";
  private static final String SUCCESSFUL = "successful";
  private static final String STATUS = "status";
  private static final String ERROR = "error";
  private static final String DESCRIPTION = "description";
  private static final String BOS_MANAGEPRINTTPL = "bos_manageprinttpl";
  private static final String PROJECT_NAME = "bos-print-business";
  private static final String PERMISSION_ERROR_MESSAGE = "无权限访问打印模板";
  private static Log log = LogFactory.getLog(PrintAction.class);
  /**
   * Static, so one cache handle serves every request. Entries are removed from it only by
   * clearCache, by group and field names.
   */
  private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
      .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
  private final static String BOS_ATTACHMENT = "bos-attachment";


  public void testConfig(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
  }

  /**
   * Needs modify permission. Passes the accountId and serviceId query parameters unchanged to the
   * print service; either is null when absent. The returned list of job maps is serialized to JSON
   * as is.
   */
  public void getPrintJobs(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    checkModifyPermission();
    String accountId = request.getParameter(ACCOUNT_ID);

    String serviceId = request.getParameter(SERVICE_ID);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> jobs = (List<Map<String, Object>>) DispatchServiceHelper
        .invokeBOSService(PRINT_SERVICE, "getPrintJobs", new Object[] {accountId, serviceId});
    ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(jobs));
  }

  /**
   * Needs modify permission. Echoes jobId and status with the service result. Only the successful
   * flag reflects that result; the message field holds the same text in both cases.
   */
  public void updateStatus(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    checkModifyPermission();
    String jobId = request.getParameter("jobId");
    String status = request.getParameter(STATUS);
    log.info("开始调用微服务来更新状态 , job ID: " + jobId);
    // The cast to primitive boolean unboxes the returned Boolean, so a null return from the
    // service throws NullPointerException here.
    boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "updateStatus",
        new Object[] {jobId, status});
    log.info("结束更新状态 , 结果为: " + isSuccessful);
    Map<String, Object> items = new HashMap<>();
    items.put("jobId", jobId);
    items.put(STATUS, status);
    items.put(SUCCESSFUL, isSuccessful);
    items.put(MESSAGE, ResManager.loadKDString("更新状态成功。", "PrintAction_1",
        BOS_WEBACTIONS, new Object[0]));
    ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
  }

  /**
   * Reads the record id, form id and bill type id from query parameters and asks the print service
   * to update that record's print count. It echoes the three ids with the boolean result and picks
   * the message text from that boolean.
   */
  public void updatePrintCount(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    String pkId = request.getParameter("id");
    String formId = request.getParameter("formid");
    String billTypeId = request.getParameter("billtypeid");
    log.info("开始调用微服务来更新打印次数 , pkId: " + pkId);
    boolean successful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE,
              "UpdatePrintCount", new Object[] { pkId, formId, billTypeId});
    log.info("结束打印次数 , 结果为: " + successful);
    Map<String, Object> items = new HashMap<>();
    items.put("pkId", pkId);
    items.put("formId", formId);
    items.put("billtypeid", billTypeId);
    items.put(SUCCESSFUL, successful);
    if (successful) {
      items.put(MESSAGE, "更新打印次数成功。");
    } else {
      items.put(MESSAGE, "更新打印次数失败。");
    }
    ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
  }

  /**
   * Needs modify permission. The body is a JSON object with accountId, serviceId and serviceName,
   * and the service returns the new registration id.
   */
  public void registerService(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    checkModifyPermission();
    String postStr = getRequestPostStr(request);
    @SuppressWarnings("unchecked")
    Map<String, String> mp = SerializationUtils.fromJsonString(postStr, Map.class);
    String accountId = mp.get(ACCOUNT_ID);
    String serviceId = mp.get(SERVICE_ID);
    String serviceName = mp.get("serviceName");
    log.info("开始注册打印服务, " + ACCOUNT_ID + " = " + accountId + ", " + SERVICE_ID + " = " + serviceId);
    String id = (String) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE,
        "registerService", new Object[] {accountId, serviceId, serviceName});
    Map<String, Object> items = new HashMap<>();
    items.put("id", id);
    // Success means only that the returned id is non-blank, so a null, empty or whitespace-only id
    // gives false.
    items.put("success", !StringUtils.isBlank(id));
    log.info("注册打印服务结束，Service ID为：" + id);
    ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
  }

  /**
   * Needs only view permission. The printers field is itself a JSON string inside the body and is
   * parsed a second time, e.g. {"serviceId":"s1","printers":"{\"p1\":\"x\"}"} yields the map
   * {p1=x}.
   */
  @SuppressWarnings("unchecked")
  public void syncPrinter(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    checkViewPermission();
    String postStr = getRequestPostStr(request);
    Map<String, String> mp = SerializationUtils.fromJsonString(postStr, Map.class);
    String serviceId = mp.get(SERVICE_ID);
    Map<String, String> printers = SerializationUtils.fromJsonString(mp.get("printers"), Map.class);
    log.info("开始调用微服务来同步配置。");
    boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(
            PRINT_SERVICE, "syncPrinter", new Object[] {serviceId, printers});
    Map<String, Object> items = new HashMap<>();
    if (isSuccessful) {
      items.put(MESSAGE, ResManager.loadKDString("同步打印机成功。", "PrintAction_2",
          BOS_WEBACTIONS, new Object[0]));
    } else {
      items.put(MESSAGE, ResManager.loadKDString("同步打印机失败。", "PrintAction_3",
          BOS_WEBACTIONS, new Object[0]));
    }
    items.put(SUCCESSFUL, isSuccessful);
    log.info("同步打印机结束，结果为：" + isSuccessful);
    ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
  }

  /**
   * Same flow as syncPrinter, but it needs modify permission and also sends accountId to the
   * service.
   */
  @SuppressWarnings("unchecked")
  public void syncConfig(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    checkModifyPermission();
    String postStr = getRequestPostStr(request);
    Map<String, String> mp = SerializationUtils.fromJsonString(postStr, Map.class);
    String accountId = mp.get(ACCOUNT_ID);
    String serviceId = mp.get(SERVICE_ID);
    Map<String, String> printers = SerializationUtils.fromJsonString(mp.get("printers"), Map.class);
    log.info("开始调用微服务来同步配置。");
    boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(
            PRINT_SERVICE, "syncConfig", new Object[] {accountId, serviceId, printers});
    Map<String, Object> items = new HashMap<>();
    if (isSuccessful) {
      items.put(MESSAGE, ResManager.loadKDString("同步配置成功。", "PrintAction_4",
          BOS_WEBACTIONS, new Object[0]));
    } else {
      items.put(MESSAGE, ResManager.loadKDString("已同步配置失败。", "PrintAction_5",
          BOS_WEBACTIONS, new Object[0]));
    }
    items.put(SUCCESSFUL, isSuccessful);
    log.info("同步配置结束，结果为：" + isSuccessful);
    ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
  }

  /**
   * With a known Content-Length it allocates exactly that many bytes and loops until they are
   * filled or the stream ends. A body that ends early leaves the tail zero-filled, and the
   * full-length buffer is still returned. An unknown length (-1) falls back to readInputStream.
   */
  private static byte[] getRequestPostBytes(HttpServletRequest request) throws IOException {
    int contentLength = request.getContentLength();
    if (contentLength < 0) {
      return readInputStream(request.getInputStream());
    }
    byte[] buffer = new byte[contentLength];
    int readlen;
    for (int i = 0; i < contentLength; i += readlen) {
      // Each read starts at offset i and asks only for the bytes still missing. A 3000-byte body
      // arriving as 1024 then 1976 bytes fills indices 0 to 1023, then 1024 to 2999.
      readlen = request.getInputStream().read(buffer, i, contentLength - i);
      if (readlen == -1) {
        break;
      }
    }
    return buffer;
  }

  /**
   * Decodes with the request's declared charset, or UTF-8 when none is declared. An unknown
   * charset name makes the String constructor throw UnsupportedEncodingException, which is an
   * IOException.
   */
  private static String getRequestPostStr(HttpServletRequest request) throws IOException {
    byte[] buffer = getRequestPostBytes(request);
    String charEncoding = request.getCharacterEncoding();
    if (charEncoding == null) {
      charEncoding = "UTF-8";
    }
    return new String(buffer, charEncoding);
  }
  public void open(HttpServletRequest request, HttpServletResponse response) throws IOException {
    checkViewPermission();
    request.getRequestURI();
    String pdfUrl = request.getParameter("url") + "&id=" + request.getParameter("id");
    if (!AttachmentUtil.isAllowedUrl(pdfUrl)) {
      writeErrorMessage(response, ResManager.loadKDString("不允许从该地址获取文件。", "PrintAction_7", BOS_WEBACTIONS, new Object[0]));
      return;
    }
    downLoadByUrl(pdfUrl, "test.pdf", "d:/testpdf");
    URL url = new URL(pdfUrl);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // 5000 ms limit for establishing the connection.
    conn.setConnectTimeout(5 * 1000);
    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
    // try-with-resources closes the connection stream even if writing fails. The whole PDF is
    // buffered in memory by readInputStream before anything is written.
    try (InputStream inputStream = conn.getInputStream()) {
      byte[] getData = readInputStream(inputStream);
      response.setContentType("application/pdf");
      ServletOutputStream outputStream = response.getOutputStream();
      if (getData != null && outputStream != null) {
        outputStream.write(getData);
      }
      if (outputStream != null) {
        outputStream.close();
      }
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  @Deprecated
  public static void downLoadByUrl(String urlStr, String fileName, String savePath) throws IOException {}

  /**
   * Copies the stream in 1024-byte chunks until read returns -1 and returns all bytes collected.
   * It does not close the input stream, which stays owned by the caller. Closing a
   * ByteArrayOutputStream has no effect on toByteArray.
   */
  public static byte[] readInputStream(InputStream inputStream) throws IOException {
    byte[] buffer = new byte[1024];
    int len = 0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while ((len = inputStream.read(buffer)) != -1) {
      bos.write(buffer, 0, len);
    }
    bos.close();
    return bos.toByteArray();
  }


  /**
   * Needs view permission. appId defaults to "bos" and selects which app's BosPrintBusinessService
   * answers. The returned string is written as the JSON body without re-serializing.
   */
  public void getDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException {
    checkViewPermission();
    String appId = request.getParameter("appId");
    appId = appId == null ? "bos" : appId;

    String formModel = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
        "BosPrintBusinessService", "getDomainModel", new Object[]{});
    ActionUtil.writeResponseJson(response, formModel);
  }

  /**
   * Needs modify permission. Stores an uploaded image in the image file service under a generated
   * path, then records it against the print template through saveFile. The response JSON has
   * status "1" plus rcId and fileName, or status "0" plus message.
   */
  public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
    checkModifyPermission();
    // The match is case-sensitive, so only all-lower or all-upper suffixes pass: ".PNG" is
    // accepted and ".Png" is rejected.
    List<String> supportFormat = Arrays.asList(".jpg", ".JPG", ".png", ".PNG", ".jpeg", ".JPEG", ".bmp", ".BMP");
    Map<String, Object> result = new HashMap<>();
    try {
      String printtplid = request.getParameter("printtplid");
      // A '+' sent unescaped in a query string arrives as a space after form decoding; this turns
      // every space back into '+', e.g. "ab c" becomes "ab+c". A missing parameter throws
      // NullPointerException, which the catch below reports as status "0".
      printtplid = printtplid.replaceAll(" ", "\\+");
      FileItem fileItem = FileItemParser.parseHttpRequest(request);
      String fileName = fileItem.getFileName();
      // The suffix keeps its dot. A file name without any dot makes lastIndexOf return -1, so
      // substring throws and the catch below reports it.
      String fileSuffix = fileName.substring(fileName.lastIndexOf("."));
      if (supportFormat.contains(fileSuffix)) {
        String appId = request.getParameter("appId");
        appId = appId == null ? "bos" : appId;
        String FMT_IMAGE = "/%s/%s/%s/%s";
        String tenantId = RequestContext.get().getTenantId();
        String userId = RequestContext.get().getUserId();
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        // For tenant t1, user 42 and a .png file this gives "/printtpl/t1/42/" + a random UUID +
        // ".png", so names never collide across uploads.
        String path = String.format(FMT_IMAGE, "printtpl", tenantId, userId, UUID.randomUUID() + "." + suffix);
        // Rebuilt with the original name and stream but the generated storage path; the next line
        // asks for a new file if that path already exists.
        fileItem = new FileItem(fileItem.getFileName(),path, fileItem.getInputStream() );
        fileItem.setCreateNewFileWhenExists(true);
        String url = FileServiceFactory.getImageFileService().upload(fileItem);

        Map<String, Object> param = new HashMap<>();
        param.put("url", url);
        param.put("printtplid", printtplid);
        param.put("fileName",fileName);

        // saveFile must return a non-null Long. A null return fails on unboxing, and that failure
        // is reported as status "0". The id is then sent back as a string.
        long  rcId = (Long) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "saveFile",
                new Object[] { param });
        result.put("rcId", String.valueOf(rcId));
        result.put("fileName", fileName);
        result.put(STATUS, "1");
      } else {
        result.put(STATUS, "0");
        result.put(MESSAGE, ResManager.loadKDString("仅支持上传.jpg,.jpeg,.png,.bmp类型的图片。", "PrintAction_6", BOS_WEBACTIONS, new Object[0]));
      }
    } catch (Exception e) {
      log.error(e);
      result.put(STATUS, "0");
      result.put(MESSAGE, e.getMessage());
    }
    String jsonResult = SerializationUtils.toJsonString(result);
    ActionUtil.writeResponseJson(response, jsonResult);
  }

  /**
   * Checks are made in this order: downloadType "clearCache", then rcId, then attachId. When both
   * rcId and attachId are present, rcId wins. View permission is checked only on the rcId branch.
   */
  public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String downloadType = request.getParameter("downloadType");
    if ("clearCache".equals(downloadType)){
      clearCache(request, response);

    } else {
      String rcId = request.getParameter("rcId");
      String attachId = request.getParameter("attachId");
      if (StringUtils.isNotEmpty(rcId)) {
        //图片下载,文件权限这里做判断
        checkViewPermission();
        downloadRc(request, response);
      } else if (StringUtils.isNotEmpty(attachId)) {
        // 附件下载,附件下载权限在另一地方做判断
        downloadAttach(request, response);
      } else {
        ActionUtil.writeResponseJson(response, "param is illegal, please check.");
      }
    }
  }

  /**
   * Looks up the print task result for taskId and throws KDException in three cases: the result is
   * missing, checkPermission refuses the caller, or no attachment matches attachId. Otherwise it
   * sets the content type, a 3-day Expires header and an inline disposition, then streams the file
   * from the attachment file service.
   */
  private void downloadAttach(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String taskId = request.getParameter("taskId");
    String attachId = request.getParameter("attachId");
    boolean isMobile = StringUtils.equals(request.getParameter("isMobile"), "true");

    PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId, false);
    if (prtResult == null) {
      throw new KDException(
              new ErrorCode("File Not Exist", ResManager.loadKDString("附件不存在,请检查",
                      "AttachmentAction_11",
                      BOS_WEBACTIONS, new Object[0])), new Object[0]);
    }
    boolean hasPermission = checkPermission(isMobile,prtResult);
    if (!hasPermission) {
      log.info("PrtTaskResult:" + SerializationUtils.toJsonString(prtResult));
      throw new KDException(
              new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!",
                    "AttachmentAction_11",
                     BOS_WEBACTIONS, new Object[0])), new Object[0]);
    }
    List<PrtTaskResult.Attach> attachList = prtResult.getAttach();
    PrtTaskResult.Attach attach = null;
    // Linear scan; the first attachment whose id equals attachId is used.
    for(PrtTaskResult.Attach att : attachList){
      if(StringUtil.equals(attachId,att.getAttachId())){
        attach = att;
        break;
      }
    }
    if (attach == null) {
      throw new KDException(
              new ErrorCode("File Not Exist", ResManager.loadKDString("附件不存在,请检查",
                      "AttachmentAction_11",
                      BOS_WEBACTIONS, new Object[0])), new Object[0]);
    }
    String filePath = attach.getFilePath();
    String fileName = attach.getFileName();
    String userAgent = request.getHeader("USER-AGENT");
    response.setCharacterEncoding("UTF-8");

    String contentType = AttachmentUtil.getFileContentType(fileName);
    response.setContentType(contentType);
    //设置过期时间3天
    long timeMillis = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 3;
    response.setDateHeader("Expires", timeMillis);
    // URLEncoder form-encodes the name, so "a b.pdf" is sent as "a+b.pdf" in both filename
    // parameters.
    String encodeFileName = URLEncoder.encode(fileName, "UTF-8");
    String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", encodeFileName, encodeFileName);
    response.setHeader("Content-Disposition", contentValue);
    FileServiceFactory.getAttachmentFileService().download(filePath, response, userAgent);
  }

  /**
   * The task's user id must equal the current user id as a string, or access is refused. After
   * that, mobile requests pass, and so does everything when the attachment service reports that
   * file permission checking is off. Otherwise, a task with a form id needs the stated permission
   * item on that form and app; a task without a form id passes.
   */
  private boolean checkPermission(boolean isMobile, PrtTaskResult prtResult) {
    String userId = prtResult.getUserId();
    String formId = prtResult.getFormId();
    String appId = prtResult.getAppId();

    //校验用户ID是否一致
    if (!StringUtil.equals(userId, String.valueOf(RequestContext.get().getCurrUserId()))) {
      log.info("curUserId:" + RequestContext.get().getCurrUserId() + "------userId:" + userId);
      return false;
    }

    if (isMobile){
      return true;
    }
    //判断文件安全设置是否需要做权限校验
    IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
    boolean checkTempFilePermission = service.checkFilePermission();
    if (!checkTempFilePermission) {
      return true;
    }
    //有表单时校验该表单上的权限
    if (formId != null){
      //未指定应用时按表单编码获取应用
      if (appId == null) {
        // When the task names no app, the app is looked up from the form number.
        appId = BizAppServiceHelp.getAppIdByFormNum(formId);
      }
      PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
      // userId already matched the current user id above, so the parse yields the current user's
      // numeric id.
      return permissionService.checkPermission(Long.parseLong(userId), appId, formId, "4730fc9e000000ac");
    }
    return true;
  }

  /**
   * Needs a numeric rcId; anything else makes Long.parseLong throw NumberFormatException before
   * the service is called. An empty or null file info gets an error JSON. Otherwise the content
   * type decides the headers and the storage service to read from.
   */
  private void downloadRc(HttpServletRequest request, HttpServletResponse response) throws IOException {
    //Cache过期时间，1000L* 60 * 60 * 24 * 3
    long IMAGE_CACHE_MILLSECONDS = 1000L * 60 * 60 * 24 * 3;
    //Cache过期时间，1年
    long FONT_CACHE_SECONDS = 60L * 60 * 24 * 365;
    String appId = request.getParameter("appId");
    appId = appId == null ? "bos" : appId;
    String rcId = request.getParameter("rcId");
    @SuppressWarnings("unchecked")
    Map<String, Object> rcInfo = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
            "BosPrintBusinessService", "getFileInfo", new Object[] { Long.parseLong(rcId) });
    if (rcInfo == null || rcInfo.isEmpty()) {
      writeErrorMessage(response,ResManager.loadKDString("文件不存在", "PrintAction_1", BOS_ATTACHMENT, new Object[0]));
      return;
    }
    String path = (String) rcInfo.get("url");
    String fileName = (String) rcInfo.get("fileName");
    String userAgent = request.getHeader("USER-AGENT");
    response.setCharacterEncoding("UTF-8");
    // 启用缓存
    String contentType = AttachmentUtil.getFileContentType(fileName);
    response.setContentType(contentType);
    boolean isImage = true;
    // 字体文件按附件下载
    if ("application/octet-stream".equals(contentType)) {
      String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";
      response.addHeader("Content-Disposition",
              ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
      response.setDateHeader("Expires",
              System.currentTimeMillis() + FONT_CACHE_SECONDS * 1000L);
      response.setHeader("Cache-Control", "max-age=" + FONT_CACHE_SECONDS);
      isImage = false;
    } else {
      response.setDateHeader("Expires", System.currentTimeMillis() + IMAGE_CACHE_MILLSECONDS);
    }
    if (StringUtils.isNotEmpty(path)) {
      // Every ".." sequence is removed before the path reaches the file service, e.g. "/a/../b"
      // becomes "/a//b".
      path = path.replace("..", "");
      if (isImage) {
        FileServiceFactory.getImageFileService().download(path, response, userAgent);
      } else {
        FileServiceFactory.getAttachmentFileService().download(path, response, userAgent);
      }
    } else {
      // With no stored url, the file's bytes come inline in the info map under "data" and are
      // written directly.
      byte[] bytes = (byte[]) rcInfo.get("data");
      ServletOutputStream outputStream = response.getOutputStream();
      outputStream.write(bytes);
    }
  }

  /**
   * Both parameters are required, and only the group "PrtDsGroup" is handled. Each comma-separated
   * key expands to two fields, e.g. cacheKey "f1,f2" removes f1_ds, f1_refds, f2_ds and f2_refds
   * from that group.
   */
  private void clearCache(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String cacheGroup = request.getParameter("cacheGroup");
    String cacheKey = request.getParameter("cacheKey");
    if (StringUtils.isEmpty(cacheGroup) || StringUtils.isEmpty(cacheKey)){
      ActionUtil.writeResponseJson(response, "param is illegal, please input cacheGroup and  cacheKey.");
      return;
    }
    if ("PrtDsGroup".equals(cacheGroup)){
      String[] arr = cacheKey.split(",");
      // Capacity is exactly two fields per key, matching the two adds in the loop.
      List<String> fields = new ArrayList<>(arr.length * 2);
      for (String k : arr){
        fields.add(k+"_ds");
        fields.add(k+"_refds");
      }
      cache.remove(cacheGroup, fields.toArray(new String[fields.size()]));
      ActionUtil.writeResponseJson(response, "cache clear success. ");
    } else {
      ActionUtil.writeResponseJson(response,"param of cacheGroup is unknow");
    }
  }
  /**
   * Always throws KDBizException carrying the no-permission text; no file is removed.
   */
  public void deleteFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
    throw new KDBizException(ResManager.loadKDString("无权限访问打印模板", "ManagePrintTplListPlugin_1", PROJECT_NAME, new Object[0]));
  }

  /**
   * Writes {"status":"error","description":message} as the response body.
   */
  private void writeErrorMessage(HttpServletResponse response, String errorMessage) throws IOException {
    Map<String, String> result = new HashMap<>();
    result.put(STATUS, ERROR);
    result.put(DESCRIPTION, errorMessage);
    String jsonResult = SerializationUtils.toJsonString(result);
    ActionUtil.writeResponseJson(response, jsonResult);
  }

  /**
   * Needs view permission. The body is decoded as UTF-8 whatever charset the request declares. It
   * must be a JSON object whose formulaData list is non-empty. For cellType "Detail" the service
   * call also receives dataSource; other cell types send only the formulas.
   */
  public void validatePrintFormula(HttpServletRequest request, HttpServletResponse response) throws IOException {
    checkViewPermission();
    String appId = request.getParameter("appId");
    appId = appId == null ? "bos" : appId;
    ServletInputStream is = request.getInputStream();
    int nRead = 1;
    int nTotalRead = 0;
    byte[] bytes = new byte[10240];
    // Reading stops when read returns 0 or -1. Whenever the buffer is exactly full it doubles, so
    // a 15000-byte body grows it once, from 10240 to 20480 bytes, and the next read always has
    // room.
    while (nRead > 0) {
      nRead = is.read(bytes, nTotalRead, bytes.length - nTotalRead);
      if (nRead > 0)
        nTotalRead = nTotalRead + nRead;
      if (nTotalRead == bytes.length)
        bytes = Arrays.copyOf(bytes, bytes.length * 2);
    }
    String requestParamString = new String(bytes, 0, nTotalRead, "utf-8");
    Map<String, Object> requestParam = SerializationUtils.fromJsonString(requestParamString, Map.class);
    String cellType = (String) requestParam.get("cellType");
    String dataSource = (String) requestParam.get("dataSource");
    List<Object> formulaData = (List<Object>) requestParam.get("formulaData");
    // An empty formula list gets a plain text reply and no service call.
    if (!formulaData.isEmpty()) {
      if ("Detail".equals(cellType)) {
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
                "BosPrintBusinessService", "validatePrintFormula", new Object[]{formulaData, dataSource});
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
      } else {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
                "BosPrintBusinessService", "validatePrintFormula", new Object[]{formulaData});
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
      }
    } else {
      ActionUtil.writeResponseJson(response, "do not enter the content.");
    }

  }

  /**
   * Enforces nothing unless the tenant property print.limit is exactly "true". In that case the
   * current user needs the given permission item on bos_manageprinttpl, checked with org id 0, and
   * only a returned flag of 1 grants access.
   */
  private static boolean checkPermission(String permissionItemId) {
    String limit = SystemPropertyUtils.getProptyByTenant("print.limit", RequestContext.get().getTenantId());
    if (limit != null && "true".equals(limit)) {
      long userId = Long.parseLong(RequestContext.get().getUserId());
      int flag = PermissionServiceHelper.checkFunctionPermission(userId, 0l, BOS_MANAGEPRINTTPL, permissionItemId);
      return flag == 1;
    }
    return true;
  }

  /**
   * Throws KDBizException when the modify permission item is missing. Handlers call it before
   * reading any input, so a denied request does nothing else.
   */
  private void checkModifyPermission() {
    boolean isHasPermisson = checkPermission("4715a0df000000ac");
    if (!isHasPermisson) {
      throw new KDBizException(
              ResManager.loadKDString("无权限访问打印模板", "ManagePrintTplListPlugin_11", PROJECT_NAME, new Object[0]));
    }
  }

  /**
   * Same as checkModifyPermission, but for the view permission item.
   */
  private void checkViewPermission() {
    boolean isHasPermisson = checkPermission("47150e89000000ac");
    if (!isHasPermisson) {
      throw new KDBizException(
              ResManager.loadKDString("无权限访问打印模板", "ManagePrintTplListPlugin_1", PROJECT_NAME, new Object[0]));
    }
  }

}
