/*
 * Body parser for attachments whose file is chosen per recipient. The stored origin string is a
 * key into the mapping passed to convert, and the file at the mapped location is read and returned
 * as BASE64 text. The encoder writes into a byte buffer that belongs to this instance and is
 * reused on every convert call.
 */
package mercury.contents.common.parser;

import freemarker20.template.SimpleHash;

import java.io.OutputStream;
import java.util.Map;

import pluto.io.BASE64EncodeOutputStream;
import pluto.io.FileElement;
import pluto.io.eMsByteArrayOutputStream;

public class DynamicMappingAttachBodyParser  extends SimpleBodyParser { 
	
	protected eMsByteArrayOutputStream bufferByteArray = null;
	protected OutputStream streamConvertBASE64 = null;
	
	public DynamicMappingAttachBodyParser() {
		bufferByteArray = new eMsByteArrayOutputStream( 1024);
		streamConvertBASE64 = new BASE64EncodeOutputStream( bufferByteArray);
	}		

	@Override
	public synchronized void setContents( String src) throws Exception {
		// The source string serves both as the lookup key and as the part name.
		origin = src;
		setName( src);
	}

	@Override
	public void setContents( String original, String contents, String name) throws Exception {
		origin = original;
		setName( original);
	}

	@Override
	public String getContents()
	{
		return origin;
	}	
	
	/**
	 * 매핑 정보에서 origin 키로 대상 파일을 찾아 BASE64로 인코딩한 내용을 반환한다.
	 */
	public String convert( Object info1, Object info2) throws Exception {
		Map target = null;
		if( info1 instanceof Map) {
			target = (Map)info1;
		} else if( info1 instanceof SimpleHash) {
			target = ((SimpleHash)info1).getAsHashmap();
		} else {
			throw new RuntimeException("Unsupported Mapping Type : " + info1.getClass().getName());
		}
		Object targetUrl = target.get( origin);
		if( targetUrl == null) {
			throw new RuntimeException("TargetFile Mapping Index Missing : "+ origin);
		}
		// The first flush pushes any bytes still held by the encoder into the buffer so reset
		// discards them. The second flush moves this file's encoded bytes into the buffer before
		// it is read.
		streamConvertBASE64.flush();
		bufferByteArray.reset();
		FileElement.putFileBodyToStream(targetUrl.toString(), streamConvertBASE64);
		streamConvertBASE64.flush();
		return bufferByteArray.toString();
	}
}
