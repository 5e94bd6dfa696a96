package kd.bos.web.actions.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.utils.EncryptUtil;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.AttachmentAction;

/**
 * 附件鉴权：按附件所属单据的权限项校验当前用户；文件权限开关（check.file.permission）关闭时不校验。
 */
public class FilePremissionUtil {

    private static final String BOS_WEBACTIONS = "bos-webactions";

    /** 附件下载权限项 */
    private static final String DOWNLOAD_PERM_ITEM = "2NJ5XVVCMBCL";

    private static final Map<String, String> PERM_ITEM_NAMES = new HashMap<>();

    static {
        PERM_ITEM_NAMES.put("2NJ5SR4NUEJ=", ResManager.loadKDString("上传", "FilePremissionUtil_1", BOS_WEBACTIONS));
        PERM_ITEM_NAMES.put("2NJ5XVVCMBCL", ResManager.loadKDString("下载", "FilePremissionUtil_2", BOS_WEBACTIONS));
        PERM_ITEM_NAMES.put("2NJ5VA7D2ONF", ResManager.loadKDString("预览", "FilePremissionUtil_3", BOS_WEBACTIONS));
        PERM_ITEM_NAMES.put("2NJ5YJOIS+MJ", ResManager.loadKDString("删除", "FilePremissionUtil_4", BOS_WEBACTIONS));
    }

    private FilePremissionUtil() {
    }

    private static boolean checkFilePermission() {
        return Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(
                IAttachmentService.class.getSimpleName(), "checkFilePermission")));
    }

    /**
     * 请求是否已带有权限：权限开关关闭，或请求参数hasRight是加密的"true"
     */
    public static boolean tryGetHasRightValue(HttpServletRequest request) {
        if (!checkFilePermission()) {
            return true;
        }
        String hasRight = request.getParameter("hasRight");
        if (StringUtils.isBlank(hasRight)) {
            return false;
        }
        try {
            return "true".equals(EncryptUtil.aesDecrypt(hasRight));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 校验附件权限（path、appId、entityNum、permItem），有权限时返回路径，否则抛出"NO Permission!"异常
     */
    public static String checkFilePremission(Map<String, Object> param) {
        String entityNum = (String) param.get("entityNum");
        if (StringUtils.isBlank(entityNum) || hasEntityPermission(Collections.singletonList(param))) {
            return (String) param.get("path");
        }
        throw new KDException(new ErrorCode("NO Permission!",
                ResManager.loadKDString("无访问权限!", "AttachmentAction_11", BOS_WEBACTIONS)));
    }

    /**
     * 当前用户对其中任一单据有对应权限即可，列表为空时有权限
     */
    public static Boolean hasEntityPermission(List<Map<String, Object>> refEntityList) {
        if (refEntityList.isEmpty() || !checkFilePermission()) {
            return Boolean.TRUE;
        }
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        for (Map<String, Object> entity : refEntityList) {
            String entityNum = (String) entity.get("entityNum");
            String appId = (String) entity.get("appId");
            if (StringUtils.isBlank(appId)) {
                appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
            }
            String permItem = getPermissionItem(entityNum, (String) entity.get("permItem"));
            if (permissionService.checkPermission(userId, appId, entityNum, permItem)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 无权限提示：单据名称和权限项名称
     */
    public static String genNoPermissionTips(String fId, String permItem) {
        String formName = fId;
        FormConfig formConfig = StringUtils.isBlank(fId) ? null : FormMetadataCache.getFormConfig(fId);
        if (formConfig != null) {
            formName = formConfig.getCaption().toString();
        }
        String permName = PERM_ITEM_NAMES.getOrDefault(getPermissionItem(fId, permItem), permItem);
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "FilePremissionUtil_0",
                BOS_WEBACTIONS), formName, permName);
    }

    /**
     * 校验上传权限，无权限时输出提示并返回false
     */
    public static boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response, String appId,
            String fId, String permItem) throws IOException {
        if (StringUtils.isBlank(fId) || tryGetHasRightValue(request)) {
            return true;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("appId", appId);
        param.put("entityNum", fId);
        param.put("permItem", permItem);
        if (hasEntityPermission(Collections.singletonList(param))) {
            return true;
        }
        AttachmentAction.writeErrorMessage(response, genNoPermissionTips(fId, permItem));
        return false;
    }

    /**
     * 单据使用的权限项，未指定时为附件下载权限项
     */
    public static String getPermissionItem(String entityNum, String permItem) {
        return StringUtils.isBlank(permItem) ? DOWNLOAD_PERM_ITEM : permItem;
    }
}
