/*
 * Unchecked argument exception whose message carries the rejected DNS class number.
 */
package pluto.DNS;

public class InvalidDClassException extends IllegalArgumentException {

public InvalidDClassException(int dclass) {
    super("Invalid DNS class: " + dclass);
}

}
