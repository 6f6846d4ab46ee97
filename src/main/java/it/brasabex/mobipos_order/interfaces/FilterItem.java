/*
 * Predicate-style contract: its single method tests a T and answers with a boolean.
 */
package it.brasabex.mobipos_order.interfaces;

public interface FilterItem<T> {

    boolean oCondront(T obj);

}
