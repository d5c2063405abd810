/*
 * Generic JPA data access for one entity type: it reads, inserts, updates, deletes, queries and
 * takes pessimistic locks. Each call gets its EntityManager from the current ServiceContext. If
 * the entity class carries @OptimizedEntity, the constructor builds a tree of OptimizeData from
 * fields marked @OptimizedOneToMany. Each level of that tree holds JPQL that selects, lists ids
 * of, or bulk-deletes the descendants at that level by the root id. get and delete use that tree
 * to load or remove the whole child tree, and insert and update use it to persist or reconcile it.
 * Locking follows the @Lock depends chain to the class whose id is actually locked.
 */
package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.core.tools.MapTools;
import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.core.vo.Ticked;
import cl.ixlazo.ejb.dao.GenericDAO;
import cl.ixlazo.ejb.dao.lock.LockConfig;
import cl.ixlazo.ejb.dao.lock.LockListener;
import cl.ixlazo.ejb.entity.OptimizedEntity;
import cl.ixlazo.ejb.entity.OptimizedOneToMany;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.EmbeddedId;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.LockModeType;
import javax.persistence.Query;

public class GenericJPADAO<ID extends Serializable, T extends Identified<ID>> implements GenericDAO<ID, T> {

    /**
     * Largest number of ids bound into one orphan delete statement; deleteOrphans splits larger
     * sets, e.g. 23 orphan ids become statements of 10, 10 and 3.
     */
    int maxDeleteGroup = 10;

    private Class<ID> idClazz;
    private Class<T> tClazz;

    private Field idField;

    OptimizeData opt;

    /**
     * One level of the child tree. path leads from this level's entity back to the root id, e.g.
     * "order.id" for a child whose mappedBy is "order", so every query here binds the root id as
     * :id. parentField and childrenField link a child to the collection of its parent.
     */
    static class OptimizeData {

        String path;
        String query;
        String queryID;
        String deleteQuery;
        Field idField;
        Field parentField;

        List<OptimizeData> children = new ArrayList<>();
        Field childrenField;
        Class childClass;
        String deleteGroupQuery;

        @Override
        public String toString() {
            // idField is read without a null check because calcData always sets it; getIDField
            // throws otherwise.
            return "OptimizeData{" +
                    "path='" + path + '\'' +
                    ", query='" + query + '\'' +
                    ", queryID='" + queryID + '\'' +
                    ", deleteQuery='" + deleteQuery + '\'' +
                    ", deleteGroupQuery='" + deleteGroupQuery + '\'' +
                    ", idField=" + idField.getName() +
                    ", parentField=" + (parentField == null ? null : parentField.getName()) +
                    ", childrenField=" + (childrenField == null ? null : childrenField.getName()) +
                    ", childClass=" + (childClass == null ? null : childClass.getName()) +
                    ", children=" + children +
                    '}';
        }
    }

    public GenericJPADAO(Class<ID> idClazz, Class<T> tClazz) {
        this.idClazz = idClazz;
        this.tClazz = tClazz;
        // getIDField throws here when tClazz has no @Id or @EmbeddedId field, so no DAO can be
        // built for such a class.
        this.idField = getIDField(tClazz);
        if (tClazz.getAnnotation(OptimizedEntity.class) != null) {
            // Built once per DAO; the null path makes the root level match on "id".
            this.opt = calcData(tClazz, null);
        }
    }

    protected EntityManager getEM() {
        return ServiceContext.current().getEM();
    }

    @Override
    public T get(final ID id) {
        if (id == null) {
            throw new NullPointerException("id is null trying get entity of type: " + this.tClazz.getName());
        }
        EntityManager em = getEM();
        T t = em.find(this.tClazz, id);
        // A missing row is reported by throwing, so callers never receive null.
        if (t == null) {
            throw new NullPointerException("no object for id " + id + " of type: " + this.tClazz.getName());
        }
        if (opt != null) {
            // The root is found first, then each descendant level is loaded and attached to its
            // parent's collection.
            loadChildren(id, opt, em);
        }
        return t;
    }

