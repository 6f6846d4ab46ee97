/*
 * Outcome callback that delivers a ProductStock on success or an int code on error.
 */
package it.brasabex.mobipos_order.interfaces;

import it.brasabex.mobipos_order.models.ProductStock;

public interface IOperationStock {
    void SuccessOperation(ProductStock stock);
    void ErrorOperation(int code);
}
