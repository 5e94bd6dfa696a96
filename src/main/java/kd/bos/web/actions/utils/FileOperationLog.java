/*
 * Records file operation entries through the platform log service, and holds the localized name
 * and description pattern for download success and failure. One instance is created eagerly and
 * shared, and the service is looked up once when it is built. Each enum constant returns a
 * description pattern with one %s slot.
 */
package kd.bos.web.actions.utils;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.login.emun.MultiLangEnumBridge;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class FileOperationLog
{
  /**
   * Created when the class loads, so the ILogService lookup in the constructor runs at first use
   * of the class.
   */
  private static FileOperationLog fileOperationLog = new FileOperationLog();
  private ILogService service;

  private FileOperationLog()
  {
    this.service = ServiceFactory.getService(ILogService.class);
  }

  public static FileOperationLog getInstance() {
    return fileOperationLog;
  }

  public void createAppLog(String bizObjID, String opName, String opDesc) {
    AppLogInfo appLogInfo = new AppLogInfo();
    // The same bizObjID value is both stored as the object ID and used as the form number to look
    // up the owning application.
    appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
    appLogInfo.setBizObjID(bizObjID);
    appLogInfo.setOpName(opName);
    appLogInfo.setOpDescription(opDesc);
    this.service.addLog(appLogInfo);
  }

  public static enum FileOperationEnum
  {
    /**
     * Both constants share the operation name key FileOperationLog_0 and differ only in the type
     * number and description key.
     */
    DOWNLOAD_SUCCESS(1, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"), new MultiLangEnumBridge("下载文件%s成功", "FileOperationLog_1", "bos-attachment")), DOWNLOAD_FAIL(
      2, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"), new MultiLangEnumBridge("下载文件%s失败", "FileOperationLog_2", "bos-attachment"));

    private int type;
    private MultiLangEnumBridge opNameBridge = null;
    private MultiLangEnumBridge opDescFormatBridge = null;

    private FileOperationEnum(int type, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescFormatBridge) {
      this.type = type;
      this.opNameBridge = opNameBridge;
      this.opDescFormatBridge = opDescFormatBridge;
    }

    /**
     * The bridge is kept and loadKDString runs on every call, so the text is loaded when asked
     * for, not when the enum is created.
     */
    public String getOpName() {
      return this.opNameBridge.loadKDString();
    }

    public String getOpDescFormat() {
      return this.opDescFormatBridge.loadKDString();
    }
  }
}
