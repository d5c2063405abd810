/*
 * Leaf entity of the sample tree: each Leaf belongs to one Branch, its lock depends on the branch
 * field, and LockListener receives its lifecycle events.
 */
package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.ejb.dao.lock.Lock;
import cl.ixlazo.ejb.dao.lock.LockListener;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@Lock(depends = "branch")
@EntityListeners(LockListener.class)
public class Leaf implements Identified<Long> {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    @ManyToOne
    private Branch branch;

    public Leaf() {
    }

    public Leaf(Branch branch, String name) {
        this.branch = branch;
        this.name = name;
        // Adds itself to the branch's leaf list so both sides agree before any flush; a null
        // branch throws here.
        branch.getLeaves().add(this);
    }

    @Override
    public Long getId() {
        return id;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
