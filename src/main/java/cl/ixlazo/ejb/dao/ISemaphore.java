/*
 * Contract exposing a semaphore's id, name and count, plus incCount returning a Long.
 */
package cl.ixlazo.ejb.dao;

public interface ISemaphore {
    Long getId();
    String getName();
    Long getCount();
    Long incCount();
}
