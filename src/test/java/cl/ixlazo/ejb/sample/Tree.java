/*
 * Root entity of the sample hierarchy, locked by its own id with precedence 2, against Person's 1,
 * under Semaphore. LockListener receives its lifecycle events.
 */
package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.ejb.dao.lock.Lock;
import cl.ixlazo.ejb.dao.lock.LockListener;
import cl.ixlazo.ejb.entity.OptimizedEntity;
import cl.ixlazo.ejb.entity.OptimizedOneToMany;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * Root of Tree, Branch, Leaf: GenericJPADAO writes and reads the child lists itself.
 */
@Entity
@OptimizedEntity
@Lock(id = "id", precedence = 2, semaphore = Semaphore.class)
@EntityListeners(LockListener.class)
public class Tree implements Identified<Long> {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    @Transient
    @OptimizedOneToMany(mappedBy = "tree")
    private List<Branch> branches = new ArrayList<>();

    public Tree() {
    }

    public Tree(String name) {
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    @Override
    public String toString() {
        // Appends the list's toString, which nests each branch's own output: a tree oak with
        // branch b1 holding leaf l1 prints oak[b1[l1]].
        return name + branches;
    }
}
