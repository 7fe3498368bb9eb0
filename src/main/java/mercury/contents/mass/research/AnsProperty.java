package mercury.contents.mass.research;

import java.util.Vector;

/**
 * 설문 폼의 문항 하나: 이름, 종류(1 TEXT, 2 TEXTAREA, 3 CHECKBOX, 4 RADIO, 5 SELECT), 보기 값들.
 */
public class AnsProperty {

	private final String NAME;
	private final short TYPE;
	private final Vector VALUE = new Vector();

	public AnsProperty(String name, short type) {
		NAME = name;
		TYPE = type;
	}

	public String getNAME() {
		return NAME;
	}

	public short getTYPE() {
		return TYPE;
	}

	public Vector getVALUE() {
		return VALUE;
	}
}
