/*
 * Checks the locking rules that ServiceContext builds from @Lock annotations and enforces through
 * the entity listener. setEM validates a persistence unit's annotations and finds or inserts a
 * semaphore row per entity. A write without its lock raises MissingLockException, and a lock taken
 * after a read raises LateLockException. end() rechecks writes whose lock could not be resolved at
 * flush. insertRows stores one Person and one tree with a branch and two leaves in static fields
 * that every test reads.
 */
package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.ejb.dao.lock.Lock;
import cl.ixlazo.ejb.dao.lock.LockConfig;
import cl.ixlazo.ejb.sample.Branch;
import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Leaf;
import cl.ixlazo.ejb.sample.Person;
import cl.ixlazo.ejb.sample.Semaphore;
import cl.ixlazo.ejb.sample.Tree;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

public class LockTest {

    /** Id without precedence: kept out of the shared unit, in unit bad-lock. */
    @Entity(name = "BadLock")
    @Lock(id = "id")
    public static class BadLock {
        @Id
        Long id;
    }

    /** No LockListener: kept out of the shared unit, in unit no-listener. */
    @Entity(name = "NoListener")
    @Lock(id = "id", precedence = 1, semaphore = Semaphore.class)
    public static class NoListener {
        @Id
        Long id;
    }

    private static final GenericJPADAO<Long, Person> people = new GenericJPADAO<>(Long.class, Person.class);
    private static final GenericJPADAO<Long, Tree> trees = new GenericJPADAO<>(Long.class, Tree.class);
    private static final GenericJPADAO<Long, Branch> branches = new GenericJPADAO<>(Long.class, Branch.class);
    private static final GenericJPADAO<Long, Leaf> leaves = new GenericJPADAO<>(Long.class, Leaf.class);
    /**
     * person holds only an id. tree holds the object inserted by insertRows, whose children supply
     * the branch and leaf ids used later.
     */
    private static Long person;
    private static Tree tree;

    @BeforeClass
    public static void insertRows() throws Exception {
        person = Db.call(em -> {
            people.lockNew();
            return people.insert(new Person("lock-p", 1));
        });
        tree = Db.call(em -> {
            trees.lockNew();
            Tree t = new Tree("lock-t");
            Branch b = new Branch(t, "lock-b");
            new Leaf(b, "lock-l0");
            new Leaf(b, "lock-l1");
            trees.insert(t);
            return t;
        });
    }

    private static Branch branch() {
        return tree.getBranches().get(0);
    }

    private static Long leaf(int i) {
        return branch().getLeaves().get(i).getId();
    }

    /**
     * Runs setEM on a unit of its own, with the cached configuration of the shared unit set aside.
     */
    private static Map<Class, LockConfig> configOf(String unit) throws Exception {
        // The shared cache is cleared so that setEM rebuilds the configuration from the given
        // unit. The finally block restores it even when setEM throws, so the other tests keep the
        // shared configuration.
        Map<Class, LockConfig> shared = ServiceContext._lockConfig;
        EntityManagerFactory emf = Persistence.createEntityManagerFactory(unit);
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        try {
            ServiceContext._lockConfig = null;
            // setEM runs inside an open transaction because it may insert semaphore rows. The
            // commit keeps those rows.
            new ServiceContext().setEM(em);
            em.getTransaction().commit();
            return ServiceContext._lockConfig;
        } finally {
            ServiceContext._lockConfig = shared;
            em.close();
            emf.close();
        }
    }

    @Test
    public void setEMChecksTheLockAnnotations() {
        // BadLock declares an id without a precedence, which matches none of the allowed @Lock
        // forms.
        RuntimeException bad = assertThrows(RuntimeException.class, () -> configOf("bad-lock"));
        assertEquals("bad @Lock annotation, can only define: depends, id-module-precedence, or none=true, for entity: "
                + BadLock.class.getName(), bad.getMessage());
        RuntimeException noListener = assertThrows(RuntimeException.class, () -> configOf("no-listener"));
        // NoListener has a valid @Lock but no @EntityListeners, and setEM refuses that too.
        assertEquals("entity has no @EntityListeners annotation: " + NoListener.class.getName(), noListener.getMessage());
    }

    @Test
    public void setEMFindsOrInsertsTheSemaphoreRow() throws Exception {
        try {
            // With auto-insert off, the fresh unit has no semaphore row for Person and fails. With
            // it on, the row is created and its id is recorded as the new-semaphore id. The
            // finally block sets the flag back to true.
            ServiceContext.setAutoInsertSemaphores(false);
            RuntimeException missing = assertThrows(RuntimeException.class, () -> configOf("fresh"));
            assertEquals("could not find semaphore for class: " + Person.class.getName(), missing.getMessage());
            ServiceContext.setAutoInsertSemaphores(true);
            assertNotNull(configOf("fresh").get(Person.class).getNewSemaphoreId());
        } finally {
            ServiceContext.setAutoInsertSemaphores(true);
        }
    }

