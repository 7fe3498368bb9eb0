package pluto.util.recycle;

/**
 * 일감 버퍼 (BufferedObjectPool). 작업자(Bufferable)가 꺼내 간다.
 */
public interface BufferBin {

	/** 일감이 올 때까지 기다린다 */
	public Object popup();

	/** 없으면 바로 null */
	public Object popupNoWait();

	public String getName();

	public int getBufferSize();

	public void destroy(Bufferable src);

	public void log(String log);
}
