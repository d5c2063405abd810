/*
 * Contract with lock and peek keyed by long id, and the constant USER of -1.
 */
package cl.ixlazo.ejb.dao;

public interface SemaphoreDAO {

    long USER = -1;

    long lock(long id);

    long peek(long id);
}
