/*
 * Handles attachment HTTP requests: previewing, single and batch download, upload to the
 * attachment store or to the temporary file cache, removal, and two callback endpoints used by
 * WpsPreviewHandle. A request usually resolves a storage path, either through HandleFactory or
 * from request parameters. It then passes rate-limit and permission checks through
 * FileReqLimitUtil, FilePremissionUtil and the permission extension. Storage work is handed to the
 * FileService from getFileService, and the file bytes or a JSON map with status and description
 * are written back to the response. Preview helpers that have already written an error throw
 * KDBizException carrying returnErrorCode, and preview swallows that, so a nested helper can end
 * the request without passing a flag back up.
 */
package kd.bos.web.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileCheckResult;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.impl.WatermarkService;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.JsonUtil;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.IFilePermissionExtension;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.utils.EncryptUtil;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.handler.HandleFactory;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FileOperationLog;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.IOUtils;

/**
 * Per-request data lives in locals and parameters. The instance fields are returnErrorCode and
 * trustAllHostnameVerifier, both set at construction, and the static fields are the logger and the
 * distributed cache.
 */
@SdkPublic
public class AttachmentAction {

	private static Log log = LogFactory.getLog(AttachmentAction.class);

	private static final String ERROR = "error";

	private static final String FILE_NAME = "fileName";

	private static final String BOS_WEBACTIONS = "bos-webactions";

	private static final String BOS_ATTACHMENT = "bos-attachment";

	private static final String USER_AGENT = "USER-AGENT";

	private static final String CONTENT_DISPOSITION = "Content-Disposition";

	private static final String UTF_8 = "UTF-8";

	private static final String STATUS = "status";

	private static final String DESCRIPTION = "description";

	private static final String SUCCESS = "success";

	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

	/**
	 * Checked together with ANDROID in the download header choices, so a User-Agent containing
	 * either spelling gets the quoted filename= form.
	 */
	private static final String ANDORID = "Andorid";

	private static final String ANDROID = "Android";

	/**
	 * Callers append the URL-encoded name and then add the closing quote themselves.
	 */
	private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";

	// 根据 RFC5987
	private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";

	/**
	 * Prefix for distributed-cache keys. uploadFile appends the temp file id and stores the
	 * client's localId under it for 60*60*2 = 7200 seconds.
	 */
	private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";

	/**
	 * Substrings that isIEBrowser looks for in the User-Agent header; a header containing any one
	 * of them counts as IE.
	 */
	private static final String[] IEBrowserSignals = { "MSIE", "Trident", "Edge" }; // Edge 和 IE 反馈的 User-Agent 类似

	/**
	 * Created once at class load and shared by every instance. In this class only uploadFile
	 * writes to it.
	 */
	private static DistributeSessionlessCache redisCache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	/**
	 * Looked up on each call rather than kept in a field, so each action uses whatever attachment
	 * FileService the factory returns at that moment.
	 */
	protected static FileService getFileService() {
		return FileServiceFactory.getAttachmentFileService();
	}

	/**
	 * Also resolved per call. download and downloadAll use its checkPermission, and the upload
	 * paths use its dealPermissionParam to register permission data for new files.
	 */
	protected static IFilePermissionExtension getFilePermissionExtension() {
		return FilePermissionExtensionFactory.getFilePermissionExtension();
	}

	/**
	 * Sentinel code for the "response already written" signal. preview compares error codes with
	 * ==, so it recognises only this exact instance, and a new ErrorCode holding the same strings
	 * would be rethrown. Because it is an instance field, each AttachmentAction has its own
	 * sentinel.
	 */
	private ErrorCode returnErrorCode = new ErrorCode("return", "do return");

	// 根据文件后缀名获取contentType
	private String getContentType(String fileName) {
		// Returns BAD_EXT's enum name when the name has no usable suffix or FileUtil does not know
		// the suffix. Otherwise it returns the MIME type FileContentTypeFactory maps to the
		// suffix, or null if there is none. validateContentType then compares this result with the
		// literals "false" and "badExt".
		Optional<String> fileSuffix = getFileSuffix(fileName);
		if (!fileSuffix.isPresent()) {
			return PreviewParams.BAD_EXT.getEnumName();
		}
		// 如果文件后缀名不存在
		boolean flag = FileUtil.isExtExist(fileSuffix.get());
		if (!flag) {
			return PreviewParams.BAD_EXT.getEnumName();
		}
		Optional<String> fileContentType = FileContentTypeFactory.getFileContentTypeBySuffix(fileSuffix.get());
		return fileContentType.orElse(null);
	}

	private Optional<String> getFileSuffix(String fileName) {
		// The suffix is the text after the last dot: "report.tar.gz" gives "gz", ".bashrc" gives
		// "bashrc" because index 0 is not the last character, and "notes." or "notes" give empty.
		// The caller must pass a non-null name; doPreview makes sure of this by validating the
		// file name first.
		int index = fileName.lastIndexOf('.');
		if (index < 0 || index == fileName.length() - 1) {
			return Optional.empty();
		}
		return Optional.of(fileName.substring(fileName.lastIndexOf('.') + 1));
	}

