/*
 * Person entity locked by its own id with precedence 1 and Semaphore as its semaphore class, while
 * LockListener receives its lifecycle events. It implements Ticked, so setTick stores a long
 * counter in the tick field. Name and age are the fields that PersonDAO's queries filter and sort
 * on.
 */
package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.core.vo.Ticked;
import cl.ixlazo.ejb.dao.lock.Lock;
import cl.ixlazo.ejb.dao.lock.LockListener;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
@Lock(id = "id", precedence = 1, semaphore = Semaphore.class)
@EntityListeners(LockListener.class)
public class Person implements Identified<Long>, Ticked {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private Integer age;
    /**
     * Boxed, so it stays null until setTick is first called.
     */
    private Long tick;

    public Person() {
    }

    public Person(String name, Integer age) {
        this.name = name;
        this.age = age;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public Long getTick() {
        return tick;
    }

    @Override
    public void setTick(long tick) {
        this.tick = tick;
    }

    @Override
    public String toString() {
        return name;
    }
}
