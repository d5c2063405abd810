/*
 * Declares Person queries through annotations alone: each @GenericQuery method gives its filter
 * with @GenericWhere, @GenericBean or @GenericPage and its order with @GenericSort. A method may
 * also shape its result with @GenericTransform or supply a fixed JPQL query.
 */
package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.page.PageVO;
import cl.ixlazo.ejb.dao.GenericBean;
import cl.ixlazo.ejb.dao.GenericCondition;
import cl.ixlazo.ejb.dao.GenericDAO;
import cl.ixlazo.ejb.dao.GenericOp;
import cl.ixlazo.ejb.dao.GenericPage;
import cl.ixlazo.ejb.dao.GenericQuery;
import cl.ixlazo.ejb.dao.GenericSort;
import cl.ixlazo.ejb.dao.GenericTransform;
import cl.ixlazo.ejb.dao.GenericWhere;
import cl.ixlazo.ejb.dao.SortType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Made by GenericDAOFactoryBean, as defined in daos.xml.
 */
public interface PersonDAO extends GenericDAO<Long, Person> {

    /**
     * Element name% takes the argument as a name prefix; the result is one Total of the greatest
     * name and twice the summed ages, so persons ann 30 and anna 40 give anna and 140.
     */
    @GenericQuery
    @GenericTransform(item = "cl.ixlazo.ejb.sample.Total(max(name), sum(age * 2))")
    Total total(@GenericWhere(element = "name%") String prefix);

    /**
     * optional = true marks the age condition as one that may be left out; with prefix an and 35,
     * the rows ann 30, anna 40 and bob 50 give only anna.
     */
    @GenericQuery
    @GenericSort(element = "name")
    List<Person> search(@GenericWhere(element = "name%") String prefix,
                        @GenericWhere(element = "age", op = GenericOp.GT, optional = true) Integer olderThan);

    @GenericQuery
    @GenericSort(element = "age", sortType = SortType.DESC)
    List<Person> byNames(@GenericWhere(element = "name") Collection<String> names);

    /**
     * max = 1 caps the list at one Person, the first by name.
     */
    @GenericQuery(max = 1)
    @GenericSort(element = "name")
    List<Person> firstByAges(@GenericWhere(element = "age") Integer[] ages);

    /**
     * The JPQL here is fixed, and the where element :min binds the argument to that named
     * parameter rather than adding a condition.
     */
    @GenericQuery(query = "select i from Person i where i.age > :min order by i.name")
    List<Person> olderThan(@GenericWhere(element = ":min") int min);

    @GenericQuery
    @GenericSort(element = "name")
    List<Person> like(@GenericBean(where = {
            @GenericCondition(element = "name%", property = "name"),
            @GenericCondition(element = "age", property = "age", op = GenericOp.GT)}) Person example);

    @GenericQuery
    @GenericSort(element = "name")
    PageVO<Person> page(@GenericPage(where = @GenericCondition(element = "name%", property = "name")) PersonPage page);

    @GenericQuery(nullable = false)
    Person byName(@GenericWhere(element = "name") String name);

    @GenericQuery(query = "select count(i) from Person i")
    int count(@GenericWhere(element = "i.name%") String prefix);

    @GenericQuery(query = "select i.name from Person i group by i.name")
    @GenericSort(element = "i.name", sortType = SortType.DESC)
    List<String> groupedNames(@GenericWhere(element = "i.name%") String prefix);

    @GenericQuery(query = "select i.name from Person i group by i.name, i.age order by i.age desc")
    @GenericSort(element = "i.name")
    List<String> groupedNamesByAge(@GenericWhere(element = "i.name%") String prefix);

    @GenericQuery(query = "select i.id from Person i", autolock = true)
    Long lockByName(@GenericWhere(element = "i.name") String name);

    /**
     * An entry of the queries map in daos.xml.
     */
    List<Person> criteria(Map<String, Object> criteria, Map<String, Boolean> sort, int first, int max);
}