	/**
	 * 预览文件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A KDBizException carrying the sentinel means a helper has already written its JSON
		// error, so the method returns normally. Any other KDBizException is wrapped again with
		// its own error code, and other exception types pass through unchanged.
		try {
			doPreview(request, response);
		} catch (KDBizException e) {
			if (e.getErrorCode() == returnErrorCode) {
				return;
			}
			throw new KDBizException(e, e.getErrorCode());
		}
	}

	private void doPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Binds an OperationContext for the app "bos" with method and opKey "preview" to the
		// current thread before any path resolution or service call runs.
		setOperationContext("bos", "", "", "preview", "preview");
		// 预览权限项
		request.setAttribute("permItem", "2NJ5VA7D2ONF");

		// 文件路径
		String path = getPathFromRequest(request, response);

		// previewtype "1" selects the preViewAboutYJZ route and "2" the WpsPreviewHandle route.
		// Any other value takes the plain FileService preview; a missing key also goes there,
		// since String.valueOf(null) yields "null".
		Map<String, Object> setting = getSettingFromPublicParameter();
		String previewtype = String.valueOf(setting.get("previewtype"));
		boolean yzjPreView = "1".equals(previewtype);

		boolean wpsPreView = "2".equals(previewtype);
		if (wpsPreView) {// wps预览
			// When WpsPreviewHandle reports support, its map is written out by dealPreviewResult's
			// last branch and nothing below runs. Otherwise previewtype becomes "0", so that
			// branch is skipped later and the normal preview is used.
			Map<String, Object> wpsPreviewResult = WpsPreviewHandle.createWpsPreViewResult(path, setting);
			if ((Boolean)wpsPreviewResult.get("support")) {
				dealPreviewResult(response, wpsPreviewResult, previewtype);
				return;
			} else {// 不支持wps预览，采用原预览功能
				previewtype = "0";
			}
		}

		// For cached previews the path is passed through encryptSession first, and the cache
		// lookup, the file name lookup and the preview call all receive the transformed path.
		path = tryEncryPath(request, path);
		// For cached previews the cache entry is fetched twice: once here for the stream given to
		// the preview, and once inside getFileName, which keeps only the name and closes its own
		// stream.
		Optional<InputStream> cacheInputStream = createCacheInputStream(request, path);
		String fileName = getFileName(request, response, path);
		
		String isFromCache = request.getParameter("isFromCache");
		String userAgent = request.getHeader(USER_AGENT);
		Map<String, Object> result =
				getPreViewResult(path, cacheInputStream, fileName, setting, isFromCache, yzjPreView, userAgent);

		// Runs after the preview is generated because dealWaterMark adds the watermark into the
		// result map in place. It returns whether a watermark was applied, which decides the text
		// content type below.
		boolean hasWaterMark = tryDealWaterMark(request, fileName, yzjPreView, result);

		// 设置文件类型
		String contentType = getContentType(fileName);
		// A null type means the suffix is known but has no mapping. In that case content-type
		// validation and the inline header are skipped, and the result is still written.
		if (contentType != null) {
			validateContentType(response, fileName, contentType);

			injectReponseCharset(request, response, result, hasWaterMark, contentType);

			// 文件名安全头设置
			fileName = FileSecurityUtil.getSecurityHeader(fileName);
			// The encoded name is placed inside quotes without replacing '+', so a space in the
			// name reaches the browser as '+' here, unlike in the download headers.
			response.addHeader(CONTENT_DISPOSITION,
					"inline;filename=\"" + URLEncoder.encode(fileName, UTF_8) + "\"");
		}
		dealPreviewResult(response, result, previewtype);
	}

	private Map<String, Object> getPreViewResult(String path, Optional<InputStream> cacheInputStream, String fileName,
			Map<String, Object> setting, String isFromCache, boolean yzjPreView,
			String userAgent) {
		Map<String, Object> result;
		// An absent cache stream is passed on as null. The preview methods pick the cache or path
		// variant from isFromCache, not from whether a stream exists.
		if (yzjPreView) {
			result = preViewAboutYJZ(path, cacheInputStream.orElse(null), fileName, setting, isFromCache, userAgent);
		} else {
			result = preViewNotAbountYJZ(path, cacheInputStream.orElse(null), fileName, isFromCache, userAgent);
		}
		return result;
	}

	private String getPathFromRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = "";
		// If the handler throws a KDException that AttachExceptionHandler does not handle, the
		// exception is dropped and path stays "". validatePath then writes the "path empty" error
		// and stops the request with the sentinel.
		try {
			path = HandleFactory.getHandle(request).handler(request);
		} catch (KDException e) {
			if (AttachExceptionHandler.dealException(e, response)) {
				throw new KDBizException(e, returnErrorCode);
			}
		}

		validatePath(response, path);
		return path;
	}

	private void injectReponseCharset(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> result, boolean hasWaterMark, String contentType) {
		// Only "text/plain" gets charset handling; every other mapped type is set on the response
		// as it is.
		if ("text/plain".equals(contentType)) {
			injectReponseCharsetIfContentTypeIsText(request, response, result, hasWaterMark);
		} else {
			response.setContentType(contentType);
		}
	}

	private void injectReponseCharsetIfContentTypeIsText(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> result, boolean hasWaterMark) {
		// If the preview result has no charset, no content type is set at all. Otherwise the
		// detected charset is mapped to a PreviewParams name: for example "UTF-16LE" becomes
		// UNICODE and "UTF-16BE" becomes UNICODE_BIG_ENDIAN. Any charset not listed, such as
		// "ISO-8859-1", falls to the UTF_8 name.
		String charset = (String)result.get(PreviewParams.CHARSET.getEnumName());
		if (StringUtils.isNotEmpty(charset)) {
			switch (charset) {
				// ANSI和GBK需要转义
				case "GBK":
					if (isIEBrowser(request)) {
						// IE下保持GBK，其他浏览器转为ANSI
						break;
					}
					charset = PreviewParams.ANSI.getEnumName();
					break;
				case "UTF-16LE":
					charset = PreviewParams.UNICODE.getEnumName();
					break;
				case "UTF-16BE":
					charset = PreviewParams.UNICODE_BIG_ENDIAN.getEnumName();
					break;
				default:
					charset = PreviewParams.UTF_8.getEnumName();
					break;
			}
			// 若文本文件需要加水印 需要以pdf形式进行预览 则修改contentType为application/pdf
			if (hasWaterMark) {
				response.setContentType("application/pdf;charset=" + charset);
			} else {
				response.setContentType("text/plain;charset=" + charset);
			}
		}
	}

	private void validateContentType(HttpServletResponse response, String fileName, String contentType)
			throws IOException {
		// Both branches write a JSON error and then throw the sentinel, so doPreview stops before
		// it sets a content type. In the badExt message the suffix is shown from the last dot, so
		// "a.xyz" reports ".xyz".
		if ("false".equals(contentType)) {
			Map<String, Object> result =
					ExceptionUtil.setErrorInfo(ResManager.loadKDString("文件后缀名不存在", "AttachmentAction_2",
							BOS_WEBACTIONS, new Object[0]));
			dealResult(response, result);

			throw new KDBizException(returnErrorCode);
		} else if ("badExt".equals(contentType)) {
			Map<String, Object> result =
					ExceptionUtil.setErrorInfo(String.format(
							ResManager.loadKDString("文件类型不支持预览:%s", "AttachmentAction_3",
									BOS_ATTACHMENT, new Object[0]), fileName.substring(fileName.lastIndexOf('.'))));

			dealResult(response, result);
			throw new KDBizException(returnErrorCode);
		}
	}

	private boolean tryDealWaterMark(HttpServletRequest request, String fileName, boolean yzjPreView,
			Map<String, Object> result) throws IOException {
		// 获取水印（是否需要添加和水印）
		// 获取fId,用来获取当年附件使用的是来自于那个单据的附件水印配置
		String fId = request.getParameter("fId");
		// 在预览生成之后, 将水印追加到预览结果中
		return dealWaterMark(result, fileName, fId);
	}

	private Map<String, Object> preViewAboutYJZ(String path, InputStream cacheInputStream, String fileName,
			Map<String, Object> setting, String isFromCache, String userAgent) {
		Map<String, Object> result;
		// Copies seven yunHome.* settings into a string map for the preview service. A key missing
		// from the settings becomes the string "null" through String.valueOf rather than being
		// left out.
		Map<String, String> config = new HashMap<>();
		config.put("yunHome.serverUrl", String.valueOf(setting.get("yunHome.serverUrl")));
		config.put("yunHome.apiGateway.clientId", String.valueOf(setting.get("yunHome.apiGateway.clientId")));
		config.put("yunHome.apiGateway.clientSecret", String.valueOf(setting.get("yunHome.apiGateway.clientSecret")));
		config.put("yunHome.apiGateway.tid", String.valueOf(setting.get("yunHome.apiGateway.tid")));
		config.put("yunHome.apiGateway.uid", String.valueOf(setting.get("yunHome.apiGateway.uid")));
		config.put("yunHome.apiGateway.tidSecret", String.valueOf(setting.get("yunHome.apiGateway.tidSecret")));
		config.put("yunHome.apiGateway.yzjPreviewStyle", String.valueOf(setting.get("yunHome.apiGateway.yzjPreviewStyle")));
		// isFromCache is read with Boolean.parseBoolean, so only a case-insensitive "true" selects
		// the cache variant; a missing or other value previews from the path.
		if (Boolean.parseBoolean(isFromCache)) {
			result = getFileService().previewFromCacheWPS(fileName, path, userAgent, cacheInputStream, config);
		} else {
			result = getFileService().previewWPS(fileName, path, userAgent, config);
		}
		return result;
	}

	private Map<String, Object> preViewNotAbountYJZ(String path, InputStream cacheInputStream, String fileName,
			String isFromCache, String userAgent) {
		Map<String, Object> result;
		if (Boolean.parseBoolean(isFromCache)) {// 从缓存中预览
			result = getFileService().previewFromCache(fileName, path, userAgent, cacheInputStream);
		} else {
			result = getFileService().preview(fileName, path, userAgent);
		}
		return result;
	}

	private Map<String, Object> getSettingFromPublicParameter() {
		// Returns an empty mutable map when the public parameter "previewconfig" is blank;
		// otherwise it returns the map deserialized from its JSON.
		Map<String, Object> setting = new HashMap<>();
		Object setStr = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache",
				new Object[] {"previewconfig"});
		if (StringUtils.isNotBlank(setStr)) {
			setting = SerializationUtils.fromJsonString(setStr.toString(), Map.class);
		}
		return setting;
	}

	private String getFileName(HttpServletRequest request, HttpServletResponse response, String path)
			throws IOException {
		String isFromCache = request.getParameter("isFromCache");

		String fileName;
		// The name comes from the cache entry for cached previews, or otherwise from the last path
		// segment: "/t/a/report.docx" gives "report.docx". A path ending in "/" gives "", which
		// validateFileName rejects.
		if (Boolean.parseBoolean(isFromCache)) {
			// 需要根据configKey和id从缓存中获取文件
			fileName = getFileNameFromCache(response, path);

		} else {
			fileName = getFileNameFromPath(path);
		}

		validateFileName(response, fileName);

		return fileName;
	}

	private String getFileNameFromCache(HttpServletResponse response, String path) throws IOException {
		Map<String, Object> fileInfoFromCache = getFileInfoFromCache(path);
		String errorInfo = (String)fileInfoFromCache.get(ERROR);
		// Reports a cache lookup error as JSON and stops with the sentinel. On success the stream
		// opened by the lookup is closed at once, because only the name is needed here.
		if (StringUtils.isNotBlank(errorInfo)) {
			Map<String, Object> result = ExceptionUtil.setErrorInfo(errorInfo);
			dealResult(response, result);
			throw new KDBizException(returnErrorCode);
		}
		IOUtils.closeQuietly((InputStream)fileInfoFromCache.get("in"));
		return (String)fileInfoFromCache.get(FILE_NAME);
	}

	private String getFileNameFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private void validateFileName(HttpServletResponse response, String fileName) throws IOException {
		// An empty name writes the "no file information in path" error and ends the preview with
		// the sentinel.
		if (StringUtils.isEmpty(fileName)) {
			Map<String, Object> result = ExceptionUtil.setErrorInfo(ResManager
					.loadKDString("请求的path中未包含文件信息,文件名不存在", "AttachmentAction_1", BOS_WEBACTIONS, new Object[0]));
			dealResult(response, result);
			throw new KDBizException(returnErrorCode);
		}
	}

	private String tryEncryPath(HttpServletRequest request, String path) {
		String isFromCache = request.getParameter("isFromCache");

		// 如果时从缓存中进行预览
		if (Boolean.parseBoolean(isFromCache)) {
			path = EncreptSessionUtils.encryptSession(path);
		}
		return path;
	}

	private Optional<InputStream> createCacheInputStream(HttpServletRequest request, String path) throws IOException {
		String isFromCache = request.getParameter("isFromCache");

		// 如果时从缓存中进行预览
		if (Boolean.parseBoolean(isFromCache)) {
			Map<String, Object> fileInfoFromCache = getFileInfoFromCache(path);
			String errorInfo = (String)fileInfoFromCache.get(ERROR);
			if (StringUtils.isBlank(errorInfo)) {
				return Optional.of((InputStream)fileInfoFromCache.get("in"));
			}
		}
		return Optional.empty();
	}

	/**
	 * validate path exist
	 * 
	 * @throws IOException
	 */
	private void validatePath(HttpServletResponse response, String path) throws IOException {
		// Uses kd.bos.util.StringUtils.isBlank, so a path made only of whitespace is rejected the
		// same way as an empty one.
		if (kd.bos.util.StringUtils.isBlank(path)) {
			Map<String, Object> result = ExceptionUtil
					.setErrorInfo(ResManager.loadKDString("path为空,不存在", "AttachmentAction_0", BOS_WEBACTIONS, new Object[0]));

			dealResult(response, result);

			throw new KDBizException(returnErrorCode);
		}
	}

