/*
 * Per-thread unit-of-work context that checks entity writes against application-level locks. A
 * static LockConfig map, built once from each entity's @Lock and @EntityListeners annotations, is
 * attached through setEM, which must run before any lock call. Lock state is kept per entity class
 * and id: lock marks an entry as held, postLoad marks an entity as seen but unlocked, and the
 * pre-update, pre-persist and pre-remove hooks demand a held entry. Writes queued by the
 * unresolved hooks are checked in end, and begin and replace install and restore the thread's
 * current context.
 */
package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.core.tools.MapTools;
import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.ejb.dao.lock.Lock;
import cl.ixlazo.ejb.dao.lock.LockConfig;
import cl.ixlazo.ejb.dao.lock.LockListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityListeners;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.metamodel.EntityType;

public class ServiceContext {
    private EntityManager em;
    /**
     * Counter shared by both entry kinds in this context, so each new entry gets the next number
     * in creation order.
     */
    private long _timestamp;

    /**
     * Lock state for one class and id: locked is true once lock ran, and false when the entity was
     * only loaded.
     */
    class LockEntry {
        boolean locked;
        long timestamp;

        LockEntry(boolean locked) {
            this.locked = locked;
            this.timestamp = _timestamp++;
        }
    }

    /**
     * A write whose lock is checked at end; o is kept so that its lock owner can be resolved then.
     */
    class UnresolvedEntry {
        boolean required;
        long timestamp;
        private Identified o;

        UnresolvedEntry(boolean required, Identified o) {
            this.required = required;
            this.o = o;
            this.timestamp = _timestamp++;
        }
    }

    /**
     * Keyed by entity class and then by id; a null id is a valid key and stands for new entities
     * that have no id yet.
     */
    private Map<Class, Map<Object, LockEntry>> locks = new HashMap<Class, Map<Object, LockEntry>>();
    private Map<Class, Map<Object, UnresolvedEntry>> unresolvedLocks = new HashMap<Class, Map<Object, UnresolvedEntry>>();
    private static ThreadLocal<ServiceContext> current = new ThreadLocal<ServiceContext>();
    private static ThreadLocal<Long> tick = new ThreadLocal<Long>();
    private Map<Class, LockConfig> lockConfig;
    /**
     * Built once by lockConfig and shared by every context.
     */
    static Map<Class, LockConfig> _lockConfig = null;

    static boolean autoInsertSemaphores;

    public static synchronized boolean isAutoInsertSemaphores() {
        return autoInsertSemaphores;
    }

    public static synchronized void setAutoInsertSemaphores(boolean autoInsertSemaphores) {
        ServiceContext.autoInsertSemaphores = autoInsertSemaphores;
    }

    /**
     * Builds the configuration on the first call and caches it; later calls return the cache and
     * ignore em. The cache is set only after every entity passes the checks, so a failure leaves
     * it null and the next call tries again.
     */
    static synchronized Map<Class, LockConfig> lockConfig(EntityManager em) {
        if (_lockConfig != null) return _lockConfig;

        Map<Integer, Class> precedences = new HashMap<Integer, Class>();
        Map<Class, LockConfig> map = new HashMap<Class, LockConfig>();

        for (EntityType entity : em.getEntityManagerFactory().getMetamodel().getEntities()) {
            Class javaType = entity.getJavaType();
            Lock lock = (Lock) javaType.getAnnotation(Lock.class);

            if (lock == null) {
                throw new RuntimeException("entity has no @Lock annotation: " + javaType.getName());
            }

            // A negative precedence counts as unset. Id together with precedence is the complete
            // id form; id, semaphore or precedence without that pair is rejected, and so are none
            // with depends or with the id form, and depends with the id form. E.g. id="x" with
            // precedence 3 passes, id="x" alone fails.
            boolean isNone = lock.none();
            boolean isDepends = lock.depends().length() > 0;
            boolean isId = lock.id().length() > 0;
            boolean isSemaphore = (lock.semaphore() != Lock.None.class);
            boolean isPrecedence = (lock.precedence() >= 0);
            boolean isIdComplete = (isId && isPrecedence);
            boolean isIdPartial = ((isId || isSemaphore || isPrecedence) && !isIdComplete);

            boolean isWrong = isIdPartial || (isNone && isDepends) || (isNone && isIdComplete) || (isDepends && isIdComplete);

            if (isWrong) {
                throw new RuntimeException("bad @Lock annotation, can only define: depends, id-module-precedence, or none=true, for entity: " + javaType.getName());
            }

            Method method = null;

            if (!isNone) {
                EntityListeners listeners = (EntityListeners) javaType.getAnnotation(EntityListeners.class);

                if (listeners == null) {
                    throw new RuntimeException("entity has no @EntityListeners annotation: " + javaType.getName());
                }

                boolean found = false;

                for (Class listener : listeners.value()) {
                    if (listener == LockListener.class) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    throw new RuntimeException("entity is missing LockListener in @EntityListeners annotation: " + javaType.getName());
                }
            }

            Long newSemaphoreId = null;

            // Each id-locked entity needs its own precedence and exactly one semaphore row named
            // after its class; that row's id is kept so that locking a new entity can lock the
            // row.
            if (isId) {
                Class other = precedences.get(lock.precedence());

                if (other != null) {
                    throw new RuntimeException("same @Lock precedence in entities: " + other.getName() + " and " + javaType.getName());
                }

                precedences.put(lock.precedence(), javaType);

                Query query = QueryTools.arm("select i.id", lock.semaphore(), MapTools.makeQuery("name", javaType.getName())).getQuery(em);
                List<Long> semaphores = query.getResultList();

                if (semaphores.size() == 0) {
                    // With auto insert on, a missing row is created through the semaphore's String
                    // constructor and the query is run again.
                    if (!isAutoInsertSemaphores()) {
                        throw new RuntimeException("could not find semaphore for class: " + javaType.getName());                        
                    }

                    insertSemaphore(lock.semaphore(), javaType.getName(), em);

                    semaphores = query.getResultList();
                }

                if (semaphores.size() > 1) {
                    throw new RuntimeException("more than one semaphore for class: " + javaType.getName());
                }

                newSemaphoreId = semaphores.get(0);
            } else if (isDepends) {
                try {
                    // The depends property's getter must be declared on the entity class itself:
                    // depends "order" needs a no-argument getOrder().
                    method = javaType.getDeclaredMethod("get" + lock.depends().substring(0, 1).toUpperCase() + lock.depends().substring(1), (Class[]) null);
                    method.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("missing method " + e.getMessage() + " in class " + javaType.getName(), e);
                }
            }

            map.put(javaType, new LockConfig(javaType, lock, method, GenericJPADAO.getIDField(javaType).getName(), newSemaphoreId));
        }

        _lockConfig = map;
        return _lockConfig;
    }

