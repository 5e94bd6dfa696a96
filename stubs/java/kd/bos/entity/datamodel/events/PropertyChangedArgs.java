package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the host platform's PropertyChangedArgs: which field changed and how. */
public class PropertyChangedArgs extends EventObject {

    private final ChangeData[] changeSet;

    public PropertyChangedArgs(DynamicProperty property, ChangeData[] changeSet) {
        super(property);
        this.changeSet = changeSet;
    }

    public DynamicProperty getProperty() {
        return (DynamicProperty) getSource();
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
