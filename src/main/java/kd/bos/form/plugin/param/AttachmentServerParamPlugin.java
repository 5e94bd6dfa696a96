/*
 * Backs the server-side attachment settings form. On load it fills in a default maximum upload
 * size and rebuilds readable upload and download limit summaries from their stored JSON. Clicking
 * one of five configuration fields opens a modal dialog, pre-filled from the JSON in the field
 * that holds that setting. The dialog's form id doubles as the callback action id, so
 * closedCallBack can write the returned map back as JSON. For the upload and download limits, a
 * field pair keeps the raw JSON and a formatted summary in step.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件管理->服务端附件配置，控制界面交互：控制文件附配置
 */
public class AttachmentServerParamPlugin extends AbstractFormPlugin {

    private final static String FIELD_MAXUPLOADSIZE         = "maxuploadsize";//文件控制区域,--单个文件大小不能超过
    private final static String FIELD_FORBIDFILETYPE        = "forbidfiletype";//禁止上传的文件类型按钮
    private final static String FORM_FORBIDFILETYPE         = "bos_forbidfiletype";//禁止上传的文件类型界面标识

    private final static String FIELD_PREVIEWCONFIG         = "previewconfig";//文件预览配置
    private final static String FORM_PREVIEWCONFIG          = "bos_attach_previewconfig";//文件预览配置界面标识


    private final static String FIELD_MANAGERSERVICE         = "managerservice";//文件权限配置
    private final static String FORM_MANAGERSERVICE          = "bos_attach_managerservice";//文件权限配置界面标识

    private final static String FIELD_UPLOADLIMIT           = "uploadlimit";//文件上传控制配置
    private final static String FIELD_UPLOADLIMIT_CONTENT   = "uploadlimitcontent";//文件上传控制配置
    private final static String FORM_UPLOADLIMIT            = "bos_attach_uploadlimit";//文件上传控制配置界面标识

    private final static String FIELD_DOWNLOADLIMIT           = "downloadlimit";//文件下载控制配置
    private final static String FIELD_DOWNLOADLIMIT_CONTENT   = "downloadlimitcontent";//文件下载控制配置
    private final static String FORM_DOWNLOADLIMIT            = "bos_attach_downloadlimit";//文件下载控制配置界面标识

    private final static String FIELD_SECONDLIMIT           = "secondlimit";//每秒限制
    private final static String FIELD_MINUTELIMIT           = "minutelimit";//每分钟限制
    private final static String FIELD_HOURLIMIT             = "hourlimit";  //每小时限制
    private final static String FIELD_DAYLIMIT              = "daylimit";   //每天限制

    private final static String BOS_ATTACHMENT  = "bos-attachment";//资源文件名

    /**
     * Bytes per megabyte (1048576), used to show the service's byte limit in MB.
     */
    private final static int FILE_SIZE_DIVISOR = 1024 * 1024;//文件大小处理因子

