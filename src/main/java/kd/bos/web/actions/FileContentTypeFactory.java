/*
 * Maps lowercase file suffixes to the content type used when serving previews. A static block
 * builds suffix/type pairs once at class load and collects them into a map keyed by suffix.
 * getFileContentTypeBySuffix lowercases its input and looks it up, returning an empty Optional for
 * blank or unknown suffixes.
 */
package kd.bos.web.actions;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 文件内容类型工厂，存放服务端实现预览功能所常见的一些文件类型。
 */
public class FileContentTypeFactory {

    /**
     * Keyed by suffix exactly as listed below, all in lowercase, which the lowercasing in the
     * lookup relies on.
     */
    private static Map<String, FileContentType> fileContentTypesAboutSuffix;

    static {
        List<FileContentType> fileContentTypes = new LinkedList<>();
        fileContentTypes.add(new FileContentType("jpg", "image/jpeg"));
        fileContentTypes.add(new FileContentType("jpeg", "image/jpeg"));
        fileContentTypes.add(new FileContentType("jpe", "image/jpeg"));
        fileContentTypes.add(new FileContentType("jfif", "image/jpeg"));
        fileContentTypes.add(new FileContentType("gif", "image/gif"));
        fileContentTypes.add(new FileContentType("bmp", "image/bmp"));
        fileContentTypes.add(new FileContentType("dib", "image/bmp"));
        fileContentTypes.add(new FileContentType("png", "image/png"));
        fileContentTypes.add(new FileContentType("rle", "image/rle"));
        fileContentTypes.add(new FileContentType("emf", "image/x-emf"));
        fileContentTypes.add(new FileContentType("pcx", "image/x-pcx"));
        fileContentTypes.add(new FileContentType("dcx", "application/x-dcx"));
        fileContentTypes.add(new FileContentType("pic", "image/pict"));
        fileContentTypes.add(new FileContentType("tga", "image/x-tga"));
        fileContentTypes.add(new FileContentType("tif", "image/tiff"));
        fileContentTypes.add(new FileContentType("wmf", "image/x-wmf"));

        fileContentTypes.add(new FileContentType("pdf", "application/pdf"));
        // The pptx, ppt, doc and docx entries map to application/pdf rather than an Office type.
        fileContentTypes.add(new FileContentType("pptx", "application/pdf"));
        fileContentTypes.add(new FileContentType("ppt", "application/pdf"));
        fileContentTypes.add(new FileContentType("doc", "application/pdf"));
        fileContentTypes.add(new FileContentType("docx", "application/pdf"));

        fileContentTypes.add(new FileContentType("txt", "text/plain"));
        // Collectors.toMap throws IllegalStateException on a duplicate key, so listing a suffix
        // twice makes class initialisation fail.
        fileContentTypesAboutSuffix = fileContentTypes.stream().collect(Collectors.toMap(FileContentType::getFileSuffix,
                fileContentType -> fileContentType));
    }

    /**
     * The private constructor blocks instantiation; all access goes through the static method.
     */
    private FileContentTypeFactory() {
    }

    /**
     * 通过后缀名获取文件的ContentType
     */
    public static Optional<String> getFileContentTypeBySuffix(String fileSuffix) {
        if (StringUtils.isBlank(fileSuffix)) {
            return Optional.empty();
        }
        // Only the input is lowercased, so "JPG" finds the jpg entry, while a stored key with
        // capitals could never match.
        fileSuffix = fileSuffix.toLowerCase();
        FileContentType fileContentType = FileContentTypeFactory.fileContentTypesAboutSuffix.get(fileSuffix);
        if (fileContentType != null) {
            return Optional.of(fileContentType.getContentType());
        }
        return Optional.empty();
    }

    /**
     * Pair of suffix and content type; the factory uses the suffix as the map key and returns only
     * the content type.
     */
    static class FileContentType {
        private String fileSuffix;
        private String contentType;

        public FileContentType(String fileSuffix, String contentType) {
            this.fileSuffix = fileSuffix;
            this.contentType = contentType;
        }

        public String getFileSuffix() {
            return fileSuffix;
        }

        public String getContentType() {
            return contentType;
        }
    }

}
