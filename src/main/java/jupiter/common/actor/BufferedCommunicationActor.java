package jupiter.common.actor;

import pluto.util.recycle.BufferBin;

/**
 * BufferedAgentPool 이 만드는 발송 Actor.
 * 풀이 넘겨준 ThreadGroup 의 쓰레드로 실행되므로 Runnable 이다.
 */
public interface BufferedCommunicationActor extends Runnable {

	/**
	 * 풀, 쓰레드 그룹, 순번, 발송간 지연, RSET 횟수를 설정한다.
	 */
	public void setParameter(BufferBin bin, ThreadGroup group, int name_idx, Integer inter_delay, int rset);

	/**
	 * 발송 대상을 가져올 BufferBin 을 설정한다.
	 */
	public void setBufferBin(BufferBin bin);
}
