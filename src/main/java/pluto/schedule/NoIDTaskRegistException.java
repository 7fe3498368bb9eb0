package pluto.schedule;

/**
 * ID 가 없는 태스크는 등록할 수 없다.
 */
public class NoIDTaskRegistException extends Exception {

	public NoIDTaskRegistException() {
		super("Task has no ID");
	}
}
