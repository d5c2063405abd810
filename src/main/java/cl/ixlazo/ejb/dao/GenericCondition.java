package cl.ixlazo.ejb.dao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so reflection can read each condition's element, property, optional flag and
 * operator.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GenericCondition {
    String element(); // Column in some side of the join.
    String property(); // Property of the current bean where the value of element is stored.
    boolean optional() default false;
    GenericOp op() default GenericOp.EQ;
}
