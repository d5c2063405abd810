/*
 * Runs a CDI bean under Weld SE through AbtractEntityInterceptor. Each intercepted call gets a new
 * ServiceContext, which postProcess sees after a successful call, and the previous context becomes
 * current again after every call, including one that fails the lock check. The test opens the
 * entity manager and the transaction itself, hands them to the interceptor through a static field,
 * and rolls everything back at the end.
 */
package cl.ixlazo.ejb.interceptor;

import cl.ixlazo.ejb.dao.jpa.GenericJPADAO;
import cl.ixlazo.ejb.dao.jpa.MissingLockException;
import cl.ixlazo.ejb.dao.jpa.ServiceContext;
import cl.ixlazo.ejb.sample.Db;
import cl.ixlazo.ejb.sample.Person;

import java.util.ArrayList;
import java.util.List;

import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.Test;

public class AbtractEntityInterceptorTest {

    /**
     * The field is static because Weld creates the interceptor, and getEM reads the manager from
     * here.
     */
    static EntityManager em;
    /**
     * Holds the context that was current at each postProcess, so its size counts the calls that
     * reached postProcess.
     */
    static final List<ServiceContext> postProcessed = new ArrayList<>();

    public static class ContextInterceptor extends AbtractEntityInterceptor {
        @Override
        protected EntityManager getEM() {
            return em;
        }

        @Override
        protected void postProcess() {
            // At this point the inner context is still current, as the assertSame on postProcessed
            // shows.
            postProcessed.add(ServiceContext.current());
        }
    }

    @Interceptors(ContextInterceptor.class)
    public static class PersonService {
        private final GenericJPADAO<Long, Person> dao = new GenericJPADAO<>(Long.class, Person.class);

        public ServiceContext insertLocked(String name) {
            dao.lockNew();
            dao.insert(new Person(name, 1));
            return ServiceContext.current();
        }

        public void insertUnlocked(String name) {
            dao.insert(new Person(name, 1));
        }
    }

    @Test
    public void eachCallRunsInANewContextAndRestoresThePrevious() {
        ServiceContext outer = new ServiceContext();
        // begin makes outer current and returns what was current before, which replace puts back
        // in the finally block.
        ServiceContext prev = ServiceContext.begin(outer);
        em = Db.EMF.createEntityManager();
        em.getTransaction().begin();
        // With discovery disabled, PersonService is added by hand, and its @Interceptors
        // annotation binds ContextInterceptor.
        try (WeldContainer weld = new Weld().disableDiscovery().addBeanClass(PersonService.class).initialize()) {
            PersonService service = weld.select(PersonService.class).get();
            ServiceContext inner = service.insertLocked("icpt-a");
            assertNotNull(inner);
            assertNotSame(outer, inner);
            assertEquals(1, postProcessed.size());
            assertSame(inner, postProcessed.get(0));
            assertSame(outer, ServiceContext.current());

            // The failed call never reaches postProcess, so the size stays at 1, and outer is
            // current again afterwards.
            assertThrows(MissingLockException.class, () -> service.insertUnlocked("icpt-b"));
            assertEquals(1, postProcessed.size());
            assertSame(outer, ServiceContext.current());
        } finally {
            // The rollback discards the inserted icpt-a row.
            em.getTransaction().rollback();
            em.close();
            ServiceContext.replace(prev);
        }
    }
}
