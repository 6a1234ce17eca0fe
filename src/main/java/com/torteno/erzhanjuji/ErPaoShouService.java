/*
 * Runs an ErPaoShouTimeTask at once and then every 1000 ms on a Timer thread from onCreate until
 * onDestroy cancels it; binding is refused by returning null.
 */
package com.torteno.erzhanjuji;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;

public class ErPaoShouService extends Service {

	private Timer m_timer;
	ErPaoShouTimeTask m_timeTask;

	@Override
	public void onCreate() {
		super.onCreate();
		// 每秒执行一次定时任务
		m_timeTask = new ErPaoShouTimeTask(this);
		m_timer = new Timer();
		m_timer.schedule(m_timeTask, 0, 1000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		m_timer.cancel();
		super.onDestroy();
	}
}
