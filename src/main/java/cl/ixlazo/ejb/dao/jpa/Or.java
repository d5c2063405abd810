/*
 * Builds a parenthesized JPQL "or" of equality tests on one property, binding each value
 * separately.
 */
package cl.ixlazo.ejb.dao.jpa;

import java.util.Map;

public class Or {

    Object[] values;

    public Or(Object... values) {
        this.values = values;
    }

    /**
     * Name "i.s", variable "v" and values A, B give "(i.s=:v__0 or i.s=:v__1)" and add v__0 and
     * v__1 to params.
     */
    public String toString(final String name,final String variable, final Map<String, Object> params) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            builder.append(name);
            builder.append("=:");
            final String paramName = variable + "__" + i;
            builder.append(paramName);
            if (i < values.length-1) {
                builder.append(" or ");
            }
            params.put(paramName,values[i]);
        }
        builder.append(")");
        return builder.toString();
    }

}
