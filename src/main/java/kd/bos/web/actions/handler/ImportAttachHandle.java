/*
 * Turns an import-log attachment id into the path of either the error file or the source file. It
 * accepts a Base64 "pkId@entity[@fileType]" token or a key to stored permission parameters. It
 * loads the log record, parses its "data" JSON, and takes the path from the "info" entries. Access
 * is limited to the record's creator or log-menu requests with stored parameters, and
 * hasEntityPermission must also pass.
 */
package kd.bos.web.actions.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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

public class ImportAttachHandle implements IAttachHandle{

    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";

    private static Log log = LogFactory.getLog(ImportAttachHandle.class);

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {

        String attachId = request.getParameter("attachId");
        log.info("kd.bos.web.actions.handler.ImportAttachHandle.handler---attachId---" + attachId);
        // The parameters are read before the optional one-time removal below, so this request
        // still sees them.
        Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
        log.info("permissionParam is " + SerializationUtils.toJsonString(permissionParam));
        boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(
                IAttachmentService.class.getSimpleName(), "checkFilePermission")));
        if (checkFilePermission) {
            PermissionParam.removePermissionParam(attachId);
        }

        String appId = "";
        String entityNum = "";
        String logEntityNum = "";
        Object logPkId = "";
        // The error file is the default whenever the token has no third segment or the stored
        // parameters give no non-blank fileType.
        String fileType = "errFile";
        String isfromlogmenu = request.getParameter(IS_FROM_LOG_MENU);
        List<Map<String, Object>> refEntityList = new ArrayList<>();

        if(encodeAttachId(attachId)) {
            attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
            String[] arr = attachId.split("@");
            log.info("attachId.split(\"@\") ----------- " + arr[0] + " ------------ " + arr[1]);
            logPkId = arr[0];
            logEntityNum = arr[1];
            // 第三段为文件类型（errFile/srcFile）
            fileType = arr.length == 3 ? arr[2] : "errFile";
        }else{
            if(permissionParam.size() == 0){
                // 无访问权限
                throw new KDException(new ErrorCode("NO Permission!",
                        ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
            }
            appId = (String) permissionParam.get("appId");
            entityNum = (String) permissionParam.get("entityNum");
            logEntityNum = (String) permissionParam.get("logEntityNum");
            logPkId = permissionParam.get("logPkId");
            // 日志列表文件下载鉴权
            if(StringUtils.equals(isfromlogmenu, "true")){
                permissionParam.put("permItem", "4715e1f1000000ac");
            }
            // The value is cast to String before the blank test, so a stored fileType must be
            // text.
            if(StringUtils.isNotBlank((String) permissionParam.get("fileType"))){
                fileType = (String) permissionParam.get("fileType");
            }
            refEntityList.add(permissionParam);
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
            logPkId, logEntityNum);
        DynamicObject userObj = (DynamicObject) dynamicObject.get("creator");
        String createId = userObj.getString("id");
        String curUserId = RequestContext.get().getUserId();
        String jsonData = dynamicObject.getString("data");
        // The data is expected to hold an "info" object whose values are each JSON text or objects
        // with "errFile" and "srcFile" fields.
        JSONObject data = JSON.parseObject(jsonData);
        JSONObject info = data.getJSONObject("info");
        String path = "";
        // Every entry overwrites path, so with several entries the one iterated last decides the
        // result.
        for(Map.Entry<String, Object> entry : info.entrySet()){
            JSONObject jsonObject = JSONObject.parseObject(entry.getValue().toString());
            String errFile = jsonObject.getString("errFile");
            // The match ignores letter case, so "SRCFILE" also selects the source file, and the
            // stored srcFile value is used whole. Any other type splits errFile, e.g.
            // "...?path=/imp/err.xlsx" gives "/imp/err.xlsx".
            if("srcFile".equalsIgnoreCase(fileType)){
                path = jsonObject.getString("srcFile");
            }else{
                String[] urlTemp = errFile.split("path=");
                path = urlTemp[1];
            }
        }
        String resultPath = dealPath(path);

        // This is only true for log-menu requests that came through stored parameters, since only
        // that branch adds to refEntityList.
        boolean logMenuChecked = StringUtils.equals(isfromlogmenu, "true") && !refEntityList.isEmpty();
        if(!StringUtils.equals(createId, curUserId) && !logMenuChecked){
            request.setAttribute("path", resultPath);
            // 无访问权限
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
        }

        // The entity permission check still applies after the creator or log-menu check. The path
        // is set on the request before the refusal.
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
