package cl.ixlazo.ejb.dao.exception;

import java.util.Map;

/**
 * Unchecked; the message carries the entity's simple class name and the query parameters.
 */
public class NoElementFoundException extends RuntimeException {

    public NoElementFoundException(Class entity, Map query) {
        super("no element found for class: " + entity.getSimpleName() + ", query: " + query);
    }
}
