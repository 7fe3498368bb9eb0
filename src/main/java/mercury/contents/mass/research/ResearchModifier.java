package mercury.contents.mass.research;

import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.util.StringConvertUtil;

/**
 * 개별 리서치 처리 클래스
 * 
 */
public class ResearchModifier extends Vector {	
	/** 디버그 메시지를 위한 로거 */
	private static final Logger log = LoggerFactory.getLogger(ResearchModifier.class);
	/** 액션 폼 시작 태그 */
	public static String RESEARCH_FORM_START = null;
	/** 서브밋 버튼 태그 */
	public static String RESEARCH_SUBMIT_BUTTON = null;
	static{
		RESEARCH_FORM_START = eMsSystem.getProperty("ems.research.tag", "defaultadd");
		RESEARCH_SUBMIT_BUTTON = eMsSystem.getProperty("ems.submit.button", "submit button");
	}
	// 원본 소스 기억할 변수
	private String body = null;
	// 폼 링크별 시작 인스턴스 초기화 및 값 조정용 포인터
	private int link_index = 0;
	// 리서치 파싱용 객체 선언 및 생성
	FormTokenizer myFormTokenizer = new FormTokenizer();
	// 리서치 파싱 결과를 기억할 변수
	private String PARSED_RESULT_STRING = null;
	// 현재 스케줄 정보를 내부 맵으로 저장하자.
	protected Properties SCHEDULE_INFO = null;

	public ResearchModifier() throws Exception{
		
	}

