/*
 * Chooses which IAttachHandle serves an attachment request, keyed by log entity number. A fixed
 * registry maps the export log, import log and print task entities to their handlers, with a
 * DEFAULT entry as fallback. The key comes from the second segment of a Base64 "@" token, or from
 * the "logEntityNum" in JSON parameters stored in the distributed cache under the attachId.
 * Requests without an attachId, and keys that are not registered, get the default handler.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class HandleFactory {

    private final static String DEFAULT = "DEFAULT";

    /**
     * Filled once in the static block and only read afterwards, so getHandle returns shared
     * handler instances to concurrent requests.
     */
    private static Map<String, IAttachHandle> SERVICE_MAP = new HashMap<>();

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    static {
        // 按日志实体编码注册处理器
        SERVICE_MAP.put("bos_exportlog", new ExportAttachHandle());
        SERVICE_MAP.put("bos_importlog", new ImportAttachHandle());
        SERVICE_MAP.put("bos_printtask", new PrintAttachHandle());
        // 默认处理器
        SERVICE_MAP.put(DEFAULT, new DafaultAttachHandle());
    }

    public static IAttachHandle getHandle(HttpServletRequest request) throws KDException, UnsupportedEncodingException {

        String attachId = request.getParameter("attachId");
        String serviceKey = DEFAULT;
        if(StringUtils.isNotBlank(attachId)){
            // 查询缓存中的鉴权参数
            String permissionParamJson = redisCache.get(attachId);
            if(encodeAttachId(attachId)){
                attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
                String[] arr = attachId.split("@");
                // Two segments are "pkId@entity". Three add a file type, e.g.
                // "7@bos_importlog@srcFile" gives serviceKey "bos_importlog".
                if (arr.length != 2 && arr.length != 3){
                    throw new KDException(new ErrorCode("parameter is illegal",
                            ResManager.loadKDString("参数不合法！", "AttachmentAction_12", "bos-webactions")));
                }
                serviceKey = arr[1];
            }else{
                if(StringUtils.isBlank(permissionParamJson)){
                    // 无权限
                    throw new KDException(new ErrorCode("NO Permission!",
                            ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
                }
                Map<String, Object> permissionParam = SerializationUtils.fromJsonString(permissionParamJson, Map.class);
                // A missing logEntityNum yields null, which the map does not contain, so the
                // default handler is chosen.
                serviceKey = (String) permissionParam.get("logEntityNum");
            }
        }
        // 判断服务是否存在(存在则使用)
        if (!SERVICE_MAP.containsKey(serviceKey)) {
            // 默认服务
            serviceKey = DEFAULT;
        }
        return SERVICE_MAP.get(serviceKey);
    }

    /**
     * A static method cannot call the interface's default method directly, so a temporary default
     * handler is used to run the shared decoding rule.
     */
    private static Boolean encodeAttachId(String attachId){
        IAttachHandle handle = new DafaultAttachHandle();
        return handle.encodeAttachId(attachId);
    }

}
