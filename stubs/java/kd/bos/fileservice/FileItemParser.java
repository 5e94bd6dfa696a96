package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Stand-in for the host platform's multipart upload parser: the first file part plus the form fields. */
public final class FileItemParser {

    private FileItemParser() {
    }

    public static FileItem parseHttpRequest(HttpServletRequest request) {
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new KDException(new ErrorCode("Upload Error", "the upload request is not multipart"));
        }
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding(StandardCharsets.UTF_8.name());
        Map<String, String> fields = new HashMap<>();
        org.apache.commons.fileupload.FileItem file = null;
        try {
            List<org.apache.commons.fileupload.FileItem> parts = upload.parseRequest(request);
            for (org.apache.commons.fileupload.FileItem part : parts) {
                if (part.isFormField()) {
                    fields.put(part.getFieldName(), part.getString(StandardCharsets.UTF_8.name()));
                } else if (file == null) {
                    file = part;
                } else {
                    part.delete();
                }
            }
            if (file == null) {
                throw new KDException(new ErrorCode("Upload Error", "the upload request holds no file"));
            }
            java.io.File stored = file.isInMemory() ? null : ((DiskFileItem) file).getStoreLocation();
            InputStream in = stored == null ? new ByteArrayInputStream(file.get()) : new FileInputStream(stored);
            FileItem item = new FileItem(FilenameUtils.getName(file.getName()), field(fields, request, "path"), in);
            item.setTempFile(stored);
            item.setAppId(field(fields, request, "appId"));
            item.setFId(field(fields, request, "fId"));
            item.setType(field(fields, request, "type"));
            return item;
        } catch (FileUploadException | IOException e) {
            throw new KDException(e, new ErrorCode("Upload Error", "cannot read the upload: " + e.getMessage()));
        }
    }

    private static String field(Map<String, String> fields, HttpServletRequest request, String name) {
        String value = fields.get(name);
        return value != null ? value : request.getParameter(name);
    }
}
