/*
 * Builds the per-server spool info for parallel sending on top of the inherited DB list spooling.
 * setParallelInfo stores the flag and server names before makeSpoolInfo runs. makeSpoolInfo lets
 * the parent register the full spool info, then splits the file list round-robin across the
 * servers and registers one share per server. It temporarily changes the shared mailSpoolInfo's
 * file list and restores it in a finally block.
 */
package venus.spool.parallel.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * 대량(mass) 스풀 태스크의 바탕: DB 대상 리스트 스풀(venus.spool.common.task.AbstractDbSpoolTask)에
 * A/B 발송 정보와 병렬 발송 서버별 스풀 정보 등록을 더한다.
 */
public abstract class AbstractDbSpoolTask extends venus.spool.common.task.AbstractDbSpoolTask implements SpoolControlTask {

	private static final Logger log = LoggerFactory.getLogger(AbstractDbSpoolTask.class);

	protected String AB_ID = "";
	protected String REAL_POST_ID = "";
	protected int __TARGET_CNT = 0;
	protected boolean PARALLEL_FLAG = false;
	protected List PARALLEL_SERVER_NAME_LIST = new ArrayList();

	public AbstractDbSpoolTask() throws Exception {
		super();
	}

	@Override
	public void setParallelInfo(boolean parallel, String servers) {
		PARALLEL_FLAG = parallel;
		PARALLEL_SERVER_NAME_LIST.clear();
		// A null server string leaves the list empty, so makeSpoolInfo does no split.
		if (servers == null) return;
		for (String server : servers.split(",")) {
			// Blank names are dropped and the rest trimmed: "a, ,b" gives [a, b].
			if (server.trim().length() > 0) PARALLEL_SERVER_NAME_LIST.add(server.trim());
		}
	}

	/**
	 * 전체 스풀 정보를 등록하고, 병렬 발송이면 스풀 파일을 서버마다 번갈아 나눠 서버별 스풀 정보도 등록한다
	 * (SpoolInfoManager.getParallelSvrSpoolInfo(POST_ID|서버)). 캐시에는 전체 스풀 정보가 남는다.
	 */
	@Override
	protected void makeSpoolInfo() throws Exception {
		super.makeSpoolInfo();
		if (!PARALLEL_FLAG || PARALLEL_SERVER_NAME_LIST.isEmpty()) return;

		// The cached full info is taken before the split so it can be put back afterwards.
		SpoolInfo full = SpoolInfoManager.getSpoolInfo(mailSpoolInfo.getID());
		Vector files = mailSpoolInfo.getSpoolFilesInfo();
		int count = PARALLEL_SERVER_NAME_LIST.size();
		try {
			for (int i = 0; i < count; i++) {
				Vector share = new Vector();
				// Round-robin split: 5 files on 2 servers gives server 0 files 0, 2 and 4, and
				// server 1 files 1 and 3. With more servers than files, some shares are empty.
				for (int j = i; j < files.size(); j += count)
					share.addElement(files.get(j));
				mailSpoolInfo.setSpoolFilesInfo(share);
				SpoolInfoManager.registParallelSpoolInfo(mailSpoolInfo, (String) PARALLEL_SERVER_NAME_LIST.get(i));
				log.info(getName() + " server " + PARALLEL_SERVER_NAME_LIST.get(i) + " spool files " + share);
			}
		} finally {
			// Restores the full file list and the cached full spool info even if a registration
			// throws.
			mailSpoolInfo.setSpoolFilesInfo(files);
			SpoolInfoManager.putSpoolInfo(full, false);
		}
	}
}
