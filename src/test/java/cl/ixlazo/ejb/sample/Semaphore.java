package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.ejb.dao.lock.Lock;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * One row per locked entity class, found by the class's full name; new entities lock it.
 */
@Entity
@Lock(none = true)
public class Semaphore implements Identified<Long> {
    @Id
    @GeneratedValue
    private Long id;
    private String name;

    public Semaphore() {
    }

    public Semaphore(String name) {
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }
}
