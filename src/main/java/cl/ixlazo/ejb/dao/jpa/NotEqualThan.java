/*
 * Comparison that supplies "!=" as its operator to BaseThan.
 */
package cl.ixlazo.ejb.dao.jpa;

public class NotEqualThan extends BaseThan {

    public NotEqualThan(final Object value) {
        super(value);
    }

    @Override
    String operator() {
        return "!=";
    }


}
