/*
 * Supplies the file permission extension. It instantiates the class named in a system property
 * through its no-argument constructor, or uses a default when the property is blank or
 * instantiation fails. The default leaves parameter lists untouched and passes every check.
 */
package kd.bos.service.attachment.extend.permission;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FilePermissionExtensionFactory {

    private static Log logger = LogFactory.getLog(FilePermissionExtensionFactory.class);

    private static final String CLASSNAME_KEY = "file.permission.ext.impl.classname";

    public static IFilePermissionExtension getFilePermissionExtension() {
        String className = System.getProperty(CLASSNAME_KEY);
        if (StringUtils.isNotBlank(className)) {
            try {
                // Each call creates a fresh instance, so any state inside the extension is not
                // shared between callers.
                return ((IFilePermissionExtension) Class.forName(className).newInstance());
            } catch (Exception e) {
                logger.error("init class " + className + " error:", e);
            }
        }
        return getDefaultFilePermissionExtension();
    }

    public static IFilePermissionExtension getDefaultFilePermissionExtension() {
        return new DefaultFilePermissionExtension();
    }

    /**
     * The default has no effect on dealPermissionParam, and checkPermission always returns
     * PermissionResult.pass().
     */
    static class DefaultFilePermissionExtension implements IFilePermissionExtension {

        @Override
        public void dealPermissionParam(List<FilePermissionParam> filePermissionParamList) {

        }

        @Override
        public PermissionResult checkPermission(FilePermissionParam filePermissionParam) {
            return PermissionResult.pass();
        }
    }
}
