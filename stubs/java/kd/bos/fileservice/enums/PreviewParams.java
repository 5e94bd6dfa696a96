package kd.bos.fileservice.enums;

/** Stand-in for the host platform's preview result keys and values (and the charset names the preview answers). */
public enum PreviewParams {
    BAD_EXT("badExt"), STATUS("status"), RESULT("result"), DESCRIPTION("description"), CHARSET("charset"),
    SUCCESS("success"), ERROR("error"), PDF_SUCCESS("pdfSuccess"), NOT_NEED_CHANGE("notNeedChange"),
    XLSX_SUCCESS("xlsxSuccess"), URL("url"),
    ANSI("GB18030"), UNICODE("UTF-16LE"), UNICODE_BIG_ENDIAN("UTF-16BE"), UTF_8("UTF-8");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
