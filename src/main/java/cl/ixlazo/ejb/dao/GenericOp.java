/*
 * Comparison operators, each pairing a text form for a single value with one for a collection;
 * only EQ and NE define a collection form, and the rest leave it null.
 */
package cl.ixlazo.ejb.dao;

public enum GenericOp {
EQ("=", "in"), NE("<>", "not in"), GT(">", null), LT("<", null), GE(">=", null), LE("<=", null), LIKE("like", null), NOT_LIKE("not like", null), BETWEEN("between", null);

    String singleOp;
    String collectionOp;

    GenericOp(String singleOp, String collectionOp) {
        this.singleOp = singleOp;
        this.collectionOp = collectionOp;
    }

    public String getSingleOp() {
        return singleOp;
    }

    public String getCollectionOp() {
        return collectionOp;
    }
}
