/*
 * Sets up LookupCacheManager with one DNS server and a temporary disk cache, then resolves names
 * from the test zone. The first test checks the exchanger name and address of a domain with an MX
 * record. It also checks that the result was saved to disk, where a fresh MXSearchResult can read
 * it back. It further covers a domain with no MX record and a name the server does not know.
 */
package pluto.mail.mx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pluto.mail.mx.exception.NameNotKnownException;

/**
 * MX lookup over UDP against the test DNS server (nsd on 127.0.0.1:53 with the zone
 * src/test/hosts/test.example.zone, started by src/test/hosts/start-hosts.sh).
 */
class MXLookupTest {

	@TempDir
	static File cacheDir;

	static final int LOCALHOST = LookupUtil.getIntIPToInetInt(127, 0, 0, 1);

	@BeforeAll
	static void init() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("server.list", "127.0.0.1");
		prop.setProperty("disk.cache.base", cacheDir.getPath());
		// A static @TempDir field is ready before @BeforeAll runs, so the cache base exists when
		// init reads it.
		LookupCacheManager.init(prop);
	}

	static MXSearchResult lookup(String domain) {
		MXSearchResult result = LookupCacheManager.getMXSearchResult(domain);
		result.touch();
		return result;
	}

	@Test
	void resolvesMailExchangerAndCachesIt() throws Exception {
		MXSearchResult result = lookup("test.example");
		assertFalse(result.isError(), String.valueOf(result.getError()));
		// getTargetIndex picks which MX entry the result points at.
		assertEquals("mx.test.example", result.getDomain(result.getTargetIndex()));
		assertEquals(LOCALHOST, result.getIP(0));
		assertTrue(new File(result.getDiskCacheFileName()).isFile());

		// A new MXSearchResult holds nothing yet, and checkCacheResult fills it from the file the
		// lookup above wrote, so STATE_READ_FROM_CACHE proves the disk copy was used.
		MXSearchResult cached = new MXSearchResult("test.example");
		assertEquals(DiskCacheController.STATE_READ_FROM_CACHE, DiskCacheController.checkCacheResult(cached));
		assertEquals("mx.test.example", cached.getDomain(0));
		assertEquals(LOCALHOST, cached.getIP(0));
	}

	@Test
	void domainWithoutMxIsItsOwnExchanger() {
		MXSearchResult result = lookup("nomx.test.example");
		assertFalse(result.isError(), String.valueOf(result.getError()));
		// With no MX record, the domain itself becomes entry 0 and its own address is used.
		assertEquals("nomx.test.example", result.getDomain(0));
		assertEquals(LOCALHOST, result.getIP(0));
	}

	@Test
	void unknownDomainIsNameNotKnown() {
		MXSearchResult result = lookup("none.test.example");
		// The failure comes back inside the result through getError rather than being thrown.
		assertTrue(result.getError() instanceof NameNotKnownException, String.valueOf(result.getError()));
	}
}
