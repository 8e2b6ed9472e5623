/*
 * Holds the usage policy that the MDM service enforces. It keeps a whitelist of always-allowed
 * packages, a map of blocked packages or activities, work-time windows with daily time budgets,
 * and holiday rules that select the holiday window instead of the normal one. setup rebuilds all
 * of this under the sync lock, from either a server JSON response or the encrypted copy kept in
 * preferences, then re-encrypts and saves the policy and reconciles the per-day usage record.
 * Callers report per-package use through updateRunningPackageUseTimeMillis, which re-sums it into
 * useTimeMillis and totalUseTime. isValidTime, isWorkTime and getRemainTimeMillis compare those
 * sums and the server clock against the active WorkTime, and they report false or zero until a
 * successful setup sets processed.
 */
package com.lanravex.android.emergency.mdm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.EmergencyApplication;
import app.config.PreferenceKeys;
import app.util.AppUtils;
import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.KeyStoreCrypto;
import app.util.LunarDateConverter;
import app.util.PrefUtils;
import app.util.RandomKeys;
import app.util.ServerTimeUtils;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.util.CryptoHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class Policy {

	/**
	 * Package rule from the policy. In isNotAllowedPackage a null or "*" className matches every
	 * activity of the package, and any other value matches only that exact class name.
	 */
	public static class PackageRule implements Serializable {

		private String packageName;
		private String className;

		public PackageRule(String packageName, String className) {
			this.packageName = packageName;
			this.className = className;
		}

		public String getClassName() {
			return className;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

	}

	/**
	 * Whitelist entry whose className is always "*". The constructors set launcher and superior
	 * for built-in entries, and temp marks entries that removeApplicationTemp strips. A non-null
	 * defaultType marks entries that setup added locally, and server entries with the same package
	 * name do not replace those.
	 */
	public static class WhitePackage extends PackageRule {

		private String defaultType;
		private boolean launcher;
		private boolean superior;
		private boolean temp;

		public WhitePackage(String packageName) {
			this(packageName, false);
		}

		public WhitePackage(String packageName, boolean launcher) {
			this(packageName, launcher, false);
		}

		public WhitePackage(String packageName, boolean launcher, boolean superior) {
			this(packageName, launcher, superior, false);
		}

		public WhitePackage(String packageName, boolean launcher, boolean superior, boolean temp) {
			super(packageName, "*");
			this.launcher = launcher;
			this.superior = superior;
			this.temp = temp;
		}

		public String getDefaultType() {
			return defaultType;
		}

		public boolean isLauncher() {
			return launcher;
		}

		public boolean isSuperior() {
			return superior;
		}

		public boolean isTemp() {
			return this.temp;
		}

		public void setDefaultType(String defaultType) {
			this.defaultType = defaultType;
		}

		public void setLauncher(boolean launcher) {
			this.launcher = launcher;
		}

		public void setSuperior(boolean superior) {
			this.superior = superior;
		}

		public void setTemp(boolean temp) {
			this.temp = temp;
		}

	}

	/**
	 * One holiday rule, whose type decides how isHoliday reads value. ONCE is YYYYMMDD, YEAR is
	 * MMDD in the current year, MONTH is DD in the current month with "00" for its last day, and
	 * DAYOFWEEK is a decimal bit mask of the DAY_OF_WEEK_ flags. For the date types, front and
	 * rear extend the holiday by that many days before and after the base date.
	 */
	public static class Holiday {

		public static final String TYPE_ONCE = "O";
		public static final String TYPE_YEAR = "Y";
		public static final String TYPE_MONTH = "M";
		public static final String TYPE_DAYOFWEEK = "D";
		
		/**
		 * One bit per day, so Sunday plus Saturday is 1 + 64 = 65. isHoliday maps each set bit to
		 * the matching Calendar day constant.
		 */
		public static final int DAY_OF_WEEK_SUNDAY = 1;
		public static final int DAY_OF_WEEK_MONDAY = 2;
		public static final int DAY_OF_WEEK_TUESDAY = 4;
		public static final int DAY_OF_WEEK_WEDNESDAY = 8;
		public static final int DAY_OF_WEEK_THURSDAY = 16;
		public static final int DAY_OF_WEEK_FRIDAY = 32;
		public static final int DAY_OF_WEEK_SATURDAY = 64;
		
		/**
		 * Values for the lunar field. When it is true, ONCE and YEAR dates go through
		 * LunarDateConverter.fromLunar before comparing; MONTH rules never consult it.
		 */
		public static final boolean LUNAR = true;
		public static final boolean SOLAR = false;

		private int front;
		private int rear;
		private boolean lunar;
		private String type;
		private String value;

		public int getFront() {
			return front;
		}

		public int getRear() {
			return rear;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		public boolean isLunar() {
			return lunar;
		}

		public void setFront(int front) {
			this.front = front;
		}

		public void setLunar(boolean lunar) {
			this.lunar = lunar;
		}

		public void setRear(int rear) {
			this.rear = rear;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return String.format("Holiday[%s]%s : value=%s front:%d rear:%d", type, (lunar ? "lunar:" : "solar"),
					value, front, rear);
		}
	}

	/**
	 * Accumulated foreground use of one package in milliseconds. It lives in runningPackageMap and
	 * is read back from preferences as JSON under policyRunningPackages.
	 */
	public static class RunningPackageInfo {

		private String packageName;
		private long useTime;
		private Boolean white;

		public RunningPackageInfo(String packageName, long useTime) {
			this.packageName = packageName;
			this.useTime = useTime;
		}

		public String getPackageName() {
			return packageName;
		}

		public long getUseTime() {
			return useTime;
		}

		public Boolean getWhite() {
			return white;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public void setUseTime(long useTime) {
			this.useTime = useTime;
		}

		public void setWhite(Boolean white) {
			this.white = white;
		}

		@Override
		public String toString() {
			return String.format("RunningPackageInfo[%d] p=" + packageName + " useTime=" + useTime, hashCode(),
					packageName, useTime);
		}

	}

	/**
	 * Time window for one day type, keyed in workTimeMap by type: H on holidays, N otherwise.
	 * startTime and endTime arrive as HHmm strings, which setup parses into start and end, so
	 * "0900" becomes 900. availableTime is the daily budget compared against useTimeMillis, and
	 * unlimit makes isValidTime and isWorkTime return true outright.
	 */
	public static class WorkTime {

		public static final String TYPE_HOLIDAY = "H";
		public static final String TYPE_NORMAL = "N";
		private String type;
		private long availableTime;
		private String startTime;
		private String endTime;
		private boolean unlimit;
		private int start;
		private int end;

		/**
		 * Static field readers used by Policy.toString.
		 */
		static long availableTimeOf(WorkTime o) {
			return o.availableTime;
		}

		static String endTimeOf(WorkTime o) {
			return o.endTime;
		}

		static String startTimeOf(WorkTime o) {
			return o.startTime;
		}

		static String typeOf(WorkTime o) {
			return o.type;
		}

		public long getAvailableTime() {
			return availableTime;
		}

		public int getEnd() {
			return end;
		}

		public String getEndTime() {
			return endTime;
		}

		public int getStart() {
			return start;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getType() {
			return type;
		}

		public boolean isUnlimit() {
			return unlimit;
		}

		public void setAvailableTime(long availableTime) {
			this.availableTime = availableTime;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setUnlimit(boolean unlimit) {
			this.unlimit = unlimit;
		}

	}

	private static final Logger LOGGER = Logger.getLogger(Policy.class);

	/**
	 * Call-handling packages that addInstalledDefaultPackages whitelists when the server list has
	 * a #phone entry, but only if each is installed. These static instances are reused on every
	 * setup, and their defaultType is set to "default" each time one is added.
	 */
	private static final WhitePackage[] defaultWhitePackages = new WhitePackage[] { new WhitePackage("com.android.incallui"),
			new WhitePackage("com.android.server.telecom"),
			new WhitePackage("com.android.phone") };

	static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Adds each home launcher not already present, so existing entries keep their flags.
	 */
	public static void addHomeLauncherApplication(Context context, Map<String, WhitePackage> whitePackageMap) {
		List<ResolveInfo> list = AppUtils.getHomeLaunchers(context);
		for (ResolveInfo resolveInfo : list) {
			String packageName = resolveInfo.activityInfo.packageName;
			if (!whitePackageMap.containsKey(packageName)) {
				whitePackageMap.put(packageName, new WhitePackage(packageName));
			}
		}
	}

	/**
	 * The constructor runs setup(), so the returned policy has already tried to load from stored
	 * data.
	 */
	public static Policy createPolicy(MdmService service) {
		return new Policy(service);
	}

	/**
	 * Used to build the policy acknowledgement URL.
	 */
	private final EmergencyApplication appContext;

	/**
	 * Rebuilt by each setup; getWorkTime reads its H or N entry.
	 */
	private final Map workTimeMap = new HashMap();

	/**
	 * Keyed by package name, so a later rule for the same package replaces an earlier one.
	 */
	private final Map notAllowedPackageMap = Collections.synchronizedMap(new LinkedHashMap());

	/**
	 * The LinkedHashMap keeps insertion order, and the wrapper synchronizes each single call.
	 */
	private final Map whitePackageMap = Collections.synchronizedMap(new LinkedHashMap());

	/**
	 * Cleared at the start of every setup and set true only after the policy has been parsed and
	 * saved.
	 */
	private boolean processed;

	private final List holidayList = new ArrayList();

	/**
	 * Use of non-white packages only; this is the figure checked against the daily budget.
	 */
	private final AtomicLong useTimeMillis = new AtomicLong();

	/**
	 * Use of all packages, white ones included.
	 */
	private final AtomicLong totalUseTime = new AtomicLong();

	/**
	 * Per-package use. setup replaces it with the stored map when the saved usage date is today.
	 */
	private Map runningPackageMap = new ConcurrentHashMap();

	private final Gson gson;

	/**
	 * Held for the whole of setup; getSync exposes it so other code can lock the same object.
	 */
	private final Object sync;

	/**
	 * Packages allowed while force lock is on. setup fills it with the phone apps only.
	 */
	private final Map forceLockAllowedPackageMap;
	private boolean forceLock;

	/**
	 * Key used to encrypt the stored policy JSON. It is kept in preferences in
	 * KeyStoreCrypto-encrypted form and generated on the first setup.
	 */
	private String secretKey;

	private boolean serviceEnabled;

	private boolean servicePaused;

	private final MdmService service;

	/**
	 * Memoized isHoliday result, reset by setup and clear, so the holiday rules are evaluated at
	 * most once between resets.
	 */
	private Boolean cachedHoliday;

	private Policy(MdmService service) {
		this.gson = new Gson();
		this.sync = new Object();
		this.forceLockAllowedPackageMap = new ConcurrentHashMap();
		this.serviceEnabled = true;
		this.service = service;
		this.appContext = (EmergencyApplication) service.getApplicationContext();
		setup();
	}

	/**
	 * Each message app is whitelisted with launcher set and defaultType "message", overwriting any
	 * existing entry for that name.
	 */
	private void addMessageApps(Map whitePackageMap) {
		List<ResolveInfo> list = AppUtils.getMessageApps(this.service);
		for (ResolveInfo resolveInfo : list) {
			String packageName = resolveInfo.activityInfo.packageName;
			WhitePackage wp = new WhitePackage(packageName, true);
			wp.setDefaultType("message");
			whitePackageMap.put(packageName, wp);
			LOGGER.debug("[add-message-apps] packageName:" + packageName);
		}
	}

	/**
	 * Same as addMessageApps but for phone apps, keyed by the application's package name. setup
	 * calls it for both the force-lock map and the whitelist.
	 */
	private void addPhoneApps(Map whitePackageMap) {
		List<ResolveInfo> list = AppUtils.getPhoneApps(this.service);
		for (ResolveInfo resolveInfo : list) {
			String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
			WhitePackage wp = new WhitePackage(packageName, true);
			wp.setDefaultType("phone");
			whitePackageMap.put(packageName, wp);
			LOGGER.debug("[add-phone-apps] packageName:" + packageName);
		}
	}

	/**
	 * This service's own package and the helper package are whitelisted as superior, and only the
	 * first also as launcher. Their defaultType "superior" stops server entries of the same name
	 * from replacing them.
	 */
	private void addSuperiorPackages(Map whitePackageMap) {
		WhitePackage wp = new WhitePackage(this.service.getPackageName(), true, true);
		wp.setDefaultType("superior");

		WhitePackage wp2 = new WhitePackage("com.lanravex.android.emergency.mdm.helper", false, true);
		wp2.setDefaultType("superior");

		whitePackageMap.put(this.service.getPackageName(), wp);
		whitePackageMap.put("com.lanravex.android.emergency.mdm.helper", wp2);

	}

	/**
	 * Raises the active WorkTime's budget in memory only. The next setup re-parses the saved JSON
	 * and restores the policy value. Before a successful setup the call is ignored.
	 */
	public void addExtraTime(long extraTime) {
		if (isProcessed()) {
			WorkTime workTime = getWorkTime();
			workTime.setAvailableTime(workTime.getAvailableTime() + extraTime);
		}
	}

	/**
	 * Settings apps are added as temp entries, plus com.android.settings when no resolved settings
	 * app already added it. removeApplicationTemp takes them out again.
	 */
	public void addSettingsApplicationTemp(Map<String, WhitePackage> whitePackageMap) {
		List<ResolveInfo> list = AppUtils.getSettingsApps(this.service);
		for (ResolveInfo resolveInfo : list) {
			String packageName = resolveInfo.activityInfo.packageName;
			whitePackageMap.put(packageName, new WhitePackage(packageName, false, false, true));
		}
		if (!whitePackageMap.containsKey("com.android.settings")) {
			whitePackageMap.put("com.android.settings", new WhitePackage("com.android.settings", false, false, true));
		}
	}

	/**
	 * Each default package is added only when AppUtils finds it installed.
	 */
	private void addInstalledDefaultPackages(Map whitePackageMap) {
		for (WhitePackage o : defaultWhitePackages) {
			if (AppUtils.getPackageInfo(this.service, o.getPackageName()) != null) {
				o.setDefaultType("default");
				whitePackageMap.put(o.getPackageName(), o);
			}
		}
	}

	/**
	 * Resets the usage counters, the holiday cache and per-package use. The policy rules and
	 * processed are left as they are.
	 */
	public void clear() {
		setUseTimeMillis(0);
		totalUseTime.set(0L);
		cachedHoliday = null;
		getRunningPackageMap().clear();
	}

	public void debugRunningPackageInfo() {
	}

	public Map<String, WhitePackage> getForceLockAllowdWhitePackageMap() {
		return this.forceLockAllowedPackageMap;
	}

	public List<Holiday> getHolidays() {
		return this.holidayList;
	}

	/**
	 * Remaining budget, clamped at zero: availableTime 3600000 with useTimeMillis 4000000 gives 0
	 * rather than -400000. Returns 0 before a successful setup.
	 */
	public long getRemainTimeMillis() {
		long rt = 0;
		if (this.processed) {
			rt = getWorkTime().getAvailableTime() - getUseTimeMillis();
			rt = (rt < 0 ? 0 : rt);
		}
		return rt;
	}

	public Map<String, RunningPackageInfo> getRunningPackageMap() {
		return this.runningPackageMap;
	}

	public Object getSync() {
		return this.sync;
	}

	public long getTotalUseTimeMillis() {
		return this.totalUseTime.get();
	}

	public long getUseTimeMillis() {
		return this.useTimeMillis.get();
	}

	public Map<String, WhitePackage> getWhitePackageMap() {
		return this.whitePackageMap;
	}

	public WorkTime getWorkTime() {
		// Uses the holiday window when today is a holiday and the normal one otherwise. Map.get
		// yields null when the policy has no entry for that type.
		return isCacheHoliday() ? (WorkTime) this.workTimeMap.get("H") : (WorkTime) this.workTimeMap.get("N");
	}

	/**
	 * With no holiday rules it returns false without calling isHoliday and without filling the
	 * cache.
	 */
	public boolean isCacheHoliday() {
		if (this.holidayList.isEmpty()) {
			LOGGER.debug("holiday is empty.");
			return false;
		}
		if (this.cachedHoliday != null) {
			return this.cachedHoliday.booleanValue();
		} else {
			boolean h = isHoliday();
			this.cachedHoliday = h;
			return h;
		}
	}

	public boolean isForceLock() {
		return forceLock;
	}

	/**
	 * The null check is needed because ConcurrentHashMap.containsKey throws on a null key.
	 */
	public boolean isForceLockAllowedPackage(String packageName) {
		if (packageName == null) {
			return false;
		}
		return this.forceLockAllowedPackageMap.containsKey(packageName);
	}

	/**
	 * Uses the server-adjusted clock, not the device clock.
	 */
	public boolean isHoliday() {
		return isHoliday(ServerTimeUtils.getMdmServerTimeCalendar(service));
	}

	/**
	 * Walks the rules in order and returns true on the first one that covers the given day,
	 * comparing dates as yyyyMMdd strings. A date rule whose value has the wrong length leaves
	 * baseDate null, which logs the rule and returns false at once, so no later rule is checked.
	 */
	public boolean isHoliday(Calendar calendar) {
		LunarDateConverter converter = LunarDateConverter.getInstance();

		String baseDate = null;
		String currentDate = DateUtils.getDateTime("yyyyMMdd", calendar.getTime());

		for (Holiday holiday : (List<Holiday>) this.holidayList) {
			LOGGER.debug("calculate holiday info >> " + holiday);
			// Reset on each pass so that a date left from the previous rule cannot stand in for a
			// rule that fails to parse.
			baseDate = null;

			if (holiday.getType().equals(Holiday.TYPE_ONCE)) {
				if (holiday.getValue().length() == 8) { // {YYYYMMDD}
					// Lunar values are converted to a solar yyyyMMdd; solar values are used as
					// they are.
					baseDate = (holiday.isLunar()) ? converter.fromLunar(holiday.getValue()) : holiday.getValue();
				}
			}
			else if (holiday.getType().equals(Holiday.TYPE_YEAR)) { // {MMDD} in the current year
				if (holiday.getValue().length() == 4) {
					String currentYear = DateUtils.getDateTime("yyyy", calendar.getTime());
					// A lunar yearly rule joins the current solar year with the MMDD value, and
					// the result is then converted as a lunar date.
					baseDate = (holiday.isLunar()) ? converter.fromLunar(currentYear + holiday.getValue())
							: currentYear + holiday.getValue();
				}
			}
			else if (holiday.getType().equals(Holiday.TYPE_MONTH)) { // {DD} in the current month, solar only
				if (holiday.getValue().length() == 2) {
					String currentYearMonth = DateUtils.getDateTime("yyyyMM", calendar.getTime());

					if (holiday.getValue().equals("00")) {
						// getActualMaximum on the first of the month gives the month's length, so
						// "00" in a 29-day month makes the base date end in 29.
						int maxValue = DateUtils.getCalendar(currentYearMonth + "01").getActualMaximum(Calendar.DATE);
						baseDate = currentYearMonth + maxValue;
					} else {
						baseDate = currentYearMonth + holiday.getValue();
					}
				}
			}
			else if (holiday.getType().equals(Holiday.TYPE_DAYOFWEEK)) {
				// Decimal mask: "65" sets the Sunday (1) and Saturday (64) bits, which are tested
				// one by one through BitUtils.bitwise.
				int dayOfWeeks = Integer.parseInt(holiday.getValue());
				List dayOfWeekList = new ArrayList(7);
				if (BitUtils.bitwise(dayOfWeeks, new int[] { Holiday.DAY_OF_WEEK_SUNDAY })) {
					dayOfWeekList.add(Calendar.SUNDAY);
				}
				if (BitUtils.bitwise(dayOfWeeks, new int[] { Holiday.DAY_OF_WEEK_MONDAY })) {
					dayOfWeekList.add(Calendar.MONDAY);
				}
				if (BitUtils.bitwise(dayOfWeeks, new int[] { Holiday.DAY_OF_WEEK_TUESDAY })) {
					dayOfWeekList.add(Calendar.TUESDAY);
				}
				if (BitUtils.bitwise(dayOfWeeks, new int[] { Holiday.DAY_OF_WEEK_WEDNESDAY })) {
					dayOfWeekList.add(Calendar.WEDNESDAY);
				}
				if (BitUtils.bitwise(dayOfWeeks, new int[] { Holiday.DAY_OF_WEEK_THURSDAY })) {
					dayOfWeekList.add(Calendar.THURSDAY);
				}
				if (BitUtils.bitwise(dayOfWeeks, new int[] { Holiday.DAY_OF_WEEK_FRIDAY })) {
					dayOfWeekList.add(Calendar.FRIDAY);
				}
				if (BitUtils.bitwise(dayOfWeeks, new int[] { Holiday.DAY_OF_WEEK_SATURDAY })) {
					dayOfWeekList.add(Calendar.SATURDAY);
				}

				// On a match the method returns at once. Otherwise continue skips the base-date,
				// front and rear checks below, so front and rear have no effect on DAYOFWEEK
				// rules.
				for (Integer dayOfWeek : (List<Integer>) dayOfWeekList) {
					if (calendar.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
						LOGGER.debug("holiday is dayOfWeek >> " + dayOfWeek);
						return true;
					}
				}
				continue;
			}
			if (baseDate == null) {
				LOGGER.error("invalid syntax holiday >> " + holiday);
				return false;
			}
			LOGGER.debug("basedate : " + baseDate);
			if (baseDate.equals(currentDate)) {
				LOGGER.debug("current holiday !");
				return true;
			}

			// extra holidays before the base date
			if (holiday.getFront() > 0) {
				// Steps back one day per pass, so front 2 checks the day before the base date and
				// the day before that. Calendar.add handles month and year rollover.
				Calendar offsetCalendar = DateUtils.getCalendar(baseDate);
				for (int i = 0; i < holiday.getFront(); i++) {
					offsetCalendar.add(Calendar.DATE, -1);
					String offsetCurrentDate = DateUtils.getDateTime("yyyyMMdd", offsetCalendar.getTime());

					LOGGER.debug("\tfront[" + (i + 1) + "] " + offsetCurrentDate);

					if (currentDate.equals(offsetCurrentDate)) {
						LOGGER.debug("front holiday !");
						return true;
					}
				}
			}

			// extra holidays after the base date
			if (holiday.getRear() > 0) {
				// Mirrors the front loop going forward: rear 1 checks only the day after the base
				// date.
				Calendar offsetCalendar = DateUtils.getCalendar(baseDate);

				for (int i = 0; i < holiday.getRear(); i++) {
					offsetCalendar.add(Calendar.DATE, +1);
					String offsetCurrentDate = DateUtils.getDateTime("yyyyMMdd", offsetCalendar.getTime());
					LOGGER.debug("\trear[" + (i + 1) + "] " + offsetCurrentDate);

					if (currentDate.equals(offsetCurrentDate)) {
						LOGGER.debug("rear holiday !");
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * A package in the blocked map is blocked as a whole when its rule's class name is null or
	 * "*", and otherwise only for that exact class. For a rule with class "a.B", a query with
	 * className null returns false.
	 */
	public boolean isNotAllowedPackage(String packageName, String className) {
		if (packageName == null) {
			return false;
		}
		if (this.notAllowedPackageMap.containsKey(packageName)) {
			PackageRule rule = (PackageRule) this.notAllowedPackageMap.get(packageName);
			return (rule.getClassName() == null) || rule.getClassName().equals("*")
					|| (className != null && rule.getClassName().equals(className));
		}
		return false;
	}

	public boolean isProcessed() {
		return this.processed;
	}

	public boolean isServiceEnable() {
		return serviceEnabled;
	}

	public boolean isServicePause() {
		return servicePaused;
	}

	public boolean isUnlimit() {
		if (!this.processed) {
			return false;
		}
		return getWorkTime().isUnlimit();
	}

	/**
	 * True when the window is unlimited, or when use is below the budget and the current server
	 * HHmm lies within start..end inclusive. With start 900 and end 1800, a time of 17:59 gives
	 * 1759 and is inside, while 18:01 gives 1801 and is outside. Returns false before setup or
	 * when there is no server calendar.
	 */
	public boolean isValidTime() {
		if (!this.processed) {
			return false;
		}
		Calendar cal = ServerTimeUtils.getMdmServerTimeCalendar(service);
		if (cal == null) {
			LOGGER.error("=========== current server time millis >> " + 0 + "  ===========");
			return false;
		}
		// Parsing HHmm as an int drops leading zeros, the same way start and end were parsed:
		// 08:05 becomes 805.
		int currentHHmm = Integer.parseInt(DateUtils.getDateTime("HHmm", cal.getTime()));
		WorkTime o = getWorkTime();
		return o.isUnlimit() ? true
				: (this.useTimeMillis.get() < o.getAvailableTime()) && (currentHHmm >= o.getStart()) && (currentHHmm <= o.getEnd()) ? true
						: false;
	}

	public boolean isWhitePackage(String packageName) {
		return this.whitePackageMap.containsKey(packageName);
	}

	public boolean isWhitePackageAndSuperior(String packageName) {
		if (this.whitePackageMap.containsKey(packageName)) {
			return ((WhitePackage) this.whitePackageMap.get(packageName)).isSuperior();
		}
		return false;
	}

	/**
	 * Same window check as isValidTime, without the budget test.
	 */
	public boolean isWorkTime() {
		if (!this.processed) {
			return false;
		}
		Calendar cal = ServerTimeUtils.getMdmServerTimeCalendar(service);
		if (cal == null) {
			LOGGER.error("=========== current server time millis >> " + 0 + "  ===========");
			return false;
		}
		int currentHHmm = Integer.parseInt(DateUtils.getDateTime("HHmm", cal.getTime()));
		WorkTime o = getWorkTime();
		return o.isUnlimit() ? true : (currentHHmm >= o.getStart()) && (currentHHmm <= o.getEnd()) ? true : false;
	}

	public void removeApplicationTemp(Map<String, WhitePackage> whitePackageMap) {
		// Entries are removed through the iterator, so the map is changed without breaking the
		// loop.
		Iterator iter = whitePackageMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (((WhitePackage) entry.getValue()).isTemp()) {
				iter.remove();
			}
		}
	}

	/**
	 * Posts the policy uid with the user token parameters, off the UI thread. The response's
	 * result field is only logged, and a failure is logged without a retry.
	 */
	private void sendPolicyAck(final String uid) {

		HttpRequest request = new HttpRequest();
		request.setUrl(this.appContext.getConfig().getHttpUrl(this.service, "/device/user/mdm/sync/policy/ack.do"))
				.setMethod(HttpRequestOptions.HttpMethod.POST)
				.setResponseBody(HttpRequestOptions.ResponseType.JSON)
				.addParameterMap(DeviceSession.getUserTokenParameterMap(this.service)).addParameter("uid", uid)
				.setUseUiThread(false)
				.setListener(new HttpRequestOptions.HttpResponseListener() {
					@Override
					public void onFailure(HttpRequest request) {
						Policy.getLogger().error("onFailure");
					}

					@Override
					public void onSuccess(HttpRequest request, Object obj) {
						Policy.getLogger().info("onSuccess");
						try {
							// A response that is not a JSONObject, or that has no result field,
							// throws here and is routed to onFailure.
							JSONObject jsonObject = (JSONObject) obj;
							String r = jsonObject.getString("result");
							Policy.getLogger().debug("r >>>> " + r);
						} catch (Exception e) {
							Policy.getLogger().error("", e);
							onFailure(request);
						}
					}
				});
		request.execute(this.service);
	}

	public void setForceLock(boolean forceLock) {
		this.forceLock = forceLock;
	}

	private void setUseTimeMillis(long useTimeMillis) {
		this.useTimeMillis.set(useTimeMillis);
	}

	public void setRunningPackageMap(Map<String, RunningPackageInfo> runningPackageMap) {
		this.runningPackageMap = runningPackageMap;
	}

	public void setup() {
		// A null data argument makes setup load the stored encrypted policy.
		setup(null, 0);
	}

	/**
	 * Rebuilds the policy from data, a server response, or from the stored copy when data is null.
	 * baseTime is used only on a server load, where it is passed to ServerTimeUtils together with
	 * the server time. Any exception is logged and leaves processed false, with the maps holding
	 * only what was filled before the failure.
	 */
	public void setup(JsonObject data, long baseTime) {
		boolean loadSync = data != null;
		LOGGER.debug("________________________________________________________________________________");
		LOGGER.debug("");
		LOGGER.debug("SETUP Policy");
		LOGGER.debug("");
		LOGGER.debug("\t loadSync = " + loadSync);
		LOGGER.debug("");
		synchronized (this.sync) {
			// Everything is cleared first, so a failed or refused load leaves processed false
			// instead of keeping the previous policy.
			this.processed = false;
			this.workTimeMap.clear();
			this.useTimeMillis.set(0L);
			this.whitePackageMap.clear();
			this.notAllowedPackageMap.clear();
			this.runningPackageMap.clear();
			this.holidayList.clear();
			cachedHoliday = null;
			this.forceLockAllowedPackageMap.clear();

			// Built-in entries go in before the server list so that their defaultType shields them
			// from replacement further down.
			addSuperiorPackages(this.whitePackageMap);

			addPhoneApps(this.forceLockAllowedPackageMap);

			try {
				// secret key
				String sk = PrefUtils.get(this.service).getString("secretKey", null);
				// On first run a key is generated and stored encrypted; on later runs the stored
				// key is decrypted.
				if (sk == null) {
					this.secretKey = RandomKeys.generateKey();
					String encrypted = KeyStoreCrypto.encrypt(this.service, "AliasDeviceToken", this.secretKey);
					LOGGER.debug("generate secret key >> " + encrypted);
					PrefUtils.put(this.service, "secretKey", encrypted);
				} else {
					LOGGER.debug("load secret key >> " + sk);
					this.secretKey = KeyStoreCrypto.decrypt(this.service, "AliasDeviceToken", sk);
				}

				JsonObject obj = null;
				if (data != null) {
					obj = data;
				} else {

					boolean isTimeAutomatic = DeviceUtils.isTimeAutomatic(this.service);
					LOGGER.debug("[policy-load] is time automatic = " + isTimeAutomatic);
					// A stored policy is loaded only while the device uses automatic time;
					// otherwise setup returns with processed false.
					if (!isTimeAutomatic) {
						LOGGER.warn("[policy-load] first load failed. isTimeAutomiaic is false.");
						return;
					}

					String jsonEnc = PrefUtils.get(this.service).getString("policyData", null);
					if (jsonEnc == null) {
						LOGGER.warn("[policy-load] first load failed. policy data is null.");
						return;
					}
					String json = CryptoHelper.getInstance().decrypt(jsonEnc, this.secretKey, CryptoHelper.EncodingType.Base64, String.class);
					LOGGER.debug("load policy data.");
					obj = (new JsonParser()).parse(json).getAsJsonObject();
				}

				// result is read from stored data as well, but only a server load requires it to
				// be "success".
				String result = obj.get("result").getAsString();
				if (loadSync) {
					if (!result.equals("success")) {
						LOGGER.error("result is not success. >> " + result);
						return;
					}
				}

				JsonObject extras = obj.get("extras").getAsJsonObject();

				// clearResources wipes usage stats and MDM preferences, only on a server load. It
				// runs before the usage-date preferences are read below, so those reads already
				// see the cleared state.
				if (loadSync && (extras.has("clearResources")) && (extras.get("clearResources").getAsBoolean())) {
					UsageStatDao.clear(this.service);
					PreferenceKeys.clearMdm(this.service);
				}

				// Read before anything writes mdmLastPolicyUid, so the check near the end compares
				// against the uid of the previous load.
				String lastPolicyUid = PrefUtils.get(this.service).getString("mdmLastPolicyUid", null);
				String policyUid = extras.get("uid").getAsString();

				if (loadSync) {
					long serverTimeMillis = extras.get("serverTimeMillis").getAsLong();

					ServerTimeUtils.setCurrentServerTimeMillis(this.service, serverTimeMillis, baseTime);

					// The flag is captured before it is set, so the clock-difference check runs
					// only on the first server load after the flag was cleared.
					boolean wasProcessed = ServerTimeUtils.isPolicyLoadSyncProcessed();
					PrefUtils.put(this.service, "mdmPolicyLoadSyncProcessed", Boolean.valueOf(true));
					ServerTimeUtils.setPolicyLoadSyncProcessed(true);

					if (!wasProcessed) {
						// first sync: reset the detector's running package state when server and local time
						// differ by more than an hour
						long diffMillisServerTime = ServerTimeUtils.getCurrentServerTimeMillis(this.service)
								- new Date().getTime();
						long oneHourMillis = TimeUnit.MILLISECONDS.convert(1L, TimeUnit.HOURS);
						// For example, a difference of 5400000 ms, which is 90 minutes, exceeds
						// 3600000 and clears the detector's state.
						if (Math.abs(diffMillisServerTime) > oneHourMillis) {
							LOGGER.warn("changed server time is more than 1 hour different from the current local time. >> " + Math.abs(diffMillisServerTime) + " ms.");
							LOGGER.warn("\t\t running package variable is clearResources.");
							if (this.service.getDetector() != null) {
								this.service.getDetector().clearRunningPackageVariable();
							}
						}
					}

					// The master key from the server is stored only in KeyStoreCrypto-encrypted
					// form.
					String masterKey = extras.get("masterKey").getAsString();
					String targetMasterKey = KeyStoreCrypto.encrypt(this.service, "AliasDeviceToken", masterKey);

					PrefUtils.put(this.service, "masterKey", targetMasterKey);
				}

				// Today's date on the server clock decides whether the stored usage belongs to
				// today.
				String policyDate = DateUtils.getDateTime("yyyyMMdd", ServerTimeUtils.getMdmServerTimeCalendar(service).getTime());
				String policyUseTimeDate = PrefUtils.get(this.service).getString("policyUseTimeDate", null);
				long policyUseTimeMillis = PrefUtils.get(this.service).getLong("policyUseTimeMillis", 0L);

				String policyRunningPackages = PrefUtils.get(this.service).getString("policyRunningPackages", null);
				Map map = null;
				if (policyRunningPackages != null) {
					// The TypeToken keeps the generic key and value types so that Gson builds
					// RunningPackageInfo values.
					Type type = new TypeToken<Map<String, RunningPackageInfo>>() {
					}.getType();
					map = (Map) this.gson.fromJson(policyRunningPackages, type);
				}

				// runningPackageMap was cleared above, so this sets both counters to zero.
				updateUseTimeMillis();

				WorkTime[] workTimes = (WorkTime[]) this.gson.fromJson(extras.getAsJsonArray("workTimes"),
						WorkTime[].class);
				// Each window's HHmm strings become ints. A later window of the same type replaces
				// an earlier one.
				for (WorkTime workTime : workTimes) {
					workTime.setStart(Integer.parseInt(workTime.getStartTime()));
					workTime.setEnd(Integer.parseInt(workTime.getEndTime()));
					this.workTimeMap.put(workTime.getType(), workTime);
				}

				PackageRule[] notAllowedPackageArray = (PackageRule[]) this.gson
						.fromJson(extras.getAsJsonArray("notAllowedPackages"), PackageRule[].class);
				if (notAllowedPackageArray != null) {
					if (notAllowedPackageArray.length > 0) {
						for (PackageRule p : notAllowedPackageArray) {
							this.notAllowedPackageMap.put(p.getPackageName(), p);
						}
					}
				}

				WhitePackage[] whitePackageArray = (WhitePackage[]) this.gson
						.fromJson(extras.getAsJsonArray("whitePackages"), WhitePackage[].class);
				if (whitePackageArray != null) {
					if (whitePackageArray.length > 0) {
						for (WhitePackage o : whitePackageArray) {
							LOGGER.debug("[policy] add white package >> " + o.getPackageName());

							// The #phone and #message entries are not added themselves. #phone
							// adds the installed default call packages and the phone apps, and
							// #message adds the message apps.
							if (o.getPackageName().equals("#phone")) {
								addInstalledDefaultPackages(this.whitePackageMap);
								addPhoneApps(this.whitePackageMap);
							}
							else if (o.getPackageName().equals("#message")) {
								addMessageApps(this.whitePackageMap);
							}
							else if ((!this.whitePackageMap.containsKey(o.getPackageName())) || (
									(this.whitePackageMap.containsKey(o.getPackageName())) && (((WhitePackage) this.whitePackageMap.get(o.getPackageName())).getDefaultType() == null))) {
								this.whitePackageMap.put(o.getPackageName(), o);
							}
						}
					}
				}

				Holiday[] holidayArray = (Holiday[]) this.gson.fromJson(extras.getAsJsonArray("holidays"),
						Holiday[].class);
				if (holidayArray != null) {
					if (holidayArray.length > 0) {
						for (Holiday o : holidayArray) {
							LOGGER.debug("[policy] add holiday >> " + o);
							this.holidayList.add(o);
						}
					}
				}

				// Holidays are loaded by now, so when rules exist this call evaluates isHoliday
				// for the first time and fills cachedHoliday.
				WorkTime wt = getWorkTime();
				LOGGER.info("load use date >> " + policyUseTimeDate + " current server date >> " + policyDate);
				// There are three cases for the stored usage date. With no date yet, today's
				// record is started. A different day closes the old record with its stored use,
				// drops the stored per-package data and starts today's record. The same day with
				// recorded use restores the per-package map and updates today's record.
				if (policyUseTimeDate == null) {
					PrefUtils.put(this.service, "policyUseTimeDate", policyDate);
					UsageStatDao.insertUsageStat(this.service, policyDate, 1, wt.getType(), wt.getStartTime(),
							wt.getEndTime(), wt.getAvailableTime());
				} else if (!policyUseTimeDate.equals(policyDate)) {
					PrefUtils.put(this.service, "policyUseTimeDate", policyDate);
					PrefUtils.remove(this.service, "policyRunningPackages");
					PrefUtils.remove(this.service, "policyUseTimeMillis");
					if (policyUseTimeMillis > 0) {
						UsageStatDao.updateUsageStatUseTime(this.service, policyUseTimeDate, 1, policyUseTimeMillis);
					}
					UsageStatDao.insertUsageStat(this.service, policyDate, 1, wt.getType(), wt.getStartTime(),
							wt.getEndTime(), wt.getAvailableTime());
				} else if ((policyUseTimeDate.equals(policyDate)) && (policyUseTimeMillis > 0)) {
					if (map != null) {
						// The stored map is restored only when its date is today, so use from an
						// earlier day never counts against today's budget.
						this.runningPackageMap = map;
					}
					// Recomputes both counters from the restored map: stored non-white uses of
					// 600000 and 300000 give useTimeMillis 900000.
					updateUseTimeMillis();

					LOGGER.info("[policy-load] use time [" + policyDate + "] >> " + DateUtils.getDurationFormat(policyUseTimeMillis));

					// use policy date as usage stat date.
					UsageStatDao.updateUsageStat(this.service, policyUseTimeDate, 1, wt.getType(), wt.getStartTime(),
							wt.getEndTime(), wt.getAvailableTime(), policyUseTimeMillis, null);
				}

				// The whole object, extras included, is re-encrypted with secretKey and saved, so
				// a later setup() without data loads this same policy.
				String json = this.gson.toJson(obj);
				json = CryptoHelper.getInstance().encrypt(json, this.secretKey, CryptoHelper.CryptoResult.class).getValue();
				PrefUtils.put(this.service, "policyData", json);

				// Set after saving. Steps below that throw are logged by the catch, but processed
				// stays true.
				this.processed = true;

				LOGGER.info("[policy-setup] success.");

				if (loadSync) {
					// The ack is sent once per new policy uid, while every server load requests
					// the permission sync.
					if ((lastPolicyUid == null) || (!lastPolicyUid.equals(policyUid))) {
						PrefUtils.put(this.service, "mdmLastPolicyUid", policyUid);

						sendPolicyAck(policyUid);
					}

					MdmService.getPermissionsAndSyncRequest(this.service);
				}

				// Applied only when present. forceLock is not reset at the start of setup, so a
				// policy without the flag keeps the previous value.
				if (extras.has("onForceLock")) {
					this.forceLock = extras.get("onForceLock").getAsBoolean();
				}

				// serviceEnable false turns the service off and broadcasts terminate. Only the
				// constructor sets the flag back to true.
				if ((extras.has("serviceEnable")) && (!extras.get("serviceEnable").getAsBoolean())) {
					this.serviceEnabled = false;
					LocalBroadcastManager.getInstance(service).sendBroadcast(
							new Intent("com.lanravex.android.emergency.mdm.service.ACTION_TERMINATE"));
				}

				if (this.serviceEnabled) {
					// Pause is broadcast whenever the flag is true, and resume only on a change
					// from paused. A policy without servicePause that follows a paused one
					// therefore resumes the service.
					if ((extras.has("servicePause")) && (extras.get("servicePause").getAsBoolean())) {
						this.servicePaused = true;
						LocalBroadcastManager.getInstance(service).sendBroadcast(
								new Intent("com.lanravex.android.emergency.mdm.service.ACTION_SERVICE_PAUSE"));
					} else if (this.servicePaused) {
						this.servicePaused = false;
						LocalBroadcastManager.getInstance(service).sendBroadcast(
								new Intent("com.lanravex.android.emergency.mdm.service.ACTION_SERVICE_RESUME"));
					}
				}
			} catch (Exception e) {
				LOGGER.error("policy setup failed. loadSync ? " + loadSync, e);
			}
			LOGGER.debug("____________________________________________________________________________");
		}
	}

	@Override
	public String toString() {
		// Selecting the window may evaluate the holiday rules. Without an active WorkTime the
		// window fields print as null or -1.
		WorkTime wt = getWorkTime();
		return String.format(
				"Policy[%d] serverTimeMillis=%d" + " workTime[TYPE=%s availableTime:%d %s~%s] whilePackages=%d",
				hashCode(), ServerTimeUtils.getMdmServerTimeMillis(service),
				wt == null ? null : WorkTime.typeOf(wt),
				wt == null ? null : WorkTime.availableTimeOf(wt),
				wt == null ? -1 : WorkTime.startTimeOf(wt),
				wt == null ? -1 : WorkTime.endTimeOf(wt),
				this.whitePackageMap.size());
	}

	/**
	 * Adds useDuration to the package's running total, creating the entry at zero the first time
	 * the package is seen. A null name returns early, since the default ConcurrentHashMap rejects
	 * null keys.
	 */
	public void updateRunningPackageInfo(String packageName, long useDuration) {
		if (packageName == null) {
			return;
		}
		RunningPackageInfo info = null;
		if (!this.runningPackageMap.containsKey(packageName)) {
			info = new RunningPackageInfo(packageName, 0);
			this.runningPackageMap.put(packageName, info);
		} else {
			info = (RunningPackageInfo) this.runningPackageMap.get(packageName);
		}
		info.setUseTime(info.getUseTime() + useDuration);
	}

	/**
	 * Returns true once non-white use has reached the budget: availableTime 3600000 with
	 * useTimeMillis 3600000 already returns true.
	 */
	public boolean updateRunningPackageUseTimeMillis(String packageName, long useDuration) {
		updateRunningPackageInfo(packageName, useDuration);
		updateUseTimeMillis();

		debugRunningPackageInfo();

		return getWorkTime().getAvailableTime() <= getUseTimeMillis();
	}

	/**
	 * Both sums are rebuilt from scratch on each call instead of adding deltas, so a whitelist
	 * change also applies to past use. A white package with 100000 and a non-white one with 200000
	 * give useTimeMillis 200000 and totalUseTime 300000.
	 */
	public void updateUseTimeMillis() {
		long sumWhiteUse = 0;
		long sumUse = 0;
		for (RunningPackageInfo info : (Collection<RunningPackageInfo>) this.runningPackageMap.values()) {
			// white packages only count toward the total use time
			if (isWhitePackage(info.packageName)) {
				sumWhiteUse += info.getUseTime();
			}
			else {
				sumUse += info.getUseTime();
				sumWhiteUse += info.getUseTime();
			}
		}
		this.useTimeMillis.set(sumUse);
		this.totalUseTime.set(sumWhiteUse);
	}
}
