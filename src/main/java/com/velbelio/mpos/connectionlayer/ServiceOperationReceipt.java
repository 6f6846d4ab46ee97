/*
 * Copies a Receipt's rows into a new receipt tagged with an OperationType. toString prints that
 * type in brackets, followed by one line per row.
 */
package com.velbelio.mpos.connectionlayer;

public class ServiceOperationReceipt extends Receipt {

    private final OperationType operationType;

    public ServiceOperationReceipt(Receipt receipt, OperationType operationType) {
        super();
        for (ReceiptRow row : receipt.rows) {
            addReceiptRow(row);
        }
        this.operationType = operationType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[" + this.operationType + "]");
        for (ReceiptRow rr : rows) {
            builder.append("\n");
            builder.append(rr.toString());
        }
        return builder.toString();
    }
}
