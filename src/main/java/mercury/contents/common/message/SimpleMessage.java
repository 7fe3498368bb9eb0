/*
 * Builds one MIME part: the body comes from a BodyParser and the headers come from numeric
 * content-type and encoding codes. Callers first configure the part through the setters: content,
 * type, charset, encoding, name and message ID. getHeader and putHeaderToStream write the
 * Content-Type and Content-Transfer-Encoding lines, and by type a Content-Disposition or
 * Content-ID line. getStringMessage and putStringMessageToStream write the parsed body, passing it
 * through MimeConvertor for encoding codes 1, 2, 3 and 5. setContent must run before any body or
 * default name is produced, since both read the parser.
 */
package mercury.contents.common.message;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.convert.BASE64;
import pluto.util.convert.MimeConvertor;

/*
 * simiar mime내용 생성, 헤더 분리 목적
 * 
 */
public class SimpleMessage  implements Message {
	private static final Logger log  = LoggerFactory.getLogger(SimpleMessage.class); 

	/**
	 * SimpleMessage: 일반적인 장문/단문을 위한 색션
	 */

	
	public static String MESSAGE_ID_TAIL = "@eMsSMTPV6.0(PLUTO)";
	
	/**
	 * Defaults are content type 2, which putHeaderToStream writes as text/html, and encoding 4,
	 * which is written as 8bit with the body copied without MIME conversion.
	 */
	protected Short CONTENT_TYPE     = new Short((short)2);
	protected Short CONTENT_ENCODING = new Short((short)4);
	/**
	 * Goes into the charset and encoded-word headers as is; if it is left null,
	 * StringBuffer.append prints the text null there.
	 */
	protected String CHAR_SET        = null; 
	protected String MESSAGE_ID      = null;
	protected String CONTENT_NAME    = null;
	protected BodyParser PARSED_CONTENT = null;
	/**
	 * Holds the text of the last header built by putHeaderToStream.
	 */
	protected String MESSAGE_HEADER  = null;
	
	
	/**
	 * Reused and set to the current time on each header build.
	 */
	private Date myDate = new Date();
	/**
	 * nextInt(8999) returns 0..8998, so adding MIN_RANDOM_VALUE gives a four-digit number from
	 * 1000 to 9998 in each Message-ID.
	 */
	private int MAX_RANDOM_VALUE = 8999;
	private int MIN_RANDOM_VALUE = 1000;
	private Random rnd = new Random();
	
	public SimpleMessage() {
		// Takes the first configured SMTP host. A bracketed form keeps only the text inside the
		// brackets, so relay[hostA] becomes hostA. With no closing bracket the rest of the string
		// is kept, so x[hostA also becomes hostA.
		String localHost =  eMsLocale.SMTP_LOCAL_HOST[0];
		if( localHost == null) {
			localHost = "TMS_SMTPV3.0";
		}
		int idx1 = localHost.indexOf("[");
		if( idx1 > -1) {
			int idx2 = localHost.indexOf("]");
			localHost = localHost.substring( idx1 + 1, ((idx2 > -1) ? idx2 : localHost.length()));
		}
		// The tail is static, so every construction overwrites it for all instances, and IDs set
		// or generated afterwards use the newest value.
		MESSAGE_ID_TAIL = new StringBuilder("@").append(localHost).toString();
		// The default ID is the current epoch milliseconds followed by the tail, for example
		// <millis>@hostA.
		MESSAGE_ID = String.valueOf( System.currentTimeMillis()).concat(MESSAGE_ID_TAIL);		
		
	}

	/****************************************************************************************************
	 * 
	 * Declaration Global Setting/getting method  
	 * 
	 */

	/**
	 * setContentType : 메시지의 BodyParser Type을 설장한다.
	 * 
	 * @param type Content Type(BodyParser Type)
	 */
	@Override
	public void setContentType( Short type) {
		CONTENT_TYPE = type;
	}
	/**
	 * getContentType : Content Type(content parser type)을 반환한다.
	 * @return Short BodyParser Type
	 */
	@Override
	public Short getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 * setCharSet : 메시지에 사용할 CharSet을 설정한다.
	 * @param charset 설정할 CharSet명
	 */
	@Override
	public void setCharSet( String charset) {
		CHAR_SET = charset;
	}	

