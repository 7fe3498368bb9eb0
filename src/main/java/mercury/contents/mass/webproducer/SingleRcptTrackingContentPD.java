/*
 * Prepares the body of a one-to-one mass mailing. initProperty builds a per-mailing tracking URL
 * prefix from SCHEDULE_INFO. execute_ContentProcess cleans the mapping placeholders, rewrites any
 * research and web-poll forms, and then, for HTML only, runs execute_ContentTrackingParsing. That
 * step can wrap http links in click-tracking URLs and replace this POST_ID's stored link rows. It
 * can also add duration and open tracking tags.
 */
package mercury.contents.mass.webproducer;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.producer.CommonContentPD;
import mercury.contents.common.util.LinkContent;
import mercury.contents.common.util.MappingImgStripper;
import mercury.contents.common.util.TrackingInfoConvertor;
import mercury.contents.mass.research.ResearchModifier;
import mercury.contents.mass.webpoll.WebPollModifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsPreparedStatement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringUtil;

/**
 * 대량 일대일 발송 컨텐츠 생성자: 리서치(${map_re}), 웹폴(${map_link}) 폼을 바꾸고, 링크를 클릭 추적 URL 로 바꿔
 * 링크 정보를 저장하고, 열람 추적 이미지를 넣는다. 추적 URL 의 ${enc_mid}, ${enc_s_type} 은 수신자마다 채워진다.
 */
public class SingleRcptTrackingContentPD extends CommonContentPD {

	private static final Logger log = LoggerFactory.getLogger(SingleRcptTrackingContentPD.class);

	protected static String TRACKING_URL = null;
	protected static String QUERY_INSERT_LINK_INFO = null;
	protected static String QUERY_DELETE_LINK_INFO = null;

	static {
		// Runs once at class load, so tracking.url must be set. The query string starts with two
		// per-recipient placeholders, and the list, mail, server and close values are added later
		// per mailing.
		TRACKING_URL = eMsSystem.getProperty("tracking.url").concat("?${enc_mid}&${enc_s_type}&");
		QUERY_INSERT_LINK_INFO = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_INSERT_LINK_INFO");
		QUERY_DELETE_LINK_INFO = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_DELETE_LINK_INFO");
	}

	/**
	 * Shared prefix for every click, duration and open URL of this mailing. It ends with "&" so a
	 * KIND value can be appended directly.
	 */
	protected String instance_TRACKING_URL = null;

	@Override
	protected void initProperty(Properties prop) throws Exception {
		super.initProperty(prop);
		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
		setName(POST_ID + "_SingleRcptTrackingContentPD");
		WORK_FILE_ID = POST_ID + "_o_real";

		// TMP_BUFFER is cleared before reuse because the same buffer is later used again for each
		// link.
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(TRACKING_URL);
		TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_SERVER_ID(SCHEDULE_INFO.getProperty("SERVER_ID")));
		TMP_BUFFER.append("&");
		// If the schedule has no CLOSE_DATE, the close value is Cal.getAddDayDate(7).
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE", Cal.getAddDayDate(7))));
		TMP_BUFFER.append("&");
		instance_TRACKING_URL = TMP_BUFFER.toString();

		instance_ATTACH_CONTENT_SELECT_QUERY = StringUtil.ConvertString(
				SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_ATTACH_CONTENT"), SCHEDULE_INFO, "${", "}");
	}

	@Override
	protected String getMappingHeader() throws Exception {
		// The default is a single space, not an empty string.
		return SCHEDULE_INFO.getProperty("MAPPINGHEADER", " ");
	}

	@Override
	protected String execute_ContentProcess(String content) throws Exception {
		// Tags an editor put inside ${..} are stripped first, so the form modifiers and later
		// mapping see intact placeholders.
		String result = MappingImgStripper.process(content);

		ResearchModifier research = new ResearchModifier(SCHEDULE_INFO);
		if (research.process(result, 0)) result = research.getModify();
		WebPollModifier webPoll = new WebPollModifier(SCHEDULE_INFO);
		// The web-poll numbering starts after the research entries by passing research.size(), so
		// the two form kinds get distinct indexes.
		if (webPoll.process(result, research.size())) result = webPoll.getModify();

		// Any CONTENT_TYPE other than H, for example a text body, skips all tracking.
		if (!SCHEDULE_INFO.getProperty("CONTENT_TYPE", "H").equalsIgnoreCase("H")) return result;
		return execute_ContentTrackingParsing(result);
	}

