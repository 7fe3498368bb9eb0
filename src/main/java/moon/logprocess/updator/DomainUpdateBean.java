/*
 * Tallies result codes and summed delays for one domain on one workday, kept in two parallel sets
 * of counters chosen by the engine type string "MASS" or "AUTO". Callers feed one record at a time
 * through addCodeCnt and addDur, which parse the code and delay strings and add to the matching
 * bucket. Codes other than 10 through 90 in steps of ten, 95 and 99 go into the _00 bucket.
 * getElement then flattens one engine's counters into a Properties with engine-neutral keys, and
 * toMassString and toAutoString render the counts as text.
 */
package moon.logprocess.updator;

import java.util.Properties;

public class DomainUpdateBean {
	public String WORKDAY = "";
	public String DOMAIN = "";
	
	/**
	 * Raised by one on every MASS call to addCodeCnt, so it equals the sum of the twelve
	 * MASS_CODE_CNT buckets unless fields are set directly.
	 */
	public int MASS_PUSHED_CNT = 0;
	
	/**
	 * Catch-all bucket for any parsed code that matches no other case, for example 15 or 0.
	 */
	public int MASS_CODE_CNT_00 = 0;
	public int MASS_CODE_CNT_10 = 0;
	public int MASS_CODE_CNT_20 = 0;
	public int MASS_CODE_CNT_30 = 0;
	public int MASS_CODE_CNT_40 = 0;
	public int MASS_CODE_CNT_50 = 0;
	public int MASS_CODE_CNT_60 = 0;
	public int MASS_CODE_CNT_70 = 0;
	public int MASS_CODE_CNT_80 = 0;
	public int MASS_CODE_CNT_90 = 0;
	public int MASS_CODE_CNT_95 = 0;
	public int MASS_CODE_CNT_99 = 0;

	/**
	 * Sums of parsed delay values, not counts, filled only by addDur; being int, a very large
	 * total wraps around.
	 */
	public int MASS_CODE_DUR_00 = 0;
	public int MASS_CODE_DUR_10 = 0;
	public int MASS_CODE_DUR_20 = 0;
	public int MASS_CODE_DUR_30 = 0;
	public int MASS_CODE_DUR_40 = 0;
	public int MASS_CODE_DUR_50 = 0;
	public int MASS_CODE_DUR_60 = 0;
	public int MASS_CODE_DUR_70 = 0;
	public int MASS_CODE_DUR_80 = 0;
	public int MASS_CODE_DUR_90 = 0;
	public int MASS_CODE_DUR_95 = 0;
	public int MASS_CODE_DUR_99 = 0;

	
	/**
	 * Output starts with "[W_D] MASS_PUSHED_CNT:n" for WORKDAY W and DOMAIN D, then six lines that
	 * each begin with a comma and carry two count buckets; the DUR sums are not printed.
	 */
	public String toMassString(){

		StringBuilder sb = new StringBuilder();
		
		sb.append("[").append(WORKDAY).append("_").append(DOMAIN).append("]").append(" ");
		sb.append("MASS_PUSHED_CNT:").append(MASS_PUSHED_CNT).append("\n");
		
		sb.append(",MASS_CODE_CNT_00:").append(MASS_CODE_CNT_00).append(",MASS_CODE_CNT_10:").append(MASS_CODE_CNT_10).append("\n");
		sb.append(",MASS_CODE_CNT_20:").append(MASS_CODE_CNT_20).append(",MASS_CODE_CNT_30:").append(MASS_CODE_CNT_30).append("\n");
		sb.append(",MASS_CODE_CNT_40:").append(MASS_CODE_CNT_40).append(",MASS_CODE_CNT_50:").append(MASS_CODE_CNT_50).append("\n");
		sb.append(",MASS_CODE_CNT_60:").append(MASS_CODE_CNT_60).append(",MASS_CODE_CNT_70:").append(MASS_CODE_CNT_70).append("\n");
		sb.append(",MASS_CODE_CNT_80:").append(MASS_CODE_CNT_80).append(",MASS_CODE_CNT_90:").append(MASS_CODE_CNT_90).append("\n");
		sb.append(",MASS_CODE_CNT_95:").append(MASS_CODE_CNT_95).append(",MASS_CODE_CNT_99:").append(MASS_CODE_CNT_99).append("\n");
		
		return sb.toString();
		
	}
	
