package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the host platform's upload item: a file name, a target path, the content and the form fields. */
public class FileItem {

    private final String fileName;
    private String path;
    private final InputStream in;
    private String appId;
    private String fId;
    private String type;
    private boolean createNewFileWhenExists;
    private File tempFile;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.in = in;
    }

    public String getFileName() { return fileName; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public InputStream getInputStream() { return in; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getFId() { return fId; }
    public void setFId(String fId) { this.fId = fId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isCreateNewFileWhenExists() { return createNewFileWhenExists; }
    public void setCreateNewFileWhenExists(boolean createNew) { this.createNewFileWhenExists = createNew; }

    /** The parser's temp file holding the content, deleted on {@link #close()}. */
    void setTempFile(File tempFile) { this.tempFile = tempFile; }

    /** Closes the stream and deletes any temp file. */
    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
            // nothing left to release
        }
        if (tempFile != null) {
            tempFile.delete();
        }
    }
}
