/*
 * A JPA entity listener that reports lock work to the current ServiceContext. Each callback casts
 * the entity to Identified, looks up its LockConfig, and returns early when the Lock is marked
 * none. Otherwise resolve follows the depends getters up to a root entity, and the root's class
 * and id go to the matching ServiceContext method. When a parent or its id is null, the entity
 * goes to the matching unresolved method instead. postPersist skips this chain.
 */
package cl.ixlazo.ejb.dao.lock;

import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.ejb.dao.jpa.ServiceContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

public class LockListener {

    /**
     * Pairs an entity with its config and the class reported to ServiceContext. That class is the
     * getter's declared return type for parents, not their runtime class.
     */
    public static class LockEntity {
        Identified o;
        LockConfig config;
        Class clazz;

        /**
         * Used for the starting entity, so its class comes from the instance itself.
         */
        LockEntity(Identified o, LockConfig config) {
            this.o = o;
            this.config = config;
            this.clazz = o.getClass();
        }

        public LockEntity(Identified o, LockConfig config, Class clazz) {
            this.o = o;
            this.config = config;
            this.clazz = clazz;
        }

        public Identified getO() {
            return o;
        }

        public LockConfig getConfig() {
            return config;
        }

        public Class getClazz() {
            return clazz;
        }
    }

    @PreUpdate
    public void preUpdate(Object entity) {
        Identified o = (Identified) entity;
        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(o.getClass());
        // Entities marked none are skipped before resolve. Because of this, resolve's none check
        // only rejects a parent reached through depends.
        if (config.getLock().none()) return;
        LockEntity le = resolve(new LockEntity(o, config), sc);
        if (le == null) {
            sc.unresolvedPreUpdate(o);
        } else {
            sc.preUpdate(le.clazz, le.o.getId());
        }
    }

    public static LockEntity resolve(Identified o, ServiceContext sc) {
        LockConfig config = sc.getLockConfig(o.getClass());
        return resolve(new LockEntity(o, config), sc);
    }

    /**
     * Walks up the chain, e.g. C depends on B and B depends on A, which has no depends; from C
     * this returns A's entity. It returns null as soon as a parent, or that parent's id, is null.
     */
    public static LockEntity resolve(LockEntity le, ServiceContext sc) {
        while (le.config.getLock().depends().length() > 0) {
            try {
                Method method = le.config.getDependsMethod();
                Identified parent = (Identified) method.invoke(le.o, (Object[]) null);
                if (parent == null || parent.getId() == null) {
                    return null;
                }
                // The config is looked up by the getter's return type, so each step uses the
                // declared parent type.
                le = new LockEntity(parent, sc.getLockConfig(method.getReturnType()), method.getReturnType());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // Rethrows the getter's own exception rather than the reflection wrapper.
                throw new RuntimeException(e.getCause());
            }
        }
        // The root entity of the chain must itself be lockable.
        if (le.config.getLock().none()) {
            throw new RuntimeException("parent has @Lock(none=true) in class: " + le.o.getClass().getSimpleName());
        }
        return le;
    }

    @PrePersist
    public void prePersist(Object entity) {
        Identified o = (Identified) entity;
        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(o.getClass());
        if (config.getLock().none()) return;
        LockEntity le = resolve(new LockEntity(o, config), sc);
        if (le == null) {
            sc.unresolvedPrePersist(o);
        } else {
            sc.prePersist(le.clazz, le.o.getId());
        }
    }

    /**
     * This method is static and has no callback annotation, so it must be called explicitly. It
     * reports only when the Lock names an id attribute, using the config's class and the entity's
     * own id, without walking to parents.
     */
    public static void postPersist(Object entity) {
        Identified o = (Identified) entity;
        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(o.getClass());
        if (config.getLock().none()) return;
        if (config.getLock().id().length() > 0) {
            sc.postPersist(config.getClazz(), o.getId());
        }
    }

    @PostLoad
    public void postLoad(Object entity) {
        Identified o = (Identified) entity;
        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(o.getClass());
        if (config.getLock().none()) return;
        LockEntity le = resolve(new LockEntity(o, config), sc);
        if (le == null) {
            sc.unresolvedPostLoad(o);
        } else {
            sc.postLoad(le.clazz, le.o.getId());
        }
    }

    @PreRemove
    public void preRemove(Object entity) {
        Identified o = (Identified) entity;
        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(o.getClass());
        if (config.getLock().none()) return;
        LockEntity le = resolve(new LockEntity(o, config), sc);
        if (le == null) {
            sc.unresolvedPreRemove(o);
        } else {
            sc.preRemove(le.clazz, le.o.getId());
        }
    }
}
