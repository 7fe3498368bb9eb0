package pluto.nio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * byte단위의 문자열 스트림을 라인단위로 읽어서 특정 소스버퍼에
 * 추가하기 위한 처리를 수행한다. 읽는 크기를 체크하여 오버플로 되는 경우
 * 예외를 발생시키도록 기능이 첨가됨
 */
public class ByteLineReader {
	
	/**
	 * Mark states: UNMARKED means no mark was set; INVALIDATED means the reader moved past the
	 * read-ahead limit. fill() treats both the same through its `<= UNMARKED` test.
	 */
	private static final int INVALIDATED = -2;
	private static final int UNMARKED = -1;

	private static final byte CR = (byte)'\r';
	private static final byte LF = (byte)'\n';

	private java.io.InputStream in;		//입력 스트림

	private byte[] cb;

	private int nChars;		//버퍼상의 존재하는 유효 요소

	private int nextChar;	//버퍼상의 읽어야할 다음 요소

	private int markedChar = UNMARKED;

	private int readAheadLimit = 0;     /* Valid only when markedChar > 0 */

	/** 
	 * If the next character is a line feed, skip it 
	 * (직전 라인이 '\r'로 끝난 경우 설정된다)
	 */
	private boolean skipLF = false;	
	
	/** 
	 * 기본 버퍼 크기
	 */
	private static int defaultByteBufferSize = 8192;

	/**
	 * 버퍼 사이즈를 조절하기 위해서, 생성자를 오버로드한다.
	 * @param in 입력스트림
	 * @param sz int byte단위의 버퍼 크기
	 */
	public ByteLineReader(java.io.InputStream in, int sz) {
		this.in = in;
		cb = new byte[sz];
		nChars = 0;
		nextChar = (0);
	}

	/**
	 * 기본 버퍼 크기로 생성한다.
	 * @param in 입력스트림 
	 */
	public ByteLineReader(java.io.InputStream in) {
		this(in, defaultByteBufferSize);
	}

	/**
	 * 입력 스트림 연결 체크
	 * 
	 * @throws IOException 입력 스트림이 연결되지 않은 경우 발생한다.
	 */
	private void ensureOpen() throws IOException {
		if (in == null)
			throw new IOException("Stream closed");
	}

	/**
	 * 스트림에서 버퍼로 데이터를 읽어 들인다.
	 * @throws IOException 입출력 오류 발생시, 입출력 관련 오류를 알린다.
	 */
	private void fill() throws IOException {
		int dst;
		// Any value at or below UNMARKED, including INVALIDATED, counts as no active mark, so new
		// data is read from index 0.
		if (markedChar <= UNMARKED) {
			// Compact buffer if no mark is active
			dst = 0;
		} else {
			// Compact buffer, keeping marked sequence
			int delta = nextChar - markedChar;
			// Once the reader is readAheadLimit or more bytes past the mark, the mark is dropped
			// instead of kept.
			if (delta >= readAheadLimit) {
				// Gap is large enough without shifting, invalidate mark
				markedChar = INVALIDATED;
				readAheadLimit = 0;
				dst = 0;
			} else {
				// The bytes from the mark up to nextChar move to the front, and the buffer grows
				// only when readAheadLimit exceeds its length. For example, markedChar 100 and
				// nextChar 150 move 50 bytes to 0..49, and the read fills from 50.
				if (readAheadLimit <= cb.length) {
					// Shuffle in the current buffer
					System.arraycopy(cb, markedChar, cb, 0, delta);
					markedChar = 0;
					dst = delta;
				} else {
					// Reallocate buffer to accommodate read-ahead limit
					byte[] ncb = new byte[readAheadLimit];
					System.arraycopy(cb, markedChar, ncb, 0, delta);
					cb = ncb;
					markedChar = 0;
					dst = delta;
				}
				nextChar = nChars = delta;
			}
		}

		int n;
		// A read of 0 is retried. At end of stream (-1), nChars and nextChar are left unchanged,
		// so callers see nextChar >= nChars as end of data.
		do {
			n = in.read(cb, dst, cb.length - dst);
		} while (n == 0);
		if (n > 0) {
			nChars = dst + n;
			nextChar = dst;
		}
	}

