/*
 * Exercises GenericJPADAO inside Db.call transactions. Before a write the lock must be taken:
 * lockNew for inserts, and lock or getForUpdate for existing rows. Entities written in one call
 * share one tick, and the tests read that tick back. The second test takes a Tree with its Branch
 * and Leaf children through insert, an update that renames, adds and removes children, and a
 * delete with maxDeleteGroup set to 2. It then counts the rows with the "opt-" prefix that are
 * left.
 */
package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.ejb.sample.Branch;
import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Leaf;
import cl.ixlazo.ejb.sample.Person;
import cl.ixlazo.ejb.sample.Tree;

import javax.persistence.EntityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GenericJPADAOTest {

    private final GenericJPADAO<Long, Person> dao = new GenericJPADAO<>(Long.class, Person.class);

    @Test
    public void crudStampsTheTickOfTheContext() throws Exception {
        Person[] inserted = Db.call(em -> {
            // lockNew comes before the inserts. Without it the listener refuses them, as LockTest
            // shows.
            dao.lockNew();
            Person a = new Person("crud-a", 1);
            Person b = new Person("crud-b", 2);
            assertNotNull(dao.insert(a));
            dao.insert(b);
            return new Person[] {a, b};
        });
        Long a = inserted[0].getId();
        Long b = inserted[1].getId();
        assertNotNull(inserted[0].getTick());
        // Both inserts of the same call carry the same tick.
        assertEquals(inserted[0].getTick(), inserted[1].getTick());
        // The short sleep keeps the next call from getting the same tick, which the
        // assertNotEquals below depends on.
        Thread.sleep(2);

        Long updateTick = Db.call(em -> {
            // Both ids are locked before the update and the delete in this call.
            dao.lock(a, b);
            Person person = dao.get(a);
            person.setName("crud-a2");
            dao.update(person);
            dao.delete(b);
            return person.getTick();
        });
        assertNotEquals(inserted[0].getTick(), updateTick);

        Db.call(em -> {
            Person person = dao.get(a);
            assertEquals("crud-a2", person.getName());
            assertEquals(updateTick, person.getTick());
            // get throws NullPointerException for an id with no row and for a null id, with
            // messages that name the id and the entity class. It does not return null.
            NullPointerException gone = assertThrows(NullPointerException.class, () -> dao.get(b));
            assertEquals("no object for id " + b + " of type: " + Person.class.getName(), gone.getMessage());
            NullPointerException none = assertThrows(NullPointerException.class, () -> dao.get(null));
            assertEquals("id is null trying get entity of type: " + Person.class.getName(), none.getMessage());
            return null;
        });
    }

    private static long count(EntityManager em, String entity) {
        // Only rows whose name starts with "opt-" are counted, so rows from other tests do not
        // affect the totals.
        return (Long) em.createQuery("select count(c) from " + entity + " c where c.name like :name")
                .setParameter("name", "opt-%").getSingleResult();
    }

    @Test
    public void optimizedTreeIsWrittenReadMergedAndDeletedByLevels() throws Exception {
        GenericJPADAO<Long, Tree> trees = new GenericJPADAO<>(Long.class, Tree.class);
        // With groups capped at 2, the five leaves under opt-a do not fit in one delete group.
        trees.maxDeleteGroup = 2;
        Long id = Db.call(em -> {
            trees.lockNew();
            Tree tree = new Tree("opt-tree");
            Branch a = new Branch(tree, "opt-a");
            for (int i = 0; i < 5; i++) {
                new Leaf(a, "opt-a" + i);
            }
            new Leaf(new Branch(tree, "opt-b"), "opt-b0");
            Long inserted = trees.insert(tree);
            // toString nests children as name[...]. The whole tree is readable by get in the same
            // call that inserted it.
            assertEquals("opt-tree[opt-a[opt-a0, opt-a1, opt-a2, opt-a3, opt-a4], opt-b[opt-b0]]", trees.get(inserted).toString());
            return inserted;
        });
        Db.call(em -> {
            // getForUpdate locks and loads in one step, so no separate lock call is needed before
            // update.
            Tree tree = trees.getForUpdate(id);
            assertEquals("opt-tree[opt-a[opt-a0, opt-a1, opt-a2, opt-a3, opt-a4], opt-b[opt-b0]]", tree.toString());
            Branch a = tree.getBranches().get(0);
            a.getLeaves().get(0).setName("opt-a0x");
            // The changes rename a0, drop a1 to a4, add a5, drop branch opt-b with its leaf, and
            // add branch opt-c with a leaf. update has to merge all of them.
            a.getLeaves().subList(1, 5).clear();
            new Leaf(a, "opt-a5");
            tree.getBranches().remove(1);
            new Leaf(new Branch(tree, "opt-c"), "opt-c0");
            trees.update(tree);
            return null;
        });
        Db.call(em -> {
            // The lock comes before the first get, because a lock taken after a read throws
            // LateLockException (see LockTest).
            trees.lock(id);
            trees.get(id);
            assertEquals("opt-tree[opt-a[opt-a0x, opt-a5], opt-c[opt-c0]]", trees.get(id).toString());
            // The 2 branches are opt-a and opt-c, and the 3 leaves are a0x, a5 and c0, so the
            // removed children were deleted from the database.
            assertEquals(2, count(em, "Branch"));
            assertEquals(3, count(em, "Leaf"));
            trees.delete(id);
            return null;
        });
        Db.call(em -> {
            // delete removed the tree together with all of its branches and leaves.
            assertEquals(0, count(em, "Tree") + count(em, "Branch") + count(em, "Leaf"));
            return null;
        });
    }
}
