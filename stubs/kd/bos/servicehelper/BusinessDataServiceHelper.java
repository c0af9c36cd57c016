// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The stand-in's database: entity name -> primary key -> saved object. */
    public static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** The selected fields are not used: every field of a stored object is there. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Collections.emptyMap()).values().stream()
            .filter(object -> filters == null || Stream.of(filters).allMatch(filter -> filter.matches(object)))
            .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return STORE.getOrDefault(entityName, Collections.emptyMap()).get(pk);
    }
}
