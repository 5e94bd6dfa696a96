package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in for the host platform's save service: stores the entities in the stand-in {@link EntityStore}. */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the entities (giving an id to any without one) and returns them. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
        return dataEntities;
    }
}
