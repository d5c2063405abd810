package cl.ixlazo.ejb.dao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Like GenericCondition but with no property; op defaults to EQ.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GenericWhere {
    String element(); // Column in some side of the join.
    boolean optional() default false;
    GenericOp op() default GenericOp.EQ;
}
