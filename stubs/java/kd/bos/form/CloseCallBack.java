package kd.bos.form;

/** Stand-in for the host platform's CloseCallBack: the action id a form's plugin is told when a child form closes. */
public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
