package kd.sit.sitbp.common.util;

import java.util.Iterator;
import java.util.ServiceLoader;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the salary-tax base module's service lookup: the first implementation registered
 * for the interface in META-INF/services.
 */
public class BizServiceFactory {

    public static <T> T lookup(Class<T> serviceClass) {
        Iterator<T> services = ServiceLoader.load(serviceClass).iterator();
        if (!services.hasNext()) {
            throw new KDBizException("No service registered for " + serviceClass.getName());
        }
        return services.next();
    }
}
