/*
 * Decodes quoted-printable text on its way to the wrapped stream. Each array write scans the
 * bytes: it drops soft line breaks and trailing spaces before CR or LF, turns "=XY" into one byte,
 * and copies everything else.
 */
package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pluto.util.ASCiiUtil;

public class QPDecodeOutputStream extends FilterOutputStream {
	protected byte[] ba    = new byte[2];
	protected int    spaces;
	
	public QPDecodeOutputStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void write(int b) throws IOException {
		throw new RuntimeException("NOT IMPLEMENTS...");
	}
	
	@Override
	public void write(byte[] buf, int cur_pnt, int end_pnt) throws IOException {
		byte b = 0;
		byte p = 0;
		byte pp = 0;
		
		while (true) {
			// Pending spaces are written before the next byte, which keeps their order. For "a
			// b", the first space is written, spaces holds 2, and those two are written before
			// 'b'.
			if (spaces > 0) {
				spaces--;
				super.write(0x020);
				continue;
			}
			
			if (cur_pnt >= end_pnt) break;
			
			b = buf[cur_pnt++];
			
			if (b == 0x020) {
				while(cur_pnt < end_pnt && (b=buf[cur_pnt++]) == 0x020) {
					spaces++;
				}
				
				// trailing spaces before a line break are dropped
				if (b == 0x0d || b == 0x0a || b == -1) {
					spaces = 0;
				} else if (b != 0x020) {
					// The byte that ended the run is put back into the caller's array so the next
					// iteration handles it.
					buf[--cur_pnt] = b;
					b = 0x020;
				}
				
				super.write(b);
				continue;
			} else if (b == 0x03d) {
				p = cur_pnt < end_pnt ? buf[cur_pnt++] : -1;
				
				// soft line break
				if (p == 0x0a) continue;
				
				if (p == 0x0d) {
					pp = cur_pnt < end_pnt ? buf[cur_pnt++] : 0x0a;
					if (pp != 0x0a) cur_pnt--;
					continue;
				} else if (p == -1 || cur_pnt >= end_pnt) {
					// If the input ends inside an escape, the call stops, and the '=' and anything
					// after it are neither written nor kept for the next call.
					break;
				}
				
				ba[0] = p;
				ba[1] = buf[cur_pnt++];
				
				try {
					// The two bytes are parsed with radix 16, so "=3D" writes byte 0x3D.
					super.write(ASCiiUtil.parseInt(ba, 0, 2, 16));
					continue;
				} catch (NumberFormatException ignore) {
					// Stepping back two makes the '=' fall through to be written literally, and
					// its two bytes are read again as ordinary input.
					cur_pnt -= 2;
				}
			}
			
			super.write(b);
		}
	}
}
