/*
 * Middle entity of the Tree, Branch, Leaf sample: each Branch points to one Tree and keeps its
 * leaves in a list that JPA leaves unmapped. Its lock depends on the tree field, and LockListener
 * receives its lifecycle events.
 */
package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.vo.Identified;
import cl.ixlazo.ejb.dao.lock.Lock;
import cl.ixlazo.ejb.dao.lock.LockListener;
import cl.ixlazo.ejb.entity.OptimizedOneToMany;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
@Lock(depends = "tree")
@EntityListeners(LockListener.class)
public class Branch implements Identified<Long> {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    @ManyToOne
    private Tree tree;
    @Transient
    @OptimizedOneToMany(mappedBy = "branch")
    List<Leaf> leaves = new ArrayList<>();

    public Branch() {
    }

    public Branch(Tree tree, String name) {
        this.tree = tree;
        this.name = name;
        // Keeps both sides in step before any flush; a null tree throws here.
        tree.getBranches().add(this);
    }

    @Override
    public Long getId() {
        return id;
    }

    public Tree getTree() {
        return tree;
    }

    public void setTree(Tree tree) {
        this.tree = tree;
    }

    public List<Leaf> getLeaves() {
        return leaves;
    }

    @Override
    public String toString() {
        return name + leaves;
    }
}
