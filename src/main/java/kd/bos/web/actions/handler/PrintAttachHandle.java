/*
 * Resolves a print-task download from a configuration cached under the attachId. A missing entry
 * means the link has expired. A "checkPermission" flag of "true" returns the path at once.
 * Otherwise the requesting user must match the stored userId and must hold the print permission
 * item on the stored form, whose app is looked up from the form number when the configuration has
 * none.
 */
package kd.bos.web.actions.handler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 打印下载文件处理器
 **/
public class PrintAttachHandle implements IAttachHandle {

    private static String BOS_ATTACHMENT = "bos-attachment";

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public String handler(HttpServletRequest request) throws Exception {

        String attachId = request.getParameter("attachId");
        // The cache entry is the only source of the path, so once it is gone the same attachId can
        // no longer be resolved.
        String content = redisCache.get(attachId);
        // 地址过期，提示重新获取
        if (content == null) {
            // 文件地址已失效，请重新获取。
            throw new KDBizException(ResManager.loadKDString("文件地址已失效，请重新获取。", "PrintAttachHandle_2", BOS_ATTACHMENT));
        }
        Map<String, Object> config = SerializationUtils.fromJsonString(content, Map.class);
        String path = (String) config.get("path");
        Object checkPermission = config.get("checkPermission");
        // Only a text value of "true" (in any letter case) skips the checks. Any other value, or
        // none, goes on to the user and permission checks.
        if (checkPermission != null && Boolean.parseBoolean((String) checkPermission)){
            return path;
        }

        // 判断请求人和存储人是否一致
        String userId = String.valueOf(config.get("userId"));
        String curUserId = RequestContext.get().getUserId();
        if (!curUserId.equalsIgnoreCase(userId)){
            // 无访问权限
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "PrintAttachHandle_1", BOS_ATTACHMENT)));
        }

        String formId = (String) config.get("formId");
        Object appId = config.get("appId");
        if (appId == null) {
            appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        }

        // 鉴权附件（只鉴权打印权限）
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // By this point the stored userId equals the current user, so the check is for the
        // requester. Long.parseLong needs that id to be numeric.
        boolean hasPermission = permissionService.checkPermission(Long.parseLong(userId), (String) appId, formId, "4730fc9e000000ac");
        if (!hasPermission){
            // 无访问权限
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "PrintAttachHandle_1", BOS_ATTACHMENT)));
        }
        return path;
    }
}
