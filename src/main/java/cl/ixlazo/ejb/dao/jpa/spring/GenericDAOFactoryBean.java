/*
 * Builds a JDK dynamic proxy for a DAO interface that extends GenericDAO with an id type and an
 * entity type, and answers its calls through JPA. getObject reads those two type arguments and
 * passes them, with the interface and the configured query map, to a Wrapper. At construction the
 * Wrapper sends each interface method either to a GenericJPADAO or to a query. A query's JPQL
 * comes from the map given to setQueries, keyed by a name-and-parameter-types signature, or else
 * from the GenericQuery, GenericSort, GenericTransform and parameter annotations, compiled once
 * into a QueryConfig. On each call the handler appends where conditions from the arguments, binds
 * named parameters, runs the query on the current ServiceContext entity manager and shapes the
 * result; setInterface must run before getObject.
 */
package cl.ixlazo.ejb.dao.jpa.spring;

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
import cl.ixlazo.ejb.dao.adapter.ConstructorCallAdapter;
import cl.ixlazo.ejb.dao.exception.NoElementFoundException;
import cl.ixlazo.ejb.dao.grammar.constructorcall.lexer.Lexer;
import cl.ixlazo.ejb.dao.grammar.constructorcall.node.Start;
import cl.ixlazo.ejb.dao.grammar.constructorcall.parser.Parser;
import cl.ixlazo.ejb.dao.jpa.GenericJPADAO;
import cl.ixlazo.ejb.dao.jpa.QueryBuilder;
import cl.ixlazo.ejb.dao.jpa.QueryTools;
import cl.ixlazo.ejb.dao.jpa.ServiceContext;

import java.io.PushbackReader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.beans.factory.FactoryBean;

/**
 * Implements the raw Spring FactoryBean; T is the DAO interface type, known only at runtime
 * through setInterface.
 */
public class GenericDAOFactoryBean<T> implements FactoryBean {

