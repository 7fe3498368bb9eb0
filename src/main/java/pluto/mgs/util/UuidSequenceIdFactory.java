/*
 * Issues each id as the text form of a random UUID.
 */
package pluto.mgs.util;

import java.util.UUID;

public class UuidSequenceIdFactory extends SequenceIdFactory {

	@Override
	public String createSequence() {
		return new StringBuilder().append(UUID.randomUUID()).toString();
	}
}
