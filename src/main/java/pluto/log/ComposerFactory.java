package pluto.log;

/**
 * Composer 를 만드는 팩토리. Composer.init 의 composer.factory.class 로 지정한다.
 */
public interface ComposerFactory {

	public Composer getComposerInstance();
}
