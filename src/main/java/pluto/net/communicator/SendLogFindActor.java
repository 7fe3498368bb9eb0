/*
 * Searches hourly send log files for one or two words and streams the matching lines to a telnet
 * client. init loads directories, file naming and limits from properties, and must run first.
 * execute picks the log files for a yyyymmddhh range and groups them into batches. For each batch
 * it writes a .bat or .sh script that cats the files and pipes them through grep, runs it through
 * commuRuntime, streams the output and deletes the script. The run ends early on an error, on the
 * line limit, or when SendLogFindStopActor has put this actor's thread name into the shared static
 * stop_list.
 */
package pluto.net.communicator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.lang.Name;
import pluto.util.Cal;

public class SendLogFindActor extends Name implements InfoActor{

	private static final Logger log = LoggerFactory.getLogger(SendLogFindActor.class);

	/**
	 * Directory where the generated scripts are written and, on Windows, where the cat and grep
	 * programs are found.
	 */
	public static String act_dir = null;
	public static String log_dir = null;

	public static String os_str = "win";
	public static String space_str = " ";
	public static String log_head = "send_";
	public static String log_tail = ".log";

	public static String chmod_str = "chmod 777";
	public static String cmd_cat = "cat";
	public static String cmd_grep = "grep";
	public static String cmd_pipe = " | ";

	/**
	 * Number of log files concatenated into one script; it must be above zero because execute
	 * takes the loop index modulo it.
	 */
	public static int add_file_cnt = 2;
	public static int max_commu_line_cnt = 1000;
	public static int MAX_EXE_CNT = 5;
	public static int NOW_ACT_CNT = 0;
	
	/**
	 * Lines sent so far by this instance; commuRuntime adds to it and nothing here resets it, so
	 * the limit covers every script of one run.
	 */
	public int send_cnt = 0;
	public String thread_name = "";
	/**
	 * Names of threads asked to stop, shared by all actors; every access synchronizes on the list
	 * itself.
	 */
	public static ArrayList stop_list = new ArrayList();

	/**
	 * The Windows branch is taken only when os.str is exactly "win"; a missing os.str or a missing
	 * numeric key throws NullPointerException or NumberFormatException.
	 */
	public static void init(Object tmp) throws Exception{
		Properties prop = (Properties)tmp;
		os_str = prop.getProperty("os.str");
		if(os_str.equals("win")){
			act_dir = separatorReplace(prop.getProperty("grep.dir"), "/");
			log_dir = separatorReplace(prop.getProperty("log.dir"), "/");
			cmd_cat = act_dir + File.separator + "cat ";
			cmd_grep = act_dir + File.separator + "grep ";
		}else{
			act_dir = prop.getProperty("grep.dir");
			log_dir = prop.getProperty("log.dir");
			cmd_cat = "cat ";
			cmd_grep = "grep ";
		}
		log_head = prop.getProperty("log.head");
		log_tail = prop.getProperty("log.tail");
		add_file_cnt = Integer.parseInt(prop.getProperty("add.file.cnt"));
		max_commu_line_cnt = Integer.parseInt(prop.getProperty("max.commu.line"));
		MAX_EXE_CNT = Integer.parseInt(prop.getProperty("max.exe.cnt"));
		cmd_pipe = " | ";
	}

	public void setThreadName(String name){
		thread_name = name;
	}
	/**
	 * thread_name starts as "", so setThreadName should be called before execute for stop requests
	 * to match.
	 */
	public boolean stopYN() {
		synchronized(stop_list){
			return stop_list.contains(thread_name);
		}
	}
	public void removeThreadName() {
		synchronized(stop_list){
			// Removes a single occurrence of the name from the list.
			stop_list.remove(thread_name);
		}
	}

	public SendLogFindActor(){
		super.setName("SendLogFindActor" + Cal.getSerialDate());
	}

