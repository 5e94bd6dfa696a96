package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Stand-in for the host's attachment field model: a page's attachment-field entries are kept by
 * the host in the distributed cache under {@code AttachmentField:<pageId>} (a JSON list of
 * {name, url}); the timed-out ones are those whose temporary file is no longer kept.
 */
public class AttachmentFieldModelProxyImpl implements IAttachmentFieldModelProxy {

    public static final String KEY_PREFIX = "AttachmentField:";

    @Override
    public List<DynamicObject> getTimeOutAttList(String pageId) {
        String json = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", null).get(KEY_PREFIX + pageId);
        List<DynamicObject> timeOut = new ArrayList<>();
        if (json == null) {
            return timeOut;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (Map<?, ?> entry : SerializationUtils.fromJsonStringToList(json, Map.class)) {
            String url = String.valueOf(entry.get("url"));
            if (url.contains("configKey") && !cache.exists(url)) {
                DynamicObject att = new DynamicObject("bd_attachment");
                att.set("name", new LocaleString(String.valueOf(entry.get("name"))));
                att.set("url", url);
                timeOut.add(att);
            }
        }
        return timeOut;
    }
}
