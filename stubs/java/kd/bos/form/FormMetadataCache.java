package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform's FormMetadataCache: form definitions are read from
 * {@code forms/<formId>.json} on the classpath.
 */
public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The form's configuration, or null when no definition exists for formId. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject def = definition(formId);
        return def == null ? null : new FormConfig(new LocaleString(def.getString("caption")));
    }

    /** The raw definition of a form, or null when none. */
    static JSONObject definition(String formId) {
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("form definition unreadable: " + formId, e);
        }
    }
}
