package kd.bos.fileservice;

import java.io.*;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.*;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileUtil;

/**
 * Stand-in for the host platform's file service: a file store on one local folder, with the preview of the types
 * that need no document converter. The attachment kind runs every path and upload through its {@link FileServiceExt};
 * the image kind has none.
 */
public class FileService {

    private static final String STATUS = PreviewParams.STATUS.getEnumName();
    private static final String RESULT = PreviewParams.RESULT.getEnumName();
    /** Previewed by the platform's document converter, which is not here. */
    private static final Set<String> OFFICE = Set.of("doc", "docx", "ppt", "pptx");

    private final Path root;
    private final FileServiceExt ext;
    /** Excel previews kept by id until {@link #removePreview(String)}. */
    private final Map<String, Map<String, Object>> excelPreviews = new ConcurrentHashMap<>();

    FileService(Path root, FileServiceExt ext) {
        this.root = root.toAbsolutePath().normalize();
        this.ext = ext;
        io(this.root.toString(), () -> Files.createDirectories(this.root));
    }

    /** Stores the item at its path (or a fresh one when asked and the path is taken); answers the url. */
    public String upload(FileItem item) {
        String path = item.getPath();
        Path target = resolve(path);
        if (item.isCreateNewFileWhenExists() && Files.exists(target)) {
            int slash = path.lastIndexOf('/');
            path = path.substring(0, slash + 1) + UUID.randomUUID().toString().replace("-", "") + "/"
                    + path.substring(slash + 1);
            target = resolve(path);
        }
        Path file = target;
        InputStream in = item.getInputStream();
        io(path, () -> {
            try (InputStream content = ext == null ? in : ext.checkFile(in, item.getFileName())) {
                Files.createDirectories(file.getParent());
                return Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
            }
        });
        return ext == null ? path : ext.save(path);
    }

    public boolean exists(String path) {
        return Files.isRegularFile(locate(path));
    }

    public void delete(String path) {
        io(path, () -> Files.deleteIfExists(locate(path)));
    }

    public InputStream getInputStream(String path) {
        return io(path, () -> new FileInputStream(existing(path).toFile()));
    }

    public void download(String path, OutputStream out, String userAgent) {
        io(path, () -> Files.copy(existing(path), out));
    }

    public void download(String path, HttpServletResponse response, String userAgent) {
        Path file = existing(path);
        io(path, () -> {
            response.setContentLengthLong(Files.size(file));
            OutputStream out = response.getOutputStream();
            Files.copy(file, out);
            out.flush();
            return null;
        });
    }