    private static void insertSemaphore(Class<? extends Identified<Long>> clazz, String name, EntityManager em) {
        try {
            Constructor<? extends Identified<Long>> constructor = clazz.getConstructor(String.class);
            Identified<Long> instance = constructor.newInstance(name);

            em.persist(instance);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Rethrows the constructor's own exception rather than the reflection wrapper around
            // it.
            throw new RuntimeException(e.getTargetException());
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fails if setEM was never called on this context, or if the class is not one of the metamodel
     * entities.
     */
    public LockConfig getLockConfig(Class entity) {
        if (lockConfig == null) throw new RuntimeException("wrong Lock configuration.");
        LockConfig config = lockConfig.get(entity);

        if (config == null) throw new RuntimeException("inconsistent Lock configuration for entity: " + entity.getName());

        return config;
    }

    /**
     * Marks the class and id as held and returns true, or returns false if they are already held.
     * A null id stands for a new entity and first locks the class's semaphore row with a
     * pessimistic write, so other transactions locking that row wait. An entity loaded before
     * being locked already has an unlocked entry, and LateLockException is thrown.
     */
    public boolean lock(Class lockEntity, Object id) {
        LockConfig config = getLockConfig(lockEntity);

        if (config.getLock().id().length() == 0) throw new RuntimeException("inconsistent lock implementation: " + lockEntity.getName());

        Map<Object, LockEntry> lockMap = locks.get(lockEntity);

        if (lockMap == null) {
            lockMap = new HashMap<Object, LockEntry>();
            locks.put(lockEntity, lockMap);
        }

        LockEntry lock = lockMap.get(id);

        if (lock == null) {
            if (id == null) {
                Class<? extends Identified<Long>> semaphoreClass = config.getLock().semaphore();
                Identified<Long> semaphore = getEM().find(semaphoreClass, config.getNewSemaphoreId(), LockModeType.PESSIMISTIC_WRITE);

                if (semaphore == null) throw new RuntimeException("could not find entry for: " + semaphoreClass.getName() + " " + config.getNewSemaphoreId());
            }

            // A held null-id entry covers later new entities of the class, so the semaphore row is
            // locked once per context.
            lockMap.put(id, new LockEntry(true));
            return true;
        } else if (!lock.locked) {
            throw new LateLockException(lockEntity, id);
        }

        return false;
    }

    /**
     * Drops the entry whatever its state, so a later lock on the same id starts fresh; an unknown
     * id is ignored.
     */
    public void unlock(Class lockEntity, Object id) {
        LockConfig config = getLockConfig(lockEntity);

        if (config.getLock().id().length() == 0) throw new RuntimeException("inconsistent lock implementation: " + lockEntity.getName());

        Map<Object, LockEntry> lockMap = locks.get(lockEntity);

        if (lockMap == null) {
            lockMap = new HashMap<Object, LockEntry>();
            locks.put(lockEntity, lockMap);
        }

        if (lockMap.containsKey(id)) {
            lockMap.remove(id);
        }
    }

    public void preUpdate(Class lockEntity, Object id) {
        checkLock(lockEntity, id);
    }

    public void prePersist(Class lockEntity, Object id) {
        checkLock(lockEntity, id);
    }

    public void postPersist(Class lockEntity, Object id) {
        // Gives the persisted entity's id a held entry of its own, so later writes to it pass
        // checkLock.
        lock(lockEntity, id);
    }

    public void preRemove(Class lockEntity, Object id) {
        checkLock(lockEntity, id);
    }

    /**
     * Records a loaded entity as seen but not locked, without downgrading an entry that lock
     * already set; calling lock on it afterwards throws LateLockException.
     */
    public void postLoad(Class lockEntity, Object id) {
        Map<Object, LockEntry> lockMap = locks.get(lockEntity);

        if (lockMap == null) {
            lockMap = new HashMap<Object, LockEntry>();
            locks.put(lockEntity, lockMap);
        }

        LockEntry lock = lockMap.get(id);

        if (lock == null) {
            lockMap.put(id, new LockEntry(false));
        }
    }

    /**
     * Throws MissingLockException unless lock ran for this class and id in this context. E.g.
     * prePersist of a new entity with a null id passes only if lock(class, null) ran first.
     */
    void checkLock(Class lockEntity, Object id) {
        Map<Object, LockEntry> lockMap = locks.get(lockEntity);

        if (lockMap == null) {
            lockMap = new HashMap<Object, LockEntry>();
            locks.put(lockEntity, lockMap);
        }

        LockEntry lock = lockMap.get(id);

        if (lock == null || !lock.locked) {
            throw new MissingLockException(lockEntity, id);
        }
    }

    /**
     * Returns the previous context so the caller can restore it with replace. The tick is
     * cleared on each begin.
     */
    public static ServiceContext begin(ServiceContext cur) {
        ServiceContext prev = current.get();
        current.set(cur);
        tick.set(null);

        return prev;
    }

    public static ServiceContext current() {
        return current.get();
    }

    /**
     * Restores a context saved from begin and returns the one being left; unlike begin, it leaves
     * the tick alone.
     */
    public static ServiceContext replace(ServiceContext prev) {
        ServiceContext cu = current.get();
        current.set(prev);
        return cu;
    }

    public void setEM(EntityManager em) {
        this.em = em;
        // Attaches the shared lock configuration, building it on first use; getLockConfig fails
        // until this has run.
        this.lockConfig = lockConfig(em);
    }

    public EntityManager getEM() {
        return em;
    }

    /**
     * Keeps the time of the first call after begin for this thread, so every call until the next
     * begin returns the same value.
     */
    public static long getTick() {
        if (tick.get() == null) {
            tick.set(System.currentTimeMillis());
        }

        return tick.get();
    }

    public void unresolvedPreUpdate(Identified o) {
        unresolved(o, true);
    }

    /**
     * Entries are keyed by runtime class and id, or by the entity itself while it has no id, so
     * new entities keep an entry each. Once required, an entry stays required; postLoad alone adds
     * a non-required entry.
     */
    private void unresolved(Identified o, boolean required) {
        Map<Object, UnresolvedEntry> lockMap = unresolvedLocks.get(o.getClass());

        if (lockMap == null) {
            lockMap = new HashMap<Object, UnresolvedEntry>();
            unresolvedLocks.put(o.getClass(), lockMap);
        }

        Object key = o.getId() == null ? o : o.getId();
        UnresolvedEntry lock = lockMap.get(key);

        if (lock == null) {
            lockMap.put(key, new UnresolvedEntry(required, o));
        } else if (required) {
            lock.required = true;
        }
    }

    public void unresolvedPrePersist(Identified o) {
        unresolved(o, true);
    }

    public void unresolvedPreRemove(Identified o) {
        unresolved(o, true);
    }

    public void unresolvedPostLoad(Identified o) {
        unresolved(o, false);
    }

    public static void end() {
        // Runs the end checks on the thread's current context and leaves that context installed.
        current().doEnd();
    }

    /**
     * Only required entries are checked. Each is checked as it was written: the entity holding its
     * lock is resolved, and that lock must already be held in this context.
     */
    private void doEnd() {
        for (Map.Entry<Class, Map<Object, UnresolvedEntry>> entry : unresolvedLocks.entrySet()) {
            for (Map.Entry<Object, UnresolvedEntry> entry2 : entry.getValue().entrySet()) {
                UnresolvedEntry unresolved = entry2.getValue();

                if (unresolved.required) {
                    Identified o = unresolved.o;
                    // resolve looks up the entity whose lock governs o; its lock must already be
                    // held here or checkLock throws.
                    LockListener.LockEntity resolve = LockListener.resolve(o, this);

                    if (resolve == null) {
                        throw new RuntimeException("could not resolve lock for: " + o.getClass().getSimpleName() + " " + o.getId());
                    }

                    checkLock(resolve.getClazz(), resolve.getO().getId());
                }
            }
        }
    }
}