    @Test
    public void lockFollowsDependsToTheLockHolder() throws Exception {
        Db.call(em -> {
            // Locking the two leaves also takes their tree's lock, so locking the tree again in
            // the same call returns false.
            leaves.lock(leaf(0), leaf(1));
            assertEquals(false, ServiceContext.current().lock(Tree.class, tree.getId()));
            return null;
        });
        Db.call(em -> {
            // lock also accepts a collection, here given in the other order. After it, the change
            // to a leaf passes the listener.
            leaves.lock(new TreeSet<>(Arrays.asList(leaf(1), leaf(0))));
            leaves.get(leaf(0)).setName("lock-l0b");
            return null;
        });
        Db.call(em -> {
            // An id with no row fails with "could not lock", the class and the id. A null id
            // throws NullPointerException, and an entity marked @Lock(none=true), such as
            // Semaphore, cannot be locked at all.
            assertEquals("could not lock " + Leaf.class.getName() + " -1", assertThrows(RuntimeException.class, () -> leaves.lock(-1L)).getMessage());
            assertThrows(NullPointerException.class, () -> leaves.lock((Long) null));
            GenericJPADAO<Long, Semaphore> semaphores = new GenericJPADAO<>(Long.class, Semaphore.class);
            assertEquals("cannot lock entity with @Lock(none=true) in class: " + Semaphore.class.getName(),
                    assertThrows(RuntimeException.class, () -> semaphores.lock(1L)).getMessage());
            return null;
        });
    }

    @Test
    public void getForUpdateAndLockNewNeedALockId() throws Exception {
        Db.call(em -> {
            // Person has a lock id, so getForUpdate locks it and the update passes. Branch has no
            // lock id, so both getForUpdate and lockNew refuse it with the same message.
            Person p = people.getForUpdate(person);
            p.setName("lock-p1");
            people.update(p);
            String message = "cannot lock entity without @Lock(id=...) in class: " + Branch.class.getName();
            assertEquals(message, assertThrows(RuntimeException.class, () -> branches.getForUpdate(branch().getId())).getMessage());
            assertEquals(message, assertThrows(RuntimeException.class, branches::lockNew).getMessage());
            return null;
        });
    }

    @Test
    public void listenerRefusesWritesWithoutTheLock() {
        // An insert or update without a lock fails with MissingLockException. A lock taken on a
        // row that was already read in the same call fails with LateLockException.
        assertThrows(MissingLockException.class, () -> Db.call(em -> people.insert(new Person("lock-new", 1))));
        assertThrows(MissingLockException.class, () -> Db.call(em -> {
            Person p = people.get(person);
            p.setName("lock-p2");
            people.update(p);
            return null;
        }));
        assertThrows(LateLockException.class, () -> Db.call(em -> {
            people.get(person);
            people.lock(person);
            return null;
        }));
    }

    @Test
    public void endChecksWritesWhoseLockWasUnresolved() throws Exception {
        // The branch is written with no tree, so its lock is resolved only by end().
        assertThrows(IllegalStateException.class, () -> Db.call(em -> {
            // The branch is loaded without locking its tree.
            Branch b = branches.get(branch().getId());
            Tree t = b.getTree();
            b.setTree(null);
            em.flush();
            // While the branch has no tree, end() reports it by id. Once the tree is set back, the
            // lock resolves to a tree that was never locked, so end() raises MissingLockException.
            // The final throw rolls the call back.
            assertEquals("could not resolve lock for: Branch " + b.getId(),
                    assertThrows(RuntimeException.class, ServiceContext::end).getMessage());
            b.setTree(t);
            assertThrows(MissingLockException.class, ServiceContext::end);
            throw new IllegalStateException("roll back");
        }));
        // A new branch, with no id when it was persisted, and a removed one are checked as written.
        assertThrows(IllegalStateException.class, () -> Db.call(em -> {
            // The tree is locked, so writes under it pass once their lock resolves.
            trees.lock(tree.getId());
            Branch b = branches.get(branch().getId());
            Branch first = new Branch();
            Branch second = new Branch();
            em.persist(first);
            em.persist(second);
            first.setTree(b.getTree());
            // first now has a tree, but second does not, so end() names second.
            assertEquals("could not resolve lock for: Branch " + second.getId(),
                    assertThrows(RuntimeException.class, ServiceContext::end).getMessage());
            second.setTree(b.getTree());
            // b is removed after its tree is cleared, so the removed row cannot be resolved
            // either, and end() reports it by b's id.
            b.setTree(null);
            em.remove(b);
            assertEquals("could not resolve lock for: Branch " + b.getId(),
                    assertThrows(RuntimeException.class, ServiceContext::end).getMessage());
            throw new IllegalStateException("roll back");
        }));
        // The same write done with the tree locked, with the branch pointing back at it before the
        // call ends, passes, and it leaves the branch as it was.
        Db.call(em -> {
            trees.lock(tree.getId());
            Branch b = branches.get(branch().getId());
            Tree t = b.getTree();
            b.setTree(null);
            em.flush();
            b.setTree(t);
            return null;
        });
    }
}