    @Override
    public T getForUpdate(final ID id) {
        if (id == null) {
            throw new NullPointerException("id is null");
        }
        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(this.tClazz);
        // Unlike lock(), this needs an @Lock id on this class itself and does not follow depends.
        if (config.getLock().id().length() == 0) {
            throw new RuntimeException("cannot lock entity without @Lock(id=...) in class: " +
                    this.tClazz.getName());
        }

        EntityManager em = getEM();
        sc.lock(this.tClazz, id);

        T t = em.find(this.tClazz, id, LockModeType.PESSIMISTIC_WRITE);
        if (t == null) {
            throw new NullPointerException("no object for id " + id + " of type: " + this.tClazz.getName());
        }
        if (opt != null) {
            loadChildren(id, opt, em);
        }
        return t;

    }

    @Override
    public void lock(ID... ids) {
        lock(getEM(), this.tClazz, this.idField, ids);
    }


    /**
     * Ids are copied into a TreeSet, so they are locked in natural sort order and duplicates
     * collapse. A null is rejected before any lock is taken, and ids that are not mutually
     * Comparable make add throw.
     */
    public static void lock(EntityManager em, Class tClazz, Field idField, Serializable... ids) {
        SortedSet<Serializable> idSet = new TreeSet<>();
        for (Serializable id : ids) {
            if (id == null) {
                throw new NullPointerException("id null");
            }
            idSet.add(id);
        }
        lock(em, tClazz, idField, idSet);
    }

    @Override
    public void lock(final SortedSet<ID> ids) {
        lock(getEM(), this.tClazz, this.idField, ids);
    }


    /**
     * For each id, builds a select of the lock holder's id along the depends route, e.g. depends
     * "order" and id name "id" give "select i.order.id", filtered on this class's id field under
     * PESSIMISTIC_WRITE. Exactly one row must come back. That value is registered with sc.lock
     * against the holder class.
     */
    public static <I extends Serializable> void lock(EntityManager em, Class tClazz,
                                                     Field idField, SortedSet<I> ids) {

        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(tClazz);

        // follow the "depends" chain up to the entity that actually holds the lock
        StringBuilder route = new StringBuilder();
        while (config.getLock().depends().length() > 0) {
            route.append(config.getLock().depends());
            route.append(".");
            config = sc.getLockConfig(config.getDependsMethod().getReturnType());
        }
        // The none flag is checked on the final holder after the chain, not on the class passed
        // in.
        if (config.getLock().none()) {
            throw new RuntimeException("cannot lock entity with @Lock(none=true) in class: " +
                    config.getClazz().getName());
        }

        route.append(config.getIdName());
        String name = route.toString();
        for (Serializable id : ids) {
            if (id == null) {
                throw new NullPointerException("id null");
            }
            QueryBuilder lockBuilder = QueryTools.arm("select i." + name, tClazz,
                    MapTools.makeQuery(idField.getName(), id));
            Query query = lockBuilder.getQuery(em);
            query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
            List result = query.getResultList();
            if (result.size() != 1) {
                throw new RuntimeException("could not lock " + tClazz.getName() + " " + id);
            }
            // The cast assumes the holder's id is a Long; any other type throws
            // ClassCastException.
            Long lockId = (Long) result.get(0);
            sc.lock(config.getClazz(), lockId);
        }
    }

    @Override
    public void lockNew() {
        lockNew(this.tClazz);
    }

    public static void lockNew(final Class tClazz) {
        ServiceContext sc = ServiceContext.current();
        LockConfig config = sc.getLockConfig(tClazz);
        if (config.getLock().id().length() == 0) {
            throw new RuntimeException("cannot lock entity without @Lock(id=...) in class: " +
                    tClazz.getName());
        }
        sc.lock(tClazz, null);
    }


