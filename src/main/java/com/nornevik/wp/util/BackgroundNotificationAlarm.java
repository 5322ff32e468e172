/*
 * Schedules and cancels a single repeating-style reminder broadcast through AlarmManager while the
 * user is not logged in. setAlarm picks a day offset from the saved last-alarm and
 * last-notification times, then a random minute between 15:00 and 17:01, and arms a wake-up alarm
 * for the notification action. It saves that time as the last alarm. cancelAlarm disarms the same
 * PendingIntent, stamps both saved times with now, and removes notification 14, which makes the
 * next setAlarm back off.
 */
package com.nornevik.wp.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.wp.notification.NornevikNotificationManager;

import java.util.Calendar;

public class BackgroundNotificationAlarm {
	public static final String ACTION_NORNEVIK_NOTIFICATION = "nornevik.action.intent.NOTIFICATION";

	/**
	 * 设置闹钟
	 * 
	 * @param alarmInterval 闹钟间隙天数
	 * @param context 发送广播的context
	 */
	public static void setAlarm(int alarmInterval, Context context) {
		// The whole schedule is skipped for logged-in users; the passed interval is only a default
		// that the history checks below may replace.
		if (!AppInitializer.getInstance().getUserInfoPreference()
				.getUserInfo().isLogin()) {
			// 设置Alarm
			long alarmTimeLast = AppInitializer.getInstance()
					.getNornevikPreference().getLastAlarmTime();
			Calendar today = Calendar.getInstance();
			int todayDay = today.get(Calendar.DAY_OF_YEAR);// 一年中的第几天
			if (alarmTimeLast != 0) {
				Calendar lastAlarm = Calendar.getInstance();
				lastAlarm.setTimeInMillis(alarmTimeLast);
				int lastAlarmDay = lastAlarm.get(Calendar.DAY_OF_YEAR);// 一年中的第几天
				int lastAlarmTime = lastAlarm
						.get(Calendar.HOUR_OF_DAY);
				// 得到用户上次接受闹钟的时间
				long notificatonTimeLast = AppInitializer.getInstance()
						.getNornevikPreference().getLastNotifyCation();
				if (notificatonTimeLast != 0) {
					Calendar lastNotify = Calendar.getInstance();
					lastNotify.setTimeInMillis(notificatonTimeLast);
					int lastNotifyDay = lastNotify
							.get(Calendar.DAY_OF_YEAR);// 一年中的第几天
					// When the last alarm was today, the offset becomes 4 if a notification was
					// also received today, else 0 for an alarm hour up to 17 and 1 for later.
					// Example: last alarm today at 18 and last notification yesterday gives 1,
					// i.e. tomorrow. If the last alarm was not today the caller's interval stands.
					if (todayDay == lastAlarmDay &&// 闹钟为今天
							lastAlarmTime <= 17 &&// 时间在15点-17点之间
							lastAlarmTime >= 15) {
						if (lastNotifyDay == todayDay) {// 接通知的为今天
							alarmInterval = 4;// 4天后再闹一次
						} else {// 接通知的不是今天
							alarmInterval = 0;
						}
					} else if (todayDay == lastAlarmDay
							&& lastAlarmTime > 17) {// 闹钟为今天17点之后
						if (lastNotifyDay == todayDay) {// 接通知的为今天
							alarmInterval = 4;// 4天后再闹一次
						} else {// 接通知的不是今天
							alarmInterval = 1;
						}
					} else if (todayDay == lastAlarmDay
							&& lastAlarmTime < 15) {// 闹钟为今天15点之前
						if (lastNotifyDay == todayDay) {// 接通知的为今天
							alarmInterval = 4;// 4天后再闹一次
						} else {// 接通知的不是今天
							alarmInterval = 0;
						}
					}
				}
			}

			int backupFlag = AppInitializer.getInstance().getNornevikPreference()
					.getNornevikBackup();// 用于备份活跃时间
			// This overrides every earlier choice, including the 4-day back-off.
			if (backupFlag / 4 == 0 && backupFlag % 4 == 1) {// backupFlag为1时
				alarmInterval = 1;// 明天
			}
			today.add(Calendar.DATE, alarmInterval);// 在当前时间上加上天数

			// 随机生成时分间接
			int time = getRandom(0, 120 + 1, 1);// 时间段,从15点到17点(121分钟)
			int hour = time / 60 + 15;// 计算预定时间的时
			int minuts = time % 60;// 预定时间的分
			today.set(Calendar.HOUR_OF_DAY, hour);// 设置预定的时分
			today.set(Calendar.MINUTE, minuts);// 设置预定的时分
			today.set(Calendar.SECOND, 0);// 设置预定的时分
			today.set(Calendar.MILLISECOND, 0);// 设置预定的时分

			// alarm设置
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent notificatonIntent = new Intent(ACTION_NORNEVIK_NOTIFICATION);
			// Request code 0 and the fixed action make every call reuse one PendingIntent, so each
			// setAlarm replaces the previous alarm rather than adding one.
			PendingIntent senderBK = PendingIntent.getBroadcast(context, 0,
					notificatonIntent, PendingIntent.FLAG_UPDATE_CURRENT);// 设置广播
			alarmMgr.set(AlarmManager.RTC_WAKEUP, today.getTimeInMillis(),
					senderBK);// 设置闹钟时间
			AppInitializer.getInstance().getNornevikPreference()
					.setLastAlarmTime(today.getTimeInMillis());
			// 保存闹钟时间
			NornevikPreference.getInstance(
					NorneVikApp.getInstance().getBaseContext()).save();
		}
	}

	/**
	 * 取消闹钟
	 * 
	 * @param context 要发送广播的context
	 */
	public static void cancelAlarm(Context context) {
		// 关闭alarm服务
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(ACTION_NORNEVIK_NOTIFICATION);
		// cancel matches by intent equality, so the action and request code here must stay
		// identical to those in setAlarm.
		PendingIntent senderBK = PendingIntent.getBroadcast(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(senderBK);// 传进要关闭的alarm
		// Because both stamps are now, the next setAlarm sees an alarm and a notification both
		// dated today and picks the 4-day interval.
		AppInitializer.getInstance().getNornevikPreference()
				.setLastAlarmTime(System.currentTimeMillis());// 保存上次alarm的时间
		AppInitializer.getInstance().getNornevikPreference()
				.setLastNotifyCation(System.currentTimeMillis());// 保存上次通知该用户的时间
		NornevikPreference.getInstance(
				NorneVikApp.getInstance().getBaseContext()).save();
		NornevikNotificationManager.getInstance().cancel(14);
	}

	private static int getRandom(int start, int end, int add) {
		// With (0, 121, 1) count is 121, res lies in [0, 121), and the ceiling gives 1 to 121, or
		// 0 only when Math.random returns exactly 0.
		int count = (end - start) / add;
		double res = Math.random();// [0,1)之间的数
		res = res * count;
		count = (int) Math.ceil(res * add + start);
		return count;
	}
}
