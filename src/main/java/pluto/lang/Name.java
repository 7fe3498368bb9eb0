package pluto.lang;

/**
 * 이름을 가지는 객체의 기반 클래스 (Task, Pool, Connection, Actor 등)
 */
public class Name {

	private String NAME = null;

	public Name() {
	}

	public String getName() {
		return NAME;
	}

	public void setName(String name) {
		NAME = name;
	}
}
