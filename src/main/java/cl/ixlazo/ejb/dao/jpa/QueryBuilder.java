/*
 * Accumulates JPQL text and named parameters. Conditions share one where clause, sort fields get
 * an "i." prefix, and getQuery creates the query and binds every collected parameter. All
 * conditions must come before any order by, because text is only appended.
 */
package cl.ixlazo.ejb.dao.jpa;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class QueryBuilder {


    StringBuilder builder = new StringBuilder();

    boolean where;
    /**
     * Reusing a parameter name overwrites the earlier value, so all conditions must use distinct
     * names.
     */
    Map<String, Object> paramMap = new HashMap<String, Object>();
    boolean orderBy;

    public QueryBuilder(final String query) {
        this.builder.append(query);

    }

    public void addCondition(final String condition, final String variable, final Object value, final String variable2,
                             final Object value2) {
        // The first condition opens the where clause; every later one is joined with " and ".
        this.builder.append(where ? " and " : " where ");
        where = true;
        this.builder.append(condition);
        paramMap.put(variable, value);
        paramMap.put(variable2, value2);
    }

    public void addCondition(final String condition, final String variable, final Object value) {
        this.builder.append(where ? " and " : " where ");
        where = true;
        this.builder.append(condition);
        paramMap.put(variable, value);
    }

    public void addCondition(final String condition) {
        this.builder.append(where ? " and " : " where ");
        where = true;
        this.builder.append(condition);
    }

    public void addCondition(final String condition, final Map<String, Object> values) {
        this.builder.append(where ? " and " : " where ");
        where = true;
        this.builder.append(condition);
        paramMap.putAll(values);
    }


    /**
     * The first call opens the clause and later calls add ", ". E.g. addOrderBy("name") then
     * addOrderByDesc("date") gives " order by i.name, i.date desc".
     */
    public void addOrderBy(final String field) {
        if (!this.orderBy) {
            this.builder.append(" order by ");
            this.orderBy = true;
        } else {
            this.builder.append(", ");
        }
        this.builder.append("i.");
        this.builder.append(field);
    }

    public void addOrderByDesc(final String field) {
        addOrderBy(field);
        // " desc" lands directly after the field just appended, so it must follow addOrderBy
        // immediately.
        this.builder.append(" desc");
    }

    public Query getQuery(final EntityManager em) {
        String jql = this.builder.toString();
        System.out.println("qb.query: " + jql);
        Query q = em.createQuery(jql);
        // Every stored parameter is bound; JPA throws IllegalArgumentException for a name the text
        // does not use.
        for (Map.Entry<String, Object> entry : this.paramMap.entrySet()) {
            q.setParameter(entry.getKey(), entry.getValue());
        }

        return q;
    }


    /**
     * Raw text with no separator; the where and order-by flags do not change.
     */
    public void append(final String s) {
        this.builder.append(s);
    }

    @Override
    public String toString() {
        return this.builder.toString();
    }

}
