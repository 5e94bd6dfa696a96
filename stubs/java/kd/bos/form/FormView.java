package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.actiondispatcher.HostSettings;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the host platform's form view/engine: opens a form from {@code forms/<formId>.json},
 * drives its plugin's events and records what the plugin did (notifications, visibility, forms
 * shown, returned data, closing) for the host to read.
 */
public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final AbstractFormPlugin plugin;
    private final FormView parent;
    private final Model model = new Model();
    private final List<String> buttons = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visibility = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    private FormView(FormShowParameter parameter, AbstractFormPlugin plugin, FormView parent) {
        this.parameter = parameter;
        this.plugin = plugin;
        this.parent = parent;
    }

    /** Opens a form: binds the plugin, builds the model, then fires registerListener and afterCreateNewData. */
    public static FormView open(FormShowParameter parameter, AbstractFormPlugin plugin) {
        return open(parameter, plugin, null);
    }

    /** Opens a form this view showed; closing it calls back this view's plugin with its returned data. */
    public FormView openChild(FormShowParameter shown, AbstractFormPlugin childPlugin) {
        return open(shown, childPlugin, this);
    }

    private static FormView open(FormShowParameter parameter, AbstractFormPlugin plugin, FormView parent) {
        FormView view = new FormView(parameter, plugin, parent);
        plugin.bind(view, view.model);
        JSONObject def = FormMetadataCache.definition(parameter.getFormId());
        if (def != null) {
            view.build(def);
        }
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    private void build(JSONObject def) {
        JSONObject fields = def.getJSONObject("fields");
        Map<String, Object> params = "publicParameters".equals(def.getString("source"))
                ? HostSettings.publicParameters() : Map.of();
        if (fields != null) {
            for (String key : fields.keySet()) {
                boolean integer = "integer".equals(fields.getString(key));
                Object value = params.get(key);
                model.defaults.put(key, integer ? (Object) 0 : "");
                if (value == null) {
                    value = model.defaults.get(key);
                } else {
                    value = integer && value instanceof Number ? (Object) ((Number) value).intValue() : value.toString();
                }
                model.values.put(key, value);
            }
        }
        JSONArray keys = def.getJSONArray("buttons");
        if (keys != null) {
            keys.forEach(k -> buttons.add(String.valueOf(k)));
        }
    }

    /** A user click: reaches the plugin only for a key it registered. */
    public void click(String key) {
        if (plugin.getClickListeners().contains(key)) {
            plugin.click(new EventObject(buttons.contains(key) ? new Button(key) : new Control(key)));
        }
    }

    /** A form shown by this view closed: its close callback reaches this view's plugin. */
    public void closeChild(FormShowParameter shown, Object childReturnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            plugin.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), childReturnData));
        }
    }

    public IDataModel getModel() {
        return model;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public boolean isVisible(String key) {
        return visibility.getOrDefault(key, Boolean.TRUE);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        if (parent != null) {
            parent.closeChild(parameter, returnData);
        }
    }

    /** The form's field values; a changed value is reported to the plugin. */
    private final class Model implements IDataModel {

        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Map<String, Object> defaults = new HashMap<>();

        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            if (value == null) {
                value = defaults.get(key); // a field set to nothing takes its default
            }
            Object old = values.put(key, value);
            if (!Objects.equals(old, value)) {
                plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty(key),
                        new ChangeData[]{new ChangeData(old, value)}));
            }
        }
    }
}
