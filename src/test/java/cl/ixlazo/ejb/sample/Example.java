package cl.ixlazo.ejb.sample;

import cl.ixlazo.ejb.dao.jpa.ServiceContext;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * A short run of the library on the test persistence unit: PersonDAO is made by
 * GenericDAOFactoryBean in a Spring bean factory (daos.xml) and used inside a ServiceContext.
 * The README gives the command that runs it.
 */
public class Example {

    public static void main(String[] args) {
        ServiceContext.setAutoInsertSemaphores(true);
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(beans).loadBeanDefinitions("classpath:daos.xml");
        PersonDAO dao = beans.getBean("personDAO", PersonDAO.class);

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        ServiceContext context = new ServiceContext();
        ServiceContext previous = ServiceContext.begin(context);
        try {
            context.setEM(em);
            // New rows are written under the lock of the Person semaphore row.
            dao.lockNew();
            dao.insert(new Person("ann", 30));
            dao.insert(new Person("anna", 40));
            dao.insert(new Person("bob", 50));
            for (Person person : dao.search("an", 35)) {
                System.out.println("found: " + person.getName() + ", age " + person.getAge());
            }
            em.flush();
            ServiceContext.end();
            em.getTransaction().commit();
        } finally {
            ServiceContext.replace(previous);
            em.close();
            emf.close();
        }
    }
}
