package kd.bos.web.actions.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExtFactory;

/**
 * 路径加密/解密：把客户端传来的路径（可能是隐藏路径后的文件id）还原成真实存储路径。
 */
public class FilePathUtil {

    private FilePathUtil() {
    }

    /**
     * @param path 客户端传来的路径或文件id
     * @param fileType 文件类别（attach：附件）
     * @return 真实路径；试图访问上级目录的路径抛出"parameter is illegal"异常
     */
    public static String dealPath(String path, String fileType) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
        if (realPath.contains("../") || realPath.contains("..\\")) {
            throw new KDException(new ErrorCode("parameter is illegal",
                    ResManager.loadKDString("参数不合法！", "AttachmentAction_12", "bos-webactions")));
        }
        return realPath;
    }
}