    /** Writes one zip of the listed files, each under its given name; missing files are skipped. */
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse response, String userAgent) {
        Set<String> names = new HashSet<>();
        io(request.getZipName(), () -> {
            ZipOutputStream zip = new ZipOutputStream(response.getOutputStream(), StandardCharsets.UTF_8);
            for (BatchDownloadRequest.File f : request.getFiles()) {
                Path file = StringUtils.isBlank(f.getPath()) ? null : locate(f.getPath());
                if (file == null || !Files.isRegularFile(file)) {
                    continue;
                }
                String name = f.getName();
                for (int i = 2; !names.add(name); i++) {
                    name = i + "_" + f.getName();
                }
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file, zip);
                zip.closeEntry();
            }
            zip.finish();
            zip.flush();
            return null;
        });
    }

    public long maxUploadSize() {
        return Long.parseLong(System.getProperty("fileservice.maxuploadsize", "104857600").trim());
    }

    public List<String> getForbiddenExtensions() {
        return list(System.getProperty("fileservice.forbidden.extensions", "exe,bat,cmd,sh,js,jsp,php,dll"));
    }

    public List<String> getAllowExtensions() {
        return list(System.getProperty("fileservice.allow.extensions", ""));
    }

    public void removePreview(String id) {
        excelPreviews.remove(id);
    }

    /** The attachment kind's extension; null for the image kind, which has none. */
    public FileServiceExt getFileServiceExt() {
        return ext;
    }

    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return preview(fileName, path, null, false);
    }

    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream in) {
        return preview(fileName, path, in, true);
    }

    /** The cloud-hub preview service is out of reach: answers the url it would be asked at. */
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return exists(path) ? hubUrl(fileName, path, config) : error(notExist(path).getMessage());
    }

    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream in,
            Map<String, String> config) {
        if (in == null) {
            return error(notExist(path).getMessage());
        }
        io(path, () -> { in.close(); return null; });
        return hubUrl(fileName, path, config);
    }

    private Map<String, Object> hubUrl(String fileName, String path, Map<String, String> config) {
        String server = config == null ? null : config.get("yunHome.serverUrl");
        if (StringUtils.isBlank(server) || "null".equals(server.trim())) {
            return error("The cloud-hub preview service is not configured (yunHome.serverUrl is empty).");
        }
        String base = server.trim().replaceAll("/+$", "");
        Map<String, Object> result = new HashMap<>();
        result.put(STATUS, PreviewParams.URL.getEnumName());
        result.put(RESULT, base + (base.contains("?") ? "&" : "?") + "fileName=" + encode(fileName) + "&path="
                + encode(path) + "&clientId=" + encode(config.get("yunHome.apiGateway.clientId")));
        return result;
    }

    private Map<String, Object> preview(String fileName, String path, InputStream cached, boolean fromCache) {
        String type = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!FileUtil.isExtExist(type) || OFFICE.contains(type)) {
            return error("Preview of ." + type + " files needs a document converter, not available here: " + fileName);
        }
        byte[] data;
        try {
            if (fromCache && cached == null) {
                throw notExist(path);
            }
            data = fromCache ? io(path, () -> { try (cached) { return cached.readAllBytes(); } })
                    : io(path, () -> Files.readAllBytes(existing(path)));
        } catch (KDException e) {
            return error(e.getMessage());
        }
        Map<String, Object> result = new HashMap<>();
        if ("xls".equals(type) || "xlsx".equals(type)) {
            try {
                result.put(RESULT, excel(data));
            } catch (Exception e) {
                return error("Cannot read the workbook " + fileName + ": " + e.getMessage());
            }
            result.put(STATUS, PreviewParams.XLSX_SUCCESS.getEnumName());
            return result;
        }
        result.put(STATUS, PreviewParams.NOT_NEED_CHANGE.getEnumName());
        result.put(RESULT, new ByteArrayInputStream(data));
        if ("txt".equals(type)) {
            result.put(PreviewParams.CHARSET.getEnumName(), charsetOf(data));
        }
        return result;
    }

    /** Reads every sheet as rows of cell texts and keeps the result under a fresh id. */
    private Map<String, Object> excel(byte[] data) throws IOException {
        List<Map<String, Object>> sheets = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(data))) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            for (Sheet sheet : wb) {
                List<List<String>> rows = new ArrayList<>();
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                        cells.add(cellText(formatter, evaluator, row.getCell(c)));
                    }
                    rows.add(cells);
                }
                sheets.add(Map.of("name", sheet.getSheetName(), "rows", rows));
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> preview = Map.of("status", "success", "id", id, "sheets", sheets);
        excelPreviews.put(id, preview);
        return preview;
    }

    private static String cellText(DataFormatter formatter, FormulaEvaluator evaluator, Cell cell) {
        try {
            return formatter.formatCellValue(cell, evaluator);
        } catch (RuntimeException e) {
            return formatter.formatCellValue(cell); // a formula the evaluator cannot compute: shown as written
        }
    }

    /** BOM first, then a strict UTF-8 decode, else GBK. */
    private static String charsetOf(byte[] b) {
        int b0 = b.length > 0 ? b[0] & 0xff : -1;
        int b1 = b.length > 1 ? b[1] & 0xff : -1;
        if (b0 == 0xEF && b1 == 0xBB && b.length > 2 && (b[2] & 0xff) == 0xBF) {
            return "UTF-8";
        } else if (b0 == 0xFF && b1 == 0xFE) {
            return "UTF-16LE";
        } else if (b0 == 0xFE && b1 == 0xFF) {
            return "UTF-16BE";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)); // a fresh decoder reports bad input
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put(STATUS, PreviewParams.ERROR.getEnumName());
        result.put(PreviewParams.DESCRIPTION.getEnumName(), msg);
        result.put(RESULT, ExceptionUtil.setErrorInfo(msg));
        return result;
    }

    /** The stored file of a path or id, under the root. */
    private Path locate(String path) {
        return resolve(ext == null ? path : ext.getRealPath(path));
    }

    private Path existing(String path) {
        Path file = locate(path);
        if (!Files.isRegularFile(file)) {
            throw notExist(path);
        }
        return file;
    }

    private Path resolve(String path) {
        if (StringUtils.isBlank(path)) {
            throw new KDException(new ErrorCode("Invalid Path", "the file path is empty"));
        }
        Path file = root.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDException(new ErrorCode("Invalid Path", "the path leaves the file store: " + path));
        }
        return file;
    }

    private static KDException notExist(String path) {
        return new KDException(new ErrorCode("File Not Exist", "file not exist: " + path));
    }

    /** Runs a file operation, turning an I/O failure into a KDException. */
    private static <T> T io(String path, IoAction<T> action) {
        try {
            return action.run();
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("File IO Error", "file service I/O failed on " + path + ": "
                    + e.getMessage()));
        }
    }

    private interface IoAction<T> {
        T run() throws IOException;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static List<String> list(String commaList) {
        return Arrays.stream(commaList.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }
}
