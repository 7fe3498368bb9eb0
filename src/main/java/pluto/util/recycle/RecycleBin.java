package pluto.util.recycle;

/**
 * Recycleable 을 돌려받는 풀
 */
public interface RecycleBin {

	public void recycle(Recycleable src);

	public void destroy(Recycleable src);

	public void log(String log);
}
