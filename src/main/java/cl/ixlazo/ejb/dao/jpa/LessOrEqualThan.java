/*
 * Comparison that supplies "<=" as its operator to BaseThan.
 */
package cl.ixlazo.ejb.dao.jpa;

public class LessOrEqualThan extends BaseThan {

    public LessOrEqualThan(final Object value) {
        super(value);
    }

    @Override
    String operator() {
        return "<=";
    }

}
