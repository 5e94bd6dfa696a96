package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's entity storage: copies of saved entities in memory, by entity name
 * and pk text. Shared by {@link ORM} and the save/load/delete service helpers.
 */
public final class EntityStore {

    private static final Map<String, Map<String, DynamicObject>> ROWS = new HashMap<>();

    private EntityStore() {
    }

    /** Stores copies; an entity without id first gets a fresh one (set on the given object too). */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Object pk = obj.getPkValue();
            if (pk == null || "".equals(pk.toString()) || "0".equals(pk.toString())) {
                obj.set("id", DB.genLongId(obj.getEntityName()));
            }
            DynamicObject copy = OrmUtils.clone(obj, false, false);
            copy.getDataEntityState().setDirty(false);
            ROWS.computeIfAbsent(obj.getEntityName(), k -> new LinkedHashMap<>())
                    .put(String.valueOf(obj.getPkValue()), copy);
        }
    }

    /** A copy of the stored entity with that pk, or null. */
    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject row = ROWS.getOrDefault(entityName, Map.of()).get(String.valueOf(pk));
        return row == null ? null : OrmUtils.clone(row, false, false);
    }

    /** Copies of the stored entities that match every filter, in saving order. */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : ROWS.getOrDefault(entityName, Map.of()).values()) {
            if (matches(row, filters)) {
                found.add(OrmUtils.clone(row, false, false));
            }
        }
        return found;
    }

    /** Removes the entities that match every filter; returns how many. */
    public static synchronized int delete(String entityName, QFilter[] filters) {
        int count = 0;
        Iterator<DynamicObject> it = ROWS.getOrDefault(entityName, new HashMap<>()).values().iterator();
        while (it.hasNext()) {
            if (matches(it.next(), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
