/*
 * Generic data-access contract for entities of type T identified by a Serializable ID. It covers
 * single-item reads and writes by id, searches by an example item or a criteria map with optional
 * ordering, offset and limit, a count over criteria, and lock operations that take ids one by one,
 * as a sorted set, or none.
 */
package cl.ixlazo.ejb.dao;

import cl.ixlazo.core.vo.Identified;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public interface GenericDAO<ID extends Serializable, T extends Identified<ID>> {
    T get(ID id);
    ID insert(T item);
    void delete(ID id);
    void update(T item);
    List<T> find(T item);
    List<T> find(Map<String, Object> criteria);
    int count(Map<String, Object> criteria);
    List<T> find(Map<String, Object> criteria, Map<String, Boolean> orderBy);
    List<T> find(Map<String, Object> criteria, Map<String, Boolean> orderBy, int offset, int limit);
    T findFirst(Map<String, Object> criteria);
    T getForUpdate(ID id);
    void lock(ID ... id);
    void lock(SortedSet<ID> id);
    void lockNew();
}
