package venus.spool.common.handler;

import java.io.File;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;

/**
 * 리스트 테이블 MAPPING 컬럼에 넣기에 긴 매핑 값을 파일(temp.working.dir 아래)에 덧붙여 두고,
 * 그 자리를 가리키는 참조 "isam://시작,끝@파일경로" 를 돌려준다. LongMappingSpoolReader 가 [시작,끝) 바이트를 읽는다.
 */
public class LongMappingSpooler {

	private static final Logger log = LoggerFactory.getLogger(LongMappingSpooler.class);

	private RandomAccessFile OUT = null;
	private String PATH = null;

	public LongMappingSpooler(String fileName) throws Exception {
		File dir = new File(eMsSystem.getProperty("temp.working.dir", System.getProperty("java.io.tmpdir")));
		dir.mkdirs();
		PATH = new File(dir, fileName).getAbsolutePath().replace('\\', '/');
		OUT = new RandomAccessFile(PATH, "rw");
		if (log.isDebugEnabled()) log.debug("LONG MAPPING FILE " + PATH);
	}

	/**
	 * 매핑 한 줄을 파일 끝에 쓰고 그 참조를 돌려준다.
	 */
	public synchronized String put(String mappingLine) throws Exception {
		long start = OUT.length();
		OUT.seek(start);
		OUT.write(mappingLine.getBytes(eMsLocale.FILE_SYSTEM_OUT_CHAR_SET));
		return new StringBuilder("isam://").append(start).append(",").append(OUT.getFilePointer()).append("@").append(PATH).toString();
	}

	public synchronized void close() {
		try {
			OUT.close();
		} catch (Exception ignore) {
		}
	}
}
