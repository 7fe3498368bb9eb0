/*
 * Turns one delimited spool line into a template hash. The text before the first loop-start marker
 * is split on the instance delimiter into flat entries keyed map_N, or by names looked up in a key
 * map. Each loop section is split into element blocks, and each block becomes a hash in a list
 * stored under rap_N. Tokens are decoded by DelimConvertor and, when
 * eMsLocale.HASH_SEND_MAP_PROCESS is on, ${...} placeholders are filled from entries already in
 * the hash. The public parse methods share one tokenizer per instance and are synchronized on it.
 */
package venus.spool.common.parser;

import freemarker20.template.SimpleHash;
import freemarker20.tm.TemplateHashModelData;
import freemarker20.tm.TemplateHashModelListTM;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;
import pluto.util.convert.DelimConvertor;
import pluto.util.eMsStringTokenizer;

public class SpoolHashParser
{
	private static final Logger log = LoggerFactory.getLogger(SpoolHashParser.class);
	protected eMsStringTokenizer STR_TOKEN = null;			//Spool Tokenizer
	protected StringBuffer TMP_BUFFER = null;
	/**
	 * Loop and element markers are read once per class load from system properties, defaulting to
	 * "[", "]", "{" and "}".
	 */
	private static String StartOfLoop = null;
	private static String EndOfLoop = null;
	private static String StartOfElement = null;
	private static String EndOfElement = null;
	static
	{
		StartOfLoop = eMsSystem.getProperty("auto.loop.start","[");
		EndOfLoop = eMsSystem.getProperty("auto.loop.end","]");
		StartOfElement = eMsSystem.getProperty("auto.element.start","{");
		EndOfElement = eMsSystem.getProperty("auto.element.end","}");
	}
	/**
	 * Splits flat and element tokens; parseSerialMapping ignores it and takes its own delimiter.
	 */
	private String delim;

	/**
	 * <pre>
	 * Spool Tokenizer생성
	 * </pre>
	 */
	public SpoolHashParser()
	{
		this("|");
	}

	public SpoolHashParser(String de)
	{
		delim = de;
		STR_TOKEN = new eMsStringTokenizer();			//Spool Tokenizer생성
		TMP_BUFFER = new StringBuffer(1024);
	}

	/**
	 * <pre>
	 * delimeter setting
	 * </pre>
	 * @param de delimeter 할 문자열 형태
	 */
	public synchronized void setDelim(String de)
	{
		delim = de;
	}

	/**
	 * <pre>
	 * parsing src string to Mapping to key
	 * </pre>
	 * @param HASH 분석된 맵 자원
	 * @param src 분석할 자원 소스
	 */
	public synchronized void parse(SimpleHash HASH,String src) throws Exception
	{
		parse(HASH,src,null,null);
	}

	public synchronized void parse(SimpleHash HASH,String src,Map key) throws Exception
	{
		parse(HASH,src,key,null);
	}

	/**
	 * The order matters: the hash is cleared, the flat part is parsed, defaults are added, then
	 * loops. Defaults can therefore refer to flat values, and loop tokens can refer to both. For
	 * example, "a|b[{x|y}{z|w}]" with no key map gives map_1=a, map_2=b, and rap_1 as a list of
	 * two hashes, {rap_1=x, rap_2=y} and {rap_1=z, rap_2=w}.
	 */
	public synchronized void parse(SimpleHash HASH,String src,Map key,Object default_value) throws Exception
	{
		HASH.clear();
		if(src == null)src = " ";		//정송으로부터 src가 넘어오지 않을 경우는 스페이스를 셋팅한다.
		int StartOfLoopMapping = src.indexOf(StartOfLoop);			//일단 loop시작 문자열부터 찾는다.
		if(StartOfLoopMapping < 0)parseSimpleElement(HASH,src,key);									//loop이 없는 경우는 이건처리하고 return
		else parseSimpleElement(HASH,src.substring(0,StartOfLoopMapping),key);
		if(default_value != null) putDefaultToMainHash(TMP_BUFFER,HASH,default_value);
		if(StartOfLoopMapping < 0)return;																//loop문이 없는 경우 함수를 여기서 종료

		int loop_idx = 1;	//loop자원의 key값을 만들기 위한 인덱스값
		int EndOfLoopMapping = src.indexOf(EndOfLoop,(StartOfLoopMapping + StartOfLoop.length()));
		while(EndOfLoopMapping >= 0)																	//loop자원을 모두 뽑지 않으면은
		{
			// Loop keys count from rap_1 in order of appearance. When a key map is given, its
			// entry under the same rap_N must be a Map that names that loop's element fields.
			String looping_key = new StringBuilder("rap_").append(String.valueOf(loop_idx++)).toString();	//looping Key생성rap_xxx의 형태

			String targetString = src.substring((StartOfLoopMapping + StartOfLoop.length()),EndOfLoopMapping);
			TemplateHashModelListTM sub_map = parseLooping(HASH,targetString,((key != null) ? ((Map)key.get(looping_key)):null));	//looping Target가져오기
			HASH.put(looping_key,sub_map);												//looping값을 HASH에 셋팅

			// The next loop is searched after the previous end marker. A start marker with no
			// matching end marker ends the scan, so that trailing text is dropped.
			StartOfLoopMapping = src.indexOf(StartOfLoop,(EndOfLoopMapping + EndOfLoop.length()));
			if(StartOfLoopMapping < 0) break;
			EndOfLoopMapping = src.indexOf(EndOfLoop,StartOfLoopMapping);
		}
	}

