package pluto.mgs.util;

/**
 * MGS 시퀀스 ID 생성기.
 */
public abstract class SequenceIdFactory {

	public abstract String createSequence();

	/**
	 * Hook for factories that keep a background thread; nothing to do here.
	 */
	public void run() {
	}
}
