/*
 * A range condition that counts both bounds as matches, using >= and <=.
 */
package cl.ixlazo.ejb.dao.jpa;

public class InclusiveRange extends BaseRange {

    public InclusiveRange(Object min, Object max) {
        super(min, max);
    }

    @Override
    String minOperator() {
        return ">=";
    }

    @Override
    String maxOperator() {
        return "<=";
    }


}