    @Override
    public void registerListener(EventObject e) {
        // click() routes on exactly these five keys; a key missing here never opens its dialog.
        addClickListeners(FIELD_FORBIDFILETYPE, FIELD_PREVIEWCONFIG, FIELD_MANAGERSERVICE, FIELD_UPLOADLIMIT,FIELD_DOWNLOADLIMIT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置默认的最大上传文件大小
        int maxSize = (int)getModel().getValue(FIELD_MAXUPLOADSIZE);
        // Zero means no size has been stored yet, so the file service's limit is shown instead.
        if(maxSize == 0) {
            // 单位：byte
            long bytes = FileServiceFactory.getAttachmentFileService().maxUploadSize();
            // 转换为M
            long mb = bytes / FILE_SIZE_DIVISOR;
            getModel().setValue(FIELD_MAXUPLOADSIZE, (int)mb);
        }

        //设置文件上传控制的提示语
        String uploadLimitContent = (String) getModel().getValue(FIELD_UPLOADLIMIT_CONTENT);
        if (StringUtils.isNotBlank(uploadLimitContent)) {
            // Only the JSON content field is persisted, so the summary text shown in the display
            // field is rebuilt on every load.
            String configTips = formatConfigTips("upload", SerializationUtils.fromJsonString(uploadLimitContent, Map.class));
            getModel().setValue(FIELD_UPLOADLIMIT, configTips);
        }
        //设置文件下载控制的提示语
        String downloadLimitContent = (String) getModel().getValue(FIELD_DOWNLOADLIMIT_CONTENT);
        if (StringUtils.isNotBlank(downloadLimitContent)) {
            String configTips = formatConfigTips("download", SerializationUtils.fromJsonString(downloadLimitContent, Map.class));
            getModel().setValue(FIELD_DOWNLOADLIMIT, configTips);
        }
    }

    /**
     * 字段值变更事件监听器
     * <p/>
     * 上传、下载控制字段被置空时，同时清空对应的配置内容
     *
     * @param e 属性值改变事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The first entry of the change set is the changed value checked below.
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        //文件上传控制，置空时，去除内容
        if (FIELD_UPLOADLIMIT.equals(fieldName) && StringUtils.isBlank(changeSet[0].getNewValue())) {
            // showAttachConfigForm reads the content field to pre-fill the dialog, so clearing it
            // keeps old limits from coming back after the summary is blanked.
            getModel().setValue(FIELD_UPLOADLIMIT_CONTENT,null);
        }
        //文件下载控制，置空时，去除内容
        if (FIELD_DOWNLOADLIMIT.equals(fieldName) && StringUtils.isBlank(changeSet[0].getNewValue())) {
            getModel().setValue(FIELD_DOWNLOADLIMIT_CONTENT,null);
        }
    }


    @Override
	public void click(EventObject evt) {
		Control c = (Control)evt.getSource();

		// Each branch opens a dialog whose form id is also the callback action id that
		// closedCallBack switches on.
		if(FIELD_FORBIDFILETYPE.equals(c.getKey())){
		    showAttachConfigForm(FORM_FORBIDFILETYPE,FIELD_MAXUPLOADSIZE);
		} else if(FIELD_PREVIEWCONFIG.equals(c.getKey())){
            showAttachConfigForm(FORM_PREVIEWCONFIG,FIELD_PREVIEWCONFIG);
        }else if(FIELD_MANAGERSERVICE.equals(c.getKey())){
            showAttachConfigForm(FORM_MANAGERSERVICE,FIELD_MANAGERSERVICE);
        }
        else if(FIELD_UPLOADLIMIT.equals(c.getKey())){
            showAttachConfigForm(FORM_UPLOADLIMIT,FIELD_UPLOADLIMIT_CONTENT);
        }else if(FIELD_DOWNLOADLIMIT.equals(c.getKey())){
            showAttachConfigForm(FORM_DOWNLOADLIMIT,FIELD_DOWNLOADLIMIT_CONTENT);
        }
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
        // When return data is null, every branch below leaves the stored fields unchanged.
        if(FORM_FORBIDFILETYPE.equals(e.getActionId()) && null != e.getReturnData()){
            String forbidfiletype = (String)e.getReturnData();
            getModel().setValue(FIELD_FORBIDFILETYPE,forbidfiletype);
        }else if (FORM_PREVIEWCONFIG.equals(e.getActionId())) {
            if(e.getReturnData() != null) {
                getModel().setValue(FIELD_PREVIEWCONFIG,SerializationUtils.toJsonString(e.getReturnData()));
            }
        } else if (FORM_MANAGERSERVICE.equals(e.getActionId())) {
            Map returnData = (Map) e.getReturnData();
            if(returnData != null) {
                //清空后设置一个空字符串
                getModel().setValue(FIELD_MANAGERSERVICE, returnData.size() == 0 ? "" :SerializationUtils.toJsonString(e.getReturnData()));
            }
        }
        else if (FORM_UPLOADLIMIT.equals(e.getActionId())) {
            // Writes both the JSON field and its display summary.
            setUserConfig(e,FIELD_UPLOADLIMIT,FIELD_UPLOADLIMIT_CONTENT);
        }
        else if (FORM_DOWNLOADLIMIT.equals(e.getActionId())) {
            setUserConfig(e,FIELD_DOWNLOADLIMIT,FIELD_DOWNLOADLIMIT_CONTENT);
        }
	}

	/**
	 * 重载其他设置页面
	 * @param formId 要显示的界面ID标识
	 * @param fieldKey 对应的界面配置字段名称
	 */
	private void showAttachConfigForm(String formId, String fieldKey) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		//设置窗口显示为模态
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		//得到存在数据库中的配置信息
		Object fieldKeyValue = getModel().getValue(fieldKey);

		// The stored value must be a JSON object; blank values open the dialog with no custom
		// params.
		if(StringUtils.isNotBlank(fieldKeyValue)) {
            Map<String,Object> params = SerializationUtils.fromJsonString(fieldKeyValue.toString(),Map.class);
            //传入对应的配置信息，回显配置框
            parameter.setCustomParams(params);
        }
		// Passing formId as the action id is what lets closedCallBack tell the returning dialogs
		// apart.
		CloseCallBack callBack = new CloseCallBack(this, formId);
		parameter.setCloseCallBack(callBack);
		getView().showForm(parameter);
	}

