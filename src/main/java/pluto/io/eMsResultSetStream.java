package pluto.io;

/**
 * 결과셋을 파일로 옮기는 스트림(eMsResultSetInputStream/OutputStream)의 표시 인터페이스
 */
public interface eMsResultSetStream {
}
