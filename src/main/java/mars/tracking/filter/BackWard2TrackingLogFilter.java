/*
 * Defines a filter type whose constructor and synchronized convert method both throw
 * java.lang.Error on every call, so no instance is ever made and no object is converted. Error is
 * not a subclass of Exception, so a caller's catch (Exception) around either call does not stop
 * it.
 */
package mars.tracking.filter;

import pluto.util.eMsStringTokenizer;

/**
 * 컴파일되지 않은 참조(TrackingLogFilter 등)로 인해 생성과 변환이 항상 실패한다.
 */
public class BackWard2TrackingLogFilter {

	protected eMsStringTokenizer POST_ID_TOKENIZER;

	/**
	 * Any subclass constructor chains here, so subclasses fail the same way when created.
	 */
	public BackWard2TrackingLogFilter() {
		throw new Error("Unresolved compilation problems: \n\tTrackingLogFilter cannot be resolved to a type\n\tLOG_MAIL_ID cannot be resolved to a variable\n\tLOG_LIST_TABLE cannot be resolved to a variable\n\tLOG_SEND_TYPE cannot be resolved to a variable\n\tLOG_SEND_TYPE cannot be resolved to a variable\n\tLOG_SEND_TYPE cannot be resolved to a variable\n\tLOG_TR_CLOSE cannot be resolved to a variable\n\tLOG_TR_KIND cannot be resolved to a variable\n\tLOG_TR_KIND cannot be resolved to a variable\n\tLOG_TR_KIND cannot be resolved to a variable\n\tTrackingLogFilter cannot be resolved to a type\n");
	}

	/**
	 * Declared to throw Exception, but the Error raised here is unchecked and passes through any
	 * catch of Exception.
	 */
	public synchronized Object convert(Object o) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tLOG_MAIL_ID cannot be resolved to a variable\n\tLOG_LIST_TABLE cannot be resolved to a variable\n\tLOG_SEND_TYPE cannot be resolved to a variable\n\tLOG_SEND_TYPE cannot be resolved to a variable\n\tLOG_SEND_TYPE cannot be resolved to a variable\n\tLOG_TR_CLOSE cannot be resolved to a variable\n\tLOG_TR_KIND cannot be resolved to a variable\n\tLOG_TR_KIND cannot be resolved to a variable\n\tLOG_TR_KIND cannot be resolved to a variable\n\tTrackingLogFilter cannot be resolved to a type\n");
	}
}
