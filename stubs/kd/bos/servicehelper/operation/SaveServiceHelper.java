// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.servicehelper.operation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    /** Stores each object under its entity name; one without an id gets a new Long id. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getPkValue() == null) {
                object.set("id", NEXT_ID.incrementAndGet());
            }
            BusinessDataServiceHelper.STORE
                .computeIfAbsent(object.getDataEntityType().getName(), key -> new ConcurrentHashMap<>())
                .put(object.getPkValue(), object);
        }
        return objects;
    }
}
