/*
 * Identifies a document by a text unique_id together with a long counter, both JSON properties
 * marked required. The class only stores and returns these two values and does no checking, so a
 * counter of zero or a null unique_id is kept exactly as given.
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Уникальный идентификатор документа.
 */
public class DocId {
    @JsonProperty(value = "unique_id", required = true)
    private String uniqueId;

    /**
     * Порядковый номер документа.
     */
    @JsonProperty(value = "counter", required = true)
    private long counter;

    public String getUniqueId() {
        return uniqueId;
    }

    public long getCounter() {
        return counter;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }
}