	/**
	 * 실행 - 인터페이스 메소드(수행 내용 없음)
	 */
	@Override
	public void execute(InfoBeans args) throws Exception {
	};
	/**
	 * 실행 - IOStream 기반 동작.
	 */
	public void execute(InfoBeans args, TelnetOutputStream outStream) throws Exception {
		log.info("[execute]...[start]");
		log.info("[THREAD NAME]...["+thread_name+"]");

		// The same Properties carry the request values in and the RESULT text back to the caller.
		Properties prop = args.getArgs();

		send("[NOW_ACT_CNT]"+NOW_ACT_CNT,outStream);
		if(NOW_ACT_CNT > MAX_EXE_CNT){
			prop.setProperty("RESULT","[act]over act user=>[max:"+MAX_EXE_CNT+"]");
			return;
		}
		//stopflag
		if(stopYN()){
			prop.setProperty("RESULT","[act]stop order command - excute front");
			removeThreadName();
			return;
		}

		// Script files are named from the user id plus the current time, so runs by different
		// users do not share a script name.
		String grep_key  = prop.getProperty("USER_ID","test")+System.currentTimeMillis();
		String srh_word = prop.getProperty("SRH_WORD");
		// SRH_WORD and SRH_WORD2 must both be present, since trim and equals are called on them;
		// an empty SRH_WORD2 skips the second grep.
		String srh_word2 = prop.getProperty("SRH_WORD2");
		String start = prop.getProperty("START");

		String end = prop.getProperty("END");
		StringBuffer bat_buffer = new StringBuffer();

		String bat_file = "";
		String msg = "";
		BufferedWriter out = null;
		StringBuffer search_files = new StringBuffer();

		// null is returned only when start is later than end; an empty list skips the loop and
		// reports "[act]complate".
		ArrayList file_list = file_list(start, end);
		if(file_list == null){
			prop.setProperty("RESULT","[act]log_file not found:"+start+"~"+end);
			return;
		}

		int file_list_size = file_list.size();
		for(int i=0; i<file_list_size; i++) {
			log.debug("[NOW_ACT_CNT]"+NOW_ACT_CNT+"[I]"+i);

			//bat文字列作成
			if(i%add_file_cnt == 0){
				bat_buffer.setLength(0);
				bat_buffer.append(cmd_cat);
				bat_buffer.append(log_dir + File.separator +(String)file_list.get(i)+" ");

				search_files.setLength(0);
				search_files.append((String)file_list.get(i));
			}else{
				bat_buffer.append(log_dir + File.separator +(String)file_list.get(i)+" ");
				search_files.append(" " + (String)file_list.get(i));
			}

			// A batch is closed and run when it holds add_file_cnt files or when the last file is
			// reached.
			if((i%add_file_cnt == add_file_cnt-1) || (i==file_list_size-1)){
				bat_buffer.append(cmd_pipe);
				bat_buffer.append(cmd_grep);
				bat_buffer.append(" " + quoteWord(srh_word.trim()));

				if(!srh_word2.equals("")){
					bat_buffer.append(cmd_pipe);
					bat_buffer.append(cmd_grep);
					bat_buffer.append(" " + quoteWord(srh_word2.trim()));
				}

				if(os_str.equals("win")){
					bat_file = act_dir + File.separator + grep_key + "_" + System.currentTimeMillis() + ".bat";
				}else{
					bat_file = act_dir + File.separator + grep_key + "_" + System.currentTimeMillis() + ".sh";
				}

				// Rejects a script path whose canonical parent is not act_dir, which a USER_ID
				// containing path parts could otherwise produce.
				if(!inActDir(bat_file)){
					prop.setProperty("RESULT","[act]invalid file name:"+bat_file);
					return;
				}

				//batファイル作成
				if(log.isDebugEnabled()){
					log.debug("[bat==>]"+bat_buffer.toString());
				}
				out = new BufferedWriter(new FileWriter(bat_file));
				out.write(bat_buffer.toString());
				out.newLine();
				out.close();

				send(" ",outStream);
				send("***** [FILE]"+search_files.toString()+" *****",outStream);

				//コマンドを実行する
				msg = commuRuntime(bat_file,outStream);
				log.debug("[SCRIPT]"+bat_buffer.toString());
				log.debug("[SEND_CNT]"+send_cnt);
				File act_bat = new File(bat_file);
				// The script is deleted before the result is checked, so it is also removed when
				// the run returned an error.
				act_bat.delete();

				if(log.isDebugEnabled()){
					log.debug("[delete bat==>]"+bat_file);
				}

				if(msg.startsWith("[error]")){
					prop.setProperty("RESULT","[act]"+msg);
					return;
				}

				if((send_cnt > max_commu_line_cnt) || stopYN()){
					// A stop request takes priority over the line limit, and its name is removed
					// so that the next run is not stopped too.
					if(stopYN()){
						prop.setProperty("RESULT","[act]stop order command - loof file list "+msg);
						removeThreadName();
					}else{
						prop.setProperty("RESULT","[act]over max line=>[max:"+max_commu_line_cnt+"] "+msg);
					}
					return;
				}
			}
		}
		//stopflag remove
		if(stopYN()){
			removeThreadName();
		}
		prop.setProperty("RESULT","[act]complate");
		log.debug("[execute]...[end]");
	}

	/**
	 * 検索語をスクリプト内で一つの引数として扱えるよう引用する
	 */
	private static boolean inActDir(String path) throws IOException{
		File base = new File(act_dir + File.separator).getCanonicalFile();
		File parent = new File(path).getCanonicalFile().getParentFile();
		return base.equals(parent);
	}

	/**
	 * Makes the word a single script argument: on Windows double quotes are removed and % is
	 * doubled; otherwise it is single-quoted and each ' becomes '\'', e.g. it's becomes 'it'\''s'.
	 */
	protected static String quoteWord(String word){
		if(os_str.equals("win")){
			return "\"" + word.replace("\"", "").replace("%", "%%") + "\"";
		}
		return "'" + word.replace("'", "'\\''") + "'";
	}

