package pluto.io;

/**
 * 재사용하는 바이트 배열과 그 안의 유효 길이 (StreamFileReader.readLineByte 가 한 줄을 담는다)
 */
public class eMsByteArray {

	public byte[] BUFFER = new byte[512];
	public int SIZE = 0;

	/** 길이가 size 이상이 되게 늘린다 (내용은 보존하지 않는다) */
	public void ensureSize(int size) {
		if (BUFFER.length < size) BUFFER = new byte[size];
	}

	public String toString(String charset) throws java.io.UnsupportedEncodingException {
		return new String(BUFFER, 0, SIZE, charset);
	}
}
