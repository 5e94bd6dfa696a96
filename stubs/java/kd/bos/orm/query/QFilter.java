package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's query filter; only "=" is supported (values compare as text). */
public class QFilter {

    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        // Unlike the platform's QFilter, other operators throw.
        if (!"=".equals(cp)) {
            throw new IllegalArgumentException("stand-in QFilter supports only '=': " + cp);
        }
        this.property = property;
        this.value = value;
    }

    /** Whether the entity's property value equals this filter's value (both taken as text). */
    public boolean test(DynamicObject obj) {
        return String.valueOf(obj.get(property)).equals(String.valueOf(value));
    }
}
