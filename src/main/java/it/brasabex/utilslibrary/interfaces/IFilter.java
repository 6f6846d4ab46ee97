package it.brasabex.utilslibrary.interfaces;

/**
 * A match test on one item: true when the item is wanted.
 */
public interface IFilter<T> {

    boolean compareTo(T item);
}
