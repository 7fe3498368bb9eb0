/*
 * Unchecked argument exception whose message carries the rejected DNS type number.
 */
package pluto.DNS;

public class InvalidTypeException extends IllegalArgumentException {

public InvalidTypeException(int type) {
    super("Invalid DNS type: " + type);
}

}
