/*
 * Test entity with a generated id and two columns whose Hibernate types are named by class.
 */
package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.date.UTCDate;
import cl.ixlazo.ejb.dao.lock.Lock;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.Type;

/**
 * Columns mapped by the library's Hibernate user types.
 */
@Entity
@Lock(none = true)
public class Sample {
    @Id
    @GeneratedValue
    public Long id;
    /**
     * Stored as the one-letter code ColorType takes from Color.getMapping().
     */
    @Type(type = "cl.ixlazo.ejb.sample.ColorType")
    public Color color;
    /**
     * The type is named by a string, so renaming that class fails only at mapping time.
     */
    @Type(type = "cl.ixlazo.ejb.date.hibernate.UTCDateUserType")
    public UTCDate stamp;
}
