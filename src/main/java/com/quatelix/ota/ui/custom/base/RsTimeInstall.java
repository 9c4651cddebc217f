/*
 * Decides whether a pending server-side firmware install is due, and if not, works out the next
 * matching hour and sets a one-shot wake-up alarm that broadcasts INSTALL_ALARM back to this app.
 * isInstallNow reads the update entity from RsOtaManager. It then either broadcasts at once when
 * isInstallTime matches, or goes through setNextInstallTime, getNextInstallTime and startAlarm.
 * Schedules come from the entity's month, calendar-day, weekday and hour arrays, and all times are
 * handled at whole-hour precision through "yyyy-MM-dd HH" strings. The receiver, the AlarmManager
 * and the singleton are static and shared, so the receiver is registered at most once.
 */
package com.quatelix.ota.ui.custom.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.util.RsLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RsTimeInstall {
	private static String	TAG			= "RsTimeInstall";
	// 升级时间模式
	private static String	TIME_FORMAT	= "yyyy-MM-dd HH";
	// 安装升级的广播
	public static final String		INSTALL_ALARM	= "com.quatelix.ota.installalarm";
	/**
	 * Created lazily by getInstance and returned on every later call.
	 */
	public static RsTimeInstall		INSTANCE;

	public static RsTimeInstall getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RsTimeInstall();
		}
		return INSTANCE;
	}

	/**
	 * Registers the install receiver only if no receiver exists yet; startAlarm does the same
	 * lazily, so either path may come first.
	 */
	public void setInstallBroadcast() {
		// 设置安装广播
		if (null == mInstallAlarmReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(INSTALL_ALARM);
			// The static field must be set before registering, because registerInstallReceiver
			// reads mInstallAlarmReceiver rather than taking the receiver as a parameter.
			mInstallAlarmReceiver = new RsInstallAlarmReceiver();
			registerInstallReceiver(RsApplication.getAppContext(), filter);
		}
	}

	private static void registerInstallReceiver(Context context, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mInstallAlarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mInstallAlarmReceiver, filter);
		}
	}

	/**
	 * Acts on the current update entity: a due server-side install is broadcast now, a later one
	 * gets an alarm, and a non-server entity clears any pending alarm.
	 */
	public void isInstallNow() {
		RsLog.d(TAG, "into isInstallNow");
		RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();

		// With no entity, nothing is broadcast, scheduled or cancelled.
		if (null == entity) {
			RsLog.d(TAG, "entity is null");
			return;
		}

		//1.是否为服务端ota
		if (entity.getServerInstall()) {
			//2.得到是否是安装时间的判断值
			boolean isInInstall = getInstance().isInstallTime(entity);
			// 到了更新时间,发广播,直接安装
			if (isInInstall) {
				RsLog.d(TAG, "entity 1");
				Intent intent = new Intent();
				intent.setAction(INSTALL_ALARM);
				// Restricting the broadcast to this package lets it reach the not-exported
				// receiver registered above.
				intent.setPackage(RsApplication.getAppContext().getPackageName());
				RsApplication.getAppContext().sendBroadcast(intent);
			} else {
				RsLog.d(TAG, "entity 2");
				//3.设置定时安装,并得到安装时间
				setNextInstallTime(entity);
			}
		} else {
			//不是服务端,就cancel下
			cancelAlarm();
		}
	}

	//定时安装的广播
	public static RsInstallAlarmReceiver mInstallAlarmReceiver;

	// 是否到升级时间
	public boolean isInstallTime(RsFwUpdatePackage entityDate) {
		// Returns true only when a day matches, either month plus calendar day or weekday, and the
		// current hour is in InstallHour; a null hour array always gives false.
		long curTime = System.currentTimeMillis();
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(curTime);

		int curMouth = mCal.get(Calendar.MONTH) + 1;
		int curDay = mCal.get(Calendar.DATE);
		int curHour = mCal.get(Calendar.HOUR_OF_DAY);
		// Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7, e.g. Sunday (1) gives 7 % 7
		// = 0, so 7; Wednesday (4) gives 10 % 7 = 3.
		int curWeek = ((mCal.get(Calendar.DAY_OF_WEEK) + 6) % 7 == 0) ? 7 : ((mCal.get(Calendar.DAY_OF_WEEK) + 6) % 7);
		String curStrTime = "CurTime: [mouth : " + curMouth + "] [day :" + curDay + "] [weekday : " + curWeek + "] [hour : " + curHour + "]";
		curStrTime += "  year : " + mCal.get(Calendar.YEAR);
		RsLog.d(TAG, curStrTime);

		int[] InstallMouth = entityDate.getInstallMouth();
		int[] InstallCalendarDay = entityDate.getInstallCalendarDay();
		int[] InstallWeekDay = entityDate.getInstallWeekDay();
		int[] InstallHour = entityDate.getInstallHour();

		// Set when either schedule matches today; the month/day and weekday checks are
		// independent, so one match suffices.
		boolean flagAll = false;

		if (InstallMouth != null) {
			if (hasTime(InstallMouth, curMouth)) {
				RsLog.d(TAG, "time in mouths.");

				if (InstallCalendarDay != null && hasTime(InstallCalendarDay, curDay)) {
					RsLog.d(TAG, "time in days.");
					flagAll = true;
				}
			}
		}

		if (InstallWeekDay != null) {
			if (hasTime(InstallWeekDay, curWeek)) {
				RsLog.d(TAG, "time in weekdays.");
				flagAll = true;
			}
		}

		if (InstallHour != null) {
			if (flagAll) {
				if (InstallHour.length == 1) {
					// The modulo lets a stored 24 match hour 0; only the single or last entry gets
					// this, the rest are compared unchanged by hasTime below.
					if (InstallHour[0] % 24 == curHour) {
						return true;
					}
				} else {
					if (InstallHour[InstallHour.length - 1] % 24 == curHour) {
						return true;
					}
				}
				if (hasTime(InstallHour, curHour)) {
					RsLog.d(TAG, "time in hours.");
					return true;
				}
			}
		}

		return false;
	}

	// 设置下一次升级时间
	private void setNextInstallTime(RsFwUpdatePackage entityDate) {
		// A result of 0 from getNextInstallTime is earlier than now, so startAlarm cancels the old
		// alarm and sets none.
		RsLog.d(TAG, "start install alarm.");
		startAlarm(RsApplication.getAppContext(), getNextInstallTime(entityDate));
	}

	private int[]	DAY_MOUTH	= { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	// 得到下一次更新的时间
	private long getNextInstallTime(RsFwUpdatePackage entityDate) {
		// Returns the epoch millis of the next install hour, picking the earlier of the weekday
		// and month/day results, or 0 when nothing can be scheduled.
		if (null == entityDate) {
			//返回0表示异常
			return 0l;
		}
		long curTime = System.currentTimeMillis();
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(curTime);

		int curYear = mCal.get(Calendar.YEAR);
		int curMouth = mCal.get(Calendar.MONTH) + 1;
		int curDay = mCal.get(Calendar.DATE);
		int curHour = mCal.get(Calendar.HOUR_OF_DAY);
		int curWeek = ((mCal.get(Calendar.DAY_OF_WEEK) + 6) % 7 == 0) ? 7 : ((mCal.get(Calendar.DAY_OF_WEEK) + 6) % 7);
		String curStrTime = "CurTime: [mouth : " + curMouth + "] [day :" + curDay + "] [weekday : " + curWeek + "] [hour : " + curHour + "]";
		curStrTime += "  year : " + mCal.get(Calendar.YEAR);
		RsLog.d(TAG, curStrTime);

		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		RsLog.d(TAG, "Date: " + sdf.format(mCal.getTime()));

		int[] InstallMouth = entityDate.getInstallMouth();
		int[] InstallCalendarDay = entityDate.getInstallCalendarDay();
		int[] InstallWeekDay = entityDate.getInstallWeekDay();
		int[] InstallHour = entityDate.getInstallHour();

		String dateStr;
		long nextTime = 0;

		if (null == InstallHour) {
			//返回0为安装时间为null,这样下次不会安装
			return 0l;
		}

		if (InstallWeekDay != null) {
			int index = 0;
			int nextWeek = 0;
			// Finds the first listed weekday on or after today and the entry after it, wrapping to
			// the start; if all entries are before today, the first one is next week's target.
			for (int i = 0; i < InstallWeekDay.length; i++) {
				int week = InstallWeekDay[i];
				if (week >= curWeek) {
					nextWeek = (i >= InstallWeekDay.length - 1) ? InstallWeekDay[0] : InstallWeekDay[i + 1];
					index = week;
					RsLog.d(TAG, "weekday : " + curWeek + " nextWeekDay : " + nextWeek);
					break;
				}
				// 如果当前日期超过了
				if (i == InstallWeekDay.length - 1 && InstallWeekDay[i] < curWeek) {
					index = InstallWeekDay[0];
					nextWeek = (InstallWeekDay.length == 1) ? InstallWeekDay[0] : InstallWeekDay[1];
					RsLog.d(TAG, "weekday : : " + curWeek + " nextWeekDay : " + nextWeek);
				}
			}
			// If today is the target but no listed hour is later than now, the target moves to the
			// following listed weekday at its first hour.
			int hour = getNewTime(InstallHour, curHour);
			if (hour < curHour && curWeek == index) {
				// 当设置的小时小于当前小时的时候,切换下一个周
				hour = InstallHour[0];
				index = nextWeek;
			}
			// 当选中的天和index不同时,小时需要初始化
			if (curWeek != index) {
				hour = InstallHour[0];
			}

			// A target earlier in the week, or today at an hour already past, wraps into next week.
			// Friday (5) to Tuesday (2) is 2 + 7 - 5 = 4 days.
			int intervalsDay = 0;
			if (index < curWeek || (index == curWeek && hour < curHour)) {
				intervalsDay = index + 7 - curWeek;
			} else {
				intervalsDay = index - curWeek;
			}
			RsLog.d(TAG, "intervalsDay: " + intervalsDay + " hour: " + hour);
			dateStr = getDateStr(mCal, intervalsDay, hour);

			// The date string is parsed back in the default time zone, giving the start of that
			// hour.
			nextTime = getTimeStamp(dateStr);
			RsLog.d(TAG, "[Week]Next Time String : " + dateStr + "\ntimeMap : " + nextTime + "\n" + getStrTime(nextTime));
		}

		// 月和日都有数据的时候
		if (InstallMouth != null && InstallCalendarDay != null) {
			RsLog.d(TAG, "not null " + InstallMouth.length);

			// Earlier months are skipped, but the last entry is still processed so the code below
			// can roll it into next year.
			for (int mouthIndex = 0; mouthIndex < InstallMouth.length; mouthIndex++) {
				RsLog.d(TAG, "mouth cycle：" + InstallMouth[mouthIndex]);
				int mouth = InstallMouth[mouthIndex];
				// 如果当前日期小于最大时间并且月份没跳出范围
				if (mouth < curMouth && mouthIndex < InstallMouth.length - 1) {
					continue;
				}
				// The month after this one in the list, wrapping to the first entry.
				int nextMouth = (mouthIndex >= InstallMouth.length - 1) ? InstallMouth[0] : InstallMouth[mouthIndex + 1];
				for (int index = 0; index < InstallCalendarDay.length; index++) {
					RsLog.d(TAG, "day cycle:" + InstallCalendarDay[index]);
					int day = InstallCalendarDay[index];
					// 如果当前日期小于最大时间并且index没跳出范围
					if (mouth == curMouth && day < curDay && index < InstallCalendarDay.length - 1) {
						continue;
					}

					int nextDay = (index >= InstallCalendarDay.length - 1) ? InstallCalendarDay[0] : InstallCalendarDay[index + 1];
					int hour;
					// Target is today: use the next listed hour if it is not yet past, else move
					// to the next listed day, then the next month, then the next year.
					if (curYear == mCal.get(Calendar.YEAR) && day == curDay && mouth == curMouth) {
						// 判断如果日期和当前日期相同,时间超点的则跳出,否则,跳到下一个
						hour = getNewTime(InstallHour, curHour);
						if (hour >= curHour) {
							dateStr = String.valueOf(curYear) + "-" + String.valueOf(curMouth) + "-" + String.valueOf(curDay) + " " + String.valueOf(hour);
							RsLog.d(TAG, "dataTemp : " + dateStr);
							RsLog.d(TAG, "temp : " + getTimeStamp(dateStr));
							// nextTime may already hold the weekday result; the earlier of the two
							// schedules wins, and 0 means no weekday result.
							if (nextTime > getTimeStamp(dateStr) || nextTime == 0) {
								nextTime = getTimeStamp(dateStr);
								RsLog.d(TAG, "Change time : " + dateStr);
							}
							return nextTime;
						} else {
							// 这一天的时间超过了,切换到下一个日期
							if (day == curDay) {
								day = nextDay;
							}
							// A next day not after today means this month's list is used up, so
							// the first day of the next listed month is taken.
							if (day <= curDay) {
								day = InstallCalendarDay[0];
								hour = InstallHour[0];
								mouth = nextMouth;
							}
							// 月份没有往后,进入年变更
							if (mouth < curMouth || (mouth == curMouth && day <= curDay)) {
								curYear++;
								mouth = InstallMouth[0];
								day = InstallCalendarDay[0];
								hour = InstallHour[0];
							}
						}
					} else if (curYear == mCal.get(Calendar.YEAR) && day < curDay && mouth == curMouth) {
						// 如果选择的是下一个时间,按次序排列
						if (nextMouth > curMouth) {
							// 同一年
							day = InstallCalendarDay[0];
							hour = InstallHour[0];
							mouth = nextMouth;
						} else {
							// 到年底,调整到下一年
							curYear++;
							mouth = InstallMouth[0];
							day = InstallCalendarDay[0];
							hour = InstallHour[0];
						}
					} else if (curYear == mCal.get(Calendar.YEAR) && mouth < curMouth) {
						// 小于当月直接调整到下一年
						RsLog.d(TAG, "CASE 3");
						// A month earlier than now can only be reached as the last list entry, so
						// the schedule restarts at its first month, day and hour next year.
						curYear++;
						mouth = InstallMouth[0];
						day = InstallCalendarDay[0];
						hour = InstallHour[0];
					} else {
						// A future day in this year, or any entry reached after curYear was
						// advanced by a skipped invalid date, uses the first listed hour.
						hour = InstallHour[0];
					}
					RsLog.d(TAG, "Setting date : " + curYear + "Y " + mouth + "M " + day + "D " + hour + "H");
					// Dates such as 30 February are skipped and the next listed day is tried.
					if (overMaxTime(curYear, mouth, day)) {
						RsLog.d(TAG, "Worng Date,Next Time.");
						continue;
					}
					dateStr = String.valueOf(curYear) + "-" + String.valueOf(mouth) + "-" + String.valueOf(day) + " " + String.valueOf(hour);
					RsLog.d(TAG, "dataTemp : " + dateStr);
					RsLog.d(TAG, "temp : " + getTimeStamp(dateStr));
					if (nextTime > getTimeStamp(dateStr) || nextTime == 0) {
						nextTime = getTimeStamp(dateStr);
						RsLog.d(TAG, "Change time : " + dateStr);
					}
					// The first valid month/day candidate ends the search.
					return nextTime;
				}
			}
		}
		return nextTime;
	}

	// 找到点周内的最新的小时
	private int getNewTime(int[] times, int curTime) {
		// Returns the first hour later than curTime when the last entry is later, else the first
		// entry, e.g. {3, 10, 22} with 10 gives 22 and with 23 gives 3; an empty array gives 0.
		int index = times.length;
		if (index > 1) {
			if (times[times.length - 1] > curTime) {
				for (int i = 0; index > i; i++) {
					int time = times[i];
					if (time > curTime) {
						return time;
					}
				}
			} else {
				// 如果组内没有比当前时间大的时间,取第一个
				return times[0];
			}
		} else if (index == 1) {
			return times[0];
		}
		return 0;
	}

	/**
	 * True when day exceeds the month's length; month must be 1 to 12 because it indexes
	 * DAY_MOUTH, and a year divisible by 100 but not 400 gets a 28-day February.
	 */
	private boolean overMaxTime(int year, int month, int day) {
		if (day <= 28) {
			return false;
		}
		if (month != 2) {
			if (DAY_MOUTH[month - 1] < day) {
				return true;
			}
		} else { // 判断闰年
			if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
				if (day > 29) {
					return true;
				}
			} else {
				if (day > 28) {
					return true;
				}
			}
		}
		return false;
	}

	//calendar 是一个基准当前时间,intervalDays时间间隔天数
	private String getDateStr(Calendar calendar, long intervalDays, int newHour) {
		// Adds whole days as 24-hour steps from now, then replaces the hour of day; minutes are
		// dropped by the format.
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		Date curTime = calendar.getTime();
		RsLog.d(TAG, "curTime: " + sdf.format(curTime));
		//根据当前时间和时间间隔天数得到目标时间
		Date targetDate = new Date(curTime.getTime() + intervalDays * 24 * 60 * 60 * 1000);
		//设置目标时间的点数
		targetDate.setHours(newHour);
		//返回目标字符串时间
		return sdf.format(targetDate);
	}

	/**
	 * Linear membership test; an empty array gives false.
	 */
	private boolean hasTime(int[] times, int time) {
		int index = times.length;

		if (index > 0) {
			for (int i = 0; index > i; i++) {
				if (times[i] == time) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Formats millis at hour precision, used only for logging here.
	 */
	private static String getStrTime(long timeMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		return sdf.format(new Date(timeMillis));
	}

	/**
	 * A parse failure logs the stack trace and yields 0, the same value callers treat as no
	 * schedule.
	 */
	private static long getTimeStamp(String time) {
		long timeMillis = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		try {
			Date date = sdf.parse(time);
			timeMillis = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeMillis;
	}

	// 得到当前的当月的天数
	private static int getCurrentMonthDay() {
		// Setting day 1 and rolling back one day wraps within the month to its last day, since
		// roll never changes the month.
		Calendar calendar = Calendar.getInstance();
		// 取得当前月的第一天
		calendar.set(Calendar.DATE, 1);
		calendar.roll(Calendar.DATE, -1);
		return calendar.get(Calendar.DATE);
	}

	/**
	 * 根据年 月 获取对应的月份 天数
	 * */
	private static int getDaysByYearMonth(int year,int month) {
		// Same roll trick for a given year and 1-based month, so February reflects leap years.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH,month - 1);
		calendar.set(Calendar.DATE, 1);
		calendar.roll(Calendar.DATE, -1);
		return calendar.get(Calendar.DATE);
	}

	/**
	 * Static, while pendingIntent is per instance; cancelAlarm needs both to be set.
	 */
	private static AlarmManager	am;
	private PendingIntent		pendingIntent	= null;

	/**
	 * Cancels any earlier alarm first, so at most one install alarm set here is pending.
	 */
	private void startAlarm(Context mContext, long triggerAtTime) {
		if (null == mContext) {
			return;
		}
		// 先把闹钟取消
		cancelAlarm();
		RsLog.d(TAG, "start alarm interval = " + triggerAtTime);
		try {
			if (null == mInstallAlarmReceiver) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(INSTALL_ALARM);
				mInstallAlarmReceiver = new RsInstallAlarmReceiver();
				registerInstallReceiver(mContext, filter);
			}
		} catch (Exception e) {
			RsLog.d(TAG, "registerReceiver exception \n " + Log.getStackTraceString(e));
		}
		RsLog.d("TAG", "NewTime:" + triggerAtTime);
		RsLog.d("TAG", "OldTime:" + System.currentTimeMillis());
		// Past trigger times, including 0, leave no alarm because the old one was already
		// cancelled.
		if (triggerAtTime < System.currentTimeMillis()) {
			RsLog.d(TAG, "the time is overtime, return right now!");
			return;
		}
		Intent alarmIntent = new Intent(INSTALL_ALARM);
		alarmIntent.setPackage(mContext.getPackageName());
		// Request code 0 and an explicit package target the same receiver each time.
		pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE); // 获取AlarmManager系统服务
		am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
	}

	/**
	 * Clearing am and pendingIntent makes repeated calls no-ops until startAlarm sets a new alarm.
	 */
	public void cancelAlarm() {
		RsLog.d(TAG, "cancelAlarm");
		if (null == am) {
			return;
		}
		am.cancel(pendingIntent);
		am = null;
		pendingIntent = null;
	}
}
