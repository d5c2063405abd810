/*
 * Builds JPQL select strings over an entity aliased "i" and hands each filter to a QueryBuilder as
 * condition text plus its named parameters. Filters come either from the non-null persistent
 * fields of an example object, through load, or from a map of property paths to values, through
 * loadMap, which picks the condition form from each value's type. Parameter names go through
 * safeName so that dotted paths stay legal identifiers. When a map asks for membership in an empty
 * collection, an EmptyQuery takes the builder's place and yields an inert Query with no results.
 */
package cl.ixlazo.ejb.dao.jpa;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

public class QueryTools {
    /**
     * Selects whole entities: the example object's runtime class names the entity, and its set
     * fields become equality filters.
     */
    public static <T> QueryBuilder arm(T query) {
        return arm("select i", query);
    }

    public static <T> QueryBuilder arm(Class<T> clazz, String join, Map<String, Object> query) {
        return arm("select i", clazz, join, query);
    }

    public static <T> QueryBuilder arm(String prefix, Class<T> clazz, Map<String, Object> query) {
        return arm(prefix, clazz, "", query);
    }

    public static <T> QueryBuilder arm(Class<T> clazz, Map<String, Object> query) {
        return arm("select i", clazz, "", query);
    }

    public static <T> QueryBuilder arm(String select, T query) {
        // The entity name is the simple class name, so "select i" on an instance of Foo starts the
        // text "select i from Foo i".
        QueryBuilder builder = new QueryBuilder(select + " from " + queryName(query.getClass()) + " i");
        load("i.", query, builder);
        return builder;
    }

    /**
     * The join text goes right after the alias, so a join such as "join i.items t" lets the select
     * clause refer to t; pass "" when no join is needed.
     */
    public static <T> QueryBuilder arm(String select, Class<T> clazz, String join, Map<String, Object> query) {
        QueryBuilder builder =
                new QueryBuilder(select + " from " + queryName(clazz) + " i " + join + " ");
        // When loadMap reports an empty collection, the caller gets the inert EmptyQuery and any
        // conditions already added are discarded with the builder.
        if (!loadMap("i.", query, builder)) return new EmptyQuery();
        return builder;
    }

    /**
     * Builder used when a filter can match nothing; its query text is empty and never reaches the
     * EntityManager, because getQuery is overridden.
     */
    private static class EmptyQuery extends QueryBuilder {
        public EmptyQuery() {
            super("");
        }

        public Query getQuery(EntityManager em) {
            return new MyEmptyQuery();
        }

        /**
         * Query that does nothing: result lists are empty, single results and metadata getters
         * return null, counts are zero, and every setter returns this so that chained calls on it
         * still work.
         */
        private class MyEmptyQuery implements Query {
            public List getResultList() {
                return new ArrayList();
            }

            public Object getSingleResult() {
                return null;
            }

            public int executeUpdate() {
                return 0;
            }

            public Query setMaxResults(int i) {
                return this;
            }

            public int getMaxResults() {
                return 0;
            }

            public Query setFirstResult(int i) {
                return this;
            }

            public int getFirstResult() {
                return 0;
            }

            public Query setHint(String s, Object o) {
                return this;
            }

            public Map<String, Object> getHints() {
                return null;
            }

            public <T> Query setParameter(Parameter<T> tParameter, T t) {
                return this;
            }

            public Query setParameter(Parameter<Calendar> calendarParameter, Calendar calendar, TemporalType temporalType) {
                return this;
            }

            public Query setParameter(Parameter<Date> dateParameter, Date date, TemporalType temporalType) {
                return this;
            }

            public Query setParameter(String s, Object o) {
                return this;
            }

            public Query setParameter(String s, Date date, TemporalType temporalType) {
                return this;
            }

            public Query setParameter(String s, Calendar calendar, TemporalType temporalType) {
                return this;
            }

            public Query setParameter(int i, Object o) {
                return this;
            }

            public Query setParameter(int i, Date date, TemporalType temporalType) {
                return this;
            }

            public Set<Parameter<?>> getParameters() {
                return null;
            }

            public Parameter<?> getParameter(String s) {
                return null;
            }

            public <T> Parameter<T> getParameter(String s, Class<T> tClass) {
                return null;
            }

            public Parameter<?> getParameter(int i) {
                return null;
            }

            public <T> Parameter<T> getParameter(int i, Class<T> tClass) {
                return null;
            }

            public boolean isBound(Parameter<?> parameter) {
                return false;
            }

            public <T> T getParameterValue(Parameter<T> tParameter) {
                return null;
            }

            public Object getParameterValue(String s) {
                return null;
            }

            public Object getParameterValue(int i) {
                return null;
            }

            public Query setParameter(int i, Calendar calendar, TemporalType temporalType) {
                return this;
            }