	public int AUTO_PUSHED_CNT = 0;
	
	public int AUTO_CODE_CNT_00 = 0;
	public int AUTO_CODE_CNT_10 = 0;
	public int AUTO_CODE_CNT_20 = 0;
	public int AUTO_CODE_CNT_30 = 0;
	public int AUTO_CODE_CNT_40 = 0;
	public int AUTO_CODE_CNT_50 = 0;
	public int AUTO_CODE_CNT_60 = 0;
	public int AUTO_CODE_CNT_70 = 0;
	public int AUTO_CODE_CNT_80 = 0;
	public int AUTO_CODE_CNT_90 = 0;
	public int AUTO_CODE_CNT_95 = 0;
	public int AUTO_CODE_CNT_99 = 0;

	public int AUTO_CODE_DUR_00 = 0;
	public int AUTO_CODE_DUR_10 = 0;
	public int AUTO_CODE_DUR_20 = 0;
	public int AUTO_CODE_DUR_30 = 0;
	public int AUTO_CODE_DUR_40 = 0;
	public int AUTO_CODE_DUR_50 = 0;
	public int AUTO_CODE_DUR_60 = 0;
	public int AUTO_CODE_DUR_70 = 0;
	public int AUTO_CODE_DUR_80 = 0;
	public int AUTO_CODE_DUR_90 = 0;
	public int AUTO_CODE_DUR_95 = 0;
	public int AUTO_CODE_DUR_99 = 0;

	/**
	 * Same layout as toMassString but over the AUTO counters; for example three AUTO records give
	 * "AUTO_PUSHED_CNT:3" on the first line.
	 */
	public String toAutoString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("[").append(WORKDAY).append("_").append(DOMAIN).append("]").append(" ");
		sb.append("AUTO_PUSHED_CNT:").append(AUTO_PUSHED_CNT).append("\n");
		
		sb.append(",AUTO_CODE_CNT_00:").append(AUTO_CODE_CNT_00).append(",AUTO_CODE_CNT_10:").append(AUTO_CODE_CNT_10).append("\n");
		sb.append(",AUTO_CODE_CNT_20:").append(AUTO_CODE_CNT_20).append(",AUTO_CODE_CNT_30:").append(AUTO_CODE_CNT_30).append("\n");
		sb.append(",AUTO_CODE_CNT_40:").append(AUTO_CODE_CNT_40).append(",AUTO_CODE_CNT_50:").append(AUTO_CODE_CNT_50).append("\n");
		sb.append(",AUTO_CODE_CNT_60:").append(AUTO_CODE_CNT_60).append(",AUTO_CODE_CNT_70:").append(AUTO_CODE_CNT_70).append("\n");
		sb.append(",AUTO_CODE_CNT_80:").append(AUTO_CODE_CNT_80).append(",AUTO_CODE_CNT_90:").append(AUTO_CODE_CNT_90).append("\n");
		sb.append(",AUTO_CODE_CNT_95:").append(AUTO_CODE_CNT_95).append(",AUTO_CODE_CNT_99:").append(AUTO_CODE_CNT_99).append("\n");
		