	/**
	 * 根据水印配置添加水印
	 * 
	 * @param result
	 * @param fileName
	 * @throws IOException
	 */
	private Boolean dealWaterMark(Map<String, Object> result, String fileName, String formNumber) throws IOException {
		// Returns TRUE only when a watermark was added to result. An empty or non-map config,
		// visible set to false, a blank type, type "0", or a failed checkValid all return FALSE
		// and leave result unchanged.
		Object watermark = getWatermark(fileName, formNumber);

		// 获取是否需要水印
		if (!(watermark instanceof Map) || ((Map)watermark).size() <= 0) {
			return Boolean.FALSE;
		}
		Map<String, Object> watermarkMap = (Map)watermark;
		String type = (String)watermarkMap.get("type");
		Boolean hasWaterMark = (boolean)watermarkMap.get("visible") && StringUtils.isNotBlank(type) && !"0".equals(type);
		if (hasWaterMark) {
			log.info("AttachmentAction.preview.watermarkMap : " + SerializationUtils.toJsonString(watermarkMap));

			String text = (String)watermarkMap.get("text");
			String picture = (String)watermarkMap.get("picture");
			InputStream imageInputStream = null;
			try {
				// Type "1" is a text watermark, so the picture is fetched only for other types.
				// The relative picture path is joined to the domain context URL without a doubled
				// slash: a context of "X/" with picture "/p.png" gives "X/p.png".
				if (!"1".equals(type) && StringUtils.isNotBlank(picture)) {
					String domainContextUrl = UrlService.getDomainContextUrl();
					if (domainContextUrl.endsWith("/")) {
						picture = domainContextUrl.substring(0, domainContextUrl.lastIndexOf('/')) + picture;
					} else {
						picture = domainContextUrl + picture;
					}
					try {
						URL url = new URL(picture);
						imageInputStream = url.openConnection().getInputStream();
					} catch (Exception e) {
						// If the picture cannot be opened, the method falls back to a text
						// watermark by forcing type to "1" instead of failing the preview.
						imageInputStream = null;
						// 文字水印的场景
						type = "1";
						log.info("AttachmentAction.preview.获取文件流失败,url : " + picture);
					}
				}

				WatermarkService watermarkService = new WatermarkService();
				// checkValid receives the possibly null image stream, the text and the numeric
				// type. Invalid parameters give no watermark rather than an error.
				if (!watermarkService.checkValid(imageInputStream, text, Integer.parseInt(type))) {//检查源水印参数是否有效
					//有效性检查无效，则返回无水印
					log.info("watermarkService.checkValid.param : " + ("text = " + text + "&type=" + type + "&fileName="
							+ fileName + "&imageInputStream=" + (imageInputStream == null)));
					return Boolean.FALSE;
				}
				log.info("watermarkService.addWaterPreview.param : "
						+ ("text = " + text + "&type=" + type + "&fileName=" + fileName + "&imageInputStream="
								+ (imageInputStream == null)));
				WatermarkParameter parameter = getWatermarkParameter(watermarkMap, type, text, imageInputStream);
				// addWatermark changes the preview result map in place. The image stream is closed
				// in the finally block once it returns, so the parameter's stream is usable only
				// during this call.
				watermarkService.addWatermark(result, fileName, parameter);
			} catch (Exception e) {
				throw e;
			} finally {
				if (imageInputStream != null) {
					imageInputStream.close();
				}
			}
			return hasWaterMark;
		}
		return hasWaterMark;
	}

