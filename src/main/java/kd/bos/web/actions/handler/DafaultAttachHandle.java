/*
 * Resolves the storage path for a general attachment download. The "path" request parameter is
 * URL-decoded as UTF-8 and normalized through dealPath, and a result of exactly "/" is refused.
 * The path is returned as-is when FilePremissionUtil finds an existing right on the request.
 * Otherwise FilePremissionUtil.checkFilePremission decides from the path, appId, the "fId" entity
 * number and the request's "permItem" attribute.
 */
package kd.bos.web.actions.handler;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class DafaultAttachHandle implements IAttachHandle{

    @Override
    public String handler(HttpServletRequest request) throws Exception{
        // 获取附件路径
        String path = request.getParameter("path");

        // A null or blank path skips decoding and normalization and is passed on unchanged to the
        // checks below.
        if(StringUtils.isNotBlank(path)){
            path = dealPath(URLDecoder.decode(path, "UTF-8"));
        }

        // The test runs after dealPath, so it is the normalized form that must not be the bare
        // root.
        if("/".equals(path)){
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
        }

        if (FilePremissionUtil.tryGetHasRightValue(request)) {
            return path;
        }
        // 获取附件appId
        String appId = request.getParameter("appId");
        // 获取附件所属的单据的实体
        String entityNum = request.getParameter("fId");
        // 鉴权附件
        Map<String, Object> param = new HashMap<>();
        param.put("path", path);
        param.put("appId", appId);
        param.put("entityNum", entityNum);
        param.put("permItem", request.getAttribute("permItem"));
        return FilePremissionUtil.checkFilePremission(param);
    }
}
