/*
 * Creates a FiscalTokenManager for finding and opening attached tokens.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface FiscalTokenManagerFactory {

    FiscalTokenManager create();
}
