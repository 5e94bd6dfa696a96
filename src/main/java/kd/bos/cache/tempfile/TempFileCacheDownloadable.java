package kd.bos.cache.tempfile;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 可下载的临时文件缓存：按请求（configKey、id）或直接按configKey、id取回临时文件。
 */
public interface TempFileCacheDownloadable {

    /**
     * 按请求参数configKey和id下载临时文件，文件不存在或已过期时返回null
     */
    Content download(HttpServletRequest request);

    /**
     * 按configKey和id获取临时文件，文件不存在或已过期时返回null
     */
    Content get(String configKey, String id);

    /**
     * 临时文件内容
     */
    interface Content {

        String getFilename();

        InputStream getInputStream();
    }
}
