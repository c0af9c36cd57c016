/*
 * Maps service names to implementation class names in a static table and returns the platform
 * singleton for the matched class, throwing for unknown names.
 */
package kd.conc.conp.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    
    private static Map<String,String> serviceMap;

    static {
        serviceMap = new HashMap<>();
        serviceMap.put("RecRegisterService", "kd.conc.conp.mservice.register.impl.RecWriteBackServiceImpl");
        // Both names resolve to the same class name.
        serviceMap.put("RecWriteBackService", "kd.conc.conp.mservice.register.impl.RecWriteBackServiceImpl");

    }

    public static <T> T getService(Class<T> clazz) {
        // The simple class name is the key, so getService(RecWriteBackService.class) looks up
        // "RecWriteBackService"; the cast to T is unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 根据服务名称获取服务对象
     * @param serviceName 服务名称
     */
    public static Object getService(String serviceName){
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_1", "conc-conp-mservice", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