            public Query setFlushMode(FlushModeType flushModeType) {
                return this;
            }

            public FlushModeType getFlushMode() {
                return null;
            }

            public Query setLockMode(LockModeType lockModeType) {
                return this;
            }

            public LockModeType getLockMode() {
                return null;
            }

            public <T> T unwrap(Class<T> tClass) {
                return null;
            }
        }
    }

    private static <T> String queryName(Class<T> clazz) {
        return clazz.getSimpleName();
    }

    /**
     * Adds one equality condition per non-null field, using the field name both as the property
     * after the prefix and as the parameter name, e.g. field code="A1" gives "i.code=:code". Null
     * fields leave their property unconstrained, while primitive fields box to non-null values and
     * so always constrain.
     */
    static void load(String prefix, Object query, QueryBuilder builder) {
        List<Field> fields = getFields(query.getClass());

        for (Field field : fields) {
            // Needed to read private fields; an access failure is rethrown as an unchecked
            // exception.
            field.setAccessible(true);

            try {
                Object value = field.get(query);

                if (value == null) continue;

                String name = field.getName();
                builder.addCondition(prefix + name + "=:" + name, name, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static List<Field> getFields(Class clazz) {
        List<Field> fields = new ArrayList<Field>();
        Field[] decls = clazz.getDeclaredFields();

        for (Field field : decls) {
            if (!Modifier.isStatic(field.getModifiers())
                    && !Modifier.isTransient(field.getModifiers())
                    && (field.getAnnotation(Transient.class) == null)) {
                fields.add(field);
            }
        }

        return fields;
    }

    /**
     * Turns each map entry into one condition on prefix plus key, following the map's iteration
     * order. Returns false as soon as it meets an empty collection, which the caller treats as an
     * empty result, and true otherwise.
     */
    static boolean loadMap(String prefix, Map<String, Object> query, QueryBuilder builder) {
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();

            // Unlike load, a null value here means the property must be null, not that it is
            // ignored.
            if (value == null) {
                builder.addCondition(prefix + name + " is null");
            } else if (value instanceof Collection) {
                Collection values = (Collection) value;

                // Nothing can be a member of an empty set, so the whole query is known to return
                // nothing.
                if (values.size() == 0) {
                    return false;
                } else if (values.size() == 1) {
                    String safe = safeName(name);
                    builder.addCondition(prefix + name + "=:" + safe, safe, values.iterator().next());
                } else {
                    // Each element gets its own numbered parameter: for key "a.b" and values [x,
                    // y] this yields "i.a.b in (:a___b__0, :a___b__1)" with a___b__0=x and
                    // a___b__1=y.
                    StringBuilder b = new StringBuilder(prefix + name + " in (");
                    int idx = 0;
                    String safe = safeName(name);
                    Map<String, Object> valueMap = new HashMap<String, Object>();

                    for (Iterator i = values.iterator(); i.hasNext();) {
                        String iname = safe + "__" + idx;
                        valueMap.put(iname, i.next());
                        b.append(":");
                        b.append(iname);

                        if (i.hasNext()) b.append(", ");

                        idx++;
                    }

                    b.append(")");

                    builder.addCondition(b.toString(), valueMap);
                }
            } else if (value instanceof BaseThan) {
                BaseThan than = (BaseThan) value;
                String safe = safeName(name);
                builder.addCondition(prefix + name + than.operator() + ":" + safe, safe, than.getValue());
            } else if (value instanceof BaseRange) {
                BaseRange than = (BaseRange) value;
                String safe = safeName(name);
                String safeMin = safe + "_min";
                String safeMax = safe + "_max";
                builder.addCondition(than.left() + prefix + name + than.minOperator() +
                        ":" + safeMin + " " + than.mid() + " " + prefix +
                        name + than.maxOperator() + ":" + safeMax + than.right(),
                        safeMin, than.getMin(), safeMax, than.getMax());
            } else if (value instanceof Or) {
                // Or writes its own text from the property path and the safe name, and fills
                // params with the parameters that text uses.
                Or or = (Or) value;
                String safe = safeName(name);
                Map<String, Object> params = new HashMap<String, Object>();
                builder.addCondition(or.toString(prefix + name, safe, params), params);
            } else {
                String safe = safeName(name);
                builder.addCondition(prefix + name + "=:" + safe, safe, value);
            }
        }

        return true;
    }

    /**
     * Replaces every "." with "___", because a dot cannot appear in a named parameter:
     * "owner.address.city" becomes "owner___address___city", and a name without dots comes back
     * unchanged.
     */
    static String safeName(String name) {
        int idx;

        while ((idx = name.indexOf(".")) >= 0) {
            name = name.substring(0, idx) + "___" + name.substring(idx + 1);
        }

        return name;
    }
}
