package venus.spool.common.popper;

/**
 * 스풀 파일들을 차례로 한 줄씩 읽어 준다. 파일 하나가 끝나면 다음 파일로 넘어간다.
 */
public class StandardPopper extends Popper {

	public StandardPopper() {
		super();
	}

	/**
	 * 다음 스풀 줄, 모든 파일을 다 읽었으면 null.
	 */
	@Override
	public synchronized Object next() throws Exception {
		while (innerReader != null) {
			String line = innerReader.readLine();
			if (line != null) {
				return line;
			}
			if (!check_next()) {
				close();
			}
		}
		return null;
	}

	/** 읽을 스풀이 남아 있는지 */
	@Override
	public boolean check() {
		return innerReader != null;
	}
}
