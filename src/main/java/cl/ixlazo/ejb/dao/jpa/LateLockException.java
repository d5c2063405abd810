/*
 * Unchecked exception naming the entity class and id of a late lock.
 */
package cl.ixlazo.ejb.dao.jpa;

public class LateLockException extends RuntimeException {

    public LateLockException(Class lockEntity, Object id) {
        super("lock too late for class: " + lockEntity.getSimpleName() + ", id: " + id);
    }
}
