package pluto.common.log;

import pluto.log.Composer;
import pluto.log.ComposerFactory;

/**
 * 기본 Composer 팩토리: 호출마다 새 DefaultComposer (발송 결과 로그 라인) 를 만든다.
 */
public class DefaultComposerFactory implements ComposerFactory {

	public DefaultComposerFactory() {
	}

	public Composer getComposerInstance() {
		return new DefaultComposer();
	}
}
