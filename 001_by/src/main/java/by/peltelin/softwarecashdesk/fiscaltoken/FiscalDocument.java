package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * A signed document from the token's queue, ready to be sent to the fiscal server.
 */
public interface FiscalDocument {

    /**
     * The document's unique id as hex.
     */
    String getId();

    /**
     * The document body as the token made it.
     */
    byte[] getContent();
}