    /**
     * Each keyword pattern needs whitespace before and after the keyword and, because the leading
     * group is greedy, matches its last occurrence; find turns the match into the index of the
     * whitespace just before the keyword. A query that starts with the keyword, or has it only
     * after a line break, is not matched, since the dot here does not cross line ends.
     */
    private static final Pattern FROM_PATTERN = Pattern.compile("^(.*\\s)(from)\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHERE_PATTERN = Pattern.compile("^(.*\\s)(where)\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_BY_PATTERN = Pattern.compile("^(.*\\s)(group\\s+by)\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile("^(.*\\s)(order\\s+by)\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONSTRUCTOR_CALL = Pattern.compile("^(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)+\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*");
    
    /**
     * Null until setInterface runs; getObject and getObjectType both read it.
     */
    Class<T> interfaceClass ;

    /**
     * May stay null, in which case every method that is not forwarded needs a GenericQuery
     * annotation.
     */
    Map<String, Object> queryMap;

    public GenericDAOFactoryBean() {
    }

    /**
     * Loads the named class with Class.forName; an unknown name surfaces as a RuntimeException
     * wrapping ClassNotFoundException. The cast is unchecked, and nothing here checks that the
     * class is an interface.
     */
    public void setInterface(String interfaceClass) {
        try {
            this.interfaceClass = (Class<T>) Class.forName(interfaceClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Each Wrapper copies this map, so later changes to it do not reach a proxy already built.
     * Keys must be in the form decl produces; values are either a JPQL string or a QueryConfig.
     */
    public void setQueries(Map<String, Object> queryMap) {
        this.queryMap = queryMap;
    }

    @SuppressWarnings("unchecked")
    public T getObject() {
        // Fails unless GenericDAO appears, directly or through parameterized super-interfaces,
        // with exactly two type arguments; both must be plain classes, since the casts below fail
        // on a type variable or a parameterized type.
        ParameterizedType dao = findDeclaration(interfaceClass.getGenericInterfaces());
        if (dao == null) {
            throw new RuntimeException("cannot find GenericDAO for interface: " + interfaceClass.getName());
        }
        if (dao.getActualTypeArguments().length != 2) {
            throw new RuntimeException("cannot find GenericDAO argument types for interface: " + interfaceClass.getName());
        }
        // The first type argument is the id class and the second the entity class, e.g.
        // GenericDAO<Long, Person> gives Long and Person.
        Class idClass = (Class) dao.getActualTypeArguments()[0];
        Class entityClass = (Class) dao.getActualTypeArguments()[1];
        
        Class[] interfaces = {interfaceClass};
        
        // The proxy implements only the configured interface and uses this factory's class loader;
        // every call on it goes to Wrapper.invoke.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces,
                new Wrapper(idClass, entityClass, interfaceClass, queryMap));
    }

    /**
     * Depth-first search in declaration order: returns the first GenericDAO parameterization
     * found, descending into a super-interface only when it is written with type arguments, so a
     * raw intermediate interface hides any GenericDAO above it. Returns null when none is found.
     */
    private ParameterizedType findDeclaration(Type[] genericInterfaces) {
        for (Type t : genericInterfaces) {
            if (t instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) t;
                Type rt = pt.getRawType();
                if (rt instanceof Class) {
                    Class rc = (Class) rt;
                    if (rc == GenericDAO.class) {
                        return pt;
                    } else {
                        ParameterizedType other = findDeclaration(rc.getGenericInterfaces());
                        if (other != null) {
                            return other;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null until setInterface has run.
     */
    public Class<?> getObjectType() {
        return interfaceClass;
    }

    /**
     * Each getObject call builds a fresh proxy and Wrapper; returning true lets Spring keep and
     * reuse the first one.
     */
    public boolean isSingleton() {
        return true;
    }

    /**
     * Holds everything a proxy needs: one GenericJPADAO for forwarded calls, the set of forwarded
     * methods and the per-signature query entries. All of it is filled in the constructor; invoke
     * only reads these fields.
     */
    static class Wrapper implements InvocationHandler {
        
        GenericDAO dao;
        /**
         * Interface methods whose name and parameter types GenericJPADAO also declares publicly;
         * these are forwarded, not queried.
         */
        Set<Method> directMethods = new HashSet<Method>();
        /**
         * Private copy of the configured entries plus the QueryConfig built for each annotated
         * method, keyed by decl.
         */
        private Map<String, Object> queryMap = new HashMap<String, Object>();
        /**
         * Passed to QueryTools and to NoElementFoundException when a required single result is
         * missing.
         */
        Class entityClass;
        
        public Wrapper(Class idClass, Class entityClass, Class interfaceClass, Map<String, Object> queryMap) {
            // A null map is allowed and leaves only annotation-built entries.
            if (queryMap != null) {
                this.queryMap.putAll(queryMap);
            }
            this.entityClass = entityClass;
            dao = new GenericJPADAO(idClass, entityClass);
            // getMethods includes methods inherited from super-interfaces, so those are sorted
            // into forwarded or queried too.
            for (Method m : interfaceClass.getMethods()) {
                try {
                    // getMethod finds only public methods, inherited ones included; a miss raises
                    // NoSuchMethodException, which routes the method to the query path.
                    dao.getClass().getMethod(m.getName(), m.getParameterTypes());
                    directMethods.add(m);
                } catch (NoSuchMethodException ignored) {
                    String decl = decl(m);
                    Object entry = this.queryMap.get(decl);
                    // An entry supplied through setQueries wins; the annotations are then not read
                    // at all, and their checks are skipped too.
                    if (entry == null) {
                        GenericQuery query = m.getAnnotation(GenericQuery.class);
                        GenericSort sort = m.getAnnotation(GenericSort.class);
                        GenericTransform transform = m.getAnnotation(GenericTransform.class);

                        if (query == null) {
                            // Throwing here makes a misconfigured interface fail while getObject
                            // builds the proxy rather than on the first call.
                            throw new RuntimeException("no query defined for method:" + m.getName() + " in dao: " + interfaceClass.getName());
                        }
                        QueryConfig config = new QueryConfig();
                        // The config is stored before it is filled in; the steps below mutate the
                        // same object.
                        this.queryMap.put(decl, config);


                        // An empty query text means the query is generated from the entity class.
                        boolean implicitQuery = query.query().equals("");
                        if (!implicitQuery && transform != null) {
                            throw new RuntimeException(at(interfaceClass, m) + "@GenericTransform is only available if @GenericQuery is empty (implicit)");
                        }
                        // Alias of the entity in generated queries; without a transform the query
                        // selects the entity itself.
                        String item = "i";
                        if (transform != null) {
                            String trim = transform.item().trim();
                            if (trim.length() == 0) {
                                throw new RuntimeException("@GenericTransform(item) cannot be empty");
                            }
                            // The transform text is parsed as a constructor call, rewritten by
                            // ConstructorCallAdapter with the 'i.' prefix and placed after 'new',
                            // so the implicit query selects a constructor expression instead of
                            // the entity.
                            item = "new " + insertParamPrefix(trim, item + ".");
                        }
                        // Example: entity class Person without a transform gives 'select i from
                        // Person i'. Generated queries put the 'i.' prefix before conditions and
                        // sorts; explicit queries get no prefix, so their elements are appended
                        // exactly as written.
                        config.setQuery(implicitQuery ? "select " + item + " from " + entityClass.getSimpleName() + " i" : query.query());
                        config.setPrefix(implicitQuery ? "i." : "");                        
                        config.setAutolock(query.autolock());
                        config.setNullable(query.nullable());
                        // A max of zero or less is ignored at call time, leaving no limit unless a
                        // page parameter supplies one.
                        config.setMax(query.max());
                        
                        if (sort != null) {
                            config.setQuery(addSort(sort, config.getPrefix(), config.getQuery()));
                        }
                        
                        // Each parameter needs exactly one of @GenericWhere, @GenericPage or
                        // @GenericBean. Each condition is keyed in params by the order it is added
                        // in and carries its parameter index.
                        for (int i = 0; i < m.getParameterTypes().length; i++) {
                            Annotation[] annotations = m.getParameterAnnotations()[i];
                            boolean any = false;
                            for (Annotation annotation : annotations) {
                                if (annotation instanceof GenericWhere) {
                                    if (any) {
                                        throw new RuntimeException(at(interfaceClass, m, i) + "only one @GenericWhere xor one @GenericPage xor @GenericBean must be defined per parameter.");
                                    }
                                    any = true;
                                    GenericWhere where = (GenericWhere) annotation;
                                    // A GenericWhere reads the argument itself, so its property is
                                    // null and no getter chain runs.
                                    config.params().put(config.params().size(), new QueryConfig.ParamConfig(where.element(), where.optional(), where.op(), null, i));
                                } else if (annotation instanceof GenericPage) {
                                    if (any) {
                                        throw new RuntimeException(at(interfaceClass, m, i) + "only one @GenericWhere xor one @GenericPage xor @GenericBean must be defined per parameter.");
                                    }
                                    any = true;
                                    GenericPage page = (GenericPage) annotation;
                                    // A page may carry any number of conditions, including none;
                                    // each reads a property of the page argument through a getter
                                    // chain.
                                    GenericCondition[] where = page.where();
                                    if (where != null) {
                                        for (GenericCondition condition : where) {
                                            config.params().put(config.params().size(),
                                                new QueryConfig.ParamConfig(
                                                    condition.element(),
                                                    condition.optional(),
                                                    condition.op(),
                                                    condition.property(),
                                                    i
                                                ));
                                        }
                                    }
                                    
                                    // Checked after the conditions are added, but a failure aborts
                                    // construction of the whole Wrapper, so the partly filled
                                    // config is never used.
                                    if (!PageVO.class.isAssignableFrom(m.getReturnType())) {
                                        throw new RuntimeException(at(interfaceClass, m, i) + "return type must be " + PageVO.class.getName());
                                    }
                                    // Makes invoke fetch a list and wrap it in a PageVO.
                                    config.setPage(true);
                                    
                                    // Two non-optional entries read the page's first and size
                                    // properties; invoke recognises the '*first' and '*max'
                                    // element names and uses them as the query offset and limit,
                                    // not as conditions. Example: a page with first 20 and size 10
                                    // yields rows 21 to 30.
                                    config.params().put(config.params().size(), new QueryConfig.ParamConfig("*first", false, GenericOp.EQ, "first", i));
                                    config.params().put(config.params().size(), new QueryConfig.ParamConfig("*max", false, GenericOp.EQ, "size", i));
                                } else if (annotation instanceof GenericBean) {
                                    if (any) {
                                        throw new RuntimeException(at(interfaceClass, m, i) + "only one @GenericWhere xor one @GenericPage xor @GenericBean must be defined per parameter.");
                                    }
                                    any = true;
                                    GenericBean bean = (GenericBean) annotation;
                                    GenericCondition[] where = bean.where();
                                    // Unlike GenericPage, a GenericBean without conditions is
                                    // rejected, since it would bind nothing.
                                    if (where == null || where.length == 0) {
                                        throw new RuntimeException(at(interfaceClass, m, i) + "must define where elements in @GenericBean");
                                    }
                                    for (GenericCondition condition : where) {
                                        config.params().put(config.params().size(),
                                            new QueryConfig.ParamConfig(
                                                condition.element(),
                                                condition.optional(),
                                                condition.op(),
                                                condition.property(),
                                                i
                                            ));
                                    }
                                }
                            }
                            // Every parameter must carry exactly one of the three annotations; any
                            // other annotations on it are ignored.
                            if (!any) {
                                throw new RuntimeException(at(interfaceClass, m, i) + "one @GenericWhere xor one @GenericPage xor @GenericBean must be defined per parameter.");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Runs the lexer and parser over the expression and lets the adapter walk the syntax tree
         * with the given prefix; the adapter's toString is the rewritten text. Any parse failure
         * becomes a RuntimeException quoting the expression.
         */
        private String insertParamPrefix(String call, String prefix) {
            Lexer lexer = new Lexer(new PushbackReader(new StringReader(call)));
            ConstructorCallAdapter analyzer = new ConstructorCallAdapter(prefix);
            Parser parser = new Parser(lexer);
            Start ast = null;
            try {
                ast = parser.parse();
            } catch (Exception e) {
                throw new RuntimeException("cannot parse expression: '" + call + "'", e);
            }
            ast.apply(analyzer);
            return analyzer.toString();
        }

        /**
         * Worked example with prefix "i.", element "name" and DESC. "select i from P i" becomes
         * "select i from P i order by i.name desc". "select i from P i order by i.x" becomes
         * "select i from P i order by i.x, i.name desc", so an existing order list is extended,
         * not replaced. The order by is the last clause, so a group by stays before it.
         */
        private String addSort(GenericSort sort, String prefix, String query) {            
            final int orderIdx = find(ORDER_BY_PATTERN, query);
            // Ascending adds no keyword, relying on JPQL's default order.
            String desc = sort.sortType() == SortType.DESC ? " desc" :"";
            StringBuilder builder = new StringBuilder(query);
            if (orderIdx > 0) {
                // order by exists
                builder.append(", ") ;
                builder.append(prefix);
                builder.append(sort.element());
                builder.append(desc);
            } else {
                // order by not exists
                builder.append(" order by ");
                builder.append(prefix);
                builder.append(sort.element());
                builder.append(desc);
            }
            return builder.toString();            
        }

        /**
         * Prefix for configuration errors, naming the interface and method.
         */
        private String at(Class interfaceClass, Method m) {
            return "[" + interfaceClass.getName() + "." + m.getName() + " ";
        }

        /**
         * Same, also naming the zero-based parameter index.
         */
        private String at(Class interfaceClass, Method m, int i) {
            return "[" + interfaceClass.getName() + "." + m.getName() + "(...), parameters " + i + "] ";
        }

        @SuppressWarnings({"unchecked"})
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Forwarded methods run on the shared GenericJPADAO; an exception it throws is
            // rethrown unwrapped, so callers see the DAO's own exception type.
            if (directMethods.contains(method)) {
                try {
                    return method.invoke(dao, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            String decl = decl(method);
            if (!queryMap.containsKey(decl)) {
                throw new RuntimeException("query not setup for method: " + decl);
            }
            // A return type assignable to Collection selects list results; any other return type
            // expects at most one row.
            boolean multi = Collection.class.isAssignableFrom(method.getReturnType());
            Object entry = queryMap.get(decl);
            String jql;
            // Named parameters for the query, kept sorted by name.
            Map<String, Object> query = new TreeMap<String, Object>();
            Map<String, Boolean> sort = new TreeMap<String, Boolean>();
            Long first = null;
            Integer max = null;
            boolean autolock = false;
            boolean nullable = true;
            boolean page = false;
            // A method without parameters receives null args.
            int length = args == null ? 0 : args.length;
            // A string entry takes its arguments by position and type: an optional Map of
            // parameters, then, only after it, an optional Map of sort directions, then an
            // optional Number offset and, only after it, an optional Number limit. Example: (map,
            // 0, 50) binds the map, skips the sort slot and sets first 0 and max 50; an argument
            // that fits no slot ends the scan.
            if (entry instanceof String) {
                jql = (String) entry;
                int i = 0;
                if (length > i && args[i] instanceof Map) {
                    query.putAll((Map<String, Object>) args[i++]);
                    if (length > i && args[i] instanceof Map) {
                        sort.putAll((Map<String, Boolean>) args[i++]);
                    }
                }
                if (length > i && args[i] instanceof Number) {
                    first = ((Number) args[i++]).longValue();
                    if (length > i && args[i] instanceof Number) {
                        max = ((Number) args[i++]).intValue();
                    }
                }
            } else {
                QueryConfig config = ((QueryConfig) entry);
                jql = config.getQuery();
                autolock = config.isAutolock();
                nullable = config.isNullable();
                page = config.isPage();
                if (config.getMax() > 0) {
                    max = Integer.valueOf(config.getMax());
                }
                // Each index points at the whitespace before its keyword, or is -1. With no from
                // keyword, conditions are not written into the text but bound as plain parameters
                // for QueryTools.
                int fromIdx = find(FROM_PATTERN, jql);
                int whereIdx = find(WHERE_PATTERN, jql);
                int orderIdx = find(ORDER_BY_PATTERN, jql);
                int groupIdx = find(GROUP_BY_PATTERN, jql);
                boolean oldStyle = fromIdx < 0;
                boolean where = whereIdx > 0;
                // Conditions must go before group by or order by, whichever comes first; the text
                // from there on is held back and re-appended afterwards. Example: 'select i from P
                // i order by i.name' splits at index 17, so a condition on name gives 'select i
                // from P i where i.name', the operator and ':___name', then ' order by i.name'.
                int whereEnd = minIdx(orderIdx, groupIdx);
                StringBuilder jqlBuilder = new StringBuilder(whereEnd > 0 ? jql.substring(0, whereEnd) : jql);
                Map<Integer, QueryConfig.ParamConfig> params = config.params();
                // Entries are keyed by the order they were added in, so the keys run from 0 to
                // size-1; each reads the argument at its own parameter index.
                for (int i = 0; i < params.size(); i++) {
                    QueryConfig.ParamConfig pconfig = params.get(i);
                    String s = pconfig.getElement();
                    // getParam is the method parameter index, so several entries can read the same
                    // argument.
                    Object arg = args[pconfig.getParam()];
                    if (pconfig.getProperty() != null) {
                        arg = getProperty(arg, pconfig);
                    }
                    // Page offset and limit entries set first and max and never become conditions;
                    // the limit overrides the configured max.
                    if (s.startsWith("*first")) {
                        if (arg != null) {
                            first = ((Number) arg).longValue();
                        } else if (!pconfig.isOptional()) {
                            throw new NullPointerException("non-optional param '" + pconfig.getElement() + "' is null");
                        }
                    } else if (s.startsWith("*max")) {
                        if (arg != null) {
                            max = ((Number) arg).intValue();
                        } else if (!pconfig.isOptional()) {
                            throw new NullPointerException("non-optional param '" + pconfig.getElement() + "' is null");
                        }
                    } else {
                        // A leading or trailing % in the element turns a String value into a LIKE
                        // pattern: element '%name%' with value 'ab' gives key 'name' and value
                        // '%ab%'. A null value passes through unchanged; any other type is
                        // rejected.
                        String key = s;
                        Object value = arg;
                        boolean like = false;
                        if (key.startsWith("%")) {
                            key = key.substring(1);
                            if (value != null) {
                                if (value instanceof String) {
                                    value = "%" + value;
                                    like = true;
                                } else {
                                    throw new RuntimeException("element '" + pconfig.element + "'not supported for type '" + value.getClass() + "'");
                                }
                            }
                        }
                        if (key.endsWith("%")) {
                            key = key.substring(0, key.length() - 1);
                            if (value != null) {
                                if (value instanceof String) {
                                    value = value + "%";
                                    like = true;
                                } else {
                                    throw new RuntimeException("element '" + pconfig.element + "'not supported for type '" + value.getClass() + "'");
                                }
                            }
                        }
                        // Queries without a from keyword skip all of the following and bind the
                        // stripped key to the raw value, null included.
                        if (!oldStyle) {
                            GenericOp op = pconfig.op;
                            // A ':' element binds a named parameter the explicit query already
                            // contains, e.g. ':from' binds 'from' with no text appended; only EQ
                            // is accepted, and a null value is bound as is.
                            if (key.startsWith(":")) {
                                key = key.substring(1);
                                if (GenericOp.EQ != op) {
                                    throw new RuntimeException("op '" + op + "'not supported for element '" + pconfig.element + "'");
                                }
                            } else {
                                // A % pattern forces a LIKE-family op: EQ becomes LIKE and NE
                                // becomes NOT_LIKE; an explicit LIKE or NOT_LIKE is kept and any
                                // other op fails.
                                if (like) {
                                    if (op == GenericOp.EQ) {
                                        op = GenericOp.LIKE;
                                    } else if (op == GenericOp.NE) {
                                        op = GenericOp.NOT_LIKE;
                                    } else if (op != GenericOp.LIKE && op != GenericOp.NOT_LIKE) {
                                        throw new RuntimeException("op '" + pconfig.op + "'not supported for element '" + pconfig.element + "'");
                                    }
                                }
                                // An optional condition with a null value is dropped from both the
                                // query text and the parameters; a required one fails.
                                if (value == null) {
                                    if (!pconfig.isOptional()) {
                                        throw new NullPointerException("non-optional param '" + pconfig.getElement() + "' is null");
                                    }
                                    continue;
                                }
                                // The first appended condition opens a where clause unless the
                                // query already has one; each later one is joined with and.
                                if (where) {
                                    jqlBuilder.append(" and ");
                                } else {
                                    jqlBuilder.append(" where ");
                                    where = true;
                                }
                                jqlBuilder.append(config.getPrefix());
                                jqlBuilder.append(key);
                                // if collection / array is empty, return empty collection / null immediately:
                                if (value instanceof Collection && (((Collection) value).size() == 0) ||
                                    value != null && value.getClass().isArray() && (Array.getLength(value) == 0))
                                {
                                    if (multi) {
                                        return new ArrayList();
                                    } else {
                                        return null;
                                    }
                                }

                                String opcode;
                                // Only more than one value uses the op's collection form; a
                                // one-element collection or array is compared like a plain value.
                                // A null opcode means the op has no form for that shape.
                                if (value instanceof Collection && (((Collection) value).size() > 1)) {
                                    opcode = op.getCollectionOp();
                                } else if (value != null && value.getClass().isArray() && (Array.getLength(value) > 1)) {
                                    opcode = op.getCollectionOp();
                                } else {
                                    opcode = op.getSingleOp();
                                }
                                if (opcode == null) {
                                    throw new RuntimeException("cannot use op '" + pconfig.op + "' with value of type: " + value.getClass().getName());
                                }

                                jqlBuilder.append(" " + opcode + " :");
                                // Parameter names get a ___ prefix and dots become underscores,
                                // e.g. element 'address.city' binds ':___address_city'.
                                key = "___" + key.replace('.', '_');
                                jqlBuilder.append(key);
                                // The bound value matches the chosen form: a one-element
                                // collection or array is unwrapped, a longer array is copied into
                                // a List and a longer collection is bound as it is.
                                if (value instanceof Collection && (((Collection) value).size() == 1)) {
                                    value = ((Collection) value).iterator().next();
                                } else if (value != null && value.getClass().isArray() && (Array.getLength(value) == 1)) {
                                    value = Array.get(value, 0);
                                } else if (value != null && value.getClass().isArray()) {
                                    List<Object> list = new ArrayList<Object>(Array.getLength(value));
                                    for (int j = 0; j < Array.getLength(value); j++) {
                                        list.add(Array.get(value, j));
                                    }
                                    value = list;
                                }
                            }
                        }
                        query.put(key, value);
                    }
                }
                // Re-attaches the held-back group by or order by tail, which starts with its
                // leading whitespace.
                if (whereEnd > 0) {
                    jqlBuilder.append(jql.substring(whereEnd));
                }
                jql = jqlBuilder.toString();
            }
            EntityManager em = ServiceContext.current().getEM();
            Query q;
            // Recomputed on the final text, since the string-entry path has not looked for it yet.
            int fromIdx = find(FROM_PATTERN, jql);
            if (fromIdx < 0) {
                // Without a from clause, QueryTools builds the query from the text, the entity
                // class and the parameter map; only this path applies the sort map, ascending for
                // TRUE and descending for anything else.
                QueryBuilder builder = QueryTools.arm(jql, entityClass, query);
                if (sort != null) {
                    for (Map.Entry<String, Boolean> e : sort.entrySet()) {
                        if (Boolean.TRUE.equals(e.getValue())) {
                            builder.addOrderBy(e.getKey());
                        } else {
                            builder.addOrderByDesc(e.getKey());
                        }
                    }
                }
                q = builder.getQuery(em);
            } else {
                System.out.println("query: " + jql);
                for (Map.Entry<String, Object> e : query.entrySet()) {
                    System.out.println("param: " + e.getKey() + ": " + e.getValue());
                }
                // Each map entry is bound as a named parameter, so under JPA every key must occur
                // in the query text.
                q = em.createQuery(jql);
                for (Map.Entry<String, Object> e : query.entrySet()) {
                    q.setParameter(e.getKey(), e.getValue());
                }
            }
            // The offset is set here only when given; for a single result, callQuery otherwise
            // resets it to zero.
            if (first != null) {
                q.setFirstResult(first.intValue());
            }
            if (max != null) {
                q.setMaxResults(max);
            }
            // Page methods need the full list even though their return type is not a collection.
            Object data = callQuery(method, multi || page, query, first, q, nullable, max);
            // With autolock, a missing row triggers dao.lockNew and one more query; a row found by
            // either attempt is then passed to dao.lock, so it must be Serializable.
            if (autolock) {
                if (data == null) {
                    dao.lockNew();
                    data = callQuery(method, multi || page, query, first, q, nullable, max);
                }
                if (data != null) {
                    dao.lock((Serializable) data);
                }
            }
            // The fetched list becomes the PageVO's data and the PageVO becomes the return value.
            if (page) {
            	PageVO p = new PageVO(1, 1);
                p.setData((List) data);
                data = p;
            }
            // JPQL count queries return Long; this narrows it for methods declared to return int
            // or Integer, e.g. a count of 7L comes back as 7.
            if (data instanceof Long && (method.getReturnType() == Integer.class || method.getReturnType() == int.class)) {
                data = ((Long) data).intValue();
            }
            return data;
        }

        /**
         * Builds the lookup key from the method name and its parameter type names, e.g.
         * find(java.lang.String,int); keys given to setQueries must use the same form. The return
         * type is not part of it.
         */
        private String decl(Method method) {
            StringBuilder builder = new StringBuilder();
            builder.append(method.getName());
            builder.append("(");
            boolean first = true;
            for (Class<?> param : method.getParameterTypes()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(param.getName());
            }
            builder.append(")");
            return builder.toString();
        }


        /**
         * Returns the earlier of the two clause positions, ignoring -1, and returns -1 only when
         * both are missing. Example: group at 20 and order at 35 gives 20.
         */
        private int minIdx(int orderIdx, int groupIdx) {
            if (orderIdx < 0) {
                return groupIdx;
            }
            if (groupIdx < 0) {
                return orderIdx;
            }
            return orderIdx < groupIdx ? orderIdx : groupIdx;
        }

        /**
         * Returns the length of the text before the keyword minus one, which is the index of the
         * whitespace right before it. Example: 'select i from P i' matches FROM_PATTERN with
         * 'select i ' of length 9, giving 8.
         */
        private int find(Pattern pattern, String jql) {
            Matcher m = pattern.matcher(jql);
            if (m.find()) {
                int i = m.group(1).length();
                return i - 1;
            }
            return -1;
        }

        /**
         * Follows a dotted property chain through public no-argument getters, e.g. 'page.first'
         * calls getPage() and then getFirst(). A blank chain returns the argument itself; any
         * failure, including a null link or a missing getter, is rethrown naming the term and the
         * chain.
         */
        private Object getProperty(Object arg, QueryConfig.ParamConfig pconfig) {
            if (pconfig.getProperty() == null) {
                return arg;
            }
            String property = pconfig.getProperty().trim();
            if (property.length() == 0) {
                return arg;
            }
            String[] split = property.split(Pattern.quote("."));
            for (String term : split) {
                term = term.trim();
                try {
                    Method method = arg.getClass().getMethod(toGetter(term));
                    arg = method.invoke(arg);
                } catch (Exception e) {
                    throw new RuntimeException("cannot get property '" + term + "' in chain '" + pconfig.getProperty() + "' for element '" + pconfig.getElement() + "'", e);
                }
            }
            return arg;
        }

        /**
         * Only the get form is tried, so 'size' becomes 'getSize' and a property exposed only
         * through an is getter is not found.
         */
        private String toGetter(String term) {
            return "get" + term.substring(0, 1).toUpperCase() + term.substring(1);
        }

        /**
         * List results come back as the query returns them. A single result without an offset
         * reads from row zero, and at most two rows when no limit is set: one row is returned,
         * none gives null or NoElementFoundException when not nullable, and two is an error. With
         * an offset, getSingleResult is used, and only an empty result is turned into null or that
         * exception.
         */
        private Object callQuery(Method method, boolean multi, Map<String, Object> query, Long first, Query q, boolean nullable, Integer max) {
            if (multi) {
                return q.getResultList();
            } else {
                if (first == null) {
                    q.setFirstResult(0);
                    if (max == null) { // fetch 2 rows so that more than one match can be detected
                        q.setMaxResults(2);
                    }
                    List list = q.getResultList();
                    if (list.size() == 0) {
                        if (!nullable) {
                            throw new NoElementFoundException(entityClass, query);
                        }
                        return null;
                    } else if (list.size() > 1) {
                        throw new RuntimeException("more than 1 element found for query: " + method.getName() + ", params: " + query);
                    }
                    return list.get(0);
                } else {
                    try {
                        return q.getSingleResult();
                    } catch (NoResultException ignored) {
                        if (!nullable) {
                            throw new NoElementFoundException(entityClass, query);
                        }
                        return null;
                    }
                }
            }
        }
    }
}