	private Object getWatermark(String fileName, String formNumber) {
		Object watermark = null;
		// With no form number, a name ending in lowercase ".txt" gets the default text watermark
		// and anything else gets an empty map. With a form number, the service config is used, or
		// the txt default when the config is empty. So "A.TXT" gets no watermark without a form
		// number but does get the default when a form number is given and its config is empty.
		if (StringUtils.isBlank(formNumber)) {// 表单号为空，可能涉及文件为txt文件, 检查后缀是否为txt
			if (fileName != null && fileName.endsWith(".txt")) {
				watermark = getTxtMobileWaterMark(fileName);
			} else {
				Map<String, Object> watermarkMap = new HashMap<String, Object>();
				return watermarkMap;
			}
		} else {
			// 根据表单号获取附件水印配置
			watermark = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttachmentWaterMark",
					new Object[] {formNumber});

			watermark = (watermark instanceof Map) && ((Map)watermark).size() > 0 ? watermark
					: getTxtMobileWaterMark(fileName);
		}
		return watermark;
	}

	private WatermarkParameter getWatermarkParameter(Map<String, Object> watermarkMap, String type, String text,
			InputStream imageInputStream) {
		log.info(watermarkMap.toString());

		WatermarkParameter.Builder builder =
				new WatermarkParameter.Builder(Integer.parseInt(type), text, imageInputStream);

		// fontSize is read only in the "<n>px" form: "16px" gives 16. A blank value or one without
		// "px", such as "16", keeps the default 12.
		String fontSize = (String)watermarkMap.get("fontSize");
		String substring = "12";
		if (StringUtils.isNotBlank(fontSize) && fontSize.endsWith("px")) {
			substring = fontSize.substring(0, fontSize.length() - 2);
		}
		int size = Integer.parseInt(substring);
		// globalAlpha is a percentage, 10 by default, so 10 gives an alpha of 0.10f and 55 gives
		// 0.55f.
		Integer globalAlpha = (Integer)watermarkMap.get("globalAlpha");
		if (globalAlpha == null) {
			globalAlpha = 10;
		}
		float alpha = globalAlpha / 100.00f;
		Color color = Color.BLACK;
		String colorString = (String)watermarkMap.get("color");
		if (StringUtils.isNotBlank(colorString)) {
			// The color string goes to Color.decode, so forms such as "#FF0000" or "0xFF0000" are
			// accepted; when none is set, black is used.
			color = Color.decode(colorString);
		}
		// Rotation is fixed at 10 and position at an empty string. The image stream is set both in
		// the Builder constructor and through setImage.
		return builder.setPosition("").setRotation(10).setSize(size).setAlpha(alpha).setColor(color)
				.setImage(imageInputStream).build();
	}

	/**
	 * txt文件的默认文字水印
	 * 
	 * @param fileName
	 * @return
	 */
	private Map<String, Object> getTxtMobileWaterMark(String fileName) {
		// The name check ignores case. A .txt file gets a visible type "1" watermark whose text is
		// a single space, so if checkValid accepts it, hasWaterMark becomes true and a text
		// preview is served as application/pdf.
		Map<String, Object> watermarkMap = new HashMap<String, Object>();
		if (fileName != null && fileName.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
			watermarkMap.put("type", "1");
			watermarkMap.put("visible", Boolean.TRUE);
			watermarkMap.put("text", " ");
			return watermarkMap;
		}
		return watermarkMap;
	}

	/**
	 * 删除excel在线预览生成的临时文件
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void removeExcelPreview(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Replies with JSON in every case: an error when id is empty, success after removePreview,
		// or an error with the exception's stack trace message if removal throws.
		Map<String, Object> result = new HashMap<String, Object>();
		String id = request.getParameter("id");
		if (StringUtils.isEmpty(id)) {
			result.put(STATUS, ERROR);
			result.put(DESCRIPTION, "the param(id) can not be null!");
		} else {
			try {
				getFileService().removePreview(id);
				result.put(STATUS, SUCCESS);
			} catch (Exception e) {
				result.put(STATUS, ERROR);
				result.put(DESCRIPTION, ExceptionUtils.getExceptionStackTraceMessage(e));
				log.error(e);
			}
		}
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	private String getPathfromDownloadUrl(String url) throws IOException {
		// Takes the text after the "path=" marker in the batch URL, URL-decodes it and passes it
		// through FilePathUtil.dealPath for "attach". For example, "…?path=%2Fa%2Fb.pdf" gives
		// "/a/b.pdf" before dealPath.
		String path = StringUtils.substringAfter(url, "path=");
		path = URLDecoder.decode(path, UTF_8);
		// 路径加密/解密
		return FilePathUtil.dealPath(path, "attach");
	}

	private String getPathFromRequest(HttpServletRequest request) throws IOException {
		if (request.getParameter("path") == null) {
			// 路径不存在
			return null;
		}

		String path = URLDecoder.decode(request.getParameter("path"), UTF_8);

		// 对于js下载的路径, 特殊处理
		if (path.contains("&kdedcba=")) {
			path = path.substring(0, path.lastIndexOf("&kdedcba="));
		}
		if (path.contains("?v=1")) {
			path = path.replace("?v=1", "");
		}

		// 后台对传递参数中的path地址要转换成真实路径
		path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);

		// 处理目录穿越风险

		path = path.replace("../", "");
		path = path.replace("..\\", "");
		return path;
	}

	/**
	 * 下载文件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// sucess becomes TRUE only after the file bytes have been written. Every return and
		// exception still passes through the finally block, which records the operation log with
		// the current flag and name.
		Boolean sucess = Boolean.FALSE;
		String fileName = "";
		try {
			log.info("download-----------------------start-----------------");
			fileName = request.getParameter(FILE_NAME);
			request.setAttribute("permItem", "2NJ5XVVCMBCL");
			// The permission item is placed on the request before the handler is looked up and
			// invoked. The handler's path may be null or blank, and that is checked further down.
			String path = HandleFactory.getHandle(request).handler(request);
			// When no fileName parameter is given, the last path segment is used as the download
			// name.
			if (StringUtils.isBlank(fileName) && path != null) {
				fileName = path.substring(path.lastIndexOf('/') + 1);
			}

			// 下载数量及总量限制
			if(FileReqLimitUtil.checkLimitReq("download",0)) {
				//"{0}过于频繁且次数超过限制，请稍后再试。"
				String tips = String.format(ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。", "AttachUploadLimitPlugin_11", BOS_ATTACHMENT, new Object[] {}),
						ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT, new Object[] {}));
				// checkLimitReq returns true when the download rate or volume limit is reached.
				// The tip is then written as JSON and nothing is read from storage.
				this.writeErrorMessage(response, tips);
				return;
			}

			// 通过表单号和附件id下载
			String type = request.getParameter("type");
			String id = request.getParameter("id");

			// Without a path, a download by attachment type and id is tried when both parameters
			// are present. Otherwise a missing-path error is written.
			if (StringUtils.isBlank(path) && StringUtils.isNotBlank(type) && StringUtils.isNotBlank(id)) {
				downloadFormAtt(id, type, request, response);
				return;
			} else if (StringUtils.isBlank(path)) {
				writeErrorMessage(response,
						ResManager.loadKDString("参数错误：缺少path参数。", "AttachmentAction_17",
								BOS_WEBACTIONS, new Object[0]));
				return;
			}
			// 检验附件是否存在
			if (!getFileService().exists(path)) {
				// The existence check runs before the permission check. Its message goes out
				// through writeResponseResult rather than the JSON writer.
				ActionUtil.writeResponseResult(response, ResManager.loadKDString("附件不存在！",
					"AttachmentAction_13", BOS_WEBACTIONS, new Object[0]));
				return;
			}
			FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),
				request.getParameter("appId"), path, FileTypeEnum.ATTACHMENT, request);
			// The permission extension decides using the form id, app id and resolved path. A
			// denial writes the extension's own message.
			PermissionResult permissionResult = getFilePermissionExtension().checkPermission(filePermissionParam);
			if (!permissionResult.getHasPermission()) {
				writeErrorMessage(response, permissionResult.getMsg());
				return;
			}
			String userAgent = request.getHeader(USER_AGENT);
			response.setCharacterEncoding(UTF_8);
			response.setContentType(APPLICATION_OCTET_STREAM);

			fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(path, fileName);
			// 文件名安全头设置
			fileName = FileSecurityUtil.getSecurityHeader(fileName);
			// URLEncoder encodes a space as '+' and a literal '+' as %2B, so replacing '+' with
			// %20 restores spaces only: "my file+.pdf" becomes "my%20file%2B.pdf". Android agents
			// get the quoted filename= form, fileHeader "1" gets an unquoted filename=, and other
			// clients get the RFC 5987 filename* form.
			if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID)
					|| userAgent.contains(ANDROID))) {
				response.addHeader(CONTENT_DISPOSITION,
						ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
			} else if (checkIsWpsEdit(request)) {// wps编辑时不使用filename*格式
				response.addHeader(CONTENT_DISPOSITION,
						"attachment;filename="+URLEncoder.encode(fileName,UTF_8).replaceAll("\\+", "%20"));
			} else {
				response.addHeader(CONTENT_DISPOSITION,
						ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
			}

			log.info("before-----------------------getFileService().download(path, response, userAgent)-----------------");
			//当前使用浏览器检验此请求是否为分段下载，若为分段下载则走断点续传逻辑。（当前只针对视频文件进行处理）
			String rangeString = request.getHeader("Range");
			// A Range request for a name ending in "mp4" loads the whole file into memory and
			// serves the requested bytes. Every other download is streamed to the response by
			// FileService.
			if (rangeString != null && fileName.endsWith("mp4")) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				getFileService().download(path, stream, userAgent);
				breakpointContinuation(request, response, stream);
			}else {
				getFileService().download(path, response, userAgent);
			}
			
			// 下载成功后修改状态
			sucess = Boolean.TRUE;
		} catch (KDException e) {
			// If AttachExceptionHandler has written the response, nothing more is added. Otherwise
			// a bare {"status":"error"} is written, and a failure while writing it is only logged.
			// Non-KD throwables are logged and rethrown, and the finally block still runs.
			log.error(e);
			if (AttachExceptionHandler.dealException(e, response)) {
				return;
			}
			try {
				Map<String, String> result = new HashMap<String, String>();
				result.put(STATUS, ERROR);
				String jsonResult = SerializationUtils.toJsonString(result);
				ActionUtil.writeResponseResult(response, jsonResult);
			} catch (Exception ignored) {
				log.error(ignored);
			}
		} catch (Throwable e) {
			log.error(e);
			throw e;
		} finally {
			// 作为下载统一入口, 在结束时记录操作日志
			doFileDownloadLog(sucess, request, fileName);
		}
	}

	/**
	 * 记录文件下载操作日志，结果可记录成功或失败
	 * 
	 * @param success
	 *            执行结果是否成功
	 * @param request
	 * @param fileName
	 */
	private void doFileDownloadLog(Boolean success, HttpServletRequest request, String fileName) {
		// 路径写入request的attribute中，需要进行获取
		Object path = request.getAttribute("path");
		// If the name is still blank, for example when the handler threw before a name was set,
		// the last segment of the request's "path" attribute is used instead.
		if (StringUtils.isBlank(fileName) && path instanceof String && StringUtils.isNotBlank(path)) {
			fileName = (String)path;
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		}
		String entityNum = request.getParameter("fId");
		// The log entry is written against the fId parameter as the entity number, and the same
		// file name goes into both the success and the failure descriptions.
		if (success) {
			FileOperationLog.getInstance().createAppLog(entityNum, FileOperationLog.FileOperationEnum.DOWNLOAD_SUCCESS.getOpName(),
					String.format(FileOperationLog.FileOperationEnum.DOWNLOAD_SUCCESS.getOpDescFormat(), fileName));

		} else {
			FileOperationLog.getInstance().createAppLog(entityNum, FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpName(),
					String.format(FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpDescFormat(), fileName));
		}
	}
	/**
	 * 视频断点续传,，返回下载的字节数与完整的字节数
	 * @param servletRequest
	 * @param servletResponse
	 * @param outstream
	 * @throws Exception
	 */
	private void breakpointContinuation(HttpServletRequest servletRequest,HttpServletResponse servletResponse, ByteArrayOutputStream outstream)
			throws Exception {
		// The whole file is in a byte array, so available() on the ByteArrayInputStream equals the
		// full length, and end starts at the last byte index.
		InputStream in=new ByteArrayInputStream(outstream.toByteArray());
		long fileLength = in.available(); // 文件长度
		long start = 0;
		long end = fileLength - 1;
		long contentLength = 0;
		String requestRange = "";
		String contentRange = "bytes ";
		int len = 0;
		BufferedInputStream bis =new BufferedInputStream(in);
		servletResponse.setHeader("Accept-Ranges", "bytes");
		// 客户端请求的下载的文件块的开始字节
		String range = servletRequest.getHeader("Range");

		if (StringUtils.isNotBlank(range)) {
			servletResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206
			// Worked ranges for a 1000-byte file: "bytes=100-" splits to ["100"] because
			// String.split drops trailing empties, giving 100–999 and length 900. "bytes=-200"
			// gives 800–999 and length 200. "bytes=100-199" gives length 100. "bytes=100-5000" is
			// capped at end 999.
			requestRange = range.replaceAll("bytes=", "");
			String[] split = requestRange.split("-");
			if (split.length == 1) {
				// 请求下载的文件块的开始字节
				start = Long.parseLong(split[0].trim());
			} else if (split[0].trim().isEmpty()) {
				// 请求下载文件最后的若干字节
				start = Math.max(0, fileLength - Long.parseLong(split[1].trim()));
			}else {
				// 请求下载的文件块的开始字节
				start = Long.parseLong(split[0].trim());
				long requestEnd = Long.parseLong(split[1].trim());
				end = Math.min(end, requestEnd);
			}
			contentLength = end - start + 1;// 客户端请求的下载的文件块的长度
		}
		// A start past the end, such as "bytes=1200-" on a 1000-byte file, gives a negative length
		// and is rejected with a KDException before any header is set.
		if (contentLength < 0) {
			throw new KDException(new ErrorCode("parameter is illegal", ResManager.loadKDString("参数不合法！", "AttachmentAction_12",
					BOS_WEBACTIONS, new Object[0])));
		}
		// 注意：bytes后面的空格不能掉，必须和格式一样
		contentRange = new StringBuffer(contentRange).append(start).append("-").append(end).append("/")
				.append(fileLength).toString();

		// 重新设置响应头
		servletResponse.setHeader("Content-Length", String.valueOf(contentLength));
		// The Content-Range value follows "bytes start-end/total", for example "bytes
		// 100-199/1000", with a space after "bytes".
		servletResponse.setHeader("Content-Range", contentRange);

		// Skips to the first requested byte. Over an in-memory source the skip covers the full
		// start offset.
		bis.skip(start);
		OutputStream bos =new BufferedOutputStream(servletResponse.getOutputStream());
		try {
			long sumReadLen = 0;
			byte[] bytes = new byte[8192];

			// 如果不是-结束, 需要限制输出
			if (!range.endsWith("-")) {
				// Full 8192-byte blocks are copied while at least one whole block is still wanted,
				// then the remainder is copied. For 20000 bytes that is two blocks of 16384 bytes
				// in total and then 3616 bytes; for 100 bytes the loop does not run and the read
				// takes 100.
				while (sumReadLen <= contentLength - bytes.length) {
					len = bis.read(bytes);
					sumReadLen += len;
					bos.write(bytes, 0, len);
				}

				// When the blocks covered the range exactly, this read asks for zero bytes and
				// writes nothing.
				if (sumReadLen <= contentLength) {
					len = bis.read(bytes, 0, (int) (contentLength - sumReadLen));
					bos.write(bytes, 0, len);
				}

			} else {
				// 如果是-结束, 不限制直接输出直到结束
				while ((len = bis.read(bytes)) != -1) {
					bos.write(bytes, 0, len);
				}
			}

			bos.flush();
		} catch (Exception e) {
			// An exception while writing ends the method quietly. The finally block still closes
			// the source buffer, both input streams and the response output stream.
			return;
		}finally {
			//释放流
			IOUtils.close(outstream,in,bos,bis);
		}
		
	}

	private void downloadFormAtt(String id, String type, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The attachment service returns a map for the type value and id; its "path" and fileName
		// entries drive the download. No Range handling or fileHeader branch applies on this
		// route.
		Map<String, Object> map = (Map<String, Object>)DispatchServiceHelper
				.invokeBOSService(IAttachmentService.class.getSimpleName(), "getAttachmentInfoById", new Object[] {
						AttachmentType.getTypeByValue(type), id});
		String path = map.get("path").toString();
		// 检验附件是否存在
		if (!getFileService().exists(path)) {
			ActionUtil.writeResponseResult(response, ResManager.loadKDString("附件不存在！",
				"AttachmentAction_13", BOS_WEBACTIONS, new Object[0]));
			return;
		}

		String fileName = map.get(FILE_NAME).toString();
		String userAgent = request.getHeader(USER_AGENT);
		response.setCharacterEncoding(UTF_8);
		response.setContentType(APPLICATION_OCTET_STREAM);

		// 文件名安全头设置
		fileName = FileSecurityUtil.getSecurityHeader(fileName);
		// Same header encoding as download: spaces become %20 and Android agents get the quoted
		// form.
		if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID)
				|| userAgent.contains(ANDROID))) {
			response.addHeader(CONTENT_DISPOSITION,
					ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
		} else {
			response.addHeader(CONTENT_DISPOSITION,
					ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
		}
		getFileService().download(path, response, userAgent);

	}

	/**
	 * 批量下载文件
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void downloadAll(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// 下载数量及总量限制
		if(FileReqLimitUtil.checkLimitReq("download",0)) {
			// The batch is refused as a whole when the download limit is reached, before the
			// parameters are read.
			String tips = String.format(ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。",
					"AttachUploadLimitPlugin_11", BOS_ATTACHMENT, new Object[] {}),
					ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT, new Object[] {}));
			writeErrorMessage(response, tips);
			return;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String fId = request.getParameter("fId");
		String appId = request.getParameter("appId");
		String date = dateFormat.format(new Date());
		// Builds the zip name from the form id and today's date in yyyy-MM-dd; see
		// getDoloadAllZipFileName.
		String fileName = getDoloadAllZipFileName(fId, date);
		// The params parameter is JSON of the form {"url": [...]}, where each URL carries its
		// storage path after "path=".
		Map<String, List<String>> params = SerializationUtils.fromJsonString(request.getParameter("params"), HashMap.class);
		List<String> urls = params.get("url");
		List<BatchDownloadRequest.File> fileList = new ArrayList<BatchDownloadRequest.File>(urls.size());

		// 检测当前用户是否具备下载权限
		boolean hasRight = FilePremissionUtil.tryGetHasRightValue(request);
		if (!hasRight) {
			Map<String, Object> param = new HashMap<>();
			param.put("permItem", "2NJ5XVVCMBCL");
			param.put("appId", appId);
			param.put("entityNum", fId);
			List<Map<String, Object>> refEntityList = new ArrayList<>();
			refEntityList.add(param);
			Boolean hasPermission = FilePremissionUtil.hasEntityPermission(refEntityList);
			if (!hasPermission) {
				writeErrorMessage(response, FilePremissionUtil.genNoPermissionTips(fId, "2NJ5XVVCMBCL"));
				return;
			}
		}

		for (int i = 0; i < urls.size(); i++) {
			String url = urls.get(i);
			String path = "";
			try {
				// A KDException while decoding a URL ends the request if the handler wrote the
				// response. Otherwise path stays "" and the entry still goes through the
				// permission check.
				path = getPathfromDownloadUrl(url);
			} catch (KDException e) {
				log.error(e);
				if (AttachExceptionHandler.dealException(e, response)) {
					return;
				}
			}

			// 逐个校验下载权限
			FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),
				request.getParameter("appId"), path, FileTypeEnum.ATTACHMENT, request);
			PermissionResult permissionResult = getFilePermissionExtension().checkPermission(filePermissionParam);
			// Entries that fail the check are left out of the zip without any message, so the
			// archive can hold fewer files than requested, or none.
			if (permissionResult.getHasPermission()) {
				// 验权成功才加入下载列表
				String subFile = path.substring(path.lastIndexOf('/') + 1);
				subFile = FileActionExtensionFactory.getFileActionExtension().getFileName(path, subFile);
				BatchDownloadRequest.File file = new BatchDownloadRequest.File(subFile, path);
				fileList.add(file);
			}
		}

		BatchDownloadRequest.File[] files = fileList.toArray(new BatchDownloadRequest.File[fileList.size()]);
		String userAgent = request.getHeader(USER_AGENT);
		fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
		BatchDownloadRequest batchDownloadRequest = new BatchDownloadRequest(fileName);
		batchDownloadRequest.setFiles(files);

		response.setCharacterEncoding(UTF_8);
		response.setContentType(APPLICATION_OCTET_STREAM);

		// 文件名安全头设置
		fileName = FileSecurityUtil.getSecurityHeader(fileName);
		if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID)
				|| userAgent.contains(ANDROID))) {
			response.addHeader(CONTENT_DISPOSITION,
					ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
		} else {
			response.addHeader(CONTENT_DISPOSITION,
					ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
		}
		// FileService writes the zip of the collected files to the response under the adjusted
		// name.
		getFileService().batchDownload(batchDownloadRequest, response, userAgent);
	}

	// 获取批量下载zip包默认名称
	private String getDoloadAllZipFileName(String fId, String date) {
		// 默认情况(无法拿到本地化的名称或为空时)
		String fileName = String.format(ResManager.loadKDString("全部附件_%s.zip", "AttachmentAction_4",
				BOS_ATTACHMENT, new Object[0]), date);
		// Without an fId the name is the localized default with the date. With one it is
		// "<fId>_<date>.zip", or "<caption>_<date>.zip" when the form config is cached. A lookup
		// exception is logged and the fId form is kept.
		if (StringUtils.isBlank(fId)) {
			return fileName;
		}

		// 尝试从缓存获取
		fileName = fId + "_" + date + ".zip";
		LocaleString displayName = null;
		FormConfig formConfig = null;
		try {
			// 从缓存获取单据配置
			formConfig = FormMetadataCache.getFormConfig(fId);
			if (formConfig != null) {
				// 本地化名称
				displayName = formConfig.getCaption();
				fileName = displayName.toString() + "_" + date + ".zip";
			}
		} catch (Exception e) {
			log.error(e);
		}
		return fileName;
	}

	/**
	 * 上传文件
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// tempstorage "true" sends the upload to the temporary file cache. Otherwise the multipart
		// item is permission-checked, given a generated random path unless uploads carry their own
		// URL, and stored through upload0.
		boolean isTempStorage = Boolean.parseBoolean(request.getParameter("tempstorage"));// 是否需要走临时文件存储逻辑
		if (isTempStorage) {//临时文件存储
			this.uploadFile(request, response); 
		} else {
			FileItem fileItem = FileItemParser.parseHttpRequest(request);
			// 验证权限
			if (!FilePremissionUtil.checkUploadPermission(request, response, fileItem.getAppId(), fileItem.getFId(),
					"2NJ5SR4NUEJ="))
				return;
			// 根据租户备份配置创建路径，并设置路径
			if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
				fileItem.setPath(FileUploadUrlUtil.getAttachmentRandomUrl(fileItem.getFileName()));
			}
			upload0(fileItem, request, response);
		}
	}

	/**
	 * 
	 * @Description 临时文件上传
	 * @param request
	 * @param response
	 */
	public void uploadFile(HttpServletRequest request, HttpServletResponse response) {
		try {
			log.info("kd.bos.web.actions.AttachmentAction.uploadFile start ---- ");
			String contentType = request.getContentType();
			// Default temp-file lifetime in seconds: 2*60*60 = 7200, that is two hours.
			int timeout = 2 * 60 * 60;
			String type = request.getParameter("type");
			log.info("kd.bos.web.actions.AttachmentAction.uploadFile type ---- " + type);
			// The mobile branch receives a JSON array of files that already sit at download URLs.
			// It checks upload permission once for the whole batch, then fetches, checks and
			// caches each file in turn.
			if ("mobile".equals(type)) {// 移动端处理逻辑
				if (!FilePremissionUtil.checkUploadPermission(request, response, request.getParameter("appId"),
						request.getParameter("fId"), "2NJ5SR4NUEJ="))
					return;
				String files = request.getParameter("files");
				List<Object> jsonArray = JSON.parseArray(files);
				log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- files" + files);
				List<Map<String, Object>> listMaps = new ArrayList<Map<String, Object>>();
				List<FileRecord> recordList = new ArrayList<FileRecord>(10);
				List<FilePermissionParam> permissionParamList = new ArrayList<FilePermissionParam>(10);
				for (Object object : jsonArray) {
					JSONObject jsonObject = (JSONObject)object;
					String downloadUrl = (String)jsonObject.get("downloadUrl");
					String tempFileId = "";
					log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- downloadUrl " + downloadUrl);
					String fileName = (String)jsonObject.get(FILE_NAME);
					String urlLower = downloadUrl.toLowerCase(Locale.ENGLISH);
					if (!urlLower.startsWith("https") && urlLower.startsWith("http")) {
						String right = downloadUrl.substring(4);
						downloadUrl = "https" + right;
					}
					// The first URL not accepted by AttachmentUtil.isAllowedUrl writes an error
					// and ends the whole batch.
					if (!AttachmentUtil.isAllowedUrl(downloadUrl)) {// 只从本系统或配置的地址获取文件
						this.writeErrorMessage(response, String.format(ResManager.loadKDString("不允许从该地址获取文件：%s。",
								"AttachmentAction_19", BOS_WEBACTIONS, new Object[0]), downloadUrl));
						return;
					}
					try (InputStream in = this.getInputStreamByUrl(downloadUrl);
							BufferedInputStream buffInputStream = new BufferedInputStream(in);) {
						log.info("uploadFile InputStream.available() " + buffInputStream.available());
						String speSymbol = null;
						// Requests whose content type contains "WebCtrlWebOffice" skip the name
						// check. For others, checkSpeSymbol has already written the "no extension"
						// error when the name lacks a dot, so that case just returns.
						if (contentType != null && !contentType.contains("WebCtrlWebOffice")) {
							speSymbol = checkSpeSymbol(fileName, response);// 文件类型检测
							if (!fileName.contains(".")) {// 无后缀名的错误信息已输出
								return;
							}
						}
						if (StringUtils.isNotBlank(speSymbol)) {// 文件类型校验失败
							this.writeErrorMessage(response,  // 文件名不能包含下列任何字符：{0}。
									String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15",
											BOS_WEBACTIONS, new Object[0]), speSymbol));
							return;
						}
						if (this.isForbidUpload(request, response, fileName, buffInputStream)) {// 如果该文件不支持上传，直接返回
							return;
						}
						// The buffered stream's available() is used as the file size for both the
						// maximum-size check and the rate limit.
						if (!this.checkMaxSize(response, buffInputStream.available())) {// 最大值检查
							return;
						}
						// 上传数量及总量限制
						if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
							// "{0}过于频繁且次数超过限制，请稍后再试。"
							String tips = String.format(ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。",
									"AttachUploadLimitPlugin_11", BOS_ATTACHMENT, new Object[] {}),
									ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", BOS_ATTACHMENT, new Object[] {}));
							this.writeErrorMessage(response, tips);
							return;
						}
						// 存储
						TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
						log.info("before cache.saveAsUrl InputStream.available() " + buffInputStream.available());
						// 文件名以timeouttest开头时按文件名中的分钟数设置超时时间
						if (fileName.toLowerCase(Locale.ENGLISH).startsWith("timeouttest")) {
							String tempTime = fileName.substring("timeouttest".length());
							tempTime = tempTime.contains(".") ? tempTime.substring(0, tempTime.lastIndexOf('.')) : tempTime;
							if (tempTime.matches("\\d{1,6}")) {// 不是分钟数时按默认超时时间
								timeout = Integer.parseInt(tempTime) * 60; // 分钟换算成秒
							}
						}
						// 文件安全水印处理
						InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
						String tempUrl = cache.saveAsUrl(fileName, finalInputStream, timeout);
						// 获取临时文件id
						String[] split = tempUrl.split("id=");
						if (split.length >= 2) {
							tempFileId = split[1];
						}
						// The cache URL is encrypted before it is prefixed with the client context
						// path. The response, the file record and the permission parameter all use
						// this final form.
						tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
						// 组装访问路径
						String address = RequestContext.get().getClientFullContextPath();
						if (!address.endsWith("/")) {
							address = address + "/";
						}
						tempUrl = address + tempUrl;

						Map<String, Object> maps = new HashMap<>();
						maps.put("downloadUrl", tempUrl);
						maps.put("fileExt", jsonObject.get("fileExt"));
						maps.put("fileId", jsonObject.get("fileId"));
						maps.put(FILE_NAME, fileName);
						maps.put("fileSize", jsonObject.get("fileSize"));
						maps.put("fileTime", jsonObject.get("fileTime"));
						Object localId = jsonObject.get("localId");
						if (localId != null) {
							// Stores the client's localId under the temp file id for two hours and
							// echoes it back to the client.
							redisCache.put(LOCAL_ID_KEY + tempFileId, (String)localId, 60 * 60 * 2);
							maps.put("localId", localId);
						}
						listMaps.add(maps);
						FileRecord fileRecord = new FileRecord();
						fileRecord.setUrl(tempUrl);
						fileRecord.setType("1");
						fileRecord.setUserId(RequestContext.get().getCurrUserId());
						fileRecord.setCreateTime(new Date());
						recordList.add(fileRecord);
						FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),
								request.getParameter("appId"), tempUrl, FileTypeEnum.TEMPFILE, request);
						permissionParamList.add(filePermissionParam);
					}
				}
				// 记录文件上传记录
				FileRecordUtil.doLog(recordList);
				getFilePermissionExtension().dealPermissionParam(permissionParamList);
				writeTempUrls(response, listMaps);
			} else {
				// The multipart branch checks in this order: file name, forbidden type, size, rate
				// limit, and then upload permission. Permission is checked here only after the
				// content checks, unlike in the mobile branch.
				FileItem fileItem = FileItemParser.parseHttpRequest(request);
				try {
					InputStream inputStream = fileItem.getInputStream();
					BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);
					log.info("uploadFile InputStream.available() " + buffInputStream.available());
					String fileName = fileItem.getFileName();
					log.info("kd.bos.web.actions.AttachmentAction.uploadFile fileName ---- " + fileName);
					String speSymbol = null;
					if (contentType != null && !contentType.contains("WebCtrlWebOffice")) {// office控件
						speSymbol = checkSpeSymbol(fileName, response);// 文件类型检测
						if (!fileName.contains(".")) {// 无后缀名的错误信息已输出
							return;
						}
					}
					if (StringUtils.isNotBlank(speSymbol)) {// 文件类型校验失败
						this.writeErrorMessage(response,  // 文件名不能包含下列任何字符：{0}。
								String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15",
										BOS_WEBACTIONS, new Object[0]), speSymbol));
						return;
					}
					if (this.isForbidUpload(request, response, fileName, buffInputStream)) {// 如果该文件不支持上传，直接返回
						return;
					}
					if (!this.checkMaxSize(response, buffInputStream.available())) {// 最大值检查
						return;
					}
					// 上传数量及总量限制（如果限制则进行记录）
					if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
						//"{0}过于频繁且次数超过限制，请稍后再试。"
						String tips = String.format(ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。",
								"AttachUploadLimitPlugin_11", BOS_ATTACHMENT, new Object[] {}),
								ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", BOS_ATTACHMENT, new Object[] {}));
						this.writeErrorMessage(response, tips);
						return;
					}
					if (!FilePremissionUtil.checkUploadPermission(request, response, fileItem.getAppId(),
							fileItem.getFId(), "2NJ5SR4NUEJ="))
						return;
					// 存储
					TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					log.info("before cache.saveAsUrl InputStream.available() " + buffInputStream.available());
					log.info("TempFileExtension.impl.classname is "
							+ System.getProperty("TempFileExtension.impl.classname", ""));
					log.info("check.file.security is " + System.getProperty("check.file.security", "false"));
					InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
					String tempUrl = cache.saveAsUrl(fileItem.getFileName(), finalInputStream, timeout);
					// Only the "mobilelocal" type, taken from the request or from the file item,
					// gets an encrypted URL; other temp URLs are returned unencrypted.
					if ("mobilelocal".equals(type) || "mobilelocal".equals(fileItem.getType())) {// 需要加密
						tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
					}
					// 组装访问路径
					String address = RequestContext.get().getClientFullContextPath();
					if (!address.endsWith("/")) {
						address = address + "/";
					}
					tempUrl = address + tempUrl;
					FileRecord fileRecord = new FileRecord();
					fileRecord.setUrl(tempUrl);
					fileRecord.setType("1");
					fileRecord.setUserId(RequestContext.get().getCurrUserId());
					fileRecord.setCreateTime(new Date());
					FileRecordUtil.doLog(Collections.singletonList(fileRecord));
					FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(),
							fileItem.getAppId(), tempUrl, FileTypeEnum.TEMPFILE, request);
					getFilePermissionExtension()
							.dealPermissionParam(Collections.singletonList(filePermissionParam));
					writeTempUrl(response, tempUrl);
				} catch (Exception e) {
					throw e;
				} finally {
					// The parsed item is closed after the response is written or after an
					// exception, before the outer handler sees the exception.
					fileItem.close();
				}
			}
		} catch (Exception e) {
			// If AttachExceptionHandler has not written the response for a KDException, or the
			// exception is of another type, a generic "upload failed" JSON error is written. A
			// failure to write that error is only logged.
			try {
				log.error(e);
				if (e instanceof KDException) {
					if (AttachExceptionHandler.dealException((KDException)e, response)) {
						return;
					}
				}
				Map<String, String> result = new HashMap<>();
				result.put(STATUS, ERROR);
				String msg = ResManager.loadKDString("文件上传失败，请查日志分析。", "AttachmentAction_8",
						BOS_WEBACTIONS, new Object[0]);
				result.put(DESCRIPTION, msg);
				String jsonResult = SerializationUtils.toJsonString(result);
				ActionUtil.writeResponseJson(response, jsonResult);
			} catch (IOException e1) {
				log.error(e1);
			}
		}
	}

	
	/**
	 * 获取最大允许上传文件值
	 * @return
	 */
	public static long getMaxSize() {
		 // maxuploadsize is given in megabytes. A missing value or "0" uses the service limit.
		 // Otherwise the smaller of the two applies: "50" gives 50*1024*1024 = 52,428,800 bytes,
		 // capped at FileService.maxUploadSize().
		 Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[] {
		        "maxuploadsize"});  // 获取最大上传大小(MB) maxuploadsize
		 
		if (sizeMb == null || "0".equals(sizeMb.toString())) {
			return getFileService().maxUploadSize();
		} else {
			long size = Long.parseLong(String.valueOf(sizeMb));
			return Math.min(size * 1024L * 1024L, getFileService().maxUploadSize());
		}
	}