	/**
	 * getCharSet : 메시지에 설정된 CHARSET을 반환한다.
	 * @return String	설정된 CHARSET 명
	 */
	@Override
	public String getCharSet() {
		return CHAR_SET;
	}
	
	/**
	 * setContentEncoding : Content Encoding Type을 설정 한다.
	 * @param enc_type Content Encoding Type
	 */
	@Override
	public void setContentEncoding( Short enc_type) {
		CONTENT_ENCODING = enc_type;
	}
	@Override
	public Short getContentEncoding() {
		return CONTENT_ENCODING;
	}

	/**
	 * setContent : Sending Contents를 설정한다. 
	 * @param content BodyParser Instance
	 */
	@Override
	public void setContent( BodyParser content) {
		PARSED_CONTENT = content;
	}

	/**
	 * getContent : Parsing정보가 첨가된 Content를 반환한다.
	 * @return BodParser	이전에 등록된 BodyParser를 반환한다.
	 */
	@Override
	public BodyParser getContent() {
		return PARSED_CONTENT;
	}

	@Override
	public String getStringMessage( Object info1, Object info2, Properties prop) throws Exception {
		ByteArrayOutputStream out = null;
		
		try {
			out = new ByteArrayOutputStream(512);
			putStringMessageToStream( info1, info2, prop, out);
			// The bytes are decoded with FILE_SYSTEM_OUT_CHAR_SET. Any failure comes back as a
			// RuntimeException whose message is the original exception's toString.
			return new String( out.toByteArray(), eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
		} catch( Exception e) {
			throw new RuntimeException( e.toString());		
		} finally { 
			out.close();
			out = null;
		}
	}

	@Override
	public void putStringMessageToStream( Object info1, Object info2, Properties prop, OutputStream out) throws Exception {
		// setContent must have been called; the parser fills the template from info1, info2 and
		// prop.
		String returnValue = PARSED_CONTENT.convert( info1, info2, prop);
		if( log.isDebugEnabled()) {
			log.debug( "message original body : {}", returnValue);
		}
		// Type 5 is written as raw bytes in eMsLocale.CHAR_SET, ignoring CONTENT_ENCODING.
		if( CONTENT_TYPE.shortValue() == 5) {
			out.write( returnValue.getBytes( eMsLocale.CHAR_SET));
		} else {
			short encType = CONTENT_ENCODING.shortValue();
			// Codes 1, 2, 3 and 5 are converted from MAIL_BASE_CHAR_SET into CHAR_SET. Code 4 and
			// unknown codes are copied as bytes in eMsLocale.CHAR_SET.
			switch( encType) {
				case 1:
				case 2:
				case 3:
				case 5:
					//BASE64, QUOTED_PRINTABLE 모두 이쪽에서 처리
					MimeConvertor.putMimeToStream( out, returnValue, eMsLocale.MAIL_BASE_CHAR_SET, CHAR_SET, encType);
					break;
				default:
					out.write( returnValue.getBytes( eMsLocale.CHAR_SET));
			}
			if( log.isDebugEnabled()) {
				log.debug("message convert body : {}", out.toString());
			}
		}

	}

	@Override
	public String getHeader() {
		ByteArrayOutputStream out = null;
		
		try {
			out = new ByteArrayOutputStream(512);
			putHeaderToStream( out);
			return out.toString();
		} catch( Exception e) {
			throw new RuntimeException( e.toString());
		} finally { 
			// Close failures are swallowed; closing a ByteArrayOutputStream releases nothing.
			try {
				out.close();			
			} catch( Exception e) { ; }

			out = null;
		}
	}

	@Override
	public void putHeaderToStream( OutputStream out) throws Exception {
		StringBuffer buffer  = null;
		try {
			SimpleDateFormat  sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			myDate.setTime(System.currentTimeMillis());

			buffer = new StringBuffer(512);
	
			// The Message-ID is rebuilt on every call from a yyyyMMddHHmmss timestamp, the random
			// number, _TMS and the tail, giving <timestamp1234_TMS@hostA>. It does not use
			// MESSAGE_ID.
			buffer.append("Message-ID: <").append(sdf.format(myDate)).append(rnd.nextInt(MAX_RANDOM_VALUE) + MIN_RANDOM_VALUE).append("_TMS").append(MESSAGE_ID_TAIL).append(">\r\n");
			buffer.append("Content-Type: ");
			// Types 1 and 3 map to text/plain, 2 and 4 to text/html, 5 to application/octet-stream
			// and 6 to image/jpeg; any other code falls back to text/html.
			switch(CONTENT_TYPE.shortValue()) {
				case 1:
				case 3:
					buffer.append("text/plain;\r\n");
					break;
				case 2:
				case 4:
					buffer.append("text/html;\r\n");
					break;
				case 5:
					buffer.append("application/octet-stream;\r\n");
					break; 
				case 6:
					buffer.append("image/jpeg;\r\n");
					break;
				default:
					buffer.append("text/html;\r\n");
					break;
			}

			// Text types 1 to 4 get a charset parameter. Types 5 and 6 get a name parameter
			// written as a B encoded-word of getContentName(). Other codes add no parameter line.
			switch(CONTENT_TYPE.shortValue()) {				
				case 1:
				case 2:
				case 3:
				case 4:
					buffer.append("\tcharset=\"").append(CHAR_SET).append("\"\r\n");
					break;
				case 5:
				case 6:
					buffer.append("\tname=\"").append("=?").append(CHAR_SET).append("?B?")
						.append(BASE64.encode( getContentName()))
						.append("?=\"\r\n"); 
					break;
				default: 
			}
	
			buffer.append("Content-Transfer-Encoding: ");
			// Types 5 and 6 always declare base64. Other types map encodings 1 to 5 to base64,
			// quoted-printable, uuencode, 8bit and 7bit, with 8bit as the default.
			if (CONTENT_TYPE.shortValue() == 5 ||
				 CONTENT_TYPE.shortValue() == 6) {
				buffer.append("base64");
			} else {
				switch(CONTENT_ENCODING.shortValue()) {
					case 1: buffer.append("base64"); break;
					case 2: buffer.append("quoted-printable"); break;
					case 3: buffer.append("uuencode"); break;
					case 4: buffer.append("8bit"); break;
					case 5: buffer.append("7bit"); break;
					default: buffer.append("8bit"); 
				}
			}
			buffer.append("\r\n");
			// Types 4 and 5 are marked as attachments with an encoded filename; type 6 is
			// referenced inline through Content-ID instead.
			if( (CONTENT_TYPE.shortValue() == 5) || (CONTENT_TYPE.shortValue() == 4)) {
				buffer.append("Content-Disposition: attachment;\r\n")
					.append("\tfilename=\"").append("=?").append(CHAR_SET).append("?B?")
					.append(BASE64.encode( getContentName()))
					.append("?=\"\r\n");
			}
			//Attach mark
			if( CONTENT_TYPE.shortValue() == 6) {
				// Content-ID uses MESSAGE_ID, which is the value from setMessageID or from the
				// constructor.
				buffer.append("Content-ID: <").append(getMessageID()).append(">\r\n");
			}
	
			MESSAGE_HEADER = buffer.toString();
			out.write(MESSAGE_HEADER.getBytes( eMsLocale.CHAR_SET));
		} finally {
			buffer = null;
		}
	}

	@Override
	public void setMessageID( String id) {
		// The tail is added only once: while the tail is @hostA, both setMessageID("P100") and
		// setMessageID("P100@hostA") store P100@hostA.
		if( id.endsWith( MESSAGE_ID_TAIL)) {
			MESSAGE_ID = id;
		} else {
			MESSAGE_ID = id.concat(MESSAGE_ID_TAIL);
		}
	}

	@Override
	public String getMessageID() {
		return MESSAGE_ID;
	}
	
	/**
	 * getContentName()
	 * 추가할 파일의 file_name을 return한다.
	*/
	@Override
	public String getContentName() {
		// An explicit name wins; otherwise the parser's name is used, so setContent must come
		// first.
		return ( CONTENT_NAME == null ? PARSED_CONTENT.getName() : CONTENT_NAME);
	}
	/**
	 * setContentName()
	 * 추가할 파일 지정
	*/
	@Override
	public void setContentName( String name) {
		CONTENT_NAME = name;
	}
	
	@Override
	protected void finalize() {
		;
	}
}
