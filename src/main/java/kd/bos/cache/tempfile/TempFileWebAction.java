/*
 * Serves files from the temporary-file cache over HTTP: print streams a file inline as a PDF, and
 * download streams it as an attachment after a request-rate check and a permission check. testPut
 * stores request text in the cache and replies with its URL, and remove only answers with a
 * success status. print and download both fetch the shared cache from CacheFactory and require it
 * to implement TempFileCacheDownloadable before casting it. Failures found before streaming go
 * back as small JSON bodies through writeResponseJson, while IO errors during streaming are logged
 * rather than rethrown.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Base64;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.web.actions.AttachmentAction;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;

public class TempFileWebAction {

    private static Log log = LogFactory.getLog(TempFileWebAction.class);

    /**
     * Resource project name passed to ResManager when loading localized messages.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";

    /**
     * 打印
     * @param request
     * @param response
     * @throws IOException
     */
    public void print(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The PDF type is set before the lookup; the JSON error paths below replace it, because
        // writeResponseJson sets its own content type before writing.
        response.setContentType("application/pdf");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Only cache implementations that also provide download(request) can serve files, so any
        // other one fails the request with a RuntimeException naming its class.
        if (! (cache instanceof TempFileCacheDownloadable)) {
            throw new RuntimeException(
                cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
        }
        TempFileCacheDownloadable downloader = (TempFileCacheDownloadable)cache;
        TempFileCacheDownloadable.Content content = null;

        try {
            content = downloader.download(request);
        } catch (KDException e) {
            // A KDException whose error code is exactly the text NO Permission! becomes a JSON
            // error body; any other KDException propagates to the caller.
            if (e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode())) {
                String errorMessage = "{'success':'false';'errorCode':'NO Permission!'}";
                writeResponseJson(response, errorMessage);
                return;
            }
            throw e;
        }
        // A null result means no file matched the request, so a NotFound JSON body is sent instead
        // of an empty stream.
        if (content == null) {
            String result = "{'success':'false';'errorCode':'NotFound'}";
            writeResponseJson(response, result);
            return;
        }

        try {
            // The name is URL-encoded once and used for both the plain filename and the filename*
            // parameter; inline asks the browser to show the PDF rather than save it.
            String encodeFileName = URLEncoder.encode(content.getFilename(), "UTF-8");
            String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", encodeFileName, encodeFileName);
            response.setHeader("Content-Disposition", contentValue);

            // Both streams close when the block ends, and the bytes are copied unchanged from the
            // cache entry to the response.
            try (OutputStream out = new BufferedOutputStream(response.getOutputStream()); InputStream input = content.getInputStream()) {
                ByteStreams.copy(input, out);
                out.flush();
            }
        } catch (IOException e) {
            // A copy failure is logged with the request URI and query string and not rethrown, so
            // the response may already be partly written.
            log.error(String.format("error when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
        }
    }

    /**
     * 通过URL下载文件
     * @param request
     * @param response
     * @throws IOException
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // When FileReqLimitUtil reports that download requests have passed the limit, a localized
        // message is built by putting the second resource string into the %s of the first, it is
        // sent, and nothing is streamed.
        if(FileReqLimitUtil.checkLimitReq("download", 0)){
            String tips =
                String.format(ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。", "AttachUploadLimitPlugin_11",
                    BOS_ATTACHMENT, new Object[0]),
                    ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT, new Object[0]));
            AttachmentAction.writeErrorMessage(response, tips);
            return;
        }

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (! (cache instanceof TempFileCacheDownloadable)) {
            throw new RuntimeException(
                cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
        }

		// The full request URL with its query string goes to the permission extension together
		// with fId and appId, so the check sees the exact address the client asked for.
		StringBuffer url = request.getRequestURL();
        if(request.getQueryString() != null){
            url.append("?").append(request.getQueryString());
		}
        FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"), request.getParameter("appId"), url.toString(), FileTypeEnum.TEMPFILE, request);
        PermissionResult permissionResult = FilePermissionExtensionFactory.getFilePermissionExtension().checkPermission(filePermissionParam);
        // A denied result sends the extension's message and stops before the cache is read.
        if(!permissionResult.getHasPermission()){
        	//无权限
        	AttachmentAction.writeErrorMessage(response, permissionResult.getMsg());
        	return;
        }
        
        TempFileCacheDownloadable downloader = (TempFileCacheDownloadable)cache;
        TempFileCacheDownloadable.Content content = null;
        try {
            content = downloader.download(request);
        } catch (KDException e) {
            // 请求带有hasRight值时忽略下载的权限校验错误
            if (e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode())) {
                // When hasRight lets the error pass, content stays null, so the request still ends
                // in the NotFound branch below.
                if (!FilePremissionUtil.tryGetHasRightValue(request)) {
                    String errorMessage = "{'success':'false';'errorCode':'NO Permission!'}";
                    writeResponseJson(response, errorMessage);
                    return;
                }

            } else {
                throw e;
            }
        }
        if (content == null) {
            String result = "{'success':'false';'errorCode':'NotFound'}";
            writeResponseJson(response, result);
            return;
        }

        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/octet-stream");
        
        // A non-blank fileName parameter overrides the cached file's own name; the chosen name
        // then passes through the file action extension and FileSecurityUtil before it reaches the
        // header.
        String fileName = request.getParameter("fileName");
        if(StringUtils.isBlank(fileName)) {
        	fileName = content.getFilename();
        }
        String agent = request.getHeader("USER-AGENT");
        fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
        // Firefox is detected by a case-insensitive search of the User-Agent header.
        boolean isFireFox = (agent != null && agent.toLowerCase().indexOf("firefox") > 0);

        fileName = FileSecurityUtil.getSecurityHeader(fileName);

        // Three header forms are used: fileHeader=1 sends a percent-encoded plain filename,
        // Firefox gets a Base64 encoded-word, and every other client gets filename* in UTF-8 form;
        // URLEncoder turns a space into +, so the first and third forms rewrite it to %20, for
        // example "a b.txt" becomes a%20b.txt.
        if (checkIsWpsEdit(request)) {
            response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
        } else if (isFireFox) {
            String rFileName = "=?UTF-8?B?" + (new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8")))) + "?=";
            response.addHeader("Content-Disposition", "attachment;filename=" + rFileName);
        } else {
            String rFileName = URLEncoder.encode(fileName, "UTF-8");
            response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + rFileName.replaceAll("\\+", "%20"));
        }
        // Streaming works as in print: IO errors are logged, not thrown.
        try {
            try (OutputStream out = new BufferedOutputStream(response.getOutputStream()); InputStream input = content.getInputStream()) {
                ByteStreams.copy(input, out);
                out.flush();
            }
        } catch (IOException e) {
            log.error(String.format("error when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
        }
    }

    /**
     * 入参带有fileHeader并且值为1时按WPS编辑处理
     */
    private boolean checkIsWpsEdit(HttpServletRequest request){
        String fileHeader = request.getParameter("fileHeader");
        return StringUtils.equals("1", fileHeader);
    }

    /**
     * 返回结果的json
     * @param response HttpServletResponse
     * @param result 返回的结果json
     * @throws IOException
     */
    public void writeResponseJson(final ServletResponse response, final CharSequence result) throws IOException {
        // The text is written through a UTF-8 writer; closing the writer also closes the response
        // output stream, so nothing more can be written to the response after this call.
        response.setContentType("text/json;charset=utf-8");
        try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), "utf-8")) {
            writer.write(result.toString());
            writer.flush();
        }
    }

    /**
     * 将content保存为临时文件并返回其url
     * @param request
     * @param response
     * @throws IOException
     */
    public void testPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String content = request.getParameter("content");
        String filename = request.getParameter("filename");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The text is stored as UTF-8 bytes under the given file name, with 300000 passed as the
        // third argument of saveAsUrl, and the returned URL is placed in the JSON reply.
        String url = cache.saveAsUrl(filename, content.getBytes(Charsets.UTF_8), 300000);
        String result = "{\"success\":\"true\",\"url\":\""+url+"\"}";

        writeResponseJson(response, result);
    }

    public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Answers with a fixed success status without reading the request or touching the cache.
        String result = "{\"status\":\"success\"}";
        writeResponseJson(response, result);
    }
}
