package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the host platform's ORM helpers: deep copy of an entity. */
public final class OrmUtils {

    private OrmUtils() {
    }

    /**
     * Copies the entity, its nested entities and its collections. With clearPrimaryKeyValue the copy and
     * its collection rows lose their "id"; a nested single entity is a reference and keeps its id. Every
     * property here is stored, so onlyDbProperty changes nothing.
     */
    public static DynamicObject clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return copy(source, clearPrimaryKeyValue);
    }

    private static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getEntityName());
        for (Map.Entry<String, Object> e : valuesOf(source).entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject d) {
                v = copy(d, false);
            } else if (v instanceof DynamicObjectCollection rows) {
                DynamicObjectCollection c = new DynamicObjectCollection();
                for (DynamicObject row : rows) {
                    c.add(copy(row, clearPk));
                }
                v = c;
            }
            target.set(e.getKey(), v);
        }
        if (clearPk) {
            target.set("id", null);
        }
        target.getDataEntityState().setDirty(source.getDataEntityState().isDirty());
        return target;
    }

    private static Map<String, Object> valuesOf(DynamicObject obj) {
        try {
            java.lang.reflect.Field f = DynamicObject.class.getDeclaredField("values");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) f.get(obj);
            return m;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
