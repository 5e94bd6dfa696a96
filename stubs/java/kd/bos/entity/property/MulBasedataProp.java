package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the host platform's multi-select basedata property: rows whose reference property points at basedata. */
public class MulBasedataProp extends DynamicProperty {

    private final DynamicProperty refBaseProp;

    public MulBasedataProp(String name, DynamicProperty refBaseProp) {
        super(name);
        this.refBaseProp = refBaseProp;
    }

    public DynamicProperty getRefBaseProp() {
        return refBaseProp;
    }
}