	/**
	 * Tells whether this stream is ready to be read.
	 *
	 * @return True if the next read is guaranteed not to block for input,
	 * false otherwise. Note that returning false does not guarantee that the
	 * next read will block.
	 *
	 * @throws     IOException  If an I/O error occurs
	 */
	public boolean ready() throws java.io.IOException {
		// This locks on the input stream, the same lock writeLineToStream uses.
		synchronized (in) {
			ensureOpen();

			/*
			* If newline needs to be skipped and the next char to be read
			* is a newline character, then just skip it right away.
			*/
			if (skipLF) {
				/* Note that in.available() > 0 means the next
				* read on the stream will not block.
				*/
				if (nextChar >= nChars && in.available() > 0) {
						fill();
				}


				// skipLF is cleared only once a byte is buffered. If nothing is available yet, the
				// flag stays set for the next read.
				if (nextChar < nChars) {
					if (cb[nextChar] == LF) {
						nextChar++;
					}
					skipLF = false;
				}
			}

			return nextChar < nChars || in.available() > 0;
		}
	}

	/**
	 *  write shaped String as byte[] into stream
	 *  
	 * @param buffer target stream
	 * @param limit limit size
	 * @throws IOException 읽기 실패한 경우 IOException통지
	 */
 	public void writeLineToStream(OutputStream buffer, int limit) throws java.io.IOException {

		// This copy of skipLF applies only to the first byte read in this call, so a CR LF pair
		// split across two calls still ends just one line.
		boolean omitLF = skipLF;
		int iAppendSize = 0;
		synchronized (in) {
			ensureOpen();
			for (; ; ) {
				if (nextChar >= nChars)
					fill();
				//empty stream reached
				if (nextChar >= nChars)	{
					// End of stream returns without writing anything, which is also what an empty
					// line produces.
					return;
				}
				/* Skip a leftover '\n', if necessary */
				boolean eol = false;
				byte c = 0;

				if (omitLF && (cb[nextChar] == LF))
					nextChar++;
				skipLF = false;
				omitLF = false;

				/**
				* append extracted line data 
				*/
				int i;
				// The line ends at the first CR or LF. The terminator is never written to the
				// output.
				for (i = nextChar; i < nChars; i++) {
					c = cb[i];
					if ((c == LF) || (c == CR)) {
						eol = true;
						break;
					}
				}

				int startChar = nextChar;
				nextChar = i;

				if (eol) {
					iAppendSize += i - startChar;
					
					// The limit counts line bytes across refills, not the terminator; 0 or less
					// disables it. It throws before writing the chunk that overflows, so earlier
					// chunks are already written. For example, with limit 10, 6 bytes written and
					// 5 more found, 11 > 10 throws with only 6 written.
					if(limit>0 && iAppendSize>limit) throw new LimitSizeExceedException("LINE LIMIT OVERFLOW:"+String.valueOf(iAppendSize)+" LIMIT:"+limit);   

					buffer.write(cb, startChar, i - startChar);
					nextChar++;
					// After a CR, a following LF, even one in the next fill, is skipped at the
					// start of the next line.
					if (c == CR) {
						skipLF = true;
					}
					return;
				}

				// No terminator is in the buffer yet, so this part is written. nextChar now equals
				// nChars, which forces a refill on the next pass.
				iAppendSize += i - startChar;
				
				if(limit>0 && iAppendSize>limit) throw new LimitSizeExceedException("LINE LIMIT OVERFLOW:"+String.valueOf(iAppendSize)+" LIMIT:"+limit);   

				buffer.write(cb, startChar, i - startChar);
			}
		}

	}

	/**
	 * Closes the stream and releases any system resources associated with
	 * it. Errors on close are ignored.
	 */
	public void close() {

		// Errors from close are swallowed, and `in` is cleared even when close throws.
		try {
			in.close();
		} catch (Throwable e) {
		}

		in = null;

	}

}
