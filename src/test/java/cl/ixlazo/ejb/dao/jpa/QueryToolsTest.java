/*
 * Runs GenericJPADAO queries against four people inserted once, aged 10, 20, 30 and null. It
 * checks find by example and by criteria map, the comparison, range and Or filters, the JPQL text
 * that QueryTools.arm builds, and count, findFirst and paged find. The name criterion restricts
 * matches to these four people, so rows from other tests do not appear.
 */
package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Leaf;
import cl.ixlazo.ejb.sample.Person;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryToolsTest {

    private static final GenericJPADAO<Long, Person> dao = new GenericJPADAO<>(Long.class, Person.class);
    /**
     * A list value becomes an in condition on the name.
     */
    private static final List<String> ALL = Arrays.asList("q-a", "q-b", "q-c", "q-d");

    @BeforeClass
    public static void insertPeople() throws Exception {
        Db.call(em -> {
            dao.lockNew();
            dao.insert(new Person("q-a", 10));
            dao.insert(new Person("q-b", 20));
            dao.insert(new Person("q-c", 30));
            dao.insert(new Person("q-d", null));
            return null;
        });
    }

    /**
     * The four people of this test whose age matches the filter, sorted by name.
     */
    private static String byAge(Object filter) throws Exception {
        // Both criteria apply: the age filter and the in list of the four names. The sort map
        // {name: true} orders by name ascending.
        Map<String, Object> criteria = new LinkedHashMap<>();
        criteria.put("age", filter);
        criteria.put("name", ALL);
        return Db.call(em -> dao.find(criteria, Collections.singletonMap("name", true)).toString());
    }

    @Test
    public void findByExampleAndByMap() throws Exception {
        Db.call(em -> {
            // Null fields of the example are ignored, so Person("q-b", null) matches on the name
            // alone. Likewise Person(null, null) further on matches any row.
            assertEquals("[q-b]", dao.find(new Person("q-b", null)).toString());
            assertEquals("[q-c]", dao.find(Collections.singletonMap("name", "q-c")).toString());
            assertEquals("[q-b]", dao.find(Collections.singletonMap("name", Collections.singletonList("q-b"))).toString());
            // An empty list matches nothing, and the query does not fail.
            assertEquals("[]", dao.find(Collections.singletonMap("name", Collections.emptyList())).toString());
            return null;
        });
    }

    @Test
    public void filters() throws Exception {
        // A null filter matches rows whose age is null, which here is only q-d.
        assertEquals("[q-d]", byAge(null));
        assertEquals("[q-c]", byAge(new BiggerThan(20)));
        assertEquals("[q-b, q-c]", byAge(new BiggerOrEqualThan(20)));
        assertEquals("[q-a]", byAge(new LessThan(20)));
        assertEquals("[q-a, q-b]", byAge(new LessOrEqualThan(20)));
        // q-d is absent here because its null age matches no comparison. InclusiveRange includes
        // both ends, and Or(10, 30) matches either value.
        assertEquals("[q-a, q-c]", byAge(new NotEqualThan(20)));
        assertEquals("[q-a, q-b]", byAge(new InclusiveRange(10, 20)));
        assertEquals("[q-a, q-c]", byAge(new Or(10, 30)));
    }

    @Test
    public void conditionText() {
        // The range is written inside BaseRange's "(", "and" and ")", with parameters named after
        // the field plus _min and _max. For the path branch.name the dot becomes "___" and each
        // list element gets the suffix __0, __1 and so on.
        assertEquals("select i from Person i   where (i.age>=:age_min and i.age<=:age_max)",
                QueryTools.arm(Person.class, Collections.singletonMap("age", new InclusiveRange(20, 35))).toString());
        assertEquals("select i from Leaf i   where i.branch.name in (:branch___name__0, :branch___name__1)",
                QueryTools.arm(Leaf.class, Collections.singletonMap("branch.name", Arrays.asList("x", "y"))).toString());
    }

    @Test
    public void countFirstAndPage() throws Exception {
        Db.call(em -> {
            Map<String, Object> all = Collections.singletonMap("name", ALL);
            assertEquals(4, dao.count(all));
            assertEquals(0, dao.count(Collections.singletonMap("name", Collections.emptyList())));
            assertEquals("q-a", dao.findFirst(Collections.singletonMap("name", "q-a")).getName());
            // With several matches, findFirst returns one of them, and no particular one is
            // expected.
            assertTrue(ALL.contains(dao.findFirst(all).getName()));
            assertNotNull(dao.findFirst(new Person(null, null)));
            // Names sorted descending are q-d, q-c, q-b, q-a. first=1 skips q-d and max=2 keeps
            // q-c and q-b.
            assertEquals("[q-c, q-b]", dao.find(all, Collections.singletonMap("name", false), 1, 2).toString());
            return null;
        });
    }
}
