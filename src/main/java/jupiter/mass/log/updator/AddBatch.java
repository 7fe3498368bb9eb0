package jupiter.mass.log.updator;

/**
 * 한 묶음의 데이터를 배치 insert 하는 작업 (DefaultAddBatch).
 */
public interface AddBatch<T> {

	void execute(T info) throws Exception;
}
