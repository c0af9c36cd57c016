// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

/** Only the "in" comparison: the property's value is one of the given values. */
public class QFilter {

    private final String property;

    private final Collection<?> values;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject object) {
        return values.contains(object.get(property));
    }
}
