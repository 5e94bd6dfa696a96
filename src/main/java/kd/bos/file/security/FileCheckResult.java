/*
 * Carries the outcome of a file security check: a pass flag, a message to show the user and, for
 * refusals caused by a forbidden file type, the name of the file that triggered it. The static
 * factories cover the usual outcomes and load their messages from the bos-attachment resources,
 * while the setters let a caller change a result after it has been built.
 */
package kd.bos.file.security;

import kd.bos.dataentity.resource.ResManager;

public class FileCheckResult {
    private boolean checkReuslt;
    private String errorMsg;
    /**
     * Filled only through forbidTypeRefuse, the three-argument constructor or the setter; pass and
     * refuse store an empty string, and the two-argument constructor leaves it null.
     */
    private String realFileName;

    public FileCheckResult(boolean checkReuslt, String errorMsg) {
        this.checkReuslt = checkReuslt;
        this.errorMsg = errorMsg;
    }

    public FileCheckResult(boolean checkReuslt, String errorMsg, String realFileName) {
        this.checkReuslt = checkReuslt;
        this.errorMsg = errorMsg;
        this.realFileName = realFileName;
    }

    public static FileCheckResult pass(){
        // A passing result uses empty strings rather than null for both texts.
        return new FileCheckResult(true, "", "");
    }

    public static FileCheckResult refuse(String errMsg){
        return new FileCheckResult(false, errMsg, "");
    }

    public static FileCheckResult forbidTypeRefuse(String realFileName){
        // A refusal with an empty message that carries only the name of the offending file.
        return new FileCheckResult(false, "", realFileName);
    }

    public static FileCheckResult commonRefuse(){
        String errMsg = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0", "bos-attachment", new Object[0]);
        return new FileCheckResult(false, errMsg);
    }

    public static FileCheckResult zipSubFileRefuse(String zipFileName, String forbidFileName){
        // The localized template takes the archive name as %1$s and the blocked entry name as
        // %2$s, so a.zip and b.exe fill those two slots in that order.
        String errMsg = ResManager.loadKDString( "%1$s压缩包内包含%2$s文件在系统配置黑名单范围内，不支持上传。", "FileChecker_3", "bos-attachment", new Object[0] );
        errMsg = String.format( errMsg, zipFileName, forbidFileName );
        return new FileCheckResult(false, errMsg);
    }

    public boolean isCheckReuslt() {
        return checkReuslt;
    }

    public void setCheckReuslt(boolean checkReuslt) {
        this.checkReuslt = checkReuslt;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRealFileName() {
        return realFileName;
    }

    public void setRealFileName(String realFileName) {
        this.realFileName = realFileName;
    }
}
