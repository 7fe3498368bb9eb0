package pluto.util;

/**
 * 양력 날짜를 한국 음력 날짜(yyyyMMdd)로 바꾼다.<br>
 * 표 대신 천문 계산을 쓴다: 합삭(new moon) 시각과 태양 황경으로 동지가 든 달을 11월로 놓고, 두 동지 사이에
 * 13달이 있으면 중기(中氣)가 없는 첫 달을 윤달로 둔다. 시각은 한국 표준시(UTC+9) 기준이다.
 * 윤달은 같은 월 숫자로 나온다.
 */
public class SunToLunar {

	private final static double TIME_ZONE = 9.0;

	public static String Lunar(String yyyy, String MM, String dd) {
		int[] lunar = convert(Integer.parseInt(yyyy.trim()), Integer.parseInt(MM.trim()), Integer.parseInt(dd.trim()));
		return String.format("%04d%02d%02d", lunar[0], lunar[1], lunar[2]);
	}

	/**
	 * @return {음력 년, 월, 일, 윤달이면 1}
	 */
	static int[] convert(int yy, int mm, int dd) {
		long dayNumber = jdFromDate(dd, mm, yy);
		long k = (long) Math.floor((dayNumber - 2415021.076998695) / 29.530588853);
		long monthStart = newMoonDay(k + 1);
		if (monthStart > dayNumber) monthStart = newMoonDay(k);

		long a11 = lunarMonth11(yy);
		long b11 = a11;
		int lunarYear;
		if (a11 >= monthStart) {
			lunarYear = yy;
			a11 = lunarMonth11(yy - 1);
		} else {
			lunarYear = yy + 1;
			b11 = lunarMonth11(yy + 1);
		}
		int lunarDay = (int) (dayNumber - monthStart + 1);
		int diff = (int) Math.floor((monthStart - a11) / 29.0);
		int lunarLeap = 0;
		int lunarMonth = diff + 11;
		if (b11 - a11 > 365) {
			int leapMonthDiff = leapMonthOffset(a11);
			if (diff >= leapMonthDiff) {
				lunarMonth = diff + 10;
				if (diff == leapMonthDiff) lunarLeap = 1;
			}
		}
		if (lunarMonth > 12) lunarMonth -= 12;
		if (lunarMonth >= 11 && diff < 4) lunarYear -= 1;
		return new int[] { lunarYear, lunarMonth, lunarDay, lunarLeap };
	}

	/* 그레고리력 날짜의 율리우스 일 */
	private static long jdFromDate(int dd, int mm, int yy) {
		int a = (14 - mm) / 12;
		int y = yy + 4800 - a;
		int m = mm + 12 * a - 3;
		return dd + (153 * m + 2) / 5 + 365L * y + y / 4 - y / 100 + y / 400 - 32045;
	}

	/* k 번째 합삭 시각 (율리우스 일, UTC) */
	private static double newMoon(long k) {
		double T = k / 1236.85;
		double T2 = T * T;
		double T3 = T2 * T;
		double dr = Math.PI / 180;
		double Jd1 = 2415020.75933 + 29.53058868 * k + 0.0001178 * T2 - 0.000000155 * T3;
		Jd1 += 0.00033 * Math.sin((166.56 + 132.87 * T - 0.009173 * T2) * dr);
		double M = 359.2242 + 29.10535608 * k - 0.0000333 * T2 - 0.00000347 * T3;
		double Mpr = 306.0253 + 385.81691806 * k + 0.0107306 * T2 + 0.00001236 * T3;
		double F = 21.2964 + 390.67050646 * k - 0.0016528 * T2 - 0.00000239 * T3;
		double C1 = (0.1734 - 0.000393 * T) * Math.sin(M * dr) + 0.0021 * Math.sin(2 * dr * M);
		C1 = C1 - 0.4068 * Math.sin(Mpr * dr) + 0.0161 * Math.sin(dr * 2 * Mpr);
		C1 = C1 - 0.0004 * Math.sin(dr * 3 * Mpr);
		C1 = C1 + 0.0104 * Math.sin(dr * 2 * F) - 0.0051 * Math.sin(dr * (M + Mpr));
		C1 = C1 - 0.0074 * Math.sin(dr * (M - Mpr)) + 0.0004 * Math.sin(dr * (2 * F + M));
		C1 = C1 - 0.0004 * Math.sin(dr * (2 * F - M)) - 0.0006 * Math.sin(dr * (2 * F + Mpr));
		C1 = C1 + 0.0010 * Math.sin(dr * (2 * F - Mpr)) + 0.0005 * Math.sin(dr * (2 * Mpr + M));
		double deltat;
		if (T < -11) {
			deltat = 0.001 + 0.000839 * T + 0.0002261 * T2 - 0.00000845 * T3 - 0.000000081 * T * T3;
		} else {
			deltat = -0.000278 + 0.000265 * T + 0.000262 * T2;
		}
		return Jd1 + C1 - deltat;
	}

	/* k 번째 합삭이 든 날(표준시)의 율리우스 일 */
	private static long newMoonDay(long k) {
		return (long) Math.floor(newMoon(k) + 0.5 + TIME_ZONE / 24);
	}

	/* 그날 0시(표준시)의 태양 겉보기 황경을 30도 단위(0..11)로: 중기 번호 */
	private static int sunLongitude(long dayNumber) {
		double T = (dayNumber - 2451545.5 - TIME_ZONE / 24) / 36525;
		double T2 = T * T;
		double dr = Math.PI / 180;
		double M = 357.52910 + 35999.05030 * T - 0.0001559 * T2 - 0.00000048 * T * T2;
		double L0 = 280.46645 + 36000.76983 * T + 0.0003032 * T2;
		double DL = (1.914600 - 0.004817 * T - 0.000014 * T2) * Math.sin(dr * M);
		DL = DL + (0.019993 - 0.000101 * T) * Math.sin(dr * 2 * M) + 0.000290 * Math.sin(dr * 3 * M);
		double omega = 125.04 - 1934.136 * T;
		// 겉보기 황경 (광행차, 장동 보정)
		double L = (L0 + DL - 0.00569 - 0.00478 * Math.sin(dr * omega)) * dr;
		L = L - Math.PI * 2 * Math.floor(L / (Math.PI * 2));
		return (int) Math.floor(L / Math.PI * 6);
	}

	/* yy 년 동지가 든 음력 11월의 시작일 */
	private static long lunarMonth11(int yy) {
		long off = jdFromDate(31, 12, yy) - 2415021;
		long k = (long) Math.floor(off / 29.530588853);
		long nm = newMoonDay(k);
		if (sunLongitude(nm) >= 9) nm = newMoonDay(k - 1);
		return nm;
	}

	/* 11월 다음부터 중기가 없는 첫 달까지의 달 수 */
	private static int leapMonthOffset(long a11) {
		long k = (long) Math.floor((a11 - 2415021.076998695) / 29.530588853 + 0.5);
		int last;
		int i = 1;
		int arc = sunLongitude(newMoonDay(k + i));
		do {
			last = arc;
			i++;
			arc = sunLongitude(newMoonDay(k + i));
		} while (arc != last && i < 14);
		return i - 1;
	}
}
