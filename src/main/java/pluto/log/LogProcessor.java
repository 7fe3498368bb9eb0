package pluto.log;

/**
 * 로그 파일 처리기 (marker). The log-file processor of the analysis tasks
 * (moon.logprocess.module.LogProcessor) plays this role; parsers receive it through
 * LogParser.setExternalLogProcessor.
 */
public interface LogProcessor {
}
