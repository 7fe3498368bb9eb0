package pluto.util;

import java.util.LinkedList;

/**
 * 크기 제한이 있는 스레드 안전 FIFO. 용량 -1 은 무제한이다. 가득 차면 push 는 false, 비었으면 pop 은
 * null 이다.
 */
public class FIFOBuffer {

	private final LinkedList LIST = new LinkedList();
	private int CAPACITY = -1;

	public FIFOBuffer(int capacity) {
		CAPACITY = capacity;
	}

	public synchronized boolean push(Object o) {
		if (isFull()) return false;
		LIST.addLast(o);
		return true;
	}

	public synchronized Object pop() {
		if (LIST.isEmpty()) return null;
		return LIST.removeFirst();
	}

	public synchronized boolean contains(Object o) {
		return LIST.contains(o);
	}

	public synchronized boolean remove(Object o) {
		return LIST.remove(o);
	}

	public synchronized int size() {
		return LIST.size();
	}

	public synchronized boolean isFull() {
		return CAPACITY >= 0 && LIST.size() >= CAPACITY;
	}

	/**
	 * 용량만 바꾼다. 이미 들어있는 것은 그대로 두고, 넘치는 동안 push 가 false 가 된다.
	 */
	public synchronized void reSize(int capacity) {
		CAPACITY = capacity;
	}
}
