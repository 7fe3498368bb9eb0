package jupiter.mass.log.updator;

/**
 * 배치로 넣을 원본 데이터를 한 건씩 넘겨주는 반복자 (AddBatchIteratorFactory).
 */
public interface AddBatchIterator<T> {

	boolean next() throws Exception;

	T getIterator();

	void close();

	/** 현재 건을 data(Properties) 에 담는다. */
	void putData(Object data) throws Exception;
}