	/**
	 * CLICK_YN=Y: http 링크를 클릭 추적 URL 로 바꾸고 링크 정보를 다시 저장한다.
	 * DUR_YN=Y: &lt;/body 앞에 열람 시간 추적 iframe 을 넣는다.
	 * OPEN_YN=Y: &lt;/body 앞에 열람 추적 이미지를 넣는다.
	 */
	protected String execute_ContentTrackingParsing(String source) throws Exception {
		// This buffer rebuilds the body link by link. It is used only when click tracking is on.
		StringBuffer result = new StringBuffer(source.length() + 1024);
		if (SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y")) {
			LinkParser links = new LinkParser();
			links.parse(source);
			for (Iterator iter = links.iterator(); iter.hasNext();) {
				Object element = iter.next();
				// The "http" prefix also matches https. Every other element, such as plain text or
				// mailto links, is copied unchanged below.
				if (element instanceof LinkContent && ((LinkContent) element).getUrl().startsWith("http")) {
					LinkContent link = (LinkContent) element;
					TMP_BUFFER.setLength(0);
					TMP_BUFFER.append(instance_TRACKING_URL);
					TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("C"));
					TMP_BUFFER.append("&");
					TMP_BUFFER.append(TrackingInfoConvertor.enc_CID(link.getID()));
					// The original URL is appended raw after "URL=", so the tracking URL ends in
					// that address.
					TMP_BUFFER.append("&URL=");
					TMP_BUFFER.append(link.getUrl());
					result.append(link.getLinkConvert(TMP_BUFFER.toString()));
				} else {
					result.append(element.toString());
					// Removing untracked elements leaves only tracked LinkContent objects in
					// links, and StroreTrackingInfoToDB casts each one.
					iter.remove();
				}
			}
			// The delete comes before the insert, so rerunning a POST_ID replaces its link rows
			// instead of adding duplicates.
			if (SCHEDULE_INFO.getProperty("CONTENT_INFO_UPDATE_FLAG", "Y").equals("Y")) {
				deleteTrackingInfo();
				StroreTrackingInfoToDB(links);
			}
			source = result.toString();
		}
		if (SCHEDULE_INFO.getProperty("DUR_YN", "N").equalsIgnoreCase("Y")) {
			// The duration iframe and then the open image each go before "</body". When both are
			// on, the image ends up after the iframe.
			source = insertBeforeBodyEnd(source, "\r\n<iframe src=\"" + instance_TRACKING_URL + TrackingInfoConvertor.enc_KIND("D")
					+ "\" frameborder=\"0\" width=\"1\" height=\"1\"></iframe>\r\n");
		}
		if (SCHEDULE_INFO.getProperty("OPEN_YN", "N").equalsIgnoreCase("Y")) {
			source = insertBeforeBodyEnd(source, "<img src=\"" + instance_TRACKING_URL + TrackingInfoConvertor.enc_KIND("O") + "\" width=1 height=1>");
		}
		return source;
	}

	/** tag 를 &lt;/body 앞에, 없으면 끝에 넣는다. */
	protected String insertBeforeBodyEnd(String source, String tag) {
		int idx = source.toLowerCase().indexOf("</body");
		// A match at index 0 is not used, so the tag is then appended at the end. The search is
		// case-insensitive because it runs on a lowercased copy.
		return idx > 0 ? source.substring(0, idx) + tag + source.substring(idx) : source + tag;
	}

	/** 이 POST_ID 의 링크 정보를 지운다. */
	protected void deleteTrackingInfo() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("POST_ID", POST_ID);
		// The only bind value is POST_ID, taken from a fresh Properties.
		eMsPreparedStatement ps = new eMsPreparedStatement(QUERY_DELETE_LINK_INFO, "${", "}");
		try {
			ps.connectTo(EMS_CONNECTION);
			ps.executeUpdate(prop);
		} finally {
			ps.close();
		}
	}

	/** 링크(LinkContent)마다 클릭 아이디, 링크 글(LINK_LENGTH_LIMIT 까지), URL 을 저장한다. */
	protected void StroreTrackingInfoToDB(List links) throws Exception {
		Properties prop = new Properties();
		// A copy of the schedule is used so the insert query can also bind schedule values. The
		// three link keys are overwritten on each pass.
		prop.putAll(SCHEDULE_INFO);
		eMsPreparedStatement ps = new eMsPreparedStatement(QUERY_INSERT_LINK_INFO, "${", "}");
		try {
			ps.connectTo(EMS_CONNECTION);
			for (Iterator iter = links.iterator(); iter.hasNext();) {
				LinkContent link = (LinkContent) iter.next();
				String desc = link.getContent();
				// The link text is cut to LINK_LENGTH_LIMIT characters. For example, 150
				// characters with a limit of 100 keeps the first 100.
				if (desc.length() > eMsLocale.LINK_LENGTH_LIMIT) desc = desc.substring(0, eMsLocale.LINK_LENGTH_LIMIT);
				prop.setProperty("CLICK_ID", link.getID());
				prop.setProperty("CLICK_DESC", desc);
				prop.setProperty("LINK_URL", link.getUrl());
				// One prepared statement is reused for every link and is closed in finally even if
				// an insert fails.
				ps.executeUpdate(prop);
			}
		} finally {
			ps.close();
		}
		if (log.isDebugEnabled()) log.debug(getName() + " links stored " + links.size());
	}
}
