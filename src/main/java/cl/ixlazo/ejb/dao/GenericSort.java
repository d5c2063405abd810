package cl.ixlazo.ejb.dao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime; sortType falls back to ascending when not given.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GenericSort {
    String element(); // Column in some side of the join.
    SortType sortType() default SortType.ASC;
}
