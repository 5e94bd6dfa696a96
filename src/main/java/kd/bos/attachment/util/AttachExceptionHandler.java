package kd.bos.attachment.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件异常处理：已知的附件错误（无权限、参数不合法、文件不存在、文件安全检查不通过）输出错误信息json。
 */
public class AttachExceptionHandler {

    private static Log log = LogFactory.getLog(AttachExceptionHandler.class);

    private static final List<String> KNOWN_CODES = Arrays.asList("NO Permission!", "parameter is illegal",
            "File Not Exist", "CHECK_FILE_ERROR");

    private AttachExceptionHandler() {
    }

    /**
     * @return 已输出错误信息时返回true，未知错误返回false由调用方处理
     */
    public static boolean dealException(KDException e, HttpServletResponse response) {
        if (e.getErrorCode() == null || !KNOWN_CODES.contains(e.getErrorCode().getCode())) {
            return false;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("status", "error");
        result.put("errorCode", e.getErrorCode().getCode());
        result.put("description", e.getErrorCode().getMessage());
        try {
            ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
        } catch (IOException ex) {
            log.error(ex);
        }
        return true;
    }
}
