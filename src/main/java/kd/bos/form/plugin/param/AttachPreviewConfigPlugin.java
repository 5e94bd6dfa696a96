/*
 * Drives a dialog that edits attachment-preview settings for a parent form. On open,
 * afterCreateNewData reads the custom params passed in and picks the preview type, defaulting to
 * "0". It then shows the matching settings panel and copies the matching keys into the fields, and
 * changing the type in propertyChanged repeats the panel switch and the refill. Pressing OK runs
 * checkMustInput, then createReturnConfig builds a map with the same keys, which goes back to the
 * parent before the view closes. Types "1" and "2" each own a separate set of fields and keys, and
 * any other type shows no settings.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 文件预览参数配置
 */
public class AttachPreviewConfigPlugin extends AbstractFormPlugin implements IDataModelChangeListener {
    private static final String PREVIEWTYPE = "previewtype";
    /**
     * Outer panel wrapping both settings panels; hiding it hides every settings field at once.
     */
    private static final String CONFIGFLEX = "configflex";
    /**
     * Inner panel holding the type "1" fields: url, client id and secret, tid, uid, tid secret and
     * preview style.
     */
    private static final String YZJ_CONFIGFLEX = "flexpanelap";
    /**
     * Inner panel holding the type "2" fields.
     */
    private static final String WPS_CONFIGFLEX = "wpsconfigflex";
    private static final String WPS_APPID = "wpsappid";
    private static final String WPS_APP_SECRET = "wpsappsecret";
    private static final String WPS_PREVIEW_STYLE = "wpspreviewstyle";
    private static final String URL = "url";
    private static final String CLIENT_ID = "clientid";
    private static final String CLIENT_SECRET = "clientsecret";
    private static final String T_ID = "tid";
    private static final String U_ID = "uid";
    private static final String T_ID_SECRET = "tidsecret";
    private static final String YZJ_PREVIEW_STYLE = "yzjpreviewstyle";
    /**
     * Resource group passed to ResManager.loadKDString for every localized error message in this
     * form.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public void registerListener(EventObject e) {
        //监听“确定”按钮
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Apart from previewtype, the keys the parent passes in are the dotted names read by
        // autoFillConfig, not the field keys.
        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        // With no params only the type is set, and the panel is hidden directly because
        // showFlexByPreviewType is not called on this path.
        if (data == null) {
            //默认预览类型为0，并隐藏配置面板
            this.getModel().setValue(PREVIEWTYPE, "0");

            this.getView().setVisible(Boolean.FALSE, new String[]{CONFIGFLEX});
            return;
        }

        Object previewType = data.get(PREVIEWTYPE);
        // A missing or blank type falls back to "0", which hides the settings panel and fills no
        // other field, so an empty params map opens the same way as no map.
        if (StringUtils.isBlank(previewType)) {
            previewType = "0";
        }
        //显示对应的弹性
        showFlexByPreviewType(String.valueOf(previewType));
        //自动填充配置内容
        autoFillConfig(String.valueOf(previewType), data);
    }

    /**
     * Writes the type, then only the fields of that type's group; fields of the other group keep
     * their current values. A missing key sets its field to null, except the two preview-style
     * fields, which get "0" when their key is absent.
     */
    private void autoFillConfig(String previewType, Map<String, Object> configMap) {
        //预览类型
        this.getModel().setValue(PREVIEWTYPE, previewType);

        if ("1".equals(previewType)) {
            this.getModel().setValue(URL, configMap.get("yunHome.serverUrl"));
            this.getModel().setValue(CLIENT_ID, configMap.get("yunHome.apiGateway.clientId"));
            this.getModel().setValue(CLIENT_SECRET, configMap.get("yunHome.apiGateway.clientSecret"));
            this.getModel().setValue(T_ID, configMap.get("yunHome.apiGateway.tid"));
            this.getModel().setValue(U_ID, configMap.get("yunHome.apiGateway.uid"));
            this.getModel().setValue(T_ID_SECRET, configMap.get("yunHome.apiGateway.tidSecret"));
            this.getModel().setValue(YZJ_PREVIEW_STYLE, configMap.get("yunHome.apiGateway.yzjPreviewStyle") != null ? configMap.get("yunHome.apiGateway.yzjPreviewStyle") : "0");
        } else if ("2".equals(previewType)) {
            this.getModel().setValue(WPS_APPID, configMap.get("wps.appid"));
            this.getModel().setValue(WPS_APP_SECRET, configMap.get("wps.appsecret"));
            this.getModel().setValue(WPS_PREVIEW_STYLE, configMap.get("wps.previewstyle") != null ? configMap.get("wps.previewstyle") : "0");
        }
    }

