package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business data loading, over the stand-in {@link EntityStore}. Loads
 * return copies with all stored properties (the select fields are not used to trim them).
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = EntityStore.load(entityName, pk);
        if (obj == null) {
            throw new KDBizException("Data " + pk + " of " + entityName + " does not exist.");
        }
        return obj;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return EntityStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
