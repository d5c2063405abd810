/*
 * Comparison that supplies strict "<" as its operator to BaseThan.
 */
package cl.ixlazo.ejb.dao.jpa;

public class LessThan extends BaseThan {

    public LessThan(final Object value) {
        super(value);
    }

    @Override
    String operator() {
        return "<";
    }

}
