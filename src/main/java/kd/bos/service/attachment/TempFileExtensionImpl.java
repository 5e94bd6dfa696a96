/*
 * Checks whether the current user may open a temporary file by its id, and runs uploaded files
 * through the file security check. checkAsId first looks for permission data in the shared
 * distributed cache under the attachment key, then under the report key. If it finds a non-empty
 * JSON map, it checks that map's entity permissions, but only when the temp-file permission switch
 * is on. Otherwise it reads the print key and checks the stored user and form. A denial is
 * reported by throwing KDException, not through the return value.
 */
package kd.bos.service.attachment;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.tempfile.TempFileExtension;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileChecker;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class TempFileExtensionImpl implements TempFileExtension {
    private static Log log = LogFactory.getLog(TempFileExtensionImpl.class);

    /**
     * Each prefix is joined with the file id to form a cache key, so one id can have separate
     * attachment, report and print entries.
     */
    private static final String PRINT_CHECKID = "PrintCheckId:";
    private static final String ATTATCHMENT_CHECKID = "TempFileCheckId:";
    private static final String REPORT_CHECKID = "ReportTempFileCheckId:";
    /**
     * One distributed cache instance shared by every call of this class; all three key kinds are
     * read from it.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * When isCheck is false no cache lookup or permission check happens and the id comes straight
     * back.
     */
    @Override
    public String checkAsId(String id, boolean isCheck) {
        if (isCheck) {
            // 先查附件，再查报表
            String value = cache.get(ATTATCHMENT_CHECKID + id);
            // The report entry is consulted only when the attachment entry is blank, so an
            // attachment entry wins when both exist.
            if (StringUtils.isBlank(value)) {
                value = cache.get(REPORT_CHECKID + id);
            }
            Map<String, Object> refEntitiyMap = null;
            // A blank value leaves the map null, which sends control to the print branch below.
            if(StringUtils.isNotBlank(value)){
                refEntitiyMap = SerializationUtils.fromJsonString(value, Map.class);
            }
            // A null or empty map, for example when neither the attachment key nor the report key
            // exists, falls through to the print check.
            if (!CollectionUtils.isEmpty(refEntitiyMap)) {
                // 总开关打开检查附件才进行权限校验
                if (checkTempFilePermission()) {
                    // 附件
                    List<Map<String, Object>> refEntityList = new ArrayList<>(1);
                    // A single-element list is used because the list overload grants access if any
                    // one entity passes.
                    refEntityList.add(refEntitiyMap);
                    if (!hasPermission(refEntityList)) {
                        throw new KDException(new ErrorCode("NO Permission!",
                                ResManager.loadKDString("无访问权限!", "TempFileCheckServiceImpl_0",
                                        "bos-mservice-form", new Object[0])));
                    }
                }
            } else {
                // 套打
                value = cache.get(PRINT_CHECKID + id);
                // If the print key is also missing, the value is null and the String overload
                // returns TRUE for blank content, so the id passes.
                if(!hasPermission(value)){
                    throw new KDException(new ErrorCode("NO Permission!",
                            ResManager.loadKDString("无访问权限!", "TempFileCheckServiceImpl_0",
                                    "bos-mservice-form", new Object[0])));
                }
            }

        }
        return id;
    }

    /**
     * Access is granted when any entity in the list passes, and an empty list is granted outright.
     * Entities with an appId are checked with hasSpecificPerm against a resolved permission item,
     * and those without one are checked with hasViewPermission. An exception while checking one
     * entity is caught, and the loop moves on to the next.
     */
    protected Boolean hasPermission(List<Map<String, Object>> refEntityList) {
        String curUserId = RequestContext.get().getUserId();
        log.info("curUserId : " + curUserId + " ; attRefEntityKeyList : "  + SerializationUtils.toJsonString(refEntityList));
        // 超级管理员直接返回
        if("-1".equals(curUserId)){
            return Boolean.TRUE;
        }
        // 有一个有权限即可
        Boolean hasPermission = Boolean.FALSE;
        if(refEntityList.size() == 0){
            hasPermission = Boolean.TRUE;
        }
        // 拿对应的权限校验一把当前用户有没有权限
        for(Map<String, Object> entity : refEntityList){
            try {
                String entityNum = (String)entity.get("entityNum");
                String appId = (String)entity.get("appId");
                if(!entity.containsKey("permissionItemId")  || !StringUtils.isBlank(entity.containsKey("permissionItemId"))){
                    // Without a permissionItemId entry, the fixed default item is used before
                    // FilePremissionUtil resolves the final item for the entity.
                    String permItem = entity.get("permissionItemId") == null ? "2NJ5XVVCMBCL"
                            : (String)entity.get("permissionItemId");
                    permItem =  FilePremissionUtil.getPermissionItem(entityNum, permItem);
                    if(StringUtils.isNotBlank(appId)){
                        // Long.parseLong needs a numeric user id; a non-numeric id throws, and the
                        // catch below counts that entity as not granted.
                        if(PermissionServiceHelper.hasSpecificPerm(Long.parseLong(curUserId), appId, entityNum, permItem)){
                            hasPermission = Boolean.TRUE;
                            break;
                        }
                    }else{
                        if(PermissionServiceHelper.hasViewPermission(Long.parseLong(curUserId), entityNum)){
                            hasPermission = Boolean.TRUE;
                            break;
                        }
                    }
                }else{
                    return Boolean.TRUE;
                }

            }catch (Exception ex){}
        }
        log.info("hasPermission : " + hasPermission + " ; curUserId : " + curUserId);
        return hasPermission;
    }

    @Override
    public InputStream checkFile(InputStream in, String fileName) {
        return FileChecker.fileSecurityVerification(in, fileName);
    }

    /**
     * The array is wrapped in a stream, verified and read back into a new array, so callers get
     * the checked content.
     */
    @Override
    public byte[] checkFile(byte[] bytes, String fileName) {
        InputStream in = new ByteArrayInputStream(bytes);
        InputStream checkInputStream = FileChecker.fileSecurityVerification(in, fileName);
        try {
            return ByteStreams.toByteArray(checkInputStream);
        } catch (IOException e) {
            log.error("ByteStreams.toByteArray IOException : " + e);
        }
        return bytes;
    }

    /**
     * Content is parsed as a JSON map first. If parsing fails, the content is treated as a bare
     * user id and compared case-insensitively with the current user. A parsed map must carry a
     * matching userId. After that, the remotely fetched switch decides whether a form permission
     * check follows.
     */
    private Boolean hasPermission(String content) {
        if (StringUtils.isBlank(content)) {
            return Boolean.TRUE;
        }

        Map config = null;
        String curUserId = RequestContext.get().getUserId();
        try {
            // 新的数据都是一个map
            config = SerializationUtils.fromJsonString(content, Map.class);

        } catch (Exception e) {
            log.error("验签转换Map失败,可能是只有用户id。", e);
            // 旧数据兼容升级
            if (!StringUtils.equalsIgnoreCase(curUserId, content)) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        String userId = String.valueOf(config.get("userId"));
        if(!StringUtils.equalsIgnoreCase(curUserId, userId)){
            return Boolean.FALSE;
        }
        // Here the switch comes from the dispatched BOS service, while checkAsId reads it from a
        // local AttachmentServiceImpl.
        boolean checkTempFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkTempFilePermission")));
        if(!checkTempFilePermission){
            // 没有按照实体或者元数据的权限管控则不需要验签
            return true;
        }else{
            Boolean hasPermission = Boolean.TRUE;
            Object formIdObj = config.get("formId");
            Object appIdObj = config.get("appId");
            // Without a formId the result stays TRUE once the user id has matched.
            if(formIdObj != null){
                String formId = (String)formIdObj;
                String appId = null;
                if(appIdObj == null){
                    // When the entry has no appId, it is looked up from the form number, so older
                    // entries still resolve an app.
                    appId = BizAppServiceHelp.getAppIdByFormNum(formId);
                }else{
                    appId = (String)appIdObj;
                }
                PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
                hasPermission = permissionService.checkPermission(Long.parseLong(userId), appId, (String)formIdObj, "4730fc9e000000ac");
            }
            return hasPermission;
        }
    }


    /**
     * A new AttachmentServiceImpl is created on every call, and no result is cached.
     */
    private boolean checkTempFilePermission() {
        IAttachmentService service = new AttachmentServiceImpl();
        return service.checkTempFilePermission();
    }

}