		return sb.toString();
		
	}

	/**
	 * DELAY keeps the last delay given to addDur, and DELAY_AVG a running blend of delays; both
	 * are shared by the two engines.
	 */
	public int DELAY = 0;
	public int DELAY_AVG = 0;
	
	
	/**
	 * Leaves WORKDAY and DOMAIN as empty strings until the public fields are set.
	 */
	public DomainUpdateBean(){}
	/**
	 * Takes the domain first and the workday second.
	 */
	public DomainUpdateBean(String domain, String workday){
		this.WORKDAY = workday;
		this.DOMAIN = domain;
	}
	
	/**
	 * Gives DOMAIN_WORKDAY, the reverse of the WORKDAY_DOMAIN order shown in brackets by
	 * toMassString and toAutoString.
	 */
	public String getName(){
		return this.DOMAIN+"_"+this.WORKDAY;
	}
	
	/**
	 * Both branches write the same keys, so the result alone does not show which engine it came
	 * from; any other engine_type yields only DELAY and DELAY_AVG, and a null one throws
	 * NullPointerException.
	 */
	public Properties getElement(String engine_type){
		Properties ppt = new Properties();
		if(engine_type.equals("MASS")){
			
			// Workday and domain strings are copied as they are, with no format check.
			ppt.setProperty("T_DATE_YYYYMMDD", WORKDAY);
			ppt.setProperty("DOMAIN",DOMAIN);
			ppt.setProperty("DOMAIN_PUSH_CNT",this.MASS_PUSHED_CNT+"");
			
			ppt.setProperty("CNT_00", this.MASS_CODE_CNT_00+"");
			ppt.setProperty("CNT_10", this.MASS_CODE_CNT_10+"");
			ppt.setProperty("CNT_20", this.MASS_CODE_CNT_20+"");
			ppt.setProperty("CNT_30", this.MASS_CODE_CNT_30+"");
			ppt.setProperty("CNT_40", this.MASS_CODE_CNT_40+"");
			ppt.setProperty("CNT_50", this.MASS_CODE_CNT_50+"");
			ppt.setProperty("CNT_60", this.MASS_CODE_CNT_60+"");
			ppt.setProperty("CNT_70", this.MASS_CODE_CNT_70+"");
			ppt.setProperty("CNT_80", this.MASS_CODE_CNT_80+"");
			ppt.setProperty("CNT_90", this.MASS_CODE_CNT_90+"");
			ppt.setProperty("CNT_95", this.MASS_CODE_CNT_95+"");
			ppt.setProperty("CNT_99", this.MASS_CODE_CNT_99+"");
			
			ppt.setProperty("DELAY_00", this.MASS_CODE_DUR_00+"");
			ppt.setProperty("DELAY_10", this.MASS_CODE_DUR_10+"");
			ppt.setProperty("DELAY_20", this.MASS_CODE_DUR_20+"");
			ppt.setProperty("DELAY_30", this.MASS_CODE_DUR_30+"");
			ppt.setProperty("DELAY_40", this.MASS_CODE_DUR_40+"");
			ppt.setProperty("DELAY_50", this.MASS_CODE_DUR_50+"");
			ppt.setProperty("DELAY_60", this.MASS_CODE_DUR_60+"");
			ppt.setProperty("DELAY_70", this.MASS_CODE_DUR_70+"");
			ppt.setProperty("DELAY_80", this.MASS_CODE_DUR_80+"");
			ppt.setProperty("DELAY_90", this.MASS_CODE_DUR_90+"");
			ppt.setProperty("DELAY_95", this.MASS_CODE_DUR_95+"");
			ppt.setProperty("DELAY_99", this.MASS_CODE_DUR_99+"");
			
		}else if(engine_type.equals("AUTO")){	
			
			ppt.setProperty("T_DATE_YYYYMMDD", WORKDAY);
			ppt.setProperty("DOMAIN",DOMAIN);
			ppt.setProperty("DOMAIN_PUSH_CNT",this.AUTO_PUSHED_CNT+"");
			ppt.setProperty("CNT_00", this.AUTO_CODE_CNT_00+"");
			ppt.setProperty("CNT_10", this.AUTO_CODE_CNT_10+"");
			ppt.setProperty("CNT_20", this.AUTO_CODE_CNT_20+"");
			ppt.setProperty("CNT_30", this.AUTO_CODE_CNT_30+"");
			ppt.setProperty("CNT_40", this.AUTO_CODE_CNT_40+"");
			ppt.setProperty("CNT_50", this.AUTO_CODE_CNT_50+"");
			ppt.setProperty("CNT_60", this.AUTO_CODE_CNT_60+"");
			ppt.setProperty("CNT_70", this.AUTO_CODE_CNT_70+"");
			ppt.setProperty("CNT_80", this.AUTO_CODE_CNT_80+"");
			ppt.setProperty("CNT_90", this.AUTO_CODE_CNT_90+"");
			ppt.setProperty("CNT_95", this.AUTO_CODE_CNT_95+"");
			ppt.setProperty("CNT_99", this.AUTO_CODE_CNT_99+"");			
			ppt.setProperty("DELAY_00", this.AUTO_CODE_DUR_00+"");
			ppt.setProperty("DELAY_10", this.AUTO_CODE_DUR_10+"");
			ppt.setProperty("DELAY_20", this.AUTO_CODE_DUR_20+"");
			ppt.setProperty("DELAY_30", this.AUTO_CODE_DUR_30+"");
			ppt.setProperty("DELAY_40", this.AUTO_CODE_DUR_40+"");
			ppt.setProperty("DELAY_50", this.AUTO_CODE_DUR_50+"");
			ppt.setProperty("DELAY_60", this.AUTO_CODE_DUR_60+"");
			ppt.setProperty("DELAY_70", this.AUTO_CODE_DUR_70+"");
			ppt.setProperty("DELAY_80", this.AUTO_CODE_DUR_80+"");
			ppt.setProperty("DELAY_90", this.AUTO_CODE_DUR_90+"");
			ppt.setProperty("DELAY_95", this.AUTO_CODE_DUR_95+"");
			ppt.setProperty("DELAY_99", this.AUTO_CODE_DUR_99+"");
			
		}
		
		// Written after the branch, so these two keys appear whatever engine_type was passed.
		ppt.setProperty("DELAY", this.DELAY+"");
		ppt.setProperty("DELAY_AVG", this.DELAY_AVG+"");
		
		return ppt;
	}
	
	/**
	 * The code is parsed before the engine check, so a non-numeric t_code throws
	 * NumberFormatException with no counter changed. For example ("MASS", "15") raises
	 * MASS_PUSHED_CNT and MASS_CODE_CNT_00 by one, while an unknown engine type parses the code
	 * and then counts nothing.
	 */
	public void addCodeCnt(String engine_type, String t_code){
		int code = Integer.parseInt(t_code);
		if(engine_type.equals("MASS")){
			// Counted before the switch, so every record parsed for this engine adds to the total
			// whichever bucket it lands in.
			this.MASS_PUSHED_CNT++;
			switch(code){
			case 10:
				this.MASS_CODE_CNT_10++;
				break;
			case 20:
				this.MASS_CODE_CNT_20++;
				break;
			case 30:
				this.MASS_CODE_CNT_30++;
				break;
			case 40:
				this.MASS_CODE_CNT_40++;
				break;
			case 50:
				this.MASS_CODE_CNT_50++;
				break;
			case 60:
				this.MASS_CODE_CNT_60++;
				break;
			case 70:
				this.MASS_CODE_CNT_70++;
				break;
			case 80:
				this.MASS_CODE_CNT_80++;
				break;
			case 90:
				this.MASS_CODE_CNT_90++;
				break;
			case 95:
				this.MASS_CODE_CNT_95++;
				break;			
			case 99:
				this.MASS_CODE_CNT_99++;
				break;
			default:
				// Reached by every unlisted code, including negative ones.
				this.MASS_CODE_CNT_00 ++;			
			}
		}else if(engine_type.equals("AUTO")){
			// Same counting as the MASS branch, kept in the separate AUTO fields.
			this.AUTO_PUSHED_CNT++;
			switch(code){
			case 10:
				this.AUTO_CODE_CNT_10++;
				break;
			case 20:
				this.AUTO_CODE_CNT_20++;
				break;
			case 30:
				this.AUTO_CODE_CNT_30++;
				break;
			case 40:
				this.AUTO_CODE_CNT_40++;
				break;
			case 50:
				this.AUTO_CODE_CNT_50++;
				break;
			case 60:
				this.AUTO_CODE_CNT_60++;
				break;
			case 70:
				this.AUTO_CODE_CNT_70++;
				break;
			case 80:
				this.AUTO_CODE_CNT_80++;
				break;
			case 90:
				this.AUTO_CODE_CNT_90++;
				break;
			case 95:
				this.AUTO_CODE_CNT_95++;
				break;			
			case 99:
				this.AUTO_CODE_CNT_99++;
				break;
			default:
				this.AUTO_CODE_CNT_00++;
			}
		}
	}

	/**
	 * Both strings are parsed before any field changes, so a bad code or delay throws and leaves
	 * the state as it was. The method adds to the DUR sums only and never touches the PUSHED or
	 * CNT counters, so counts need a separate addCodeCnt call.
	 */
	public void addDur(String engine_type, String t_code,String delay){
		int code = Integer.parseInt(t_code);
		int cnt = Integer.parseInt(delay);
		if(engine_type.equals("MASS")){
			
			switch(code){
			case 10:
				this.MASS_CODE_DUR_10 += cnt;
				break;
			case 20:
				this.MASS_CODE_DUR_20 += cnt;
				break;
			case 30:
				this.MASS_CODE_DUR_30 += cnt;
				break;
			case 40:
				this.MASS_CODE_DUR_40 += cnt;
				break;
			case 50:
				this.MASS_CODE_DUR_50 += cnt;
				break;
			case 60:
				this.MASS_CODE_DUR_60 += cnt;
				break;
			case 70:
				this.MASS_CODE_DUR_70 += cnt;
				break;
			case 80:
				this.MASS_CODE_DUR_80 += cnt;
				break;
			case 90:
				this.MASS_CODE_DUR_90 += cnt;
				break;
			case 95:
				this.MASS_CODE_DUR_95 += cnt;
				break;			
			case 99:
				this.MASS_CODE_DUR_99 += cnt;
				break;
			default:
				// Unlisted codes add their delay here, matching the _00 count bucket.
				this.MASS_CODE_DUR_00 += cnt;
			}
		}else if(engine_type.equals("AUTO")){
			
			switch(code){
			case 10:
				this.AUTO_CODE_DUR_10 += cnt;
				break;
			case 20:
				this.AUTO_CODE_DUR_20 += cnt;
				break;
			case 30:
				this.AUTO_CODE_DUR_30 += cnt;
				break;
			case 40:
				this.AUTO_CODE_DUR_40 += cnt;
				break;
			case 50:
				this.AUTO_CODE_DUR_50 += cnt;
				break;
			case 60:
				this.AUTO_CODE_DUR_60 += cnt;
				break;
			case 70:
				this.AUTO_CODE_DUR_70 += cnt;
				break;
			case 80:
				this.AUTO_CODE_DUR_80 += cnt;
				break;
			case 90:
				this.AUTO_CODE_DUR_90 += cnt;
				break;
			case 95:
				this.AUTO_CODE_DUR_95 += cnt;
				break;			
			case 99:
				this.AUTO_CODE_DUR_99 += cnt;
				break;
			default:
				this.AUTO_CODE_DUR_00 += cnt;
			}
		}
		// Runs for any engine_type, even one that matched neither branch.
		this.DELAY = cnt;
		// Zero serves as the unset mark, so the first delay is taken as it is. After that each new
		// delay weighs half, which is not a true mean: delays 10, 20, 40 give 10, then 15, then
		// (15+40)/2 = 27 after integer division. If the value ever falls to 0, for example average
		// 1 with a delay of 0, the next delay replaces it outright.
		if(this.DELAY_AVG==0)this.DELAY_AVG = cnt;
		else{
			this.DELAY_AVG = (this.DELAY_AVG+cnt)/2;
		}
	}
}
