package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.session.EncreptSessionUtils;

/**
 * 附件服务帮助类
 */
public class AttachmentServiceHelper {

    /** 文件名中不允许出现的字符 */
    private static final String SPECIAL_SYMBOLS = "\\/:*?\"<>|";

    private AttachmentServiceHelper() {
    }

    /**
     * 返回文件名中包含的非法字符，没有时返回空串
     */
    public static String checkSpeSymbol(String fileName) {
        StringBuilder found = new StringBuilder();
        for (char c : SPECIAL_SYMBOLS.toCharArray()) {
            if (fileName != null && fileName.indexOf(c) >= 0) {
                found.append(c);
            }
        }
        return found.toString();
    }

    /**
     * 按附件面板附件id（bos_attachment）获取附件信息
     */
    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject att = BusinessDataServiceHelper.loadSingleFromCache(attPk, "bos_attachment",
                "fattachmentname,fattachmentsize,ffileid");
        if (att == null) {
            throw new KDException(new ErrorCode("File Not Exist",
                    ResManager.loadKDString("附件不存在！", "AttachmentAction_13", "bos-webactions")));
        }
        AttachmentDto dto = new AttachmentDto();
        dto.setFilename(att.getString("fattachmentname"));
        dto.setSize(att.getLong("fattachmentsize"));
        dto.setResourcePath(att.getString("ffileid"));
        return dto;
    }

    /**
     * 地址追加当前会话的加密令牌
     */
    public static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /**
     * 获取文件大小，支持临时文件地址
     */
    public static long getFileSizeByPath(String path) {
        InputStream in;
        if (path.contains("tempfile/download.do?configKey")) {
            TempFileCacheDownloadable.Content content = ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()).get(UrlUtil.getParam(path, "configKey"), UrlUtil.getParam(path, "id"));
            if (content == null) {
                throw new KDException(new ErrorCode("File Not Exist", path));
            }
            in = content.getInputStream();
        } else {
            in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
        }
        try (InputStream stream = in) {
            return stream.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
