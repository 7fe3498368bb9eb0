/*
 * Unchecked argument exception whose message carries the rejected DNS TTL value.
 */
package pluto.DNS;

public class InvalidTTLException extends IllegalArgumentException {

public InvalidTTLException(long ttl) {
    super("Invalid DNS TTL: " + ttl);
}

}
