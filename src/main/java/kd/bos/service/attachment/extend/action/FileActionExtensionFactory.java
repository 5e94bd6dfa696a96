/*
 * Supplies the file action extension. It instantiates the class named in a system property through
 * its no-argument constructor, or falls back to a default that returns file names unchanged. A
 * missing, blank or failing class name only logs the error and uses the default.
 */
package kd.bos.service.attachment.extend.action;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileActionExtensionFactory {

    private static Log logger = LogFactory.getLog(FileActionExtensionFactory.class);
    private static final String CLASSNAME_KEY = "file.action.ext.impl.classname";

    public static IFileActionExtension getFileActionExtension() {
        String className = System.getProperty(CLASSNAME_KEY);
        if (StringUtils.isNotBlank(className)) {
            try {
                // A new instance is built on every call, and nothing is cached.
                return ((IFileActionExtension) Class.forName(className).newInstance());
            } catch (Exception e) {
                logger.error("init class " + className + " error:", e);
            }
        }
        return getDefaultFileActionExtension();
    }

    public static IFileActionExtension getDefaultFileActionExtension() {
        return new DefaultFileActionExtension();
    }

    /**
     * Both overloads return the given name as is; the path argument is ignored.
     */
    static class DefaultFileActionExtension implements IFileActionExtension {

        @Override
        public String getFileName(String path, String fileName) {
            return fileName;
        }

        @Override
        public String getFileName(String fileName) {
            return fileName;
        }
    }
}
