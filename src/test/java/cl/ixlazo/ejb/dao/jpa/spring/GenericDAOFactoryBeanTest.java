package cl.ixlazo.ejb.dao.jpa.spring;

import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Person;
import cl.ixlazo.ejb.sample.PersonDAO;
import cl.ixlazo.ejb.sample.Total;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GenericDAOFactoryBeanTest {

    private final PersonDAO dao = Db.BEANS.getBean("personDAO", PersonDAO.class);

    @Test
    public void transformBuildsObjectsFromRows() throws Exception {
        Total total = Db.call(em -> {
            dao.lockNew();
            em.persist(new Person("tx-ann", 20));
            em.persist(new Person("tx-bob", 30));
            em.persist(new Person("other", 70));
            return dao.total("tx-");
        });
        assertEquals("tx-bob", total.name);
        assertEquals(Long.valueOf(100), total.sum);
    }
}