	public ResearchModifier(Properties prop) throws Exception{
		SCHEDULE_INFO = prop;
	}
	public String getModify(){
		return PARSED_RESULT_STRING;
	}
	/**
	 * Returns false, without setting the parsed result, when the content has no ${map_re} in any
	 * case.
	 */
	public boolean process(String content, int idx){
		body = content;
		// 링크인덱스 조정
		link_index = idx + 1;
		String source = body.toLowerCase();
		if(source.indexOf("${map_re}") < 0)
			return false;
		// With no form at all, the body content is wrapped in one; source is lowercased again so
		// its indexes match body.
		if(source.indexOf("<form") < 0){
			// 문서 body 에 디폴트 폼을 집어 넣어주면 된다.
			body = addForm(body);
			source = body.toLowerCase();
		}
		// 리서치 타거가 있는지 확인한다.
		int idx1 = 0;
		int idx2 = 0;
		int idxSF = 0;
		int idxEF = 0;
		StringBuffer buffer = null;
		try{
			// 버퍼 사용 재사용
			buffer = new StringBuffer(1024);
			// 초기 버퍼 사용
			buffer.setLength(0);
			while(true){
				// idx1 and idxSF bound the opening tag, idxEF and idx2 the closing tag; text
				// between forms is copied unchanged.
				idx1 = source.indexOf("<form", idx2);
				if(idx1 < 0)
					break;
				buffer.append(body.substring(idx2, idx1));
				idxSF = source.indexOf(">", idx1);
				if(idxSF < 0)
					break;
				else
					idxSF++;
				// 폼 끝점을 찾아서 변환해 본다.
				idxEF = source.indexOf("</form", idx1);
				if(idxEF < 0)
					break;
				idx2 = source.indexOf(">", idxEF);
				if(idx2 < 0)
					break;
				else
					idx2++;
				if(source.substring(idx1, idx2).indexOf("${map_re}") > 0){
					try{
						// Only the inner content is passed; the opening tag is rebuilt from
						// RESEARCH_FORM_START, so the original form attributes are dropped. On
						// failure the original form is copied as is.
						buffer.append(convertForm(body.substring(idxSF, idxEF)));
					}catch(Exception e){
						e.printStackTrace();
						log.error(e.getMessage());
						buffer.append(body.substring(idx1, idx2));
					}
				}else{
					buffer.append(body.substring(idx1, idx2));
				}
			}// end while
			// With no further form, the tail after the last form is kept; if the form is
			// incomplete, everything from that form on is kept.
			if(idx1 < 0)
				buffer.append(body.substring(idx2));
			else
				buffer.append(body.substring(idx1));
			PARSED_RESULT_STRING = buffer.toString();
			return true;
		}catch(RuntimeException e){
			throw e;
		}finally{
			buffer = null;
		}
	}
	/**
	 * 전달된 form 명세의 내역만을 추출하여 진행
	 * @param src form 의 내부 명세만을 추출
	 * @return 변환된 내역
	 * @throws Exception
	 */
	protected String convertForm(String src) throws Exception {
		StringBuffer buffer = null;
		try{
			buffer = new StringBuffer(1024);
			buffer.setLength(0);
			// form 헤더 정보 생성
			StringConvertUtil.ConvertString(buffer, RESEARCH_FORM_START, SCHEDULE_INFO, "${", "}", false, true);
			// 탐색결과 삽입
			buffer.append("\r\n");
			buffer.append("<input type=\"hidden\" name=\"emsinfo_");
			// Numbering: the form gets emsinfo_N with value -1, then each answer value its own
			// next number. For example, idx 0 gives link_index 1; a radio q1 with values a and b
			// yields emsinfo_1=-1, emsinfo_2=4_q1_a, emsinfo_3=4_q1_b, and the next form starts at
			// 4.
			buffer.append(String.valueOf(link_index++));
			buffer.append("\" value=\"-1\">\r\n");
			// 폼 정보를 파싱시킨다.
			myFormTokenizer.process(src);
			for(int i = 0; i < myFormTokenizer.size(); ++i)
			{
				AnsProperty oneAp = (AnsProperty)myFormTokenizer.elementAt(i);
	
				String name = oneAp.getNAME();
				short   type = oneAp.getTYPE();
				Vector values = oneAp.getVALUE();
				for(int j=0; j < values.size(); ++j)
				{
					String typeStr = null;
					switch(type){
						case 1:
							typeStr = "TEXT";break;
						case 2:
							typeStr = "TEXT AREA";break;
						case 3:
							typeStr = "CHECK BOX";break;
						case 4:
							typeStr = "RADIO BOX";break;
						case 5:
							typeStr = "SELECT";break;
						default:
							typeStr = "Unknown";break;
					}
	
					String oneValue = (String)values.elementAt(j);
					String tempValue = type + "_" + name + "_" + oneValue;
					String desc = name + "(" + oneValue + ") : " + typeStr;
					String tempName = "emsinfo_" + link_index;
	
					// The metadata uses the same index as the hidden field below, before
					// link_index is bumped.
					addElement(new ResearchMetaData(link_index, desc, name, oneValue, type));
	
					if(log.isDebugEnabled())
						log.debug("Debug: "+desc);
					
					buffer.append("<input type=\"hidden\" name=\"");
					buffer.append(tempName);
					buffer.append("\" value=\"");
					buffer.append(tempValue);
					buffer.append("\">\r\n");
					link_index++;
				}
			}
			buffer.append(src);
			// 마무리 태그 삽입
			buffer.append("\r\n</form>");
			// 서브밋 버튼을 연결시켜 준다.
			return buffer.toString().replaceAll("(?i)\\$\\{map_re\\}", RESEARCH_SUBMIT_BUTTON);
		}catch(Exception e){
			throw e;
		}finally{
			buffer = null;
		}
	}
	/**
	 * 폼 정보가 없는 문서에 하나의 폼을 추가해 준다.
	 * 
	 * @return 변화된 문서
	 */
	protected String addForm(String source){
		String src = source.toLowerCase();
		// body 태그 구분 get
		int idx1 = src.indexOf("<body");
		if(idx1 < 0)
			return source;
		int idx2 = src.indexOf(">", idx1);
		if(idx2 < 0)
			return source;
		// SET START POINT
		int insert_start_point = idx2 + 1;
		// body 태그만 ... 잘 구성이 되어 있다고 가정이 되고 있다.
		int idx11 = src.indexOf("</body", insert_start_point);
		if(idx11 < 0)
			return source;
		StringBuffer buffer = null;
		try{
			buffer = new StringBuffer(1024);
			buffer.setLength(0);
			buffer.append(source);
			// </form> is inserted first because it lies later; inserting the six-character
			// "<form>" first would shift idx11.
			buffer.insert(idx11, "</form>");
			buffer.insert(idx2 + 1, "<form>");
			return buffer.toString();
		}finally{
			buffer = null;
		}
	}
}
