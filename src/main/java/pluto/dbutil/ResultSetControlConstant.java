package pluto.dbutil;

/**
 * 파일 리더 라이터 상수
 *
 */
public interface ResultSetControlConstant {
    /**
     * 파일 종료
     */
    public static final int EOF = -1;

    /**
     * 기록 종료
     */
    public static final int TYPE_END = '0';

    /**
     * 헤더 스테이트
     */
    public static final int TYPE_HEADER = '1';

    /**
     * Body 스테이트
     */
    public static final int TYPE_BODY = '2';

    /**
     * 줄바꿈 단위
     */
    public static final byte[] LINE_DELIM = { '\r', '\n' };

    /**
     * 줄바꿈 사이즈
     */
    public static final int LINE_DELIM_LENGTH = LINE_DELIM.length;

    /**
     * 컬럼 구분자
     */
    public static final byte[] COL_DELIM = { '^' };

    /**
     * 컬럼 구분자 크기
     */
    public static final int COL_DELIM_LENGTH = COL_DELIM.length;
}
