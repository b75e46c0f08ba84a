/*
 * Finds service implementations by the simple name of their interface. A static table maps each
 * interface's simple name to the fully qualified name of its implementation class, and
 * TypesContainer returns a registered singleton of that class. A per-thread map, when one is
 * present and holds the key, takes precedence over the table. putService adds or replaces table
 * entries for every thread.
 */
package kd.fi.frm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.fi.frm.mservice.api.IReconTaskQueryService;
import kd.fi.frm.mservice.api.ReconciliationService;
import kd.fi.frm.mservice.snapshot.IReconConfigCheckService;
import kd.fi.frm.mservice.snapshot.ISnapshotDAO;
import kd.fi.frm.mservice.snapshot.ISnapshotService;
import kd.fi.frm.mservice.snapshot.ReconConfigCheckServiceImpl;
import kd.fi.frm.mservice.snapshot.SnapshotDAO;
import kd.fi.frm.mservice.snapshot.SnapshotServiceImpl;

public class FrmServiceFactory {
    private static final Map<String, String> serviceMap = new HashMap<>();
    /**
     * Per-thread instances keyed by interface simple name. When set, they are returned instead of
     * the shared singleton.
     */
    private static final ThreadLocal<Map<String, Object>> serviceInstanceMap = new
            ThreadLocal<Map<String, Object>>();

    static {
        serviceMap.put(ISnapshotDAO.class.getSimpleName(), SnapshotDAO.class.getName());
        serviceMap.put(ISnapshotService.class.getSimpleName(), SnapshotServiceImpl.class.getName());
        serviceMap.put(IReconConfigCheckService.class.getSimpleName(), ReconConfigCheckServiceImpl.class.getName());
        serviceMap.put(IReconTaskQueryService.class.getSimpleName(), ReconTaskQueryServiceImpl.class.getName());
        serviceMap.put(ReconciliationService.class.getSimpleName(), ReconciliationServiceImpl.class.getName());
    }

    /**
     * The key is only the simple name. For example, getService(ISnapshotService.class) looks up
     * "ISnapshotService" and resolves to SnapshotServiceImpl unless the current thread's map holds
     * that key.
     */
    public static <T> T getService(Class<T> clazz) {
        String key = clazz.getSimpleName();
        return serviceInstanceMap.get() != null && serviceInstanceMap.get().containsKey(key) ? (T) serviceInstanceMap.get().get(key) : (T) getService(key);
    }

    public static void putService(String serviceName, String serviceImpl){
        serviceMap.put(serviceName, serviceImpl);
    }

    /**
     * A name with no table entry throws a RuntimeException whose localized message names the
     * service and the current app.
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "FrmServiceFactory_0", "fi-frm-servicehelper", new Object[0]), serviceName, appName));
        } else {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
