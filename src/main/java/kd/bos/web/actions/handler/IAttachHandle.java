/*
 * Defines the contract by which each attachment handler maps a request to a file path, and
 * supplies the shared path normalization and the rule for recognizing encoded attachment ids.
 */
package kd.bos.web.actions.handler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import kd.bos.web.actions.utils.FilePathUtil;

public interface IAttachHandle {
    
    public String handler(HttpServletRequest request) throws Exception;

    /**
     * 处理附件文件路径
     * @param path 文件路径
     * @return 处理后路径
     */
    default String dealPath(String path) {
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * An id counts as encoded when its Base64 decoding contains "@". A null id or one that is not
     * valid Base64 makes the decoder throw instead of returning false.
     */
    default Boolean encodeAttachId(String attachId) {
        String decodeAttachId = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8);

        return decodeAttachId.contains("@");
    }

}
