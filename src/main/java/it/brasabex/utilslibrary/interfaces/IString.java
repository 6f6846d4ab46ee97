package it.brasabex.utilslibrary.interfaces;

/**
 * Maps one item to the text shown or joined for it.
 */
public interface IString<T> {

    String mapto(T item);
}
