/*
 * Holds a saved payment card read from JSON and defines card equality by its visible details. The
 * constructor reads required keys in a fixed order, and equals compares type, last four digits and
 * expiry month and year while ignoring the id and token.
 */
package com.lanmeno.android.pojos;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCard {
    private Integer cardId;
    private String cardToken;
    private String lastFour;
    private int expMonth;
    private int expYear;
    private String cardType;

    /**
     * getInt and getString throw JSONException on a missing key; the exception is printed, and
     * fields from that key onward keep their defaults: null for cardId and the strings, 0 for the
     * expiry numbers.
     */
    public PaymentCard(JSONObject card) {
        try {
            this.cardId = card.getInt("card_id");
            this.cardToken = card.getString("card_token");
            this.lastFour = card.getString("last_four");
            this.expMonth = card.getInt("expiration_month");
            this.expYear = card.getInt("expiration_year");
            this.cardType = card.getString("card_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The card token is left out of this text.
     */
    public String toString() {
        return "Cardid:" + this.cardId + " LastFour:" + this.lastFour + " CardType:" + this.cardType;
    }

    /**
     * Cards with ids 5 and 9 but the same type, last four and expiry month and year compare equal;
     * Objects.equals lets two null type or last-four values match.
     */
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null) {
            if (other == this) {
                result = true;
            } else if (other instanceof PaymentCard) {
                PaymentCard otherMyClass = (PaymentCard) other;
                if (Objects.equals(this.getCardType(), otherMyClass.getCardType())
                        && Objects.equals(this.getLastFour(), otherMyClass.getLastFour())
                        && this.getExpMonth() == otherMyClass.getExpMonth()
                        && this.getExpYear() == otherMyClass.getExpYear()) {
                    result = true;
                }
            }
        }
        return result;
    }

    public Integer getCardId() {
        return cardId;
    }

    public void setCardId(Integer cardId) {
        this.cardId = cardId;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
