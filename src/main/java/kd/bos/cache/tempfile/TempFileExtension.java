package kd.bos.cache.tempfile;

import java.io.InputStream;

/**
 * 临时文件扩展：下载时按id鉴权，保存时进行文件安全检查。
 */
public interface TempFileExtension {

    /**
     * 校验临时文件id，无权限时抛出"NO Permission!"异常
     */
    String checkAsId(String id, boolean isCheck);

    InputStream checkFile(InputStream in, String fileName);

    byte[] checkFile(byte[] bytes, String fileName);
}
