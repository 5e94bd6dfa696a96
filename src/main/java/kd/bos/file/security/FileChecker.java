/*
 * Screens an uploaded stream by file extension before it is stored, and can also stamp a watermark
 * on images. fileSecurityVerification wraps the stream in a BufferedInputStream and sends it to
 * one of three checks: Excel/CSV, archive or PDF. Each check is switched on by its own tenant
 * property and is off by default, and a refusing FileCheckResult becomes a KDException. The Excel
 * and PDF checks mark the buffer and reset it in finally, so the caller reads the content from its
 * first byte. The archive check spools the data to a temp file and puts a fresh stream into the
 * one-element array it is given. It runs each entry through isForbidUpload, which applies the
 * attachment service's forbidden-type and whitelist settings, and recurses into nested archives.
 */
package kd.bos.file.security;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.impl.WatermarkService;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FileTypeUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.tools.zip.ZipFile;

/**
 * 文件安全性检测
 */
public class FileChecker {

    /** 内部日志 */
    private static Log log = LogFactory.getLog(FileChecker.class);
    /** 能检测的Excel文件类型 */
    private static List<String> excelFileTypeList = new ArrayList<>(5);
    /** 能检测的压缩文件类型 */
    private static List<String> zipFileTypeList = new ArrayList<>(2);
    /** 能检测的PDF文件类型 */
    private static List<String> pdfFileTypeList = new ArrayList<>(1);
    /** excel主流的危险Formula */
    private static List<String> csvFormulaList = new ArrayList<>();
    /** 非常规字符判断 */
    private static Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /** 支持加水印的图片类型 */
    private final static List<String> supportPicTypeList = Arrays.asList("bmp","jpg","png","jpeg");

    static {
        // These lists alone decide which check fileSecurityVerification runs, and an extension in
        // none of them skips checking entirely. csvFormulaList seeds getCsvFormulaList, which
        // appends tenant-configured entries.
        excelFileTypeList.add("xls");
        excelFileTypeList.add("xlsx");
        excelFileTypeList.add("xlsm");
        excelFileTypeList.add("xlsb");
        excelFileTypeList.add("csv");
        zipFileTypeList.add("zip");
        zipFileTypeList.add("rar");
        pdfFileTypeList.add( "pdf");
        csvFormulaList.add("=1+cmd|' /C calc'!A0");
    }

