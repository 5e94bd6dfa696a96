package kd.bos.fileservice.extension;

import java.io.InputStream;

import kd.bos.actiondispatcher.HostSettings;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's factory of the attachment {@link FileServiceExt}: one instance of the class
 * named by system property {@code fileservice.ext.impl.classname}, else an identity extension.
 */
public final class FileServiceExtFactory {

    static {
        HostSettings.load();
    }

    private static FileServiceExt attachExt;

    private FileServiceExtFactory() {
    }

    public static synchronized FileServiceExt getAttachFileServiceExt() {
        if (attachExt != null) {
            return attachExt;
        }
        String className = System.getProperty("fileservice.ext.impl.classname");
        if (StringUtils.isBlank(className)) {
            attachExt = new FileServiceExt() { // identity: paths and content as they are
                public String getRealPath(String pathOrId) { return pathOrId; }
                public InputStream checkFile(InputStream in, String fileName) { return in; }
                public String save(String path) { return path; }
            };
            return attachExt;
        }
        try {
            attachExt = (FileServiceExt) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDException(e, new ErrorCode("FileServiceExt", "cannot create file service extension " + className));
        }
        return attachExt;
    }
}
