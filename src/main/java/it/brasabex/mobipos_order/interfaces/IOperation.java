/*
 * Outcome callback: a success method without data, or an error given as an int code.
 */
package it.brasabex.mobipos_order.interfaces;

public interface IOperation {
    void SuccessOperation();
    void ErrorOperation(int code);
}
