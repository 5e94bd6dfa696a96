/*
 * Builds signed WPS online-preview URLs for attachment paths. createWpsPreViewResult resolves a
 * path to a name, size and id from one of three sources: the temp-file cache entry, the bill file
 * mapping table, or a size lookup by path as fallback. It rejects extensions outside the supported
 * set, then stores a JSON file-and-user descriptor in the WPSPREVIEW distributed cache under a
 * fresh UUID for five minutes. That UUID is signed together with the app id and embedded in the
 * URL, and getFileInfoById reads the descriptor back by the same UUID. The extension tables are
 * filled once at class load and only read afterwards.
 */
package kd.bos.svc.attachment.preview;

import com.alibaba.nacos.common.utils.UuidUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * WPS文档预览URL生成类
 */
public class WpsPreviewHandle {
    /**
     * Holds the per-preview JSON descriptors keyed by UUID; written in convertBillFillMapping and
     * read in getFileInfoById.
     */
    private static DistributeSessionlessCache wpspreviewRedisCache;
    /**
     * Only read here, with key "FileInfo:" plus a temp file id, to recover that file's uid, name
     * and size.
     */
    private static DistributeSessionlessCache fileInfoRedisCache;
    private static Log log;
    /**
     * Maps each WPS type letter to its extensions; an extension found in no set falls back to "w"
     * in getFileType.
     */
    private static final Map<String, Set<String>> fileTypeMapping;
    /**
     * Union of all four sets, used as the support check; lookups are exact and case-sensitive, so
     * "DOCX" does not match "docx".
     */
    private static final Set<String> supportWpsPreViewExts;

