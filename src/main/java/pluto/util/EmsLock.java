package pluto.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 라이선스 확인 (send_conf 기동 시 Activator 가 호출).
 * <ul>
 * <li>check(): the key file {@link #KEY_FILE} in the config folder must exist and hold the key
 * the issuer made for the company id. That key is computed from the company id with the
 * issuer's secret, which this program does not hold; so no key can be made or confirmed here
 * and check() refuses every start.</li>
 * <li>check_thread_info(size): the file {@link #THREAD_INFO_FILE} in the config folder holds the
 * licensed mail thread size, which must equal the configured one.</li>
 * </ul>
 */
public class EmsLock {
	private static final Logger log = LoggerFactory.getLogger(EmsLock.class);

	public static final String KEY_FILE = "ems.key";
	public static final String THREAD_INFO_FILE = "mail_thread_size.info";

	private final String companyId;
	private final File configDir;

	public EmsLock(String companyId, String configDir) {
		this.companyId = companyId;
		this.configDir = new File(configDir);
	}

	public boolean check() throws Exception {
		File keyFile = new File(configDir, KEY_FILE);
		if (!keyFile.isFile()) {
			log.error("licence key file not found: " + keyFile.getPath());
			return false;
		}
		String key = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim();
		String issued = issuedKey(companyId);
		if (issued == null || !issued.equals(key)) {
			log.error("licence key of " + companyId + " is not valid: " + keyFile.getPath());
			return false;
		}
		return true;
	}

	/**
	 * The key the issuer made for the company id. It needs the issuer's secret, which is not part
	 * of this program, so there is none to compare with.
	 */
	private String issuedKey(String companyId) {
		return null;
	}

	public boolean check_thread_info(String threadSize) throws Exception {
		File info = new File(configDir, THREAD_INFO_FILE);
		if (!info.isFile()) {
			log.error("thread size file not found: " + info.getPath());
			return false;
		}
		String licensed = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).trim();
		return Integer.parseInt(licensed) == Integer.parseInt(threadSize.trim());
	}
}
