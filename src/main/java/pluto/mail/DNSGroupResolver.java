/*
 * Runs a DNS Lookup against an ordered group of resolvers, trying each in turn until one gives a
 * definitive answer. The constructor builds one SimpleResolver per address on a common port.
 * process then points the caller's Lookup at each resolver and collects per-server failures in the
 * caller's buffer.
 */
package pluto.mail;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

public class DNSGroupResolver {
    private static final Logger log = LoggerFactory.getLogger(DNSGroupResolver.class);

    SimpleResolver[] SERVER_LIST = null;

	public DNSGroupResolver(InetAddress[] addrs,int port) throws UnknownHostException {		
		SERVER_LIST = new SimpleResolver[addrs.length];
		for(int i=0; i < addrs.length;i++) {
			SERVER_LIST[i] = new SimpleResolver(addrs[i]);
			SERVER_LIST[i].setPort(port);
		}
	}

	public synchronized int process(Lookup SEARCH_LOOKUP, StringBuffer eBuffer) {
		eBuffer.append("Error:");
		for(int i = 0; i < SERVER_LIST.length;i++) {
			SEARCH_LOOKUP.setResolver(SERVER_LIST[i]);
			SEARCH_LOOKUP.run();

			int answer_result = -1;			
			answer_result = SEARCH_LOOKUP.getResult();
			
			switch(answer_result) {
				// Not-found codes are definitive answers, so they are returned at once without
				// asking the remaining servers.
				case 3: //HOST_NOT_FOUND
				case 4: { //TYPE_NOT_FOUND
					return answer_result;
				}
				case 0:{ //SUCCESSFUL

					if(log.isDebugEnabled()) {
						log.debug("DNSGroupResolver {}",new StringBuilder(SERVER_LIST[i].toString()).append("search success").toString());
					}

					return 0;
				}
				default:{ //try next server
					eBuffer.append("*");
					eBuffer.append(SERVER_LIST[i].toString());
					eBuffer.append("[");
					eBuffer.append(SEARCH_LOOKUP.getErrorString());
					eBuffer.append("]");
					continue;
				}
			}
		}
		
		// Every server failed, so the buffer now reads like Error:*s1[e1]*s2[e2]. It becomes the
		// Lookup's error string and code 99 is returned. With no servers, only Error: is set.
		SEARCH_LOOKUP.setErrorString(eBuffer.toString());
		return 99;
	}
}
