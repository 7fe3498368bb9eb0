/*
 * Reads a resource over HTTPS, the reader getFileElement picks for a protocol registered to this
 * class. getStream opens a connection to the URL that parse stored, with spaces percent-encoded.
 * It returns the body stream only on status 200 and turns every other status into an IOException.
 * The connection is kept so that close can disconnect it.
 */
package pluto.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsFileElement extends FileElement {
    private final static boolean INNER_DEBUG = false;

    /**
     * Set by getStream and released by close, so close must come after reading the stream.
     */
    HttpsURLConnection m_client  = null;

    protected HttpsFileElement() throws Exception {}

    @Override
	public InputStream getStream() throws Exception {
		 // FileUrl is set by parse, so parse must run before getStream.
		 URL myURL = new URL(converValidUrl(FileUrl.trim()));
	        
		 int __RESPONSE_CODE__ = 0;
		 
		 // one retry after a short pause if the first attempt fails
		 try {
			 m_client = (javax.net.ssl.HttpsURLConnection)myURL.openConnection();
			 
			 __RESPONSE_CODE__ = m_client.getResponseCode();
		 } catch (Exception ignore) {
			 try { Thread.sleep(1000); } catch (Exception e) {}
			 // If this second attempt also fails, its exception reaches the caller.
			 m_client = (javax.net.ssl.HttpsURLConnection)myURL.openConnection();
			 
			 __RESPONSE_CODE__ = m_client.getResponseCode();
		 }
		             
        switch (__RESPONSE_CODE__) {
            case 200:
                return m_client.getInputStream();
            case 403:
                throw new IOException("HTTPS Status-Code 403: Forbidden.=>".concat(FileUrl));
            case 404:
                throw new IOException("HTTPS Status-Code 404: Not Found.=>".concat(FileUrl));
            case 406:
                throw new IOException("HTTPS Status-Code 406: Not Acceptable.=>".concat(FileUrl));
            case 500:
                throw new IOException("HTTPS Status-Code 500: Internal Server Error.=>".concat(FileUrl));
            case 503:
                throw new IOException("HTTPS Status-Code 503: Service Unavailable.=>".concat(FileUrl));
            default:
                // String.valueOf turns a missing response message into the text "null" instead of
                // throwing.
                throw new IOException(String.valueOf(m_client.getResponseMessage()).concat("=>").concat(FileUrl));
        }
    }

    @Override
	public void close() {
        if (m_client != null) {
            try { m_client.disconnect(); } catch (Exception e) {}
        }
    }

    /**
     * The pattern "\\ " matches a literal space, so "a b" becomes "a%20b"; no other character is
     * encoded.
     */
    protected static final String converValidUrl(String url) {
    	StringBuffer buffer = null;
    	
    	try {
    		buffer = new StringBuffer(256);
    		
    		buffer.append(url.replaceAll("\\ ", "%20"));
            return buffer.toString();
    	} catch (Throwable t) {
    		t.printStackTrace();
    		
    		return url;
    	} finally {
    		buffer = null;
    	}
    }
}
