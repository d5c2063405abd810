/*
 * Unchecked exception whose message gives the entity's simple name and the unlocked id.
 */
package cl.ixlazo.ejb.dao.jpa;

public class MissingLockException extends RuntimeException {

    public MissingLockException(Class lockEntity, Object id) {
        super("no lock blocked for class: " + lockEntity.getSimpleName() + ", id: " + id);
    }
}
