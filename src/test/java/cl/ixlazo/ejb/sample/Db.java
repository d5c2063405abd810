package cl.ixlazo.ejb.sample;

import cl.ixlazo.ejb.dao.jpa.ServiceContext;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * The one persistence unit of the tests, created once per JVM because ServiceContext caches its
 * lock configuration, semaphore row ids included, and the DAOs of daos.xml.
 */
public class Db {
    public static final EntityManagerFactory EMF;
    public static final DefaultListableBeanFactory BEANS = new DefaultListableBeanFactory();

    static {
        ServiceContext.setAutoInsertSemaphores(true);
        EMF = Persistence.createEntityManagerFactory("test");
        new XmlBeanDefinitionReader(BEANS).loadBeanDefinitions("classpath:daos.xml");
        try {
            // Builds the cached lock configuration once and commits the semaphore rows it inserts.
            call(em -> null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public interface Work<T> {
        T run(EntityManager em) throws Exception;
    }

    /**
     * Runs work in a new ServiceContext and transaction, as AbtractEntityInterceptor runs a call:
     * flush and end() after it, then commit; the previous context is restored in any case.
     */
    public static <T> T call(Work<T> work) throws Exception {
        EntityManager em = EMF.createEntityManager();
        em.getTransaction().begin();
        ServiceContext current = new ServiceContext();
        ServiceContext prev = ServiceContext.begin(current);
        try {
            current.setEM(em);
            T result = work.run(em);
            em.flush();
            ServiceContext.end();
            em.getTransaction().commit();
            return result;
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
            ServiceContext.replace(prev);
        }
    }
}
