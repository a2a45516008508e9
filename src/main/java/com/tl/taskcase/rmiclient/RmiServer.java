/*
 * Starts RMI services from configuration. For each RmiService it loads the named class, creates it
 * with its no-arg constructor and fills its @AutoRmi fields from clazzMap. It then exports the
 * object through createRmi if the class implements Remote, and otherwise logs an error. Injection
 * matches fields to map entries by field name.
 */
package com.tl.taskcase.rmiclient;

import com.tl.taskcase.rmiclient.service.RmiService;

import java.lang.reflect.Field;
import java.rmi.Remote;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmiServer {
    private static final Logger log = LoggerFactory.getLogger(RmiServer.class);

    public List<RmiService> rmiServices;

    /**
     * 接口实现类实例
     */
    public Map<Object, Object> clazzMap;

    public List<RmiService> getRmiServices() {
        return rmiServices;
    }

    public void setRmiServices(List<RmiService> rmiServices) {
        this.rmiServices = rmiServices;
    }

    public Map<Object, Object> getClazzMap() {
        return clazzMap;
    }

    public void setClazzMap(Map<Object, Object> clazzMap) {
        this.clazzMap = clazzMap;
    }

    protected void startRmi() {
        try {
            // A null or empty service list starts nothing.
            if (rmiServices != null && rmiServices.size() > 0) {
                for (RmiService service : rmiServices) {
                    Class<?> clazz = Class.forName(service.clazz);
                    Object obj = clazz.newInstance();
                    autoWrite(clazz, obj);
                    if (Remote.class.isAssignableFrom(clazz)) {
                        service.createRmi((Remote) obj);
                    }else {
                        log.error("Not Import RMI ,Could Create Rmi Service! For ："+service.clazz);
                    }
                }
            }
        } catch (Exception e) {
            // A single try covers the whole loop, so an exception for one service skips every
            // service after it.
            e.printStackTrace();
        }
    }


    private void autoWrite(Class<?> clazz, Object obj) {
        // getDeclaredFields sees only fields declared on this class, not inherited ones.
        Field[] fields = clazz.getDeclaredFields();
        if (fields == null || fields.length == 0) {
            return;
        }

        for (Field field : fields) {
            try {
                if (!field.isAnnotationPresent(AutoRmi.class)) {
                    continue;
                }
                Object object = null;
                if (clazzMap != null && clazzMap.size() != 0) {
                    // The key is the field name, e.g. a field named userDao is filled from
                    // clazzMap.get("userDao").
                    object = clazzMap.get(field.getName());
                }
                // 没有配置对应实例时停止装配
                if (object == null)
                    return;

                // Needed so private annotated fields can be written.
                field.setAccessible(true);
                field.set(obj, object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
