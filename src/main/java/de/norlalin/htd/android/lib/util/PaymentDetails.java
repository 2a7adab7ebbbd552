/*
 * Mutable value object for one payment's type, bank name, number, CVC and expiry, with the expiry
 * held both as a Date and as text. The copy constructor makes an independent copy. equals and
 * hashCode both cover all six fields, comparing through ObjectsCompat and hashing through
 * HashUtil.
 */
package de.norlalin.htd.android.lib.util;

import androidx.core.util.ObjectsCompat;

import java.util.Date;

public final class PaymentDetails{
    /**
     * Fields start as "" or null, and the setters store whatever they are given, null included.
     */
    public String type = "";
    public String bankName = "";
    public String number = "";
    public Date validUntil = null;
    public String cvc = "";
    public String expiry = "";

    public PaymentDetails(){

    }

    /**
     * Any string field that StringUtils.isBlank rejects becomes "" in the copy, so the copy can
     * differ from its source under equals. The source itself must not be null.
     */
    public PaymentDetails(final PaymentDetails other) {
        this.type = StringUtils.isBlank(other.getType()) ? "" : String.copyValueOf(other.getType().toCharArray());

        this.bankName = StringUtils.isBlank(other.getBankName()) ? "" : String.copyValueOf(other.getBankName().toCharArray());

        this.number = StringUtils.isBlank(other.getNumber()) ? "" : String.copyValueOf(other.getNumber().toCharArray());

        // A new Date built from the millisecond time gives the copy its own instance, so calling
        // setTime on one leaves the other unchanged.
        this.validUntil = (other.getValidUntil() != null) ? new Date(other.getValidUntil().getTime()) : null;

        this.cvc  = StringUtils.isBlank(other.getCvc()) ? "" : String.copyValueOf(other.getCvc().toCharArray());

        this.expiry = StringUtils.isBlank(other.getExpiry()) ? "" : String.copyValueOf(other.getExpiry().toCharArray());
    }

    public String getType() {
        return type;
    }
    public Date getValidUntil() {
        return validUntil;
    }
    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
    public String getBankName() {
        return bankName;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public String getCvc() {
        return cvc;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // This is an exact class check: null or any other type is never equal.
        if ((obj == null) || (obj.getClass() != PaymentDetails.class)) {
            return false;
        }

        final PaymentDetails other = (PaymentDetails)obj;

        // ObjectsCompat.equals treats two nulls as equal, so null fields set through the setters
        // compare without throwing. Dates match by millisecond time.
        return (ObjectsCompat.equals(this.getType(), other.getType()) &&
                ObjectsCompat.equals(this.getBankName(), other.getBankName()) &&
                ObjectsCompat.equals(this.getNumber(), other.getNumber()) &&
                ObjectsCompat.equals(this.getValidUntil(), other.getValidUntil()) &&
                ObjectsCompat.equals(this.getExpiry(), other.getExpiry()) &&
                ObjectsCompat.equals(this.getCvc(), other.getCvc()));

    }

    @Override
    public int hashCode() {
        return HashUtil.hashAll(this.getType(), this.getBankName(),this.getNumber(),  this.getValidUntil(), this.getCvc(), this.getExpiry());
    }
}
