package kd.bos.fileservice;

/** Stand-in for the host platform's batch download request: a zip name and the files to put in it. */
public class BatchDownloadRequest {

    private final String zipName;
    private File[] files = new File[0];

    public BatchDownloadRequest(String zipName) {
        this.zipName = zipName;
    }

    public String getZipName() { return zipName; }
    public File[] getFiles() { return files; }
    public void setFiles(File[] files) { this.files = files == null ? new File[0] : files; }

    /** One stored file and the name it gets in the zip. */
    public static class File {
        private final String name;
        private final String path;

        public File(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() { return name; }
        public String getPath() { return path; }
    }
}
