package pluto.util.recycle;

/**
 * BufferBin 에서 일감을 꺼내 처리하는 작업자
 */
public interface Bufferable {

	public String getName();

	public void setBufferBin(BufferBin bin);

	/** 작업을 시작한다 */
	public void execute();

	/** 작업을 끝내라고 알린다 */
	public void setEnd();

	public void clean();

	public void destroy();
}
