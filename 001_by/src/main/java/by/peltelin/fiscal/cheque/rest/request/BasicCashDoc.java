/*
 * Base of the cash documents read from and written as JSON; Jackson picks the concrete subclass
 * from the "type" property, so "sale" yields CashDocSale and "z_report" yields CashDocZReport.
 * Every subclass inherits the text body and its signature, carried under the keys "body" and
 * "sign".
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A "type" value outside these six names has no subclass to map to, and because this class is
 * abstract it cannot be read into the base instead.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(value = CashDocSale.class, name = "sale"),
        @JsonSubTypes.Type(value = CashDocRollback.class, name = "rollback"),
        @JsonSubTypes.Type(value = CashDocMoneyBack.class, name = "moneyback"),
        @JsonSubTypes.Type(value = CashDocDeposit.class, name = "deposit"),
        @JsonSubTypes.Type(value = CashDocWithdraw.class, name = "withdraw"),
        @JsonSubTypes.Type(value = CashDocZReport.class, name = "z_report")
})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "type", use = JsonTypeInfo.Id.NAME)
public abstract class BasicCashDoc  {
    @JsonProperty("body")
    private String body;

    @JsonProperty("sign")
    private Signature signature;

    public String getBody() {
        return body;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}
