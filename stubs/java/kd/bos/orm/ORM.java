package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/** Stand-in for the host platform's ORM: id generation and saving into the stand-in {@link EntityStore}. */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genLongId(entityName);
        }
        return ids;
    }

    /** Saves the entities; returns their pks. */
    public Object[] save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }
}
