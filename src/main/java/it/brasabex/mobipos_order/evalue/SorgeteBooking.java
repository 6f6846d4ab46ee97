/*
 * Three booking sources as plain constants; StatoExtBooking attaches one to each of its statuses.
 */
package it.brasabex.mobipos_order.evalue;

public enum SorgeteBooking {
    MOBIPOS,
    LASAGNA_MARKETING,
    PLATEFORM
}
