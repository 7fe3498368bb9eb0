package pluto.log;

import java.io.File;

import org.w3c.dom.Element;

import pluto.util.StringConvertUtil;
import pluto.util.xml.XMLUtil;

/**
 * 로그 채널. Activator 의 LOGCHANNEL 섹션의 CHANNEL 엘리먼트 하나가 채널 하나가 된다.
 * <pre>
 * &lt;CHANNEL ID="SMTP_LOG" class="pluto.common.log.TimeStampLogChannel"&gt; ... &lt;/CHANNEL&gt;
 * </pre>
 * The class attribute names the LogChannel subclass; without it TimeStampLogChannel is used.
 */
public abstract class LogChannel {

	public static final String DEFAULT_CHANNEL_CLASS = "pluto.common.log.TimeStampLogChannel";

	/**
	 * Builds the channel the CHANNEL element names and hands it the element as its rule. The
	 * DIRECTORY of the channel is created when missing.
	 */
	public static LogChannel getInstance(Element CHANNEL) throws Exception {
		String class_name = CHANNEL.getAttribute("class");
		if (class_name == null || class_name.trim().length() == 0) {
			class_name = DEFAULT_CHANNEL_CLASS;
		}
		String dir = XMLUtil.getSubElementAttribute(CHANNEL, "DIRECTORY", "value");
		if (dir != null && dir.length() > 0) {
			new File(dir).mkdirs();
		}
		LogChannel channel = (LogChannel) Class.forName(class_name.trim()).newInstance();
		channel.setRule(CHANNEL);
		return channel;
	}

	protected abstract void setRule(Object info) throws Exception;

	public abstract void write(String obj) throws Exception;

	/**
	 * Writes the stack trace text of the Throwable as one entry.
	 */
	public void write(Throwable thw) throws Exception {
		write(StringConvertUtil.exToString(thw));
	}
}
