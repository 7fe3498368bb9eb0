/*
 * Checks that SqlManager, started with a query.dir property, reads every XML query file in that
 * directory and merges a GROUP of the same name across files. A QUERY can hold one CDATA body or
 * several SQL elements, and getQuery and getMultiQuery each serve both forms. Names that are not
 * known raise an exception.
 */
package pluto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 쿼리 파일 읽기: 여러 파일의 같은 그룹은 합쳐지고, SQL 여러 개는 목록으로, 없는 이름은 예외
 */
class SqlManagerTest {

	@Test
	void loadsAndMergesQueryFiles(@TempDir File dir) throws Exception {
		// The two files both use group COMMON but define different queries, so both lookups below
		// succeed only if the groups are merged rather than one file replacing the other.
		Files.writeString(new File(dir, "a.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QUERY-SET>"
				+ "<GROUP name=\"COMMON\"><QUERY name=\"Q1\"><![CDATA[ select 1 from T where ID = '${ID}' ]]></QUERY></GROUP>"
				+ "</QUERY-SET>");
		Files.writeString(new File(dir, "b.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QUERY-SET>"
				+ "<GROUP name=\"COMMON\"><QUERY name=\"Q2\"><SQL><![CDATA[update A]]></SQL><SQL><![CDATA[update B]]></SQL></QUERY></GROUP>"
				+ "</QUERY-SET>");
		Properties prop = new Properties();
		prop.setProperty("query.dir", dir.getPath());
		// SqlManager keeps its state in static calls, so init has to run before any getQuery or
		// getMultiQuery.
		SqlManager.init(prop);

		// Blanks around the CDATA body are trimmed, and the ${ID} placeholder stays as written for
		// a later substitution.
		assertEquals("select 1 from T where ID = '${ID}'", SqlManager.getQuery("COMMON", "Q1"));
		assertEquals(List.of("update A", "update B"), SqlManager.getMultiQuery("COMMON", "Q2"));
		// On a query with two SQL elements, getQuery returns only the first, "update A".
		assertEquals("update A", SqlManager.getQuery("COMMON", "Q2"));
		assertEquals(List.of("select 1 from T where ID = '${ID}'"), SqlManager.getMultiQuery("COMMON", "Q1"));

		// An unknown query in a known group and an unknown group both end in RuntimeException.
		assertThrows(RuntimeException.class, () -> SqlManager.getQuery("COMMON", "NONE"));
		assertThrows(RuntimeException.class, () -> SqlManager.getMultiQuery("NONE", "Q1"));
	}
}
