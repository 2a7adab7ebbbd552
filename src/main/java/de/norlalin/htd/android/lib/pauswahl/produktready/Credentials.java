/*
 * Holds a telephone number and PIN and copies them to and from an Android Bundle under the keys
 * "tel" and "pin", so fromBundle rebuilds exactly what saveToBundle wrote.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.os.Bundle;

public final class Credentials {

    /**
     * Reads both keys without checks, so a key that is absent from the bundle leaves that field
     * null.
     */
    public static Credentials fromBundle(Bundle saved) {
        String tel = saved.getString("tel");
        String pin = saved.getString("pin");
        return new Credentials(tel, pin);
    }

    private String telephone;
    private String pin;

    public Credentials() {
    }

    public String getTelephone() {
        return telephone;
    }

    public Credentials(String telephone, String pin) {
        this.telephone = telephone;
        this.pin = pin;
    }


    public void saveToBundle(Bundle outState) {
        outState.putString("tel", getTelephone());
        outState.putString("pin", getPin());
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
