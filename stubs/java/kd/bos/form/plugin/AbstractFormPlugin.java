package kd.bos.form.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Stand-in for the host platform's AbstractFormPlugin: the base of form plugins; the form view
 * binds it with {@link #bind} and then calls the hooks.
 */
public abstract class AbstractFormPlugin implements IDataModelChangeListener {

    private IFormView view;
    private IDataModel model;
    private final Set<String> clickKeys = new LinkedHashSet<>();

    /** Host side: attaches the plugin to its view and model. */
    public void bind(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    /** Host side: the keys registered with {@link #addClickListeners}. */
    public Set<String> getClickListeners() {
        return Collections.unmodifiableSet(clickKeys);
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void addClickListeners(String... keys) {
        Collections.addAll(clickKeys, keys);
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
