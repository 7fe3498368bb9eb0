package pluto.mail.mx;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * DNS 응답 메세지(wire format)를 읽는 스트림. 숫자는 모두 부호 없는 값으로 읽는다.
 * 데이터가 모자라면 EOFException 을 던진다.
 */
public class DNSInputStream extends ByteArrayInputStream {

	/** 메세지 시작 위치. 이름 압축 포인터는 여기서부터의 offset 이다. */
	private final int base;

	public DNSInputStream(byte[] buf, int off, int len) {
		super(buf, off, len);
		base = off;
	}

	public int readByte() throws IOException {
		int b = read();
		if (b < 0) throw new EOFException("DNS message ends at " + getPosition());
		return b;
	}

	public int readShort() throws IOException {
		return (readByte() << 8) | readByte();
	}

	public long readInt() throws IOException {
		return ((long)readShort() << 16) | readShort();
	}

	/**
	 * 길이가 앞에 붙은 문자열(character-string)을 읽는다.
	 */
	public String readString() throws IOException {
		int len = readByte();
		byte[] data = new byte[len];
		if (read(data, 0, len) != len) throw new EOFException("DNS string ends at " + getPosition());
		return new String(data, "latin1");
	}

	/**
	 * 도메인 이름을 읽어 라벨을 '.' 으로 이어 반환한다(끝의 '.' 없음). 압축 포인터를 따라가며, 포인터는
	 * 자신보다 앞쪽만 가리킬 수 있다.
	 */
	public String readDomainName() throws IOException {
		StringBuilder name = new StringBuilder(64);
		int resume = -1;
		int limit = getPosition();
		while (true) {
			int len = readByte();
			if (len == 0) break;
			if ((len & 0xC0) == 0xC0) {
				int pointer = ((len & 0x3F) << 8) | readByte();
				if (pointer >= limit) throw new IOException("invalid DNS name pointer:" + pointer);
				if (resume < 0) resume = pos;
				limit = pointer;
				pos = base + pointer;
				continue;
			}
			if (name.length() > 0) name.append('.');
			for (int i = 0; i < len; i++) name.append((char)readByte());
		}
		if (resume >= 0) pos = resume;
		return name.toString();
	}

	public int getPosition() {
		return pos - base;
	}

	public void plusPosition(int n) {
		pos += n;
	}
}
