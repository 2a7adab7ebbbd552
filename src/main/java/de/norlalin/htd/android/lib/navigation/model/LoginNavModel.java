package de.norlalin.htd.android.lib.navigation.model;

import java.io.Serializable;

/**
 * Purchase data carried through the login screen (LoginArguments, bundle key "ccd"), so the
 * payment screen reached after the login gets currency, price and ticket back.
 */
public final class LoginNavModel implements Serializable {

    private final String currency;

    private final String price;

    private final String ticket;

    private final String pin;

    public LoginNavModel(String currency, String price, String ticket, String pin) {
        this.currency = currency;
        this.price = price;
        this.ticket = ticket;
        this.pin = pin;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getTicket() {
        return ticket;
    }
}
