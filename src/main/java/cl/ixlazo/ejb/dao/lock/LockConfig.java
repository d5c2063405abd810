/*
 * Bundles what the lock listener needs about one entity class: the class, its Lock annotation, the
 * getter leading to the parent it depends on, an id attribute name and a semaphore id.
 */
package cl.ixlazo.ejb.dao.lock;

import java.lang.reflect.Method;

public class LockConfig {
    Lock lock;
    Method dependsMethod;
    String idName;
    Class clazz;
    Long newSemaphoreId;

    public LockConfig(final Class clazz, final Lock lock, final Method dependsMethod, final String idName, final Long newSemaphoreId) {
        this.clazz = clazz;
        this.lock = lock;
        this.dependsMethod = dependsMethod;
        this.idName = idName;
        this.newSemaphoreId = newSemaphoreId;
    }

    public Class getClazz() {
        return clazz;
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * LockListener.resolve invokes this getter with no arguments, and its declared return type
     * selects the parent's config.
     */
    public Method getDependsMethod() {
        return dependsMethod;
    }

    public String getIdName() {
        return idName;
    }

    public Long getNewSemaphoreId() {
        return newSemaphoreId;
    }
}