    /**
     * 设置用户配置
     * @param e 关闭时的回调参数
     * @param showFieldKey 控制显示的字段
     * @param contentFieldKey 控制存储的字段
     */
    private void setUserConfig(ClosedCallBackEvent e, String showFieldKey, String contentFieldKey){
        Map<String,String> returnData = (Map<String,String>) e.getReturnData();

        if(returnData != null) {
            // The JSON is written before the summary. An empty map stores "" and yields an empty
            // summary.
            getModel().setValue(contentFieldKey,returnData.size() == 0 ? "" : SerializationUtils.toJsonString(returnData));
            //格式化内容
            String tipsType = FIELD_UPLOADLIMIT.equals(showFieldKey) ? "upload" : "download";
            String configTips = formatConfigTips(tipsType,returnData);
            //设置显示的字段
            getModel().setValue(showFieldKey,configTips);
        }
    }

    /**
     * 格式化配置提示语
     * @param tipsType 提示语类型，文件上传控制还是下载控制
     * @param configContentMap 界面上选择好的配置
     * @return 拼接好的的提示语
     */
    private String formatConfigTips(String tipsType,Map<String,String> configContentMap){
        String type;
        StringBuilder configTips = new StringBuilder();
        //设置文件传输控制时，提示语格式化的关键字
        if ("upload".equals(tipsType)) {
            // The localized verb fills the %1$s slot of each limit template below.
            type = ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", BOS_ATTACHMENT, new Object[0]);
        } else if ("download".equals(tipsType)) {
            type = ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT, new Object[0]);
        }else{
            // An unknown type yields an empty string without reading the map.
            return configTips.toString();
        }

        String secondlimit = configContentMap.get(FIELD_SECONDLIMIT);
        String minutelimit = configContentMap.get(FIELD_MINUTELIMIT);
        String hourlimit = configContentMap.get(FIELD_HOURLIMIT);
        String daylimit = configContentMap.get(FIELD_DAYLIMIT);

        if (StringUtils.isNotBlank(secondlimit+minutelimit+hourlimit+daylimit)) {

            // Only positive counts produce a segment, so "0" is skipped. A non-numeric value makes
            // Long.parseLong throw NumberFormatException.
            if (StringUtils.isNotBlank(secondlimit) && Long.parseLong(secondlimit) > 0) {
                // With the default texts, secondlimit "5" on upload gives "每秒钟限制上传5次".
                configTips.append(String.format(ResManager.loadKDString("每秒钟限制%1$s%2$s次", "AttachUploadLimitPlugin_1", BOS_ATTACHMENT, new Object[0]), type, secondlimit));
                configTips.append("，");
            }
            if (StringUtils.isNotBlank(minutelimit) && Long.parseLong(minutelimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("每分钟限制%1$s%2$s次", "AttachUploadLimitPlugin_2", BOS_ATTACHMENT, new Object[0]), type, minutelimit));
                configTips.append("，");
            }
            if (StringUtils.isNotBlank(hourlimit) && Long.parseLong(hourlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("每小时限制%1$s%2$s次", "AttachUploadLimitPlugin_3", BOS_ATTACHMENT, new Object[0]), type, hourlimit));
                configTips.append("，");
            }
            if (StringUtils.isNotBlank(daylimit) && Long.parseLong(daylimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("每天限制%1$s%2$s次", "AttachUploadLimitPlugin_4", BOS_ATTACHMENT, new Object[0]), type, daylimit));
                configTips.append("，");
            }
            // Each segment ends with "，", so the last one is dropped. For example, seconds "5" and
            // days "100" give "每秒钟限制上传5次，每天限制上传100次".
            if (configTips.length() != 0 ) {
                configTips.deleteCharAt(configTips.length() - 1);
            }
        }
        return configTips.toString();
    }

}