/**
 * 判断当前是否wps编辑
 * @param request
 * @return
 */
	private boolean checkIsWpsEdit(HttpServletRequest request) {
		// The fileHeader request parameter equal to "1" marks the request as WpsPreviewHandle
		// editing. download then sends an unquoted filename= header instead of filename*.
		String fileHeader = request.getParameter("fileHeader");
		return StringUtils.equals("1",fileHeader);
	}
	/** 判断文件大小是否超出限制 */
	private boolean checkMaxSize(HttpServletResponse response, long size) throws IOException {
		long maxSize = getMaxSize();
		// Writes the over-limit error itself and returns false, so callers only need to return.
		if (size > maxSize) {
			writeOverMaxSize(response, size, maxSize);
			return false;
		}
		return true;
	}

	private void writeOverMaxSize(HttpServletResponse response, long size, long maxSize) throws IOException {
		Map<String, Object> result = new HashMap<>();
		result.put(STATUS, ERROR);

		// Both sizes go into the localized message as raw byte counts.
		String msg = String.format(
				ResManager.loadKDString("附件大小(%1$s)超过最大值(%2$s)限制", "AttachmentAction_5", BOS_ATTACHMENT,
						new Object[0]),
				size, maxSize);
		result.put(DESCRIPTION, msg);
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	private void writeTempUrl(HttpServletResponse response, String url) throws IOException {
		// Success reply for the multipart temp upload: {"url": tempUrl, "status": "success"}.
		Map<String, Object> result = new HashMap<>();
		try {
			result.put("url", url);
			result.put(STATUS, SUCCESS);
		} catch (Exception e) {
			result.put(STATUS, ERROR);

			StringWriter sw = new StringWriter();
			new PrintWriter(sw);
			String msg = sw.toString();
			result.put(DESCRIPTION, msg);

			log.error(e);
		}
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	private void writeTempUrls(HttpServletResponse response, List<Map<String, Object>> listMaps) throws IOException {
		// Success reply for the mobile batch: the per-file maps go under "files" with status
		// success.
		Map<String, Object> result = new HashMap<>();
		try {
			result.put("files", listMaps);
			result.put(STATUS, SUCCESS);
		} catch (Exception e) {
			result.put(STATUS, ERROR);

			StringWriter sw = new StringWriter();
			new PrintWriter(sw);
			String msg = sw.toString();
			result.put(DESCRIPTION, msg);

			log.error(e);
		}
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	/**
	 * 上传流
	 * 
	 * @param fileName
	 * @param path
	 * @param in
	 * @param servletResponse
	 */
	public void upload2(String fileName, String path, InputStream in, HttpServletResponse servletResponse) {
		// Stores a stream under a caller-supplied name and path with no servlet request. upload0
		// therefore uses an empty type whitelist and skips registering permission parameters;
		// failures become a generic JSON error.
		try {
			FileItem fileItem = new FileItem(fileName, path, in);
			upload0(fileItem, null, servletResponse);
		} catch (Exception e) {
			try {
				log.error(e);
				Map<String, String> result = new HashMap<String, String>();
				result.put(STATUS, ERROR);
				String msg = ResManager.loadKDString("文件上传失败，请查日志分析。", "AttachmentAction_8",
						BOS_WEBACTIONS, new Object[0]);
				result.put(DESCRIPTION, msg);
				String jsonResult = SerializationUtils.toJsonString(result);
				ActionUtil.writeResponseJson(servletResponse, jsonResult);
			} catch (IOException e1) {
				log.error(e1);
			}
		}
	}

	/** 生成新的文件路径 */
	private String getNewFilePath(String oldPath, String fileName) {
		String selfPath = oldPath;
		boolean encrptyPath =
				Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
						.getSimpleName(), "isEncrptyPath", new Object[0])));
		// A path without "/" (or null) is replaced by a generated one. When the attachment service
		// reports path encryption, a fresh path is generated regardless: "/t/a/x.pdf" is kept with
		// encryption off, while "x.pdf" gets a new path either way.
		if (oldPath == null || !oldPath.contains("/")) {
			selfPath = generateAttPath(fileName);
		}
		if (!encrptyPath) {
			return selfPath;
		}
		return generateAttPath(fileName);
	}

	/**
	 * generate the attachment path
	 * 
	 * @param fileName
	 * @return
	 */
	private String generateAttPath(String fileName) {
		// The attachment.rootpath property is normalised to a leading slash and no trailing slash:
		// "data/" becomes "/data", and the default "/" becomes an empty prefix.
		String rootPath = System.getProperty("attachment.rootpath", "/");
		if (!rootPath.startsWith("/")) {
			rootPath = "/" + rootPath;
		}
		if (rootPath.endsWith("/")) {
			rootPath = rootPath.substring(0, rootPath.length() - 1);
		}
		// 生成uuid
		String uuid = UUID.randomUUID().toString().replace("-", "");
		RequestContext rc = RequestContext.get();
		return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid, fileName);
	}

	/**
	 * 上传
	 * 
	 * @param request
	 * @param response
	 * @param fileItem
	 * @throws IOException
	 */
	private void upload0(FileItem fileItem, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Checks run before any storage: extension and special characters, rate limit, forbidden
		// type, then size. Each failure writes its own JSON error and returns.
		Map<String, Object> result = new HashMap<>();
		String fileName = fileItem.getFileName();
		// 文件类型检测
		String speSymbol = checkSpeSymbol(fileName, response);
		if (!fileName.contains(".")) {// 无后缀名的错误信息已输出
			return;
		}
		if (StringUtils.isNotBlank(speSymbol)) {// 文件类型校验失败
			writeErrorMessage(response,  // 文件名不能包含下列任何字符：{0}。
					String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15",
							BOS_WEBACTIONS, new Object[0]), speSymbol));
			return;
		}

		String fId = fileItem.getFId();
		String appId = fileItem.getAppId();
		try (InputStream inputStream = fileItem.getInputStream();
				BufferedInputStream buffInputStream = new BufferedInputStream(inputStream)) {
			log.info("upload0 InputStream.available() " + buffInputStream.available());
			// 上传数量及总量限制
			if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
				//"{0}过于频繁且次数超过限制，请稍后再试。"
				String tips = String.format(ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。",
						"AttachUploadLimitPlugin_11", BOS_ATTACHMENT, new Object[] {}),
						ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9",BOS_ATTACHMENT, new Object[] {}));
				this.writeErrorMessage(response, tips);
				return;
			}
			// 如果该文件不支持上传，直接返回
			if (this.isForbidUpload(request, response, fileName, buffInputStream)) {
				return;
			}
			// 最大值检查
			if (!this.checkMaxSize(response, buffInputStream.available())) {
				return;
			}
			try {
				String path = this.getNewFilePath(fileItem.getPath(), fileItem.getFileName());
				try {
					// A KDException from dealPath ends the upload if the handler wrote the
					// response. Otherwise the undealt path is used.
					path = FilePathUtil.dealPath(path, "attach");
				} catch (KDException e) {
					if (AttachExceptionHandler.dealException(e, response)) {
						return;
					}
				}

				// 文件安全水印处理
				InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
				fileItem = new FileItem(fileItem.getFileName(), path, finalInputStream);
				// '+' in the storage path becomes '_': "/a/b+c.pdf" is stored as "/a/b_c.pdf". The
				// item is rebuilt around the same watermarked stream and keeps its original file
				// name.
				if (path.contains("+")) {
					path = path.replace('+', '_');
					fileItem = new FileItem(fileItem.getFileName(), path, finalInputStream);
				}

				log.info("before FileService.upload InputStream.available() " + finalInputStream.available());
				log.info("fileservice.ext.impl.classname is " + System.getProperty("fileservice.ext.impl.classname"));
				log.info("check.file.security is " + System.getProperty("check.file.security", "false"));
				String url = getFileService().upload(fileItem);
				result.put("url", url);
				result.put(STATUS, SUCCESS);

				// 记录文件上传事件
				FileRecord fileRecord = new FileRecord();
				fileRecord.setUrl(url);
				fileRecord.setType("1");  
				fileRecord.setUserId(RequestContext.get().getCurrUserId());  
				fileRecord.setCreateTime(new Date());  
				FileRecordUtil.doLog(Collections.singletonList(fileRecord));
				// 待插件注册时处理事件
				if (request != null) {
					FilePermissionParam filePermissionParam = new FilePermissionParam(fId,
						appId, url, FileTypeEnum.ATTACHMENT, request);
					getFilePermissionExtension().dealPermissionParam(Collections.singletonList(filePermissionParam));
				}
			} catch (Exception e) {
				if (e instanceof KDException) {
					if (AttachExceptionHandler.dealException((KDException)e, response)) {
						return;
					}
				}
				// The failure reply carries only the exception message as its description; the
				// full exception goes to the log.
				result.put(STATUS, ERROR);

				StringWriter sw = new StringWriter();
				try (PrintWriter pw = new PrintWriter(sw)) {
					pw.print(e.getMessage());
					String msg = sw.toString();
					log.error("description:" + msg);
					result.put(DESCRIPTION, msg);
					log.error(e);
				} catch (Throwable ex) {
					throw ex;
				}
			} finally {
				// Closes the rebuilt item, which wraps the watermarked stream. The
				// try-with-resources above then closes the original input and buffer.
				fileItem.close();
			}
			String jsonResult = SerializationUtils.toJsonString(result);
			// The JSON result, success or error, is written once both inner blocks finish, except
			// when a handled KDException has already written the response.
			ActionUtil.writeResponseJson(response, jsonResult);
		} catch (Throwable ex) {
			throw ex;
		}
	}

	/**
	 * 删除附件
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> result = new HashMap<>();
		try {
			// The delete permission item is set before the handler resolves the path. The mapping
			// record is removed only after FileService.delete returns without throwing.
			request.setAttribute("permItem", "2NJ5YJOIS+MJ");
			String path = HandleFactory.getHandle(request).handler(request);
			getFileService().delete(path);
			BillFileMappingWriter.removeMappingRecord(path, "attach");
			result.put(STATUS, SUCCESS);
		} catch (Exception e) {
			log.error(e);
			if (e instanceof KDException) {
				if (AttachExceptionHandler.dealException((KDException)e, response)) {
					return;
				}
			}
			result.put(STATUS, ERROR);

			StringWriter sw = new StringWriter();
			new PrintWriter(sw);
			String msg = sw.toString();
			result.put(DESCRIPTION, msg);

		}
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	/**
	 * 处理当出现异常时，输出信息
	 * 
	 * @param response
	 * @param result
	 * @throws IOException
	 */
	private void dealResult(HttpServletResponse response, Map<String, Object> result) throws IOException {
		// Serialises the error map and writes it as the JSON response for the preview helpers that
		// stop with the sentinel.
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	/**
	 * 处理预览的结果
	 * 
	 * @param response
	 * @param result
	 * @throws IOException
	 */
	private void dealPreviewResult(HttpServletResponse response, Map<String, Object> result, String previewType)
			throws IOException {
		// 文件预览的结果要返回文件本身，除非预览不支持才返回状态描述

		String status = (String)result.get(PreviewParams.STATUS.getEnumName());
		// The preview status picks the output. A YJZ error gives status and description as JSON.
		// ERROR or XLSX_SUCCESS writes the RESULT submap as JSON. PDF_SUCCESS or NOT_NEED_CHANGE
		// streams RESULT. URL writes {"url", status success}. Otherwise the preview type "2"
		// writes the whole map, and any remaining status writes nothing.
		Map<String, Object> mapResult = new HashMap<>();
		InputStream in = null;
		boolean yzjPreview = "1".equals(previewType);
		boolean wpsPreview = "2".equals(previewType);
		// 云之家
		if (yzjPreview && PreviewParams.ERROR.getEnumName().equals(status)) {
			mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
			mapResult.put(PreviewParams.DESCRIPTION.getEnumName(), result.get(PreviewParams.DESCRIPTION.getEnumName()));
			String jsonResult = SerializationUtils.toJsonString(mapResult);
			JsonUtil.writeResponseJson(response, jsonResult);

		} else if (PreviewParams.ERROR.getEnumName().equals(status)
				|| PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {

			// 不支持预览,或者excel预览结果表结构和数据
			mapResult = (Map<String, Object>)result.get(PreviewParams.RESULT.getEnumName());
			String jsonResult = SerializationUtils.toJsonString(mapResult);
			JsonUtil.writeResponseJson(response, jsonResult);

		} else if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status)
				|| PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {

			// 成功转为pdf,预览
			in = (InputStream)result.get(PreviewParams.RESULT.getEnumName());
			JsonUtil.writeResponseStream(response, in);
		} else if (PreviewParams.URL.getEnumName().equals(status)) {

			// 返回预览url地址，而不是字符流
			mapResult.put("url", result.get(PreviewParams.RESULT.getEnumName()));
			mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
			String jsonResult = SerializationUtils.toJsonString(mapResult);
			JsonUtil.writeResponseJson(response, jsonResult);
		} else if (wpsPreview) {
		    mapResult.putAll(result);
		    String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
		}
	}

	/**
	 * 从缓存中获取文件
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	private Map<String, Object> getFileInfoFromCache(String path) throws IOException {

		// Parses the query after the last '?': "…?configKey=k&id=9" gives configKey "k" and id
		// "9". A path without '?' is parsed whole, since lastIndexOf gives -1 and the substring
		// starts at 0.
		String param_path = path.substring(path.lastIndexOf('?') + 1, path.length());
		String[] params = param_path.split("&");
		HashMap<String, String> map = Maps.newHashMapWithExpectedSize(params.length);
		HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(2);
		for (String param : params) {
			String[] parameters = param.split("=");
			// parameters[0]:参数名；parameters[1]:参数值
			map.put(parameters[0], parameters[1]);
		}
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// Cache reads need the TempFileCacheDownloadable interface, so a cache without it becomes
		// an error entry rather than an exception.
		if (!(cache instanceof TempFileCacheDownloadable)) {
			result.put(ERROR, cache.getClass().getName() + " must implements "
					+ TempFileCacheDownloadable.class.getName());
			return result;
		}
		TempFileCacheDownloadable downloader = (TempFileCacheDownloadable)cache;
		String configKey = map.get("configKey");
		String id = map.get("id");
		if (StringUtils.isEmpty(configKey) || StringUtils.isEmpty(id)) {
			result.put(ERROR,
					ResManager.loadKDString("请求路径中configKey或id不存在,访问临时文件缓存失败", "AttachmentAction_9",
							BOS_WEBACTIONS, new Object[0]));
			return result;
		} else {

			// A null content means the entry has expired or was never stored. On success the
			// caller receives the open stream under "in" and must close it.
			TempFileCacheDownloadable.Content content = downloader.get(configKey, id);
			if (content == null) {
				result.put(ERROR,
						ResManager.loadKDString("从临时文件缓存中获取文件失败,缓存文件可能失效,请重新上传",
								"AttachmentAction_10", BOS_WEBACTIONS, new Object[0]));
				return result;
			} else {
				result.put(FILE_NAME, content.getFilename());
				result.put("in", content.getInputStream());
				return result;
			}
		}
	}

	private boolean isForbidUpload(HttpServletRequest request, HttpServletResponse response, String fileName,
			BufferedInputStream buffInputStream) throws IOException {
		// Returns true when the file is blocked, after the error has already been written. The
		// whitelist from the request header is passed to FileChecker as extra allowed types.
		List<String> controlWhiteTypeList = tryGetControlWhiteTypeList(request);
		FileCheckResult fileCheckResult =
				FileChecker.isForbidUpload(buffInputStream, controlWhiteTypeList, fileName, false);
		if (!fileCheckResult.isCheckReuslt()) {
			writeForbidUploadErrorMessage(response, fileCheckResult);
		}
		return !fileCheckResult.isCheckReuslt();
	}

	private void writeForbidUploadErrorMessage(HttpServletResponse response, FileCheckResult fileCheckResult) {
		Map<String, String> result = new HashMap<>();
		result.put(STATUS, ERROR);

		String msg = fileCheckResult.getErrorMsg();
		if (StringUtils.isBlank(msg)) {
			String fileName = fileCheckResult.getRealFileName();
			// Without a checker message, the reported type is the text after the last dot of the
			// real file name: "a.exe" reports "exe".
			String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
			//不允许上传该文件类型：%s。
			msg = String.format(ResManager.loadKDString("不允许上传该文件类型：%s。", "AttachmentAction_14",
					BOS_WEBACTIONS, new Object[0]), fileExt);
		}
		result.put(DESCRIPTION, msg);
		try {
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
		} catch (IOException e) {
			log.error(e);
		}

	}
	
	private List<String> tryGetControlWhiteTypeList(HttpServletRequest request) {
		// The "awet" header is AES-decrypted into a comma list with the dots removed: ".pdf,.ofd"
		// gives ["pdf", "ofd"]. A missing request or a failed decryption gives an empty list.
		String awet = request == null ? null : request.getHeader("awet");
		List<String> controlWhiteTypeList = new ArrayList<>(10);
		try {
			awet = EncryptUtil.aesDecrypt(awet);
			if (StringUtils.isNotBlank(awet)) {
				String[] controlWhiteTypeArray = awet.split(",");
				for (String controlWhiteType : controlWhiteTypeArray) {
					controlWhiteTypeList.add(controlWhiteType.replace(".", ""));
				}
			}
			log.error("tryGetControlWhiteTypeList result is " + SerializationUtils.toJsonString(controlWhiteTypeList));
			return controlWhiteTypeList;
		} catch (Exception e) {
			log.error("tryGetControlWhiteTypeList --- failed to decrypt , source awet is " + awet);
			return controlWhiteTypeList;
		}
	}

	/**
	 * 检查文件名中的特殊字符，文件无后缀名时输出错误信息
	 * 
	 * @return
	 */
	public static String checkSpeSymbol(String fileFullName, HttpServletResponse response) {
		log.info("kd.bos.web.actions.AttachmentAction.checkSpeSymbol fileName ---- " + fileFullName);
		// For a name without a dot, the "no extension" error is written here, yet the helper's
		// special-character result is still returned. Callers test the dot themselves so the
		// response is not written twice.
		if (!fileFullName.contains(".")) {// 文件无后缀名
			try {
				writeErrorMessage(response,  // "{0}文件无后缀名，不支持上传。"
						String.format(ResManager.loadKDString("%s文件无后缀名，不支持上传。", "AttachmentAction_15",
								BOS_ATTACHMENT, new Object[0]), fileFullName));
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}

		return AttachmentServiceHelper.checkSpeSymbol(fileFullName);
	}

	/**
	 * 
	 * @Description write error message
	 * @param response
	 * @param errorMessage
	 * @throws IOException
	 */
	public static void writeErrorMessage(HttpServletResponse response, String errorMessage) throws IOException {
		// Shared JSON error shape {"status": "error", "description": message}, used by the upload,
		// download and limit checks.
		Map<String, String> result = new HashMap<>();
		result.put(STATUS, ERROR);
		result.put(DESCRIPTION, errorMessage);
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}
	/**
	 * 判断客户端是否是IE
	 * @param request
	 * @return
	 */
	public boolean isIEBrowser(HttpServletRequest request) {
		// Plain substring matching on the "User-Agent" header, so Edge agents count as IE here
		// too.
		String userAgent = request.getHeader("User-Agent");
        for (String signal : IEBrowserSignals) {
            if (userAgent.contains(signal)) return true;
        }
        return false;
	}
	

	/**
	 * Builds a new OperationContext and binds it to the current thread, replacing any context
	 * already set there.
	 */
	private void setOperationContext(String appId, String formId, String formname, String method, String opKey) {
		OperationContext oc = new OperationContext();
		oc.setAppId(appId);
		oc.setFormId(formId);
		oc.setFormName(formname);
		oc.setOpKey(opKey);
		oc.setOpMethod(method);
		OperationContext.set(oc);
	}

	/**
	 * 获取流
	 * 
	 * @param strUrl
	 */
	private InputStream getInputStreamByUrl(String strUrl) {
		// Reads the whole response body into memory and returns it as a byte-array stream, so the
		// caller can check size with available(). Any failure is logged and gives null. The
		// connect timeout is 5000*4 = 20000 ms.
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection)url.openConnection();
			if ("true".equals(System.getProperty("https.ignore.ssl", "false")) && conn instanceof HttpsURLConnection) {
				((HttpsURLConnection)conn).setSSLSocketFactory(trustAllHttpsCertificates());
				((HttpsURLConnection)conn).setHostnameVerifier(trustAllHostnameVerifier);
			}
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000 * 4);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			in = conn.getInputStream();
			IOUtils.copy(in, output);
			return new ByteArrayInputStream(output.toByteArray());
		} catch (Exception e) {
			log.error("getInputStreamByUrl 异常,exception is ", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	HostnameVerifier trustAllHostnameVerifier = new HostnameVerifier() {
		public boolean verify(String urlHostName, SSLSession session) {
			log.warn("Warning: URL Host: " + urlHostName + " vs. " + session.getPeerHost());
			return true;
		}
	};

	private static SSLSocketFactory trustAllHttpsCertificates() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[1];
		TrustManager tm = new TrustAllManager();
		trustAllCerts[0] = tm;
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, null);
		return sc.getSocketFactory();
	}

	static class TrustAllManager implements TrustManager, X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isServerTrusted(X509Certificate[] certs) {
			return true;
		}

		public boolean isClientTrusted(X509Certificate[] certs) {
			return true;
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			return;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			return;
		}
	}

	
	/**
	 * 获取wps打开文件时的文件信息
	 * @param request
	 * @param response
	 */
	public void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Looks up file information by the _w_id request parameter and writes the JSON string from
	    // WpsPreviewHandle back as it is.
	    String id = request.getParameter("_w_id");
	    log.info("fileInfoForWps  ... get _w_id is " + id);
	    String fileInfo = WpsPreviewHandle.getFileInfoById(id);
	    log.info("fileInfoForWps  ... get fileInfo is " + fileInfo);
	    ActionUtil.writeResponseJson(response, fileInfo);
	}
	
	public void onNotifyForWps(HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Logs the request URL and parameters only; no response body is written.
	    log.info("onNotifyForWps  ... get get get getRequestURL() is " +request.getRequestURL().toString());
	    log.info("onNotifyForWps  ... get get get paramMap is " +SerializationUtils.toJsonString(request.getParameterMap()));
	}
}
