/*
 * Declares an interface with no methods, usable only as a type.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.time;

public interface TimeSync {
}
