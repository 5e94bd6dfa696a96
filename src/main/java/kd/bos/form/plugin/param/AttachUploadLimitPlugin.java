/*
 * Drives a dialog that edits per-second, per-minute, per-hour and per-day count limits for file
 * transfers. afterCreateNewData copies the four values from the custom params into the fields. The
 * OK button calls confirmParam, which normalises each value, checks that it is a positive integer
 * or blank, and returns the four values to the parent before closing. confirmParam takes a page
 * type, so the same checks can label their messages for either upload or download.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 文件传输参数配置
 例:上传或下载时，每秒、每分钟、每小时、每天的次数限制
 */
public class AttachUploadLimitPlugin extends AbstractFormPlugin {

    private static final String FIELD_SECONDLIMIT = "secondlimit";

    private static final String FIELD_MINUTELIMIT = "minutelimit";

    private static final String FIELD_HOURLIMIT = "hourlimit";

    private static final String FIELD_DAYLIMIT = "daylimit";

    protected static final String BUTTON_OK = "btnok";

    /**
     * Matches a positive integer without leading zeros: "5" and "120" pass, while "0", "05", "-1"
     * and "1.5" fail.
     */
    private static final Pattern PATTERN = Pattern.compile("^[1-9]\\d*$");

    private static final String BOS_ATTACHMENT = "bos-attachment";
    @Override
    public void registerListener(EventObject e) {
        //监听“确定”按钮
        this.addClickListeners(BUTTON_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        // With null or empty params the four fields keep their defaults.
        if (data == null || data.size() <= 0) {
            return;
        }
        this.getModel().setValue(FIELD_SECONDLIMIT, data.get(FIELD_SECONDLIMIT));
        this.getModel().setValue(FIELD_MINUTELIMIT, data.get(FIELD_MINUTELIMIT));
        this.getModel().setValue(FIELD_HOURLIMIT, data.get(FIELD_HOURLIMIT));
        this.getModel().setValue(FIELD_DAYLIMIT, data.get(FIELD_DAYLIMIT));
    }

    @Override
    public void click(EventObject evt) {
        if (!(evt.getSource() instanceof Button)) {
            return;
        }
        Button btn = (Button) evt.getSource();
        if (BUTTON_OK.equals(btn.getKey())) {
            // This form always validates with the upload label.
            this.confirmParam("upload");
        }
    }

    protected void confirmParam(String pageType) {
        String type = getType(pageType);
        // An unknown page type makes getType return "", so the method returns without showing
        // anything or closing.
        if (StringUtils.isBlank(type)) {
            return;
        }
        Map<String, String> config = new LinkedHashMap<>();
        // A zero in a field becomes "" through formatZero, so 0 is accepted and handled like an
        // empty field.
        String secondlimit = this.formatZero(String.valueOf(this.getModel().getValue(FIELD_SECONDLIMIT)));
        String minutelimit = this.formatZero(String.valueOf(this.getModel().getValue(FIELD_MINUTELIMIT)));
        String hourlimit = this.formatZero(String.valueOf(this.getModel().getValue(FIELD_HOURLIMIT)));
        String daylimit = this.formatZero(String.valueOf(this.getModel().getValue(FIELD_DAYLIMIT)));
        // Fields are checked in the order second, minute, hour, day, and the first failing one
        // stops the method with its own message, with the type label filled into %s.
        if (this.checkLimit(secondlimit)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“每秒钟限制%s次数”字段值类型为正整数。", "AttachUploadLimitPlugin_5", BOS_ATTACHMENT), type));
            return;
        }
        if (this.checkLimit(minutelimit)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“每分钟限制%s次数”字段值类型为正整数。", "AttachUploadLimitPlugin_6", BOS_ATTACHMENT), type));
            return;
        }
        if (this.checkLimit(hourlimit)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“每小时限制%s次数”字段值类型为正整数。", "AttachUploadLimitPlugin_7", BOS_ATTACHMENT), type));
            return;
        }
        if (this.checkLimit(daylimit)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“每天限制%s次数”字段值类型为正整数。", "AttachUploadLimitPlugin_8", BOS_ATTACHMENT), type));
            return;

        }
        // The four values are kept only when at least one is non-blank. All zeros concatenate to
        // "", so an empty map is returned, while "10" for minutes alone returns all four keys with
        // "" for the other three.
        if (!StringUtils.isBlank(secondlimit + minutelimit + hourlimit + daylimit)) {
            config.put(FIELD_SECONDLIMIT, secondlimit);
            config.put(FIELD_MINUTELIMIT, minutelimit);
            config.put(FIELD_HOURLIMIT, hourlimit);
            config.put(FIELD_DAYLIMIT, daylimit);
        }
        this.getView().returnDataToParent(config);
        this.getView().close();
    }

    private boolean checkLimit(String timelimit) {
        // True means invalid: a blank value is allowed, and anything else must match PATTERN.
        return !StringUtils.isBlank(timelimit) && !this.isMatches(timelimit);
    }

    private boolean isMatches(String secondlimit) {
        Matcher matcher = PATTERN.matcher(secondlimit);
        return matcher.matches();
    }

    private String getType(String pageType) {
        if ("upload".equals(pageType)) {
            return ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", BOS_ATTACHMENT);
        } else if ("download".equals(pageType)) {
            return ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT);
        }
        return "";
    }

    /**
     * Only the exact string "0" is changed; "00" stays as it is and later fails the pattern.
     */
    private String formatZero(String numberString) {
        if ("0".equals(numberString)) {
            numberString = "";
        }

        return numberString;
    }
}
