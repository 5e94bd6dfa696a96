package kd.bos.entity.datamodel.events;

/** Stand-in for the host platform's ChangeData: one field change, of which the new value is read here. */
public class ChangeData {

    private final Object newValue;

    public ChangeData(Object oldValue, Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
