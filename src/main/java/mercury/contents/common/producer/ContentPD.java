package mercury.contents.common.producer;

import java.io.File;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;

import pluto.config.eMsSystem;
import pluto.lang.Name;

/**
 * 발송 컨텐츠 생성자. process() 는 자원 준비(initResource), 스케줄 정보 설정(initProperty), 컨텐츠 생성(process_main)을
 * 차례로 하고 끝나면 자원을 놓는다(exec_close). 만든 결과는 getContentInfo() 로 얻는다.
 */
public abstract class ContentPD extends Name {

	/** 상대 경로 CONTENT 앞에 붙는 URL (content.base.url) */
	protected static String CONTENTS_BASE_URL = eMsSystem.getProperty("content.base.url", "");
	/** 처리된 컨텐츠를 저장할 디렉토리 (content.store.directory) */
	protected static String CONTENTS_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");

	static {
		if (CONTENTS_STORE_DIRECTORY != null) new File(CONTENTS_STORE_DIRECTORY).mkdirs();
	}

	protected StringBuffer TMP_BUFFER = null;

	public void process(Properties info) throws Exception {
		try {
			initResource();
			initProperty(info);
		} catch (Exception e) {
			initError(e);
			exec_close();
			throw e;
		}
		try {
			process_main();
		} catch (Exception e) {
			mainError(e);
			throw e;
		} finally {
			exec_close();
		}
	}

	public abstract ContentInfo getContentInfo();

	protected abstract void initProperty(Properties info) throws Exception;

	protected abstract void initResource() throws Exception;

	protected abstract void initError(Throwable thw);

	protected abstract void mainError(Throwable thw);

	protected abstract void process_main() throws Exception;

	protected abstract void exec_close();
}