    @Override
    public void click(EventObject evt) {
        // Click events whose source is not a Button are ignored.
        if (!(evt.getSource() instanceof Button)) {
            return;
        }
        Button btn = (Button) evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            //校验必填
            if (!this.checkMustInput()) {
                return ;
            }
            //构建回传数据
            Map<String, Object> returnConfigMap = this.createReturnConfig();
            this.getView().returnDataToParent(returnConfigMap);
            this.getView().close();
        } else {
            // Any other button key hands back the original custom params unchanged, and the view
            // is not closed here.
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParams());
        }
    }

    /**
     * Key names match the ones autoFillConfig reads, so the parent can reopen this form with the
     * returned map and get the same values back. For types other than "1" and "2", the map
     * received as custom params, if any, is reused as the result instead of a new map.
     */
    private Map<String, Object> createReturnConfig() {
        Object previewType = this.getModel().getValue(PREVIEWTYPE);
        Map<String, Object> returnConfigMap = new HashMap<>();
        if ("1".equals(previewType)) {
            returnConfigMap.put("yunHome.serverUrl", this.getModel().getValue(URL));
            returnConfigMap.put("yunHome.apiGateway.clientId", this.getModel().getValue(CLIENT_ID));
            returnConfigMap.put("yunHome.apiGateway.clientSecret", this.getModel().getValue(CLIENT_SECRET));
            returnConfigMap.put("yunHome.apiGateway.tid", this.getModel().getValue(T_ID));
            returnConfigMap.put("yunHome.apiGateway.uid", this.getModel().getValue(U_ID));
            returnConfigMap.put("yunHome.apiGateway.tidSecret", this.getModel().getValue(T_ID_SECRET));
            returnConfigMap.put("yunHome.apiGateway.yzjPreviewStyle", this.getModel().getValue(YZJ_PREVIEW_STYLE));
        } else if ("2".equals(previewType)) {
            returnConfigMap.put("wps.appid", this.getModel().getValue(WPS_APPID));
            returnConfigMap.put("wps.appsecret", this.getModel().getValue(WPS_APP_SECRET));
            returnConfigMap.put("wps.previewstyle", this.getModel().getValue(WPS_PREVIEW_STYLE));
        }else if (this.getView().getFormShowParameter().getCustomParams() != null) {
            returnConfigMap = this.getView().getFormShowParameter().getCustomParams();
        }
        // previewtype is always written so the parent knows which key group applies; for example,
        // type "0" opened without params returns a map holding only previewtype.
        returnConfigMap.put(PREVIEWTYPE, this.getModel().getValue(PREVIEWTYPE));
        return returnConfigMap;
    }

    /**
     * Checks the fields of the selected type in a fixed order and stops at the first blank one, so
     * at most one error shows per click. Type "1" checks client id, client secret, tid, uid, tid
     * secret and then url, and does not check its preview style. Type "2" does check its preview
     * style. Any other type passes with nothing checked.
     */
    private boolean checkMustInput() {
        Object previewType = this.getModel().getValue(PREVIEWTYPE);
        //云之家参数校验
        if ("1".equals(previewType)) {
            String clientId = (String) this.getModel().getValue(CLIENT_ID);
            if (StringUtils.isBlank(clientId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("应用ID不能为空。", "AttachPreviewConfigPlugin_1", BOS_ATTACHMENT));
                return false;
            }

            String clientSecret = (String) this.getModel().getValue(CLIENT_SECRET);
            if (StringUtils.isBlank(clientSecret)) {
                this.getView().showErrorNotification(ResManager.loadKDString("客户端秘钥不能为空。", "AttachPreviewConfigPlugin_2", BOS_ATTACHMENT));
                return false;
            }

            String tid = (String) this.getModel().getValue(T_ID);
            if (StringUtils.isBlank(tid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("企业(组织)ID不能为空。", "AttachPreviewConfigPlugin_3", BOS_ATTACHMENT));
                return false;
            }

            String uid = (String) this.getModel().getValue(U_ID);
            if (StringUtils.isBlank(uid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("用户ID不能为空。", "AttachPreviewConfigPlugin_4", BOS_ATTACHMENT));
                return false;
            }

            String tidSecret = (String) this.getModel().getValue(T_ID_SECRET);
            if (StringUtils.isBlank(tidSecret)) {
                this.getView().showErrorNotification(ResManager.loadKDString("企业(组织)安全码不能为空。", "AttachPreviewConfigPlugin_5", BOS_ATTACHMENT));
                return false;
            }

            String url = (String) this.getModel().getValue(URL);
            if (StringUtils.isBlank(url)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请求地址不能为空。", "AttachPreviewConfigPlugin_6", BOS_ATTACHMENT));
                return false;
            }
        }else if ("2".equals(previewType)) {
            String wpsappid = (String) this.getModel().getValue(WPS_APPID);
            if (StringUtils.isBlank(wpsappid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("应用ID不能为空。", "AttachPreviewConfigPlugin_7", BOS_ATTACHMENT));
                return false;
            }

            String wpsappSecret = (String) this.getModel().getValue(WPS_APP_SECRET);
            if (StringUtils.isBlank(wpsappSecret)) {
                this.getView().showErrorNotification(ResManager.loadKDString("客户端秘钥不能为空。", "AttachPreviewConfigPlugin_8", BOS_ATTACHMENT));
                return false;
            }

            String wpspreviewstyle = (String) this.getModel().getValue(WPS_PREVIEW_STYLE);
            if (StringUtils.isBlank(wpspreviewstyle)) {
                this.getView().showErrorNotification(ResManager.loadKDString("预览页面打开方式不能为空。", "AttachPreviewConfigPlugin_9", BOS_ATTACHMENT));
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //监听预览类型变更事件
        if (PREVIEWTYPE.equalsIgnoreCase(e.getProperty().getName())) {
            // Refilling uses the params the dialog was opened with, so a switch restores whatever
            // those params hold for the new type. Keys absent from them give null, so a form
            // opened with type "1" and switched to "2" shows a null app id and secret and style
            // "0".
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            for (ChangeData data : e.getChangeSet()) {
                //动态显示弹性
                showFlexByPreviewType(String.valueOf(data.getNewValue()));
                //自动填充配置内容
                autoFillConfig(String.valueOf(data.getNewValue()), customParams == null ? new HashMap<>() : customParams);
            }
        }
    }

    /**
     * 根据预览类型显示对应弹性
     * 1、云之家预览 2、WPS预览 其他类型隐藏配置面板
     */
    private void showFlexByPreviewType(String previewType) {
        if ("1".equals(previewType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{CONFIGFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{YZJ_CONFIGFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{WPS_CONFIGFLEX});
        } else if ("2".equals(previewType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{CONFIGFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[]{YZJ_CONFIGFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[]{WPS_CONFIGFLEX});
        }
        else {
            // For other types only the outer panel is hidden; the inner panels keep whatever
            // visibility they had, which stays out of sight inside it.
            this.getView().setVisible(Boolean.FALSE, new String[]{CONFIGFLEX});
        }
    }
}
