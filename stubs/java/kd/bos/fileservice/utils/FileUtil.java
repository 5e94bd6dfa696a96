package kd.bos.fileservice.utils;

import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the host platform's preview file helper: which extensions the preview serves (Office documents
 * through the platform's document converter).
 */
public final class FileUtil {

    private static final Set<String> PREVIEW_EXTS =
            Set.of("jpg", "jpeg", "jpe", "jfif", "gif", "bmp", "png", "pdf", "txt", "xls", "xlsx",
                    "doc", "docx", "ppt", "pptx");

    private FileUtil() {
    }

    public static boolean isExtExist(String ext) {
        return ext != null && PREVIEW_EXTS.contains(ext.toLowerCase(Locale.ROOT));
    }
}
