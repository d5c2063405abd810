/*
 * Gives each generic comparison operator its text for a single value and, for some, for a
 * collection of values. EXIST has no generic counterpart.
 */
package cl.ixlazo.ejb.dao.mongo;

import cl.ixlazo.ejb.dao.GenericOp;

public enum MongoGenericOp {
    EQ(GenericOp.EQ, "=", "is"),
    NE(GenericOp.NE, "<>", "not in"),
    GT(GenericOp.GT, "gt", null),
    LT(GenericOp.LT, "lt", null),
    GTE(GenericOp.GE, "gte", null),
    LTE(GenericOp.LE, "lte", null),
    LIKE(GenericOp.LIKE, "like", null),
    EXIST(null, "exist", null),
    NOT_LIKE(GenericOp.NOT_LIKE, "not like", null),
    BETWEEN(GenericOp.BETWEEN, "between", null);

    String singleOp;
    /**
     * Only EQ and NE define a collection form. Every other constant holds null here, so callers
     * must handle a missing value.
     */
    String collectionOp;

    private MongoGenericOp(GenericOp op, String singleOp, String collectionOp) {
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
