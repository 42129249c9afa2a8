package com.gardalio.helper;

import java.util.HashMap;

/**
 * A chosen seat: its data from the seat map (with "idposto"), its price and ticket type, and the
 * coupon pricing that a promo code gives it.
 */
public class SeatMap {

    /**
     * This must hold "idposto"; showFields sends it for every chosen seat.
     */
    private HashMap<String, String> posto;
    private HashMap<String, Object> ticketo = null;
    public float price;
    public String idbiglietto;

    public SeatMap(HashMap<String, String> posto, float price, String idbiglietto) {
        this.posto = posto;
        this.price = price;
        this.idbiglietto = idbiglietto;
    }

    public HashMap<String, String> getPosto() {
        return posto;
    }

    public void setTicketo(HashMap<String, Object> ticketo) {
        this.ticketo = ticketo;
    }
}