    /**
     * send - 送信処理
     */
	protected void send(String s, TelnetOutputStream outStream) throws IOException{
	    // null is ignored and an empty string writes only a line end; " " still counts as text.
	    if (s == null) return;
		if (s.length() == 0){
			outStream.writeln();
		}else{
			outStream.write (s);
			outStream.writeln ();
			if(log.isDebugEnabled()){
				log.info("[COMMU_RESULT]"+s);
			}
		}
	}
	/**
    * bat파일 실행 - 결과 받아서 socket 송신
    * @param cmd - bat 파일명
    */
	protected String commuRuntime(String cmd,TelnetOutputStream outStream){
		Process process = null;
		BufferedReader br = null;

		//over max line-cnt check
		if(send_cnt > max_commu_line_cnt || stopYN()){
			if(stopYN()){
				return "stop order front commuRuntime";
			}else{
				return "over send_cnt";
			}
		}

		try {
			// Outside Windows the script is first made executable, with chmod_str split on
			// whitespace into separate arguments; chmod_exe is only logged.
			if(!os_str.equals("win")){
				String chmod_exe = chmod_str + space_str + cmd;
				String[] chmod_parts = chmod_str.trim().split("\\s+");
				String[] chmod_cmd = new String[chmod_parts.length + 1];
				System.arraycopy(chmod_parts, 0, chmod_cmd, 0, chmod_parts.length);
				chmod_cmd[chmod_parts.length] = cmd;
				process = Runtime.getRuntime().exec(chmod_cmd);
				log.debug("[chmod_str ==>]"+chmod_exe);
				process.waitFor();
			}
			// The script path is passed as the only argument, so it is not split on spaces.
			process = Runtime.getRuntime().exec(new String[]{cmd});
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;
			while((line=br.readLine())!= null){
				// Lines containing "cat " or "Cat " are neither sent nor counted.
				if((line.indexOf("Cat ")<0)&&(line.indexOf("cat ")<0)){
					//socket송신.
					send(line,outStream);

					//over max line-cnt check
					send_cnt = send_cnt + 1;
					// With max_commu_line_cnt 1000 the run stops right after the 1001st line is
					// sent.
					if(send_cnt > max_commu_line_cnt || stopYN()){
						if(stopYN()){
							return "stop order sending";
						}else{
							return "over send_cnt";
						}
					}
				}
			}
		} catch (Exception e) {
			System.err.println(e);
			return "[error]" + e;
		} finally {
			if(br != null){
				try{ br.close(); }catch(IOException ioe){}
			}
			if(process != null){
				process.destroy();
			}
		}
		return "complate";
	}
	/**
	 * conf:log_head~log_tail에 log가 있는 경우
	 * start~end의 log를 가져오는 함수
	 * @param start,end
	 * @return ArrayList[file_list]
	 */
	protected ArrayList file_list(String start, String end){

		int s_time = Integer.parseInt(start);
		int e_time = Integer.parseInt(end);
		if(s_time>e_time){
			return null;
		}

		Calendar cal = Calendar.getInstance();
		int year =  s_time/1000000;
		// Calendar months count from zero, so 01 becomes 0.
		int month =  (int)(s_time%1000000)/10000 - 1;
		int date = (int)(s_time%10000)/100;
		int hour = (int)(s_time%100);
		cal.set(year, month, date,hour,0);


		ArrayList fileList = new ArrayList();
		File log_file = null;
		String log_name = "";
		int yyyymmddhh = s_time;

		// Example: start 2024013123 and end 2024020101 check send_2024013123.log, then 2024020100
		// and 2024020101; files that do not exist are skipped.
		while(e_time >= yyyymmddhh){

			log_name = log_head + yyyymmddhh + log_tail;
			log_file = new File(log_dir + File.separator + log_name);
			if(log_file.exists()){
				fileList.add(log_name);
				if(log.isDebugEnabled()){
					log.debug("[yyyymmddhh]"+yyyymmddhh);
				}
			}
			yyyymmddhh = change_date(cal, 1);
		}

		return fileList;
	}
	/**
	 * 日付シフト関数
	 * 1時間単位の日付を指定してその分加算・減算する。
	 * @param cal,shour
	 * @return int[yyyymmddhh]
	 */
	public static int change_date(Calendar cal,int shour){

		Calendar ch_day = cal;
		if(shour!=0) ch_day.add(Calendar.HOUR_OF_DAY,shour);

		int year = ch_day.get(Calendar.YEAR);
		int month = ch_day.get(Calendar.MONTH)+1;
		int day = ch_day.get(Calendar.DATE);
		int hour = ch_day.get(Calendar.HOUR_OF_DAY);
		return (year*1000000) + (month*10000) + (day*100) + hour;
 	}
	/**
	 * 区切り文字 replace
	 * @param path 対象文字列,tag 置換対象の区切り文字
	 * @return
	 */
	public static String separatorReplace(String path,String tag){
		String path_str = path;
		int point = 0;
		while(path_str.indexOf(tag) >= 0){
			point = path_str.indexOf(tag);
			path_str = path_str.substring(0,point) + File.separator + path_str.substring(point+1);
		}
		return path_str;
	}
}
