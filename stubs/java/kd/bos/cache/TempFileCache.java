package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.cache.tempfile.TempFileExtension;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.UrlUtil;

/**
 * Stand-in for the host's temporary file cache: contents kept in memory until they expire,
 * reached by {@code tempfile/download.do?configKey=…&id=…}. The TempFileExtension named by the
 * system property {@code TempFileExtension.impl.classname} checks each file on save and each id
 * on download; the file's name and size are kept in the "FILEINFO" cache region.
 */
public class TempFileCache implements TempFileCacheDownloadable {

    public static final String CONFIG_KEY = "tempfile";

    private static final class Stored implements Content {
        final String name;
        final byte[] bytes;
        final long expiresAt;

        Stored(String name, byte[] bytes, long expiresAt) {
            this.name = name;
            this.bytes = bytes;
            this.expiresAt = expiresAt;
        }

        public String getFilename() {
            return name;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    private final Map<String, Stored> files = new ConcurrentHashMap<>();
    private final TempFileExtension extension;

    TempFileCache() {
        String className = System.getProperty("TempFileExtension.impl.classname");
        try {
            extension = className == null ? null
                    : (TempFileExtension) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("TempFileExtension " + className, e);
        }
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            InputStream checked = extension == null ? in : extension.checkFile(in, name);
            return save(name, checked.readAllBytes(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        return save(name, extension == null ? bytes : extension.checkFile(bytes, name), timeoutSeconds);
    }

    private String save(String name, byte[] bytes, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, new Stored(name, bytes, System.currentTimeMillis() + timeoutSeconds * 1000L));
        Map<String, Object> info = new HashMap<>();
        info.put("uid", id);
        info.put("name", name);
        info.put("size", bytes.length);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO", null)
                .put("FileInfo:" + id, SerializationUtils.toJsonString(info), timeoutSeconds);
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** Whether the temporary file of that url is still kept. */
    public boolean exists(String url) {
        String id = UrlUtil.getParam(url, "id");
        return id != null && get(CONFIG_KEY, id) != null;
    }

    @Override
    public Content get(String configKey, String id) {
        Stored stored = CONFIG_KEY.equals(configKey) && id != null ? files.get(id) : null;
        if (stored == null) {
            return null;
        }
        if (stored.expiresAt <= System.currentTimeMillis()) {
            files.remove(id, stored);
            return null;
        }
        return stored;
    }

    @Override
    public Content download(HttpServletRequest request) {
        String id = request.getParameter("id");
        if (extension != null && id != null) {
            extension.checkAsId(id, true);
        }
        return get(request.getParameter("configKey"), id);
    }
}
