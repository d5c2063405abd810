package cl.ixlazo.ejb.sample;

import cl.ixlazo.ejb.dao.GenericDAO;
import cl.ixlazo.ejb.dao.GenericQuery;
import cl.ixlazo.ejb.dao.GenericTransform;
import cl.ixlazo.ejb.dao.GenericWhere;

/**
 * Made by GenericDAOFactoryBean, as defined in daos.xml.
 */
public interface PersonDAO extends GenericDAO<Long, Person> {

    @GenericQuery
    @GenericTransform(item = "cl.ixlazo.ejb.sample.Total(max(name), sum(age * 2))")
    Total total(@GenericWhere(element = "name%") String prefix);
}
