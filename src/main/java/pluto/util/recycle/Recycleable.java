package pluto.util.recycle;

/**
 * ObjectPool(RecycleBin) 에 돌아가는 재사용 객체
 */
public interface Recycleable {

	public String getName();

	/** 풀에 더 이상 둘 수 없을 때 불린다 */
	public void setEnd();
}
