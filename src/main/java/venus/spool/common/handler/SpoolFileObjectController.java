/*
 * Base for objects that write and read list work files. A subclass does its work in inner_process,
 * and process always runs releaseResource afterwards, even when inner_process throws. At most one
 * writer and one reader are open at a time, because opening either one closes the previous one
 * first. The long mapping spooler is closed during the same release.
 */
package venus.spool.common.handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.lang.eMsLocale;

/**
 * 리스트 작업 파일을 쓰고 읽는 객체의 바탕. process() 는 inner_process() 를 부르고 끝나면 자원을 놓는다.
 */
public abstract class SpoolFileObjectController extends Name {

	private static final Logger log = LoggerFactory.getLogger(SpoolFileObjectController.class);

	protected BufferedWriter BUFFERED_WRITER = null;
	protected BufferedReader BUFFERED_READER = null;
	protected LongMappingSpooler __INNER_LONG_MAPPING_SPOOLER__ = null;

	/**
	 * Remembers the file the current writer opened so that deleteWriter can remove it.
	 */
	private String WRITER_FILE_NAME = null;

	public void process(Properties prop) throws Exception {
		try {
			inner_process(prop);
		} finally {
			releaseResource();
		}
	}

	protected abstract void inner_process(Properties prop) throws Exception;

	/** 이전 writer 를 닫고 새 파일을 쓴다. */
	protected void openWriter(String fileName) throws Exception {
		// Closes any earlier writer first so its stream is flushed and not left open.
		closeWriter();
		BUFFERED_WRITER = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), eMsLocale.FILE_SYSTEM_OUT_CHAR_SET));
		WRITER_FILE_NAME = fileName;
	}

	protected void openReader(String fileName) throws Exception {
		closeReader();
		BUFFERED_READER = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	}

	protected void closeWriter() {
		if (BUFFERED_WRITER != null) {
			// Flush and close are tried separately, so a failing flush still lets close run.
			try { BUFFERED_WRITER.flush(); } catch (Exception ignore) {}
			try { BUFFERED_WRITER.close(); } catch (Exception ignore) {}
			BUFFERED_WRITER = null;
		}
	}

	protected void closeReader() {
		if (BUFFERED_READER != null) {
			try { BUFFERED_READER.close(); } catch (Exception ignore) {}
			BUFFERED_READER = null;
		}
	}

	/** writer 를 닫고 그 파일을 지운다. */
	protected void deleteWriter() {
		closeWriter();
		// A failed delete is only logged, and the name is cleared either way.
		if (WRITER_FILE_NAME != null && !new File(WRITER_FILE_NAME).delete())
			log.error("DELETE FAIL " + WRITER_FILE_NAME);
		WRITER_FILE_NAME = null;
	}

	protected void releaseResource() {
		closeWriter();
		closeReader();
		if (__INNER_LONG_MAPPING_SPOOLER__ != null) {
			__INNER_LONG_MAPPING_SPOOLER__.close();
			// Nulling the field makes a second release skip the spooler.
			__INNER_LONG_MAPPING_SPOOLER__ = null;
		}
	}

	/** 하위 클래스가 가진 자원을 놓는다 (releaseResource 에서 부른다). */
	public void destroy() {
	}
}
