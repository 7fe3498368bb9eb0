package pluto.nio;

import java.io.IOException;

/**
 * 한 줄이 허용 크기를 넘었다.
 */
public class LimitSizeExceedException extends IOException {

	public LimitSizeExceedException(String msg) {
		super(msg);
	}
}
