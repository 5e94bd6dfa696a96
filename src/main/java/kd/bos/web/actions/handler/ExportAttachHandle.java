/*
 * Turns an export-log attachment id into a download path. It accepts two kinds of attachId. One is
 * a Base64 "pkId@entityNumber" token. The other is a key to permission parameters that
 * PermissionParam stores. It loads the log record, takes the file path that follows "path=" in its
 * download URL, and normalizes that path. The path is returned only when the current user created
 * the record or the request comes from the log menu with stored parameters, and
 * FilePremissionUtil.hasEntityPermission also agrees.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class ExportAttachHandle implements IAttachHandle{

    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";

    private static Log log = LogFactory.getLog(ExportAttachHandle.class);

    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {

        String attachId = request.getParameter("attachId");
        log.info("kd.bos.web.actions.handler.ExportAttachHandle.handler---attachId---" + attachId);
        // The service result is turned into text before parsing, so null or any value other than
        // "true" (in any letter case) means false.
        boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(
                IAttachmentService.class.getSimpleName(), "checkFilePermission")));

        // The parameters are read before the optional removal below. This request still uses them,
        // while a later request with the same id finds none once the check is on.
        Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
        if (checkFilePermission) {
            PermissionParam.removePermissionParam(attachId);
        }

        String appId = "";
        String entityNum = "";
        String logEntityNum = "";
        Object logPkId = "";
        String isfromlogmenu = request.getParameter(IS_FROM_LOG_MENU);
        List<Map<String, Object>> refEntityList = new ArrayList<>();
        // For example, the Base64 of "1001@bos_exportlog" decodes to logPkId "1001" and
        // logEntityNum "bos_exportlog". In this branch refEntityList stays empty.
        if(encodeAttachId(attachId)){
            attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
            String[] arr = attachId.split("@");
            log.info("attachId.split(\"@\") ----------- " + arr[0] + " ----------- " + arr[1]);
            logPkId = arr[0];
            logEntityNum = arr[1];
        }else{
            // A plain id is only accepted if stored parameters exist for it, which includes ids
            // already removed by an earlier request.
            if(permissionParam.size() == 0){
                // 无访问权限
                throw new KDException(new ErrorCode("NO Permission!",
                        ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
            }
            logEntityNum = (String) permissionParam.get("logEntityNum");
            logPkId = permissionParam.get("logPkId");
            // 日志列表文件下载鉴权
            if(StringUtils.equals(isfromlogmenu, "true")){
                // A request from the log list checks against this fixed permission item instead of
                // any permItem the stored parameters carry.
                permissionParam.put("permItem", "4715e1f1000000ac");
            }
            refEntityList.add(permissionParam);
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
            logPkId, logEntityNum);
        DynamicObject userObj = (DynamicObject) dynamicObject.get("creator");
        String createId = userObj.getString("id");
        String curUserId = RequestContext.get().getUserId();
        String downloadurl = dynamicObject.getString("downloadurl");
        // For example, a downloadurl of "/attachment/download.do?path=/exp/a.xlsx" gives
        // urlTemp[1] "/exp/a.xlsx". Only the text between the first and any second "path=" is
        // kept.
        String[] urlTemp = downloadurl.split("path=");
        String resultPath = dealPath(urlTemp[1]);

        // This is true only when isfromlogmenu is "true" and the stored-parameter branch filled
        // refEntityList. An encoded id therefore always needs the current user to be the creator.
        boolean logMenuChecked = StringUtils.equals(isfromlogmenu, "true") && !refEntityList.isEmpty();
        if(!StringUtils.equals(createId, curUserId) && !logMenuChecked){
            // The resolved path is stored on the request as attribute "path" before each refusal,
            // here and below.
            request.setAttribute("path", resultPath);
            // 无访问权限
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
        }

        // This is the final gate, and it is reached both by the creator and by the log-menu case.
        if(FilePremissionUtil.hasEntityPermission(refEntityList)){
            return resultPath;
        }else{
            request.setAttribute("path", resultPath);
            // 无访问权限
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
        }
    }
}
