/*
 * Checks the DAO proxies that GenericDAOFactoryBean builds from annotated interfaces, using the
 * personDAO bean of Db.BEANS. Five people (ann 30, anna 40, annie 50, bob 60, carl 70) are
 * inserted once. Each test calls one PersonDAO method and compares what it returns, so the
 * expected values show the where conditions, sorting, grouping, single results, counts,
 * autolocking and paging of each method's query. The last test shows that getObject refuses an
 * interface whose method has no query, or whose parameter lacks a where, page or bean annotation.
 */
package cl.ixlazo.ejb.dao.jpa.spring;

import cl.ixlazo.ejb.dao.GenericDAO;
import cl.ixlazo.ejb.dao.GenericQuery;
import cl.ixlazo.ejb.dao.exception.NoElementFoundException;
import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Person;
import cl.ixlazo.ejb.sample.PersonDAO;
import cl.ixlazo.ejb.sample.PersonPage;
import cl.ixlazo.ejb.sample.Total;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GenericDAOFactoryBeanTest {

    private static final PersonDAO dao = Db.BEANS.getBean("personDAO", PersonDAO.class);

    @BeforeClass
    public static void insertPeople() throws Exception {
        Db.call(em -> {
            // One lockNew covers all five persists of this call. They go straight to the entity
            // manager and still pass the listener.
            dao.lockNew();
            for (Object[] p : new Object[][] {{"ann", 30}, {"anna", 40}, {"annie", 50}, {"bob", 60}, {"carl", 70}}) {
                em.persist(new Person((String) p[0], (Integer) p[1]));
            }
            return null;
        });
    }

    private static String names(List<Person> people) {
        return people.toString();
    }

    @Test
    public void transformBuildsObjectsFromRows() throws Exception {
        // One result row is built into a Total instance whose name and sum fields are read
        // directly.
        Total total = Db.call(em -> dao.total("an"));
        assertEquals("annie", total.name);
        assertEquals(Long.valueOf(240), total.sum);
    }

    @Test
    public void genericDAOMethodsGoToGenericJPADAO() throws Exception {
        Db.call(em -> {
            // Methods inherited from GenericDAO behave as in GenericJPADAO, including the
            // NullPointerException on a null id.
            Person bob = dao.findFirst(Collections.singletonMap("name", "bob"));
            assertEquals("bob", dao.get(bob.getId()).getName());
            assertThrows(NullPointerException.class, () -> dao.get(null));
            return null;
        });
    }

    @Test
    public void whereConditions() throws Exception {
        Db.call(em -> {
            // A null age drops the age condition. A null name throws instead, naming the 'name%'
            // parameter as non-optional. With age 35, only anna (40) and annie (50) remain of the
            // three "an" names.
            assertEquals("[ann, anna, annie]", names(dao.search("an", null)));
            assertEquals("[anna, annie]", names(dao.search("an", 35)));
            NullPointerException missing = assertThrows(NullPointerException.class, () -> dao.search(null, 35));
            assertEquals("non-optional param 'name%' is null", missing.getMessage());
            // The result comes back as bob then ann, in the order of the query rather than the
            // order of the list. An empty list returns no rows rather than an error.
            assertEquals("[bob, ann]", names(dao.byNames(Arrays.asList("ann", "bob"))));
            assertEquals("[anna]", names(dao.byNames(Collections.singletonList("anna"))));
            assertEquals("[]", names(dao.byNames(Collections.emptyList())));
            // Both anna (40) and annie (50) match the array, but only anna comes back.
            assertEquals("[anna]", names(dao.firstByAges(new Integer[] {50, 40})));
            // Ages above 45 are 50, 60 and 70.
            assertEquals("[annie, bob, carl]", names(dao.olderThan(45)));
            return null;
        });
    }

    @Test
    public void beanAndPageKeepEveryCondition() throws Exception {
        Db.call(em -> {
            // Both the name prefix and the age of the bean are applied. The page PersonPage(1, 2,
            // "an") keeps its name condition and an age condition that leaves anna and annie, and
            // it also skips one row and returns at most two.
            assertEquals("[anna, annie]", names(dao.like(new Person("an", 35))));
            assertEquals("[anna, annie]", names(dao.page(new PersonPage(1, 2, "an")).getData()));
            return null;
        });
    }

    @Test
    public void sortGoesAfterGroupBy() throws Exception {
        Db.call(em -> {
            // The descending sort by name comes out right while a group by is also present.
            assertEquals("[annie, anna, ann]", dao.groupedNames("an").toString());
            assertEquals("[annie, anna, ann]", dao.groupedNamesByAge("an").toString());
            return null;
        });
    }

    @Test
    public void singleResultsAndCounts() throws Exception {
        Db.call(em -> {
            assertEquals("ann", dao.byName("ann").getName());
            // A lookup with no match throws NoElementFoundException rather than returning null.
            assertThrows(NoElementFoundException.class, () -> dao.byName("nobody"));
            assertEquals(3, dao.count("an"));
            return null;
        });
    }

    @Test
    public void autolockLocksTheRowFoundOrNewRows() {
        // The writes pass the lock checks, then the transaction is rolled back.
        assertThrows(IllegalStateException.class, () -> Db.call(em -> {
            // lockByName locks the row it finds and returns its id, so the update passes. For no
            // match it returns null, yet the insert that follows still passes the lock check.
            Person carl = dao.get(dao.lockByName("carl"));
            carl.setName("carl2");
            dao.update(carl);
            assertEquals(null, dao.lockByName("nobody"));
            dao.insert(new Person("dan", 80));
            throw new IllegalStateException("roll back");
        }));
    }

    @Test
    public void queriesMapEntryTakesCriteriaSortFirstAndMax() throws Exception {
        Db.call(em -> {
            Map<String, Object> criteria = Collections.singletonMap("name", Arrays.asList("ann", "bob", "carl"));
            // The in list holds ann, bob and carl. Sorted by age descending that is carl, bob,
            // ann, and first=1 with max=1 leaves only bob.
            assertEquals("[bob]", names(dao.criteria(criteria, Collections.singletonMap("age", false), 1, 1)));
            return null;
        });
    }

    public interface NoQuery extends GenericDAO<Long, Person> {
        Person byName(String name);
    }

    public interface NoAnnotation extends GenericDAO<Long, Person> {
        @GenericQuery
        Person byName(String name);
    }

    @Test
    public void misconfiguredInterfaceFailsAtGetObject() {
        GenericDAOFactoryBean<NoQuery> noQuery = new GenericDAOFactoryBean<>();
        noQuery.setInterface(NoQuery.class.getName());
        // The failure comes from getObject, before any method is called, and names the method and
        // the interface.
        RuntimeException e = assertThrows(RuntimeException.class, noQuery::getObject);
        assertEquals("no query defined for method:byName in dao: " + NoQuery.class.getName(), e.getMessage());

        GenericDAOFactoryBean<NoAnnotation> noAnnotation = new GenericDAOFactoryBean<>();
        noAnnotation.setInterface(NoAnnotation.class.getName());
        e = assertThrows(RuntimeException.class, noAnnotation::getObject);
        // byName has @GenericQuery, but its parameter has none of the required annotations.
        assertTrue(e.getMessage(), e.getMessage().endsWith("one @GenericWhere xor one @GenericPage xor @GenericBean must be defined per parameter."));
    }
}