	/**
	 * Unlike parse, this neither clears HASH nor checks the locale flag. Every token is decoded
	 * and placeholder-expanded, then stored as map_1, map_2 and so on.
	 */
	public synchronized void parseSerialMapping(SimpleHash HASH,String src,String __DELIM__)
	{
		if(src == null)return;
		STR_TOKEN.parse(src,__DELIM__);					//Tokenizer parsing
		String __NEXT_ELM__ = null;
		int idx = 0;
		StringBuffer buffer = new StringBuffer(256);
		while(STR_TOKEN.hasMoreTokens())
		{
			idx++;
			__NEXT_ELM__ = STR_TOKEN.nextToken();
			buffer.setLength(0);
			DelimConvertor.decodeToBuffer(buffer,__NEXT_ELM__);
			__NEXT_ELM__ = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer,__NEXT_ELM__,HASH,"${","}",false,false);
			if(log.isDebugEnabled())log.debug("KeyValueParser:map_"+String.valueOf(idx)+"=>"+buffer.toString());
			HASH.put(("map_"+String.valueOf(idx)),buffer.toString());
		}
	}

	/**
	 * Fills the caller's Map with the flat part only, naming each token by key.get("map_N"). The
	 * cut uses a literal "[" and happens only when its index is above zero, so a string starting
	 * with "[" is tokenized whole.
	 */
	public synchronized void parseSimple(Map HASH,String src,Map key)
	{
		if(key == null)throw new NullPointerException("KEY MAP IS NULL");
		if(src == null)throw new NullPointerException("PARSING SRC IS NULL");
		int delim_idx = src.indexOf("[");
		if(delim_idx > 0)src = src.substring(0,delim_idx);
		STR_TOKEN.parse(src,delim);
		int idx = 0;
		StringBuffer buffer = new StringBuffer(256);
		String sDummy = null;
		while(STR_TOKEN.hasMoreTokens())
		{
			idx++;
			sDummy = STR_TOKEN.nextToken();
			buffer.setLength(0);
			DelimConvertor.decodeToBuffer(buffer,sDummy);
			// When the flag is off, the buffer keeps just the decoded token.
			if(eMsLocale.HASH_SEND_MAP_PROCESS)
			{
				sDummy = buffer.toString();
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,sDummy,HASH,"${","}",false,false);
			}
			if(log.isDebugEnabled())log.debug("KeyValueParser:"+(String)key.get("map_"+String.valueOf(idx))+"=>"+buffer.toString());
			HASH.put(key.get("map_"+String.valueOf(idx)),buffer.toString());
		}
	}

	private synchronized void parseSimpleElement(SimpleHash HASH,String src,Map key)
	{
		STR_TOKEN.parse(src,delim);
		int idx = 0;
		String sDummy = null;
		StringBuffer buffer = new StringBuffer(256);
		while(STR_TOKEN.hasMoreTokens())
		{
			idx++;
			sDummy = STR_TOKEN.nextToken();
			buffer.setLength(0);
			DelimConvertor.decodeToBuffer(buffer,sDummy);
			if(eMsLocale.HASH_SEND_MAP_PROCESS)
			{
				sDummy = buffer.toString();
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,sDummy,HASH,"${","}",false,false);
			}
			// With no key map the positional name map_N is used, so "p|q" yields map_1=p and
			// map_2=q.
			if(key == null)
			{
				if(log.isDebugEnabled())log.debug("KeyValueParser:map_"+String.valueOf(idx)+"=>"+buffer.toString());
				HASH.put(("map_"+String.valueOf(idx)),buffer.toString());
			}
			else
			{
				if(log.isDebugEnabled())log.debug("KeyValueParser:"+(String)key.get("map_"+String.valueOf(idx))+"=>"+buffer.toString());
				HASH.put((String)key.get("map_"+String.valueOf(idx)),buffer.toString());
			}
		}
	}

	/**
	 * Scans element blocks left to right and builds one hash per start/end pair. Fields are named
	 * rap_1, rap_2 and so on, or by the key map. An unmatched start or end marker stops the scan.
	 * The loop section "{x|y}{z}" gives two hashes, the second holding only rap_1=z.
	 */
	private TemplateHashModelListTM parseLooping(SimpleHash HASH,String src,Map key)
	{
		int idx1 = 0;		//Looping start point를 처리할 인덱스값
		int idx2 = 0;		//Looping end point를 처리할 인덱스값
		TemplateHashModelListTM returnValue = new TemplateHashModelListTM();
		String sDummy = null;
		StringBuffer buffer = new StringBuffer(256);
		while(true)
		{
			idx1 = src.indexOf(StartOfElement,idx2);
			if(idx1 < 0)break;
			idx2 = src.indexOf(EndOfElement,idx1);
			if(idx2 < 0)break;
			STR_TOKEN.parse(src.substring((idx1+StartOfElement.length()),idx2),delim);

			int idx = 0;
			TemplateHashModelData myMapping = new TemplateHashModelData();
			while(STR_TOKEN.hasMoreTokens())
			{
				idx++;
				sDummy = STR_TOKEN.nextToken();
				buffer.setLength(0);
				DelimConvertor.decodeToBuffer(buffer,sDummy);
				if(eMsLocale.HASH_SEND_MAP_PROCESS)
				{
					sDummy = buffer.toString();
					buffer.setLength(0);
					StringConvertUtil.ConvertString(buffer,sDummy,HASH,"${","}",false,false);
				}
				if(key == null)myMapping.put(("rap_"+String.valueOf(idx)),buffer.toString());
				else myMapping.put((String)key.get("rap_"+String.valueOf(idx)),buffer.toString());
			}

			returnValue.addEntry(myMapping);
			// Skips past the end marker so the next start search begins after this block.
			idx2 += EndOfElement.length();
		}

		return returnValue;
	}

	@Override
	protected void finalize() throws Throwable
	{
		TMP_BUFFER = null;
	}

	/**
	 * Calls finalize directly to drop the buffer reference, and logs any Throwable instead of
	 * passing it on.
	 */
	public void destroy()
	{
		try
		{
			finalize();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			log.error(e.getMessage());
		}
	}

	/**
	 * Accepts a Map or a SimpleHash and throws RuntimeException for anything else. Each plain
	 * value is expanded against HASH and stored as a string. TemplateHashModelListTM values are
	 * rebuilt row by row instead.
	 */
	private final static void putDefaultToMainHash(StringBuffer buffer,SimpleHash HASH,Object map) throws Exception
	{
		if(!eMsLocale.HASH_SEND_MAP_PROCESS)
		{
			if(map instanceof Map)HASH.putAll((Map)map);
			else if(map instanceof SimpleHash)HASH.putAll(((SimpleHash)map).getAsHashmap());
			else throw new RuntimeException("Invalid Default Map Objet Type:"+map.getClass().getName());

		}
		Map mapDefaultMap = null;
		if(map instanceof Map)mapDefaultMap = (Map)map;
		else if(map instanceof SimpleHash)mapDefaultMap = ((SimpleHash)map).getAsHashmap();
		else throw new RuntimeException("Invalid Default Map Objet Type:"+map.getClass().getName());

		// Entries are expanded in the iteration order of the default map. A default that refers to
		// another default resolves only if that one has already been put into HASH.
		Iterator iter = mapDefaultMap.keySet().iterator();
		while(iter.hasNext())
		{
			Object key = iter.next();
			Object value = mapDefaultMap.get(key);
			if(value instanceof TemplateHashModelListTM)putDefaultListMapToMainHash(buffer,HASH,key.toString(),(TemplateHashModelListTM)value);
			else
			{
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,value.toString(),HASH,"${","}",false,false);
				HASH.put(key.toString(),buffer.toString());
			}
		}
	}

	/**
	 * Copies each row of the list into a new TemplateHashModelData with every value
	 * placeholder-expanded against the main HASH. The rebuilt list then replaces the entry under
	 * key, leaving the source list unchanged.
	 */
	private final static void putDefaultListMapToMainHash(StringBuffer buffer,SimpleHash HASH,String key,TemplateHashModelListTM map) throws Exception
	{
		int size = map.size();
		TemplateHashModelListTM dummyList = new TemplateHashModelListTM();
		Map dummy = null;
		TemplateHashModelData dummyHash = null;
		for(int i = 0;i < size;i++)
		{
			dummy = ((TemplateHashModelData)map.get(i)).getAsMap();
			dummyHash = new TemplateHashModelData();
			Iterator iter = dummy.keySet().iterator();
			Object oKey = null;
			Object oValue = null;
			while(iter.hasNext())
			{
				oKey = iter.next();
				oValue = dummy.get(oKey);
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,oValue.toString(),HASH,"${","}",false,false);
				dummyHash.put(oKey.toString(),buffer.toString());
			}
			dummyList.addEntry(dummyHash);
		}
		HASH.put(key,dummyList);
		dummy = null;
		dummyHash = null;
		dummyList = null;
	}
}