    /**
     * Each level is one query keyed by the root id, not the parent's id, because every path leads
     * back to the root. Recursion happens only after a level's children are attached, so the next
     * level finds its parents' collections ready.
     */
    private void loadChildren(ID id, final OptimizeData opt, final EntityManager em) {

        for (OptimizeData data : opt.children) {
            Query query = em.createQuery(data.query);
            query.setParameter("id", id);
            List children = query.getResultList();
            if (children.size() == 0) {
                // An empty level means every deeper level is empty too, since deeper paths pass
                // through it.
                continue;
            }
            for (Object child : children) {
                Object parent = getField(data.parentField, child);

                // The parent's collection must be non-null; contains relies on the child's equals.
                Collection col = (Collection) getField(data.childrenField, parent);
                // A parent read before in this context already holds its managed children.
                if (!col.contains(child)) {
                    col.add(child);
                }
            }
            loadChildren(id, data, em);
        }
    }


    private static OptimizeData calcData(Class clazz, String path) {
        OptimizeData data = new OptimizeData();
        data.idField = getIDField(clazz);
        data.idField.setAccessible(true);
        if (path == null) {
            path = "id";
        }
        data.path = path;
        data.query = "select c from " + clazz.getName() + " c  where c." + path + " = :id";
        data.queryID = "select c." + data.idField.getName() + " from " + clazz.getName() + " c" +
                " where c." + path + " = :id";
        // The ids of this level are selected by queryID in a subquery: a bulk delete cannot join.
        data.deleteQuery = "delete from " + clazz.getName() + " where " + data.idField.getName() + " in (" + data.queryID + ")";
        // orphans are deleted by their own ids
        data.deleteGroupQuery = "delete from " + clazz.getName() + " c where c." + data.idField.getName() + " in (";

        // Only fields declared on this class are scanned; inherited fields are ignored.
        for (Field field : getFields(clazz)) {
            OptimizedOneToMany many = field.getAnnotation(OptimizedOneToMany.class);
            if (many != null) {
                ParameterizedType type = (ParameterizedType) field.getGenericType();
                data.childClass = (Class) type.getActualTypeArguments()[0];
                String childPath = many.mappedBy() + "." + path;
                OptimizeData childData = calcData(data.childClass, childPath);
                childData.childrenField = field;
                childData.childrenField.setAccessible(true);
                try {
                    childData.parentField = data.childClass.getDeclaredField(many.mappedBy());
                    childData.parentField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    throw new RuntimeException(e);
                }
                data.children.add(childData);
            }
        }
        return data;
    }

    private static Field[] getFields(final Class clazz) {
        return clazz.getDeclaredFields();
    }


