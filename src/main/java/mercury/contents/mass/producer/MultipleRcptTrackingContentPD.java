/*
 * Builds the fixed tracking URL for a bulk send and rewrites HTML content so clicks, opens and DUR
 * can be tracked. initProperty runs first and stores the URL prefix in instance_TRACKING_URL,
 * which execute_ContentTrackingParsing then reuses for every link and beacon. TMP_BUFFER is shared
 * scratch space, so each use clears it first. With click tracking on, the parsed links can also
 * replace the stored tracking rows.
 */
package mercury.contents.mass.producer;

import java.util.Iterator;
import java.util.Properties;

import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.util.LinkContent;
import mercury.contents.mass.webproducer.SingleRcptTrackingContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.util.convert.TrackingInfoConvertor;

public class MultipleRcptTrackingContentPD extends SingleRcptTrackingContentPD {
	private static final Logger log = LoggerFactory.getLogger(MultipleRcptTrackingContentPD.class);
	protected static String BULK_TRACKING_URL = null;
	static {
		// The "?" is added once here, so every URL built below starts its query string directly
		// with encoded parameters.
		BULK_TRACKING_URL = eMsSystem.getProperty("tracking.url").concat("?");
	}
	
	protected void initProperty(Properties prop) throws Exception {
		super.initProperty(prop);
		// 발송 아이디 설정
		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
		setName(POST_ID + "_MulitpleRcptTrackingContentPD");
		WORK_FILE_ID = POST_ID + "_b_real";

		// 고정 추적 트래킹 url 생성
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append(BULK_TRACKING_URL);
		TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE")));
		TMP_BUFFER.append("&");
		TMP_BUFFER.append(TrackingInfoConvertor.enc_SEND_TYPE("BULK"));
		TMP_BUFFER.append("&");
		// The prefix keeps a trailing "&", so later code appends the next parameter without adding
		// its own separator.
		instance_TRACKING_URL = TMP_BUFFER.toString();
	}
	protected String execute_ContentTrackingParsing(String source) throws Exception{
		Object __TMP_CONTENT__ = null;
		LinkContent __LINK_CONTENT__ = null;
		int __LINK_INDEX__ = 0;
		StringBuffer __RESULT_CONTENT_BUFFER__ = new StringBuffer(source.length() + 1024);
		// The flag defaults to "Y" and is compared case-sensitively, unlike the *_YN flags, which
		// ignore case.
		boolean TRACKING_INFO_PROCESS = SCHEDULE_INFO.getProperty("CONTENT_INFO_UPDATE_FLAG", "Y").equals("Y") ? true : false;
		// 클릭추적 처리
		if(SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y")){
			log.debug("Start Link Parsing");
			LinkParser __LINK_PARSER__ = new LinkParser();
			__LINK_PARSER__.parse(source);
			Iterator iter = __LINK_PARSER__.iterator();
			while(iter.hasNext()){
				__TMP_CONTENT__ = iter.next();
				if(__TMP_CONTENT__ instanceof LinkContent){
					__LINK_INDEX__++;
					__LINK_CONTENT__ = (LinkContent) __TMP_CONTENT__;
					// http 링크만 추적 정보로 남겨 두고 나머지는 파서에서 제거한다.
					if(__LINK_CONTENT__.getUrl().startsWith("http")){
						TMP_BUFFER.setLength(0);
						TMP_BUFFER.append(instance_TRACKING_URL);
						TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("C"));
						TMP_BUFFER.append("&");
						TMP_BUFFER.append(TrackingInfoConvertor.enc_CID(__LINK_CONTENT__.getID()));
						TMP_BUFFER.append("&URL=");
						TMP_BUFFER.append(__LINK_CONTENT__.getUrl());
						
						// The tracking URL carries kind C, the link's CID, and the raw original
						// URL as its final URL parameter.
						__RESULT_CONTENT_BUFFER__.append(__LINK_CONTENT__.getLinkConvert(TMP_BUFFER.toString()));
					}else{
						__RESULT_CONTENT_BUFFER__.append(__TMP_CONTENT__.toString());
						iter.remove();
					}
				}else{
					// 링크가 아닌 경우 일반 적인 텍스트 정보
					__RESULT_CONTENT_BUFFER__.append(__TMP_CONTENT__.toString());
					iter.remove();
				}
			}
			if(TRACKING_INFO_PROCESS){
				log.debug("Delete Current Link Info");
				// Existing rows are deleted before the insert, so reprocessing the same content
				// replaces the link records instead of adding duplicates.
				deleteTrackingInfo();
				log.debug("Insert Parsed Link Info");
				StroreTrackingInfoToDB(__LINK_PARSER__);
			}else
				log.debug("Skip Parsed Link Info");
			
			source = __RESULT_CONTENT_BUFFER__.toString();
			log.debug("End Link Parsing");
		}
		// The result buffer is reused: it is cleared and refilled with the possibly rewritten
		// source so the beacons below build on it.
		__RESULT_CONTENT_BUFFER__.setLength(0);
		__RESULT_CONTENT_BUFFER__.append(source);
		// body 태그 위치를 가져온다.
		int __BODY_INDEX__ = source.toLowerCase().indexOf("</body");
		// DUR 추적 처리
		if(SCHEDULE_INFO.getProperty("DUR_YN", "N").equalsIgnoreCase("Y")){
			TMP_BUFFER.setLength(0);
			// DUR tracking code 삽입
			TMP_BUFFER.append("\r\n<iframe src=\"");
			TMP_BUFFER.append(instance_TRACKING_URL);
			TMP_BUFFER.append("&");
			TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("D"));
			TMP_BUFFER.append("\" frameborder=\"0\" width=\"1\" height=\"1\"></iframe>\r\n");
			// A missing "</body" (-1) or one at position 0 falls back to appending at the end of
			// the content.
			if(__BODY_INDEX__ > 0)
				__RESULT_CONTENT_BUFFER__.insert(__BODY_INDEX__, TMP_BUFFER.toString());
			else
				__RESULT_CONTENT_BUFFER__.append(TMP_BUFFER.toString());
		}
		// OPEN 추적 처리
		if(SCHEDULE_INFO.getProperty("OPEN_YN", "N").equalsIgnoreCase("Y")){
			TMP_BUFFER.setLength(0);
			TMP_BUFFER.append("<img src=\"");
			TMP_BUFFER.append(instance_TRACKING_URL);
			TMP_BUFFER.append("&");
			TMP_BUFFER.append(TrackingInfoConvertor.enc_KIND("O"));
			TMP_BUFFER.append("\" width=1 height=1>");
			if(__BODY_INDEX__ > 0)
				__RESULT_CONTENT_BUFFER__.insert(__BODY_INDEX__, TMP_BUFFER.toString());
			else
				__RESULT_CONTENT_BUFFER__.append(TMP_BUFFER.toString());
		}
		return __RESULT_CONTENT_BUFFER__.toString();
	}
}
