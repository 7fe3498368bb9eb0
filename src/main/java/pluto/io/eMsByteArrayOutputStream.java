package pluto.io;

import java.io.ByteArrayOutputStream;

import pluto.util.FIFOBuffer;

/**
 * 내부 버퍼를 직접 꺼낼 수 있는 ByteArrayOutputStream. getInstance 로 풀에서 꺼내고 recycleInstance 로
 * 돌려준다 (꺼낼 때 비워져 있고 버퍼는 1024 바이트 이상이다).
 */
public class eMsByteArrayOutputStream extends ByteArrayOutputStream {

	private final static int MAX_CONTAIN_SIZE = 10;
	private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);

	public static eMsByteArrayOutputStream getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if (returnValue == null) return new eMsByteArrayOutputStream(1024);
		eMsByteArrayOutputStream out = (eMsByteArrayOutputStream) returnValue;
		out.reset();
		out.ensureSize(1024);
		return out;
	}

	public static void recycleInstance(eMsByteArrayOutputStream tmp) {
		if (tmp == null) return;
		tmp.reset();
		INNER_CONTAINER.push(tmp);
	}

	public eMsByteArrayOutputStream(int size) {
		super(size);
	}

	/** 내부 버퍼 그대로 (유효 길이는 size()) */
	public synchronized byte[] getRawByteArray() {
		return buf;
	}

	/** 내부 버퍼를 size 바이트 이상으로 늘린다 (내용 보존) */
	public synchronized void ensureSize(int size) {
		if (buf.length < size) buf = java.util.Arrays.copyOf(buf, size);
	}

	/** 내용을 target 에 복사하고 길이를 돌려준다 */
	public synchronized int toByteArray(eMsByteArray target) {
		target.ensureSize(count);
		System.arraycopy(buf, 0, target.BUFFER, 0, count);
		target.SIZE = count;
		return count;
	}
}
