package venus.spool.common.parser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pluto.config.eMsSystem;
import pluto.util.PlutoLinkedList;
import pluto.util.StringUtil;

/**
 * <pre>
 * header part를 모든에 업무에 대해서 동일하게 적용하게 된다.
 * </pre>
 */
public class SpoolHeaderParser
{
	private static String StartOfLoop = null;
	private static String EndOfLoop = null;
	/**
	 * This one list is shared by every caller of the class. That is why the helpers that clear and
	 * refill it are static synchronized.
	 */
	private static List HEADER_ELM = new PlutoLinkedList();
	static
	{
		StartOfLoop = eMsSystem.getProperty("header.loop.start","[");
		EndOfLoop = eMsSystem.getProperty("header.loop.end","]");
	}

	/**
	 * <pre>
	 * header part 분석
	 * </pre>
	 * @param src 분석할 원본 소스
	 * @param delim delimeter
	 * @param hash 분석된 결과를 저장할 해쉬
	 */
	public static void parseSimple(String src,String delim,Map hash)
	{
		if(src == null)return;		//src가 없으면 분석하지 않는다.
		hash.clear();				//헤쉬 초기화
		int StartOfLoopMapping = src.indexOf(StartOfLoop);			//일단 loop시작 문자열부터 찾는다.
		// Only a loop marker after position 0 cuts the string. A marker at 0 makes the whole
		// source, loops included, parse as plain fields.
		String value = StartOfLoopMapping > 0 ? src.substring(0,StartOfLoopMapping) : src;
		parseSimpleElement(value,delim,hash);
	}

	/**
	 * <pre>
	 * header part 분석
	 * </pre>
	 * @param src 분석할 원본 소스
	 * @param delim delimeter
	 * @param hash 분석된 결과를 저장할 해쉬
	 */
	public static void parse(String src,String delim,Map hash)
	{
		if(src == null)return;		//src가 없으면 분석하지 않는다.
		// The caller's map is cleared only when src is non-null, so a null src leaves its old
		// content in place.
		hash.clear();				//헤쉬 초기화
		int StartOfLoopMapping = src.indexOf(StartOfLoop);			//일단 loop시작 문자열부터 찾는다.
		if(StartOfLoopMapping < 0)
		{
			parseSimpleElement(src,delim,hash);
			return;
		}
		else parseSimpleElement(src.substring(0,StartOfLoopMapping),delim,hash);

		int loop_idx = 1;	//loop자원의 key값을 만들기 위한 인덱스값
		int EndOfLoopMapping = src.indexOf(EndOfLoop,(StartOfLoopMapping + StartOfLoop.length()));
		while(EndOfLoopMapping >= 0)		//loop자원을 모두 뽑지 않으면은
		{
			Map sub_map = parseLooping(src.substring((StartOfLoopMapping + StartOfLoop.length()),EndOfLoopMapping),delim);		//looping Target가져오기
			// Each rap_N holds one flat map of rap_1, rap_2, ... It does not hold a list of
			// elements as in SpoolHashParser.
			hash.put(("rap_"+String.valueOf(loop_idx++)),sub_map);		//looping값을 HASH에 셋팅
			StartOfLoopMapping = src.indexOf(StartOfLoop,(EndOfLoopMapping + EndOfLoop.length()));
			if(StartOfLoopMapping < 0) break;
			EndOfLoopMapping = src.indexOf(EndOfLoop,StartOfLoopMapping);
		}
	}

	/**
	 * <pre>
	 * header part 분석
	 * </pre>
	 * @param src 분석할 원본 소스
	 * @param delim delimeter
	 * @return 분석된 Object
	 */
	public static Map parse(String src,String delim)
	{
		if(src == null)return null;		//src가 없으면 null을 리턴한다.
		// A Hashtable is used, so null values cannot be stored.
		Map returnValue = new Hashtable();
		parse(src,delim,returnValue);
		return returnValue;
	}

	private static synchronized void parseSimpleElement(String src,String delim,Map __TARGET_HASH__)
	{
		HEADER_ELM.clear();
		// The returned list replaces the shared one, and it is read only inside this synchronized
		// method.
		HEADER_ELM = StringUtil.toStringList(src,delim,HEADER_ELM);
		String __ELM__ = null;
		int idx = 0;
		Iterator iter = HEADER_ELM.iterator();
		while(iter.hasNext())
		{
			idx++;
			__ELM__ = iter.next().toString();
			__TARGET_HASH__.put(("map_"+String.valueOf(idx)),StringUtil.trimNull(__ELM__));
		}
	}

	private static synchronized Map parseLooping(String src,String delim)
	{
		Map returnValue = new Hashtable();
		HEADER_ELM.clear();
		HEADER_ELM = StringUtil.toStringList(src,delim,HEADER_ELM);
		String __ELM__ = null;
		int idx = 0;
		Iterator iter = HEADER_ELM.iterator();
		while(iter.hasNext())
		{
			idx++;
			__ELM__ = iter.next().toString();
			returnValue.put(("rap_"+String.valueOf(idx)),StringUtil.trimNull(__ELM__));
		}
		return returnValue;
	}
}