    /**
     * 文件安全性检测。如果发现异常就抛出异常。
     * @param in 文件的内容
     * @param fileName 文件名字
     * @return 文件的内容
     */
    public static InputStream fileSecurityVerification(InputStream in, String fileName){
        // 没有文件名时无法识别文件的类型,直接返回原流,不进行文件类型的校验
        if (fileName == null){
            return in;
        }
        // 小写文件类型名便于校验
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        // ENGLISH locale keeps lowercasing locale-independent, so "Book.XLSX" matches "xlsx". A
        // name without a dot gives lastIndexOf -1, so the whole name becomes the extension:
        // "report" stays "report", matches no list and is returned unchecked.
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);
        if (!excelFileTypeList.contains(fileExt) && !zipFileTypeList.contains(fileExt) && !pdfFileTypeList.contains(fileExt)) {
            return in;
        }
        FileCheckResult fileCheckResult = FileCheckResult.pass();
        BufferedInputStream buffInputStream = null;
        BufferedInputStream[] bufferedInputStreams;
        // The mark/reset used by the checks needs this buffer. Callers must read the returned
        // stream, not the original, because the checks consume the original.
        buffInputStream = new BufferedInputStream(in);
        if (excelFileTypeList.contains(fileExt)){
            fileCheckResult = checkExcelFile(buffInputStream, fileExt);
        }
        else if (zipFileTypeList.contains(fileExt)) {
            // The one-element array is an out parameter. checkZipFile fully consumes the buffer
            // while copying it to disk, so it stores a replacement stream in slot 0.
            bufferedInputStreams = new BufferedInputStream[]{buffInputStream};
            fileCheckResult = checkZipFile(bufferedInputStreams, fileName);
            buffInputStream = bufferedInputStreams[0];
        }
        else if (pdfFileTypeList.contains(fileExt)){
            fileCheckResult = checkPdfFile(buffInputStream);
        }
        // Only a refusal throws, and the result's error message becomes the ErrorCode message. A
        // check that passed or hit an error returns the stream normally.
        if (!fileCheckResult.isCheckReuslt()) {
            throw new KDException(new ErrorCode("CHECK_FILE_ERROR", fileCheckResult.getErrorMsg()));
        }
        return buffInputStream;
    }

    private static FileCheckResult checkPdfFile(BufferedInputStream in) {
        // Tenant property check.file.pdf, default false, so PDFs are returned untouched unless it
        // is enabled.
        Boolean checkPdf = SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),"check.file.pdf", Boolean.FALSE);
        if (!checkPdf){
            return FileCheckResult.pass();
        }
        // Marking with Integer.MAX_VALUE lets the buffer keep every byte PDFBox reads, so the
        // reset in finally can rewind to the start even after the whole document has been parsed.
        in.mark(Integer.MAX_VALUE);
        PDDocument document = null;
        try {
            document = PDDocument.load(in);
            // Only the direct values of the document catalog dictionary are scanned, with an
            // indirect COSObject resolved one level. For example, an OpenAction dictionary holding
            // a /JS entry prints as containing COSName{JS} and is refused.
            Collection<COSBase> cosBases = document.getDocumentCatalog().getCOSObject().getValues();
            String toStringValue;
            for (COSBase curCosBase : cosBases) {
                toStringValue = curCosBase.toString();
                if (curCosBase instanceof COSObject){
                    toStringValue = ((COSObject)curCosBase).getObject().toString();
                }
                if (toStringValue.contains("COSName{JS}") || toStringValue.contains("COSName{JavaScript}")){
                    String errMsg = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0", "bos-attachment");
                    return FileCheckResult.refuse(errMsg);
                }
            }
        } catch (Exception e) {
            // A file PDFBox cannot parse is logged and passes.
            log.error("checkPdfFile bufferedInputStream error is " + e);
            return FileCheckResult.pass();
        }
        finally {
            try {
                // This reset runs on refusal and on error too, so the buffer is always rewound
                // before the caller either throws or reads it.
                in.reset();
            } catch (IOException e) {
                log.error("checkPdfFile bufferedInputStream reset error is " + e);
            }
            IOUtils.closeQuietly(document);
        }
        return FileCheckResult.pass();
    }

    private static File writeToTempFile(InputStream sourceInputStream, String fileExt)	{
        File tempFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
            ZipSecureFile.setMinInflateRatio(-1);
            FileUtils.copyInputStreamToFile(sourceInputStream, tempFile);
        } catch (IOException e) {
            log.error("excelSecurityVerification writeToTempFile error is " + e);
        }
        return tempFile;
    }

    private static FileCheckResult checkExcelFile(BufferedInputStream in, String fileExt) {
        // Tenant property check.file.security, default false, covers all five Excel-family
        // extensions.
        Boolean checkExcel = SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),"check.file.security", Boolean.FALSE);
        if (!checkExcel){
            return FileCheckResult.pass();
        }
        FileCheckResult fileCheckResult = FileCheckResult.pass();
        // The mark must be set before isCsvOrXls, because that method resets to it, and the byte
        // scan and the ZIP scan below both rely on it as well.
        in.mark(Integer.MAX_VALUE);
        log.info("zipEntry checkExcelFile ---- isCsvOrXls begin ");
        // Content without a first ZIP entry is treated as CSV or legacy binary xls and goes to the
        // byte scan. xlsx, xlsm and xlsb are ZIP packages and continue below.
        if (isCsvOrXls(in)){// 当前is流是csv，xls文件
            return checkCsvAndXlsFile(in, fileExt);
        }
        log.info("zipEntry checkExcelFile ---- isCsvOrXls end ");
        // Entries whose declared size is at least 104,857,600 bytes are skipped unread. getSize
        // returns -1 when the size is not in the local header, and those entries are read.
        int byteCount = 1024 * 1024 * 100;//100M
        try {
            ZipInputStream zipIn = new ZipInputStream(in);
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (null != zipEntry){
                long size = zipEntry.getSize();
                if (size >= byteCount){
                    zipEntry = zipIn.getNextEntry();
                    continue;
                }
                String fileName = zipEntry.getName() ;
                log.info("zipEntry begin ---- fileName is " + fileName + " , zipEntry size is " + size);
                // External link parts are read line by line as UTF-8, and a DDE link whose service
                // is cmd refuses the file, matching the formula shape noted in the existing
                // comment.
                if (!zipEntry.isDirectory() && fileName.contains("xl/externalLinks/externalLink") && fileName.endsWith(".xml")){
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String externalLinkFileContent;
                    while ((externalLinkFileContent = bufferedReader.readLine()) != null){
                        if (externalLinkFileContent.contains("ddeService=\"cmd\"")){
                            // =1+cmd|' /C calc'!A0
                            return FileCheckResult.commonRefuse();
                        }
                    }
                    // closeEntry moves the ZipInputStream past any unread remainder of the entry
                    // before getNextEntry is called.
                    zipIn.closeEntry();
                }
                else if (!zipEntry.isDirectory() && fileName.contains("xl/worksheets/sheet") && fileName.endsWith(".xml")){
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String sheetFileContent;
                    while ((sheetFileContent = bufferedReader.readLine()) != null){
                        // Matches only these exact serialized forms: a formula element starting
                        // with HYPERLINK, or an IMPORTXML formula carrying ca="1".
                        if (sheetFileContent.contains("<f>HYPERLINK") || sheetFileContent.contains("<f ca=\"1\">IMPORTXML")){
                            // 这里就不识别是xlsx还是xlsb了,不是xml格式直接也读不了
                            return FileCheckResult.commonRefuse();
                        }
                    }
                    zipIn.closeEntry();
                }
                log.info("zipEntry end ----  ,next Entry");
                zipEntry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            // fileCheckResult is still pass here, so a workbook that fails to unzip midway is
            // accepted.
            log.error("checkExcelFile bufferedInputStream read excel error is " + e);
            return fileCheckResult;
        }
        finally {
            try {
                // Rewinds to the mark set before isCsvOrXls. The ZipInputStream is left unclosed
                // because closing it would close the buffer the caller still needs.
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is " + e);
            }
        }
        return fileCheckResult;
    }

    /**
     * This relies on the caller's mark. ZipInputStream.getNextEntry returns null when the first
     * bytes are not a local file header, or when the stream is empty, and either counts as
     * CSV/xls. An IOException, such as a truncated ZIP header, counts as not CSV/xls.
     */
    private static boolean isCsvOrXls(BufferedInputStream in){
        try {
            ZipInputStream zipInputStream = new ZipInputStream(in);
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            if (nextEntry == null){
                return true;
            }
        } catch (IOException e) {
            log.warn("checkExcelFile bufferedInputStream isCsvOrXls error is " + e);
            return false;
        }
        finally {
            try {
                // Rewinds so the next reader sees the first bytes that getNextEntry consumed.
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is " + e);
            }
        }
        return false;
    }

    private static FileCheckResult checkCsvAndXlsFile(BufferedInputStream in, String fileExt){
        int readByte;
        try {
            // Bytes are collected one at a time into 5,242,880-byte chunks. Each full chunk is
            // decoded as UTF-8 and tested, then a fresh buffer starts at length 0. A 12 MB file
            // gives two full chunks and a tail of about 2 MB.
            int byteCount = 1024 * 1024 * 5; // 5M
            int len = 0;
            byte[] bufArr = new byte[byteCount];
            while ((readByte = in.read()) != -1){
                bufArr[len] = (byte)readByte;
                len++;
                if (len == byteCount){
                    String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
                    if (checkCsvAndXlsFormula(fileExt,content)){
                        return FileCheckResult.commonRefuse();
                    }
                    bufArr = new byte[byteCount];
                    len = 0;
                }
            }
            // The tail chunk is tested here. For an empty file, len is 0, the string is empty, no
            // keyword matches and the file passes.
            String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
            if (checkCsvAndXlsFormula(fileExt,content)){
                return FileCheckResult.commonRefuse();
            }
        }
        catch (Exception e) {
            log.warn("checkExcelFile checkCsvFile error is " + e);
            return FileCheckResult.pass();
        }
        finally {
            try {
                // Rewinding works because the mark was set with Integer.MAX_VALUE, so all bytes
                // read in this scan are still held in the buffer.
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is " + e);
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * csvFormula appears only in the xls log message. Every iteration therefore evaluates the same
     * test on fileExt and content, and the first iteration decides the result.
     */
    private static boolean checkCsvAndXlsFormula(String fileExt, String content) {
        for (String csvFormula : getCsvFormulaList()) {
            // The decoded bytes of a binary xls are searched case-sensitively, and any one keyword
            // refuses the chunk.
            if ("xls".equals(fileExt) && contentContainFormulaKeyForXls(content)){
                log.info("checkExcelFile .xls file contains csvFormula : " + csvFormula);
                return true;
            }
            else if ("csv".equals(fileExt)){
                // The whole chunk is tested first, case-insensitively. If no keyword appears
                // anywhere, no cell can match and splitting is skipped.
                if (!contentContainFormulaKeyForCsv(content)){
                    return false;
                }
                String[] cellValues;
                // The split is on commas only, so line breaks stay inside the pieces. For example,
                // "name,=HYPERLINK(\"u\")" yields "name" and "=HYPERLINK(\"u\")", and the second
                // piece refuses the file.
                if (content.contains(",")){
                    cellValues = content.split(",");
                }
                else {
                    cellValues = new String[]{content};
                }
                for (int i = 0; i < cellValues.length; i++){
                    String cellValue = cellValues[i];
                    // Matches of NotPrintCharPattern are removed and the result is trimmed, so
                    // characters the pattern covers cannot sit in front of the formula tag and
                    // hide it from the startsWith test.
                    cellValue = NotPrintCharPattern.matcher(cellValue).replaceAll("").trim();
                    // +, -, = and @ are the leading characters spreadsheet programs accept as the
                    // start of a formula. A cell needs both such a tag and a keyword to be
                    // refused.
                    boolean startWithFormulaTag = cellValue.startsWith("+") || cellValue.startsWith("-") || cellValue.startsWith("=") || cellValue.startsWith("@");
                    if (startWithFormulaTag && contentContainFormulaKeyForCsv(cellValue)){
                        log.info("checkExcelFile .csv file contains csvFormula : " + cellValue);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean contentContainFormulaKeyForXls(String content){
        // The test is case-sensitive: "CMD" in an xls does not match, while "cmd" does.
        return content.contains("cmd") || content.contains("_PID_HLINKS") || content.contains("IMPORTXML");
    }

    private static boolean contentContainFormulaKeyForCsv(String content){
        // Uppercasing makes "=hyperlink(" and "=HYPERLINK(" match alike.
        String contentUpperCase = content.toUpperCase();
        return contentUpperCase.contains("CMD") || contentUpperCase.contains("HYPERLINK") || contentUpperCase.contains("IMPORTXML");
    }

    private static List<String> getCsvFormulaList(){
        // The list is rebuilt on each call from the seeded entry plus tenant property
        // csv.formula.list. The property is only added when it contains a comma: "a,b" adds two
        // entries, while a single value "a" adds none.
        String csvFormulaString = SystemPropertyUtils.getProptyByTenant("csv.formula.list", RequestContext.get().getTenantId());
        List<String> formulaList = new ArrayList<>(csvFormulaList);
        if (csvFormulaString != null && csvFormulaString.contains(",")) {
            String[] csvFormulaArray = csvFormulaString.split(",");
            formulaList.addAll(Arrays.asList(csvFormulaArray));
        }
        return formulaList;
    }

    private static FileCheckResult checkZipFile(BufferedInputStream[] in, String zipFileName){
        // Tenant property check.file.zip, default false.
        Boolean checkZip = SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),"check.file.zip", Boolean.FALSE);
        if (!checkZip){
            return FileCheckResult.pass();
        }
        File tempFile = null;
        ZipFile zipFile = null;
        try {
            try {
                // zip-boom检测
                tempFile = File.createTempFile(UUID.randomUUID().toString(), "zip");
                // Copying consumes in[0] completely, which is why slot 0 is replaced with a stream
                // over the temp file on the next line.
                FileUtils.copyInputStreamToFile(in[0], tempFile);
                in[0] = new BufferedInputStream(new FileInputStream(tempFile));
                // ZipFile reads the central directory, which supplies the declared and compressed
                // size of every entry used by the ratio test.
                zipFile = new ZipFile(tempFile);
                FileCheckResult fileCheckResult = checkZipSubFiles(zipFile, zipFileName);
                if (!fileCheckResult.isCheckReuslt()){
                    // On refusal the caller throws instead of reading, so the replacement stream
                    // is closed here.
                    IOUtils.closeQuietly(in[0]);
                    return fileCheckResult;
                }
            } catch (IOException e) {
                log.error("checkZipFile bufferedInputStream error is " + e);
                // An archive that cannot be copied or opened is logged and passes. This includes a
                // rar file, which this ZIP reader cannot open.
                return FileCheckResult.pass();
            }
        }finally {
            // Runs on pass, refusal and error alike. The temp file is deleted here, and a failed
            // delete is only logged.
            ZipFile.closeQuietly(zipFile);
            if (tempFile != null && !tempFile.delete()){// 删除临时文件
                log.error("delete error");
            }
        }
        return FileCheckResult.pass();
    }

    private static FileCheckResult checkZipSubFiles(ZipFile zipFile, String zipFileName) throws IOException {
        long originalSize = 0;
        long compressedSize = 0;
        Enumeration<?> entries = zipFile.getEntries();
        BufferedInputStream bufferedZipSubFileInputStream = null;

        while (entries.hasMoreElements()) {
            org.apache.tools.zip.ZipEntry zipEntry = (org.apache.tools.zip.ZipEntry) entries.nextElement();
            String zipSubFileName = zipEntry.getName();
            // Directory entries carry no content and count toward neither size total.
            if(zipEntry.isDirectory()){
                continue;
            }
            long zipEntrySize = zipEntry.getSize();
            originalSize += zipEntrySize;
            compressedSize += zipEntry.getCompressedSize();
            // The ratio uses running totals over all entries seen so far, with integer division.
            // For example, 1,010,000 / 10,000 = 101 refuses, while 1,000,000 / 10,000 = 100 does
            // not. compressedSize > 0 avoids dividing by zero.
            boolean compressedRatio = compressedSize > 0 && ((originalSize / compressedSize) > 100);
            if (compressedRatio) {
                log.info("checkZipFile find zipboom : file originalSize is " + originalSize + " , compressedSize is " + compressedSize);
                return FileCheckResult.commonRefuse();
            }
            InputStream zipSubFileInputStream = zipFile.getInputStream(zipEntry);
            // buffered中位长度小于int的最大值
            if (zipEntrySize >= Integer.MAX_VALUE){
                zipSubFileInputStream.close();
                return FileCheckResult.pass();
            }
            // The buffer holds the whole entry plus one byte, so a 2,048-byte entry gets a
            // 2,049-byte buffer.
            int bufferSize = Integer.parseInt(String.valueOf(zipEntrySize)) + 1;
            bufferedZipSubFileInputStream = new BufferedInputStream(zipSubFileInputStream, bufferSize);
            // zipSubFile true drops the whitelist, so only the forbidden list applies, both to the
            // entry's name and to the name derived from its content. A refusal is rewrapped to
            // name both the archive and the inner file.
            FileCheckResult fileCheckResult = isForbidUpload(bufferedZipSubFileInputStream,null, zipSubFileName,true);
            if (!fileCheckResult.isCheckReuslt()){
                bufferedZipSubFileInputStream.close();
                return FileCheckResult.zipSubFileRefuse(zipFileName, fileCheckResult.getRealFileName());
            }
            String fileExt = zipSubFileName.substring(zipSubFileName.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
            if (zipFileTypeList.contains(fileExt)){
                BufferedInputStream[] subFileInputStreams = new BufferedInputStream[]{bufferedZipSubFileInputStream};
                // Nested archives recurse with the outer archive's name for messages. Each is
                // spooled to its own temp file, and the size totals restart inside the recursion.
                fileCheckResult = checkZipFile(subFileInputStreams, zipFileName);
                subFileInputStreams[0].close();
                if (!fileCheckResult.isCheckReuslt()){
                    return fileCheckResult;
                }
            }
            // 关流
            zipSubFileInputStream.close();
            bufferedZipSubFileInputStream.close();
        }
        return FileCheckResult.pass();
    }

    public static FileCheckResult isForbidUpload(BufferedInputStream buffInputStream, List<String> controlWhiteTypeList, String fileName, boolean zipSubFile){
        // The declared name is checked first. If it passes and has an extension, FileTypeUtil
        // derives a name from the content and that name is checked again, so a renamed file is
        // judged by both names.
        FileCheckResult fileCheckResult = isForbidUpload(controlWhiteTypeList, fileName, zipSubFile);
        if (!fileCheckResult.isCheckReuslt()){
            return fileCheckResult;
        }
        else {
            String[] splits = fileName.trim().split("\\.");
            // ".hidden" splits into "" and "hidden", giving length 2, so it continues. "readme"
            // gives length 1 and passes without a content check.
            if(splits.length < 2){
                return FileCheckResult.pass();
            }
            try {
                fileName = FileTypeUtil.getFileRealName(fileName, buffInputStream);
            } catch (IOException e) {
                log.error("FileTypeUtil.getFileRealName error : " + e);
                return FileCheckResult.pass();
            }
            // The name "errorfile.errorfile" returned by FileTypeUtil refuses the upload outright.
            if ("errorfile.errorfile".equals(fileName)){
                return FileCheckResult.refuse(ResManager.loadKDString("禁止上传非法文件。", "AttachmentAction_18", "bos-webactions"));
            }
            return isForbidUpload(controlWhiteTypeList, fileName, zipSubFile);
        }
    }

    private static FileCheckResult isForbidUpload(List<String> controlWhiteTypeList, String fileName, boolean zipSubFile){
        List<String> forbiddenFileTpyeList = new ArrayList<>();
        List<String> whiteTypeList = new ArrayList<>();
        // Settings are fetched from the attachment service on every call. A result that is not a
        // Map leaves both lists empty, which allows every type.
        Object setting = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttSetting");
        if (setting instanceof Map) {
            forbiddenFileTpyeList = (List)((Map)setting).get("forbidfiletype");
            whiteTypeList = ((Map)setting).get("whitelist") != null ? (List<String>)((Map)setting).get("whitelist") : new ArrayList<>();
        }
        if (CollectionUtils.isNotEmpty(controlWhiteTypeList)){
            // A non-empty caller list narrows the whitelist to the types present in both lists.
            whiteTypeList.retainAll(controlWhiteTypeList);
        }
        if (zipSubFile){
            // 压缩包中的文件取消白名单限制
            whiteTypeList = new ArrayList<>();
        }
        String[] splits = fileName.trim().split("\\.");
        if (splits.length < 2){
            return FileCheckResult.pass();
        }
        // The type is the text after the last dot, compared ignoring case, so "Report.EXE" matches
        // a forbidden entry "exe".
        String fileType = splits[splits.length - 1];
        long occurCounts = forbiddenFileTpyeList.stream().filter(s -> s.equalsIgnoreCase(fileType)).count();
        boolean enableUplod = false;
        // A forbidden type always refuses. Otherwise an empty whitelist allows the file, and a
        // non-empty one requires a match: with whitelist [pdf, docx], "a.txt" is refused.
        if (occurCounts == 0) {
            if (whiteTypeList.isEmpty()) {
                enableUplod = true;
            } else {
                enableUplod = whiteTypeList.stream().filter(s -> s.equalsIgnoreCase(fileType)).count() > 0;
            }
        }
        if (!enableUplod){
            return FileCheckResult.forbidTypeRefuse(fileName);
        }
        return FileCheckResult.pass();
    }

    public static InputStream addSecurityWaterMark(String fileName, InputStream inputStream){
        // Tenant property check.file.picture, default false. When it is off, the stream is
        // returned untouched.
        Boolean checkPic = SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),"check.file.picture", Boolean.FALSE);
        if (!checkPic){
            return inputStream;
        }
        // 文件名中没有"."时无法识别类型，不加水印；只对支持的图片类型增加水印
        if (!fileName.contains(".")){
            return inputStream;
        }
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);
        // Only bmp, jpg, png and jpeg are watermarked; any other extension is returned unchanged.
        if (!supportPicTypeList.contains(fileExt)){
            return inputStream;
        }
        WatermarkService watermarkService = new WatermarkService();
        WatermarkParameter.Builder builder = new WatermarkParameter.Builder(1 ,"安全水印");
        WatermarkParameter watermarkParameter = builder.setColor(Color.BLACK).setAlpha(0f).setSize(12).setRotation(0).setPosition("").build();
        Map<String, Object> result = new HashMap<>(16);
        // The map carries the stream under RESULT with a SUCCESS status, and addWatermark is given
        // this map rather than the bare stream.
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), inputStream);
        try {
            watermarkService.addWatermark(result, fileName, watermarkParameter);
        }
        catch (Exception e){
            // A failure is only logged, and the method then returns whatever RESULT holds at that
            // point.
            log.error(e);
        }
        // The returned stream is whatever RESULT holds after addWatermark, not necessarily the
        // inputStream passed in.
        return (InputStream) result.get(PreviewParams.RESULT.getEnumName());
    }
}
