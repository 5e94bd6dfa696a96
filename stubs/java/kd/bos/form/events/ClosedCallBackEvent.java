package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the host platform's ClosedCallBackEvent: a child form closed, with its action id and returned data. */
public class ClosedCallBackEvent extends EventObject {

    private final String actionId;
    private final transient Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