    static {
        wpspreviewRedisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("WPSPREVIEW", new DistributeCacheHAPolicy(true, true));
        fileInfoRedisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));
        log = LogFactory.getLog(WpsPreviewHandle.class);
        fileTypeMapping = new HashMap<>(4);
        supportWpsPreViewExts = new HashSet<>(16);

        String[] wFileTypes = "doc,dot,wps,wpt,docx,dotx,docm,dotm,rtf".split(",");
        Set<String> wSet = new HashSet<>(Arrays.asList(wFileTypes));
        fileTypeMapping.put("w", wSet);
        supportWpsPreViewExts.addAll(wSet);

        String[] sFileTypes = "xls,xlt,et,xlsx,xltx,csv,xlsm,xltm".split(",");
        Set<String> sSet = new HashSet<>(Arrays.asList(sFileTypes));
        fileTypeMapping.put("s", sSet);
        supportWpsPreViewExts.addAll(sSet);

        String[] pFileTypes = "ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps".split(",");
        Set<String> pSet = new HashSet<>(Arrays.asList(pFileTypes));
        fileTypeMapping.put("p", pSet);
        supportWpsPreViewExts.addAll(pSet);

        String[] fFileTypes = "pdf".split(",");
        Set<String> fSet = new HashSet<>(Arrays.asList(fFileTypes));
        fileTypeMapping.put("f", fSet);
        supportWpsPreViewExts.addAll(fSet);
    }

    /**
     * 创建wps在线预览URL地址
     */
    public static Map<String,Object> createWpsPreViewResult(String path, Map<String,Object> previewSetting) throws Exception {
        // Missing keys default to empty strings, which String.valueOf passes unchanged into the
        // signature and the URL.
        Object appId = previewSetting.getOrDefault("wps.appid", "");
        Object appSecret = previewSetting.getOrDefault("wps.appsecret", "");
        String wpsPreviewUrl = createWpsPreViewUrl(path, appId, appSecret);
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("status", "success");
        resultMap.put("url", wpsPreviewUrl);
        resultMap.put("support", true);
        // The sentinel from createWpsPreViewUrl marks an unsupported extension; the map then
        // carries status error and support false, while url still holds the sentinel text.
        if ("NOTSUPPORT".equals(wpsPreviewUrl)) {
            resultMap.put("status", "error");
            resultMap.put("support", false);
        }
        return resultMap;
    }

    /**
     * 创建WPS在线预览url地址（查询参数拼接后的完整地址）
     */
    private static String createWpsPreViewUrl(String path, Object appId, Object appSecret) throws Exception {
        // 根据文件路径查询文件的名称、大小、附件id和下载链接
        WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
        String name = wpsPreviewInfo.getName();
        // For "report.v2.docx" the extension is "docx"; a name without a dot yields the whole
        // name, which is rejected unless it equals a supported extension.
        String fileExt = name.substring(name.lastIndexOf(".") + 1);
        // The check runs before convertBillFillMapping, so an unsupported file leaves no cache
        // entry behind.
        if (!supportWpsPreview(fileExt)){
            return "NOTSUPPORT";
        }
        // 保存到redis实现缓存
        String wpsFileInfoId = convertBillFillMapping(wpsPreviewInfo);
        // wps预览组件附件id
        String attPkId = wpsPreviewInfo.getId();
        // 获取文件类型（用于拼接在线预览请求地址）
        String type = getFileType(name);
        // Only these two parameters are signed; the signature is appended afterwards as
        // _w_signature.
        Map<String, String> paramMap = new HashMap<>(2);
        paramMap.put("_w_appid", String.valueOf(appId));
        paramMap.put("_w_id", wpsFileInfoId);
        // wps预览签名
        String signature = WpsPerviewSignture.getSignature(paramMap, String.valueOf(appSecret));
        // The path uses the type letter and the attachment id, so an xlsx file with attPkId 123
        // gives ".../office/s/123?..." before the whole URL is encrypted.
        String wpsPreviewUrl = "https://wwo.wps.cn/office/" + type + "/" + attPkId + "?_w_appid=" + appId + "&_w_id=" + wpsFileInfoId + "&_w_signature=" + signature;
        return AttachmentServiceHelper.getEncreptURL(wpsPreviewUrl);
    }

    /**
     * 根据文件扩展名确定wps文件类型
     */
    private static String getFileType(String fileName) {
        // Same extension rule as createWpsPreViewUrl; the HashMap's iteration order does not
        // matter because the four sets share no extension.
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        Iterator<Map.Entry<String, Set<String>>> iterator = fileTypeMapping.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            if (entry.getValue().contains(fileExt)) {
                return entry.getKey();
            }
        }
        // Reached only for extensions outside every set, which createWpsPreViewUrl has already
        // rejected.
        return "w";
    }

    /**
     * wps预览要求按照固定的格式进行转换，转换前需要wps文件信息对象
     */
    private static String convertBillFillMapping(WpsPreviewInfo wpsPreviewInfo) {
        Map<String, Object> resultMap = new HashMap<>(16);
        Map<String, Object> fileMap = new HashMap<>(16);
        Map<String, Object> userMap = new HashMap<>(16);

        // 获取当前用户信息
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        String userName = requestContext.getUserName();
        // Creation and modification times share this value; version calls getSecondTimestamp
        // again, so it can be one second later at a boundary.
        long now = getSecondTimestamp();

        String id = wpsPreviewInfo.getId();
        fileMap.put("id", id);
        fileMap.put("name", wpsPreviewInfo.getName());
        fileMap.put("version", getSecondTimestamp());
        fileMap.put("size", wpsPreviewInfo.getSize());
        fileMap.put("creator", userId);
        fileMap.put("create_time", now);
        fileMap.put("modifier", userId);
        fileMap.put("modify_time", now);

        // 临时文件直接加密下载地址，其他附件先补全为完整地址再加密
        String attUrl = wpsPreviewInfo.getDownloadUrl();
        // Temp-file links are encrypted as given, while other paths are first expanded to a full
        // attachment URL and then encrypted.
        if (wpsPreviewInfo.getDownloadUrl() != null && wpsPreviewInfo.getDownloadUrl().contains("tempfile/download.do?configKey")) {
            attUrl = AttachmentServiceHelper.getEncreptURL(attUrl);
        } else {
            attUrl = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(attUrl));
        }

        fileMap.put("download_url", attUrl);
        resultMap.put("file", fileMap);

        userMap.put("id", userId);
        userMap.put("name", userName);
        // 预览写死只读
        userMap.put("permission", "read");

        resultMap.put("user", userMap);
        resultMap.put("code", 200);
        resultMap.put("message", "sucess");

        // The descriptor is cached for five minutes only, so after that the _w_id in a preview URL
        // no longer resolves through getFileInfoById.
        String jsonResult = SerializationUtils.toJsonString(resultMap);
        String uuid = UuidUtils.generateUuid();
        log.info("获取fileInfoForWps参数完成，key is " + uuid + " , value is " + jsonResult);
        wpspreviewRedisCache.put(uuid, jsonResult, 5, TimeUnit.MINUTES);
        return uuid;
    }

    /**
     * 根据文件地址去数据库查询出wps文件信息
     */
    private static WpsPreviewInfo queryBillFillMapping(String path) throws Exception {
        WpsPreviewInfo wpsPreviewInfo;
        // Temp-file download links carry their id as a query parameter; every other path is looked
        // up in the bill file mapping table.
        if (path.contains("tempfile/download.do?configKey")) {
            wpsPreviewInfo = getWpsPreviewInfoByTempFile(path);
        } else {
            wpsPreviewInfo = getWpsPreviewInfoByFile(path);
        }
        // 未获取到文件信息
        if (StringUtils.isBlank(wpsPreviewInfo.getName()) || wpsPreviewInfo.getSize() == 0L) {
            wpsPreviewInfo = tryToCreateWpsPreview(path);
        }
        return wpsPreviewInfo;
    }

    /**
     * 创建一个临时对象
     */
    private static WpsPreviewInfo tryToCreateWpsPreview(String path) {
        log.info("try to get fileInfo, path is " + path);
        try {
            // No stored id exists in this case, so a random UUID becomes the attachment id used in
            // the preview URL path.
            String attPkId = UuidUtils.generateUuid();
            // The size passes through String.valueOf before parsing; a non-numeric result throws
            // and is rethrown below as KDException.
            Long size = Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(path)));
            // The name is the last path segment, so "a/b/report.xlsx" gives "report.xlsx".
            String name = path.substring(path.lastIndexOf("/") + 1);
            return new WpsPreviewInfo(attPkId, path, name, size);
        } catch (Exception e) {
            log.error(e);
            throw new KDException("can not get wpsPreviewUrl param : " + e);
        }

    }

    /**
     * 表单和移动端附件服务
     */
    private static WpsPreviewInfo getWpsPreviewInfoByFile(String path) {
        String attPkId = "";
        String fileName = "";
        Long fileSize = 0L;

        QFilter pathEquals = new QFilter("path", "=", path);
        // Only mappings whose sync finished successfully are matched.
        QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
        QFilter[] qFilters = new QFilter[]{pathEquals, syncStatusEquals};
        String selectFields = "attPkId,fieldtype,filename,path";
        DynamicObject billFileMapping = BusinessDataServiceHelper.loadSingleFromCache("bos_bill_file_mapping", selectFields, qFilters);
        String fieldtype = billFileMapping.getString("fieldtype");
        fileName = billFileMapping.getString("filename");
        Object attPkIdObj = billFileMapping.getLong("attPkId");
        attPkId = String.valueOf(attPkIdObj);

        // 附件面板
        if (FieldType.AttachmentPanel.getValue().equals(fieldtype)) {
            selectFields = "fattachmentsize";
            DynamicObject attachmentPanel = BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj, "bos_attachment", selectFields);
            fileSize = attachmentPanel.getLong(selectFields);
        } else if (FieldType.AttachmentEdit.getValue().equals(fieldtype)) {
            // 附件字段
            selectFields = "size";
            DynamicObject attachmentPanel = BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj, "bd_attachment", selectFields);
            fileSize = attachmentPanel.getLong(selectFields);
        }
        return new WpsPreviewInfo(attPkId, path, fileName, fileSize);
    }

    /**
     * 临时文件
     */
    private static WpsPreviewInfo getWpsPreviewInfoByTempFile(String path) {
        String attPkId = "";
        String fileName = "";
        Long fileSize = 0L;
        // If the cache has no entry for this id, the id, name and size stay empty or zero and
        // queryBillFillMapping falls back to tryToCreateWpsPreview.
        String tempFileId = UrlUtil.getParam(path, "id");
        String fileInfoMapJson = fileInfoRedisCache.get("FileInfo:" + tempFileId);
        log.info("get fileInfoMapJson is " + fileInfoMapJson);
        if (StringUtils.isNotBlank(fileInfoMapJson)) {
            Map fileInfoMap = SerializationUtils.fromJsonString(fileInfoMapJson, Map.class);
            attPkId = String.valueOf(fileInfoMap.get("uid"));
            fileName = String.valueOf(fileInfoMap.get("name"));
            fileSize = Long.parseLong(String.valueOf(fileInfoMap.get("size")));
        }

        return new WpsPreviewInfo(attPkId, path, fileName, fileSize);
    }

    /**
     * 计算当前时间戳（秒）
     */
    private static long getSecondTimestamp() {
        // Drops the last three digits of the millisecond value, the same as integer division by
        // 1000; for example 12345 ms becomes 12.
        Date date = new Date();
        String timestamp = String.valueOf(date.getTime());
        int length = timestamp.length();
        if (length > 3) {
            return Long.parseLong(timestamp.substring(0, length - 3));
        }
        return 0L;
    }

    /**
     * Returns the JSON descriptor that convertBillFillMapping stored under the UUID sent as _w_id;
     * entries live for five minutes after creation.
     */
    public static String getFileInfoById(String id) {
        return wpspreviewRedisCache.get(id);
    }

    /**
     * Exact, case-sensitive match against the union of all type sets.
     */
    public static boolean supportWpsPreview(String fileExt) {
        return supportWpsPreViewExts.contains(fileExt);
    }

}
