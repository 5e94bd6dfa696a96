package kd.bos.mservice.svc.watermark;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/** Stand-in for the host's watermark service: a form's watermark from the setting {@code watermark.<formId>} (JSON). */
public class WaterMarkProxyImpl implements IWaterMarkProxy {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAttachmentWaterMark(String formId) {
        String json = System.getProperty("watermark." + formId);
        return json == null ? new HashMap<>() : SerializationUtils.fromJsonString(json, Map.class);
    }
}
