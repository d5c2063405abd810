/*
 * Two sort directions; GenericSort's sortType member defaults to ASC.
 */
package cl.ixlazo.ejb.dao;

public enum SortType {ASC, DESC}