    public static Field getIDField(final Class clazz) {
        for (Field field : getFields(clazz)) {
            if ((field.getAnnotation(Id.class) != null) ||
                    (field.getAnnotation(EmbeddedId.class) != null)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new RuntimeException("class " + clazz.getName() + " with no id");
    }


    @Override
    public ID insert(final T t) {
        EntityManager em = getEM();
        if (t instanceof Ticked) {
            Ticked ti = (Ticked) t;
            // Ticked entities are stamped with ServiceContext.getTick before persisting.
            ti.setTick(getTick());
        }

        em.persist(t);
        LockListener.postPersist(t);
        if (opt != null) {
            // Children are persisted depth-first after the root, so each parent is already managed
            // when its children are persisted.
            insertChildren(t, this.opt, em);
        }
        return t.getId();
    }

    private void insertChildren(Object parent, OptimizeData opt, final EntityManager em) {

        for (OptimizeData data : opt.children) {
            // Each children collection must be non-null or the loop throws.
            Collection children = (Collection) getField(data.childrenField, parent);
            for (Object child : children) {
                em.persist(child);
                insertChildren(child, data, em);
            }
        }
    }

    /**
     * IllegalAccessException is wrapped unchecked; fields used here were made accessible in
     * calcData or getIDField.
     */
    private static Object getField(final Field field, Object instance) {
        try {
            return field.get(instance);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete(ID id) {
        EntityManager em = getEM();
        if (opt != null) {
            // Descendant rows are bulk-deleted before the root is fetched and removed, so the
            // root's removal finds no child rows left.
            deleteChildren(id, opt, em);
        }
        T t = get(id);
        em.remove(t);
    }

    /**
     * Post-order: deeper levels are deleted before this one. Bulk deletes bypass the persistence
     * context, so loaded children are not updated.
     */
    private void deleteChildren(ID id, final OptimizeData opt, final EntityManager em) {
        for (OptimizeData data : opt.children) {
            deleteChildren(id, data, em);
            Query query = em.createQuery(data.deleteQuery);
            query.setParameter("id", id);
            query.executeUpdate();
        }
    }

    long getTick() {
        return ServiceContext.getTick();
    }

    @Override
    public void update(final T t) {
        EntityManager em = getEM();
        if (t instanceof Ticked) {
            Ticked ti = (Ticked) t;
            ti.setTick(getTick());
        }
        em.merge(t);
        // The flush writes the merged root before the stored child ids are queried.
        em.flush();
        if (opt != null) {
            // Maps each level's path to the child ids stored in the database. updateChildren
            // removes each id it merges, so the ids left over are orphans. E.g. stored {1,2,3}
            // with incoming children 2, 3 and one without a stored id: 2 and 3 are merged, the
            // third is persisted and 1 is deleted.
            Map<String, Set<Object>> pathIDs = new HashMap<>();
            loadChildrenIDs(t.getId(), opt, em, pathIDs);
            updateChildren(t, opt, em, pathIDs);
            deleteOrphans(opt, em, pathIDs);
        }
    }

    private void updateChildren(Object t, OptimizeData opt, final EntityManager em,
                                final Map<String, Set<Object>> pathIDs) {
        for (OptimizeData data : opt.children) {
            Collection children = (Collection) getField(data.childrenField, t);
            if (children.size() == 0) {
                // Skipping an empty collection leaves the stored ids of this level and of all
                // levels below in pathIDs, so deleteOrphans removes them.
                continue;
            }
            // Null when no rows were stored at this path; then every child is persisted.
            Set ids = pathIDs.get(data.path);
            for (Object child : children) {
                Object id = getField(data.idField, child);
                if (ids != null && ids.contains(id)) {
                    em.merge(child);
                    ids.remove(id);
                } else {
                    em.persist(child);
                }
                updateChildren(child, data, em, pathIDs);
            }
        }
    }

    private void deleteOrphans(OptimizeData opt, final EntityManager em,
                               final Map<String, Set<Object>> pathIDs) {
        for (OptimizeData data : opt.children) {
            // Deeper orphans are deleted before the orphans of this level.
            deleteOrphans(data, em, pathIDs);
            Set<Object> ids = pathIDs.get(data.path);
            if (ids == null || ids.size() == 0) {
                continue;
            }
            if (ids.size() > this.maxDeleteGroup) {
                List<Set<Object>> splitIDs = split(ids, this.maxDeleteGroup);
                for (Set<Object> partialIDs : splitIDs) {
                    delete(data.deleteGroupQuery, partialIDs, em);
                }
            } else {
                delete(data.deleteGroupQuery, ids, em);
            }
        }
    }

    /**
     * Fills chunks of exactly size ids, with the remainder in a final chunk; HashSet iteration
     * decides which ids share a chunk.
     */
    private List<Set<Object>> split(Set<Object> ids, int size) {

        List<Set<Object>> splitIDs = new ArrayList<>(ids.size() / size + 1);
        Set<Object> currentSet = new HashSet<>();
        for (Object id : ids) {
            currentSet.add(id);
            if (currentSet.size() == size) {
                splitIDs.add(currentSet);
                currentSet = new HashSet<>();
            }
        }
        if (currentSet.size() > 0) {
            splitIDs.add(currentSet);
        }
        return splitIDs;
    }

    /**
     * For three ids, appends ":id1,:id2,:id3)" to the prefix and binds the values in the same
     * order. Callers never pass an empty set, which would produce "in ()".
     */
    private void delete(String deleteGroupQuery, Set ids, final EntityManager em) {
        StringBuilder builder = new StringBuilder(deleteGroupQuery);

        int size = ids.size();
        for (int i = 1; i <= size; i++) {
            builder.append(":id");
            builder.append(i);

            if (i < size) {
                builder.append(",");
            }
        }
        builder.append(")");
        String jql = builder.toString();
        Query query = em.createQuery(jql);

        int i = 1;
        for (Object id : ids) {
            query.setParameter("id" + i, id);
            i++;
        }
        query.executeUpdate();
    }


    /**
     * Descent stops at a level with no stored rows, so deeper paths never enter the map. Ids go
     * into a HashSet, which collapses duplicates.
     */
    private void loadChildrenIDs(ID id, final OptimizeData opt, final EntityManager em,
                                 final Map<String, Set<Object>> pathIDs) {
        for (OptimizeData data : opt.children) {
            Query query = em.createQuery(data.queryID);
            query.setParameter("id", id);
            List children = query.getResultList();
            if (children.size() == 0) {
                continue;
            }
            pathIDs.put(data.path, new HashSet(children));
            loadChildrenIDs(id, data, em, pathIDs);
        }
    }


    @Override
    public List<T> find(final T query) {
        // Query criteria come from the example entity through QueryTools.arm.
        QueryBuilder builder = QueryTools.arm(query);
        Query q = builder.getQuery(getEM());
        return q.getResultList();
    }

    @Override
    public List<T> find(final Map<String, Object> query) {
        QueryBuilder builder = QueryTools.arm(this.tClazz, query);
        Query q = builder.getQuery(getEM());
        return q.getResultList();
    }

    @Override
    public int count(final Map<String, Object> query) {
        QueryBuilder builder = QueryTools.arm("select count(i)", this.tClazz, query);
        Query q = builder.getQuery(getEM());
        // Values beyond the int range are truncated by intValue; an empty query gives null.
        Number count = (Number) q.getSingleResult();
        return count == null ? 0 : count.intValue();
    }

    public T findFirst(final T query) {
        QueryBuilder builder = QueryTools.arm(query);
        Query q = builder.getQuery(getEM());
        // Only the first row is fetched; getSingleResult throws when there is none.
        q.setMaxResults(1);
        return (T) q.getSingleResult();
    }

    @Override
    public T findFirst(final Map<String, Object> query) {
        QueryBuilder builder = QueryTools.arm(this.tClazz, query);
        Query q = builder.getQuery(getEM());
        // No ordering is applied, so which matching row counts as first is up to the database.
        q.setMaxResults(1);
        return (T) q.getSingleResult();
    }

    @Override
    public List<T> find(final Map<String, Object> query, Map<String, Boolean> sort, int first, int max) {
        QueryBuilder builder = QueryTools.arm(this.tClazz, query);
        // TRUE sorts ascending; FALSE or null sorts descending. The map's iteration order sets
        // sort priority, so keys are appended after "i." in that order.
        for (Map.Entry<String, Boolean> entry : sort.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                builder.addOrderBy(entry.getKey());
            } else {
                builder.addOrderByDesc(entry.getKey());
            }
        }
        Query q = builder.getQuery(getEM());
        // first is a zero-based offset and max a page size, e.g. first=20, max=10 returns rows 21
        // to 30.
        q.setFirstResult(first);
        q.setMaxResults(max);
        return q.getResultList();
    }

    @Override
    public List<T> find(final Map<String, Object> query, Map<String, Boolean> sort) {
        QueryBuilder builder = QueryTools.arm(this.tClazz, query);
        for (Map.Entry<String, Boolean> entry : sort.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                builder.addOrderBy(entry.getKey());
            } else {
                builder.addOrderByDesc(entry.getKey());
            }
        }
        Query q = builder.getQuery(getEM());
        return q.getResultList();
    }
}
