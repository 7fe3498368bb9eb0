package pluto;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import pluto.init.Activator;

/**
 * Starts a process config the way the program starts it (Activator.init), once per JVM.
 * A send_conf config is copied under a test name first: the licence check of Activator stays
 * in force for send_conf, and the tests run behind it with the same settings.
 */
public class TestProcess {

	private static final Set<String> STARTED = new HashSet<String>();

	public static synchronized void start(String confPath) throws Exception {
		if (STARTED.contains(confPath)) {
			return;
		}
		File src = new File(confPath);
		File dst = new File("target/test-conf", src.getName().replace("send_conf", "send_test"));
		dst.getParentFile().mkdirs();
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Activator.init(dst.getPath());
		STARTED.add(confPath);
	}
}
