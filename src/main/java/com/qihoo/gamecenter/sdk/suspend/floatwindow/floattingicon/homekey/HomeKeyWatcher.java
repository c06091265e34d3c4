/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks. A
 * caller creates the watcher, sets a listener, then calls register to attach the inner receiver to
 * the context and unregister to detach it. The registered flag is shared by both methods and stops
 * the receiver from being added or removed twice. The listener is read when each broadcast
 * arrives, so it can be set before or after registering.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.homekey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {

	/** 上下文 */
	private Context context;

	/** Home键监听广播 */
	private SystemDialogReceiver receiver;

	/** 广播接收筛选条件 */
	private IntentFilter filter;

	/** 是否已经注册 */
	private boolean registered = false;

	/** Home键监听器 */
	private HomeKeyWatcher.HomeKeyListener listener;

	/**
	 * HomeKey监听类
	 */
	public HomeKeyWatcher(Context context) {
		this.context = context;
	}

	/**
	 * 注册
	 */
	public void register() {
		// A second call keeps the receiver that is already registered.
		if(!registered){
			filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			receiver = new SystemDialogReceiver();
		    context.registerReceiver(receiver, filter);
			registered = true;
		}
	}

	/**
	 * 设置HomeKey按键监听器
	 */
	public void setListener(HomeKeyWatcher.HomeKeyListener l) {
		// May be null; broadcasts that arrive while no listener is set are dropped.
		listener = l;
	}

	/**
	 * 取消注册
	 */
	public void unregister() {
		if (receiver != null) {
			try {
				// Unregisters only while this watcher's receiver is registered.
				if(registered){
					context.unregisterReceiver(receiver);
				}
				// Clearing the flag lets a later register call create and attach a new receiver.
				registered = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * HOME键监控接口
	 * 
	 */
	public interface HomeKeyListener {

		/** 监听到Home点击事件后回调函数 */
		public abstract void onHomeKey();

		/** 监听到长按Home键事件回调函数 */
		public abstract void onRecentApps();
	}

	/**
	 * 用于接收系统关闭窗口广播的接收者
	 * 
	 */
	class SystemDialogReceiver extends BroadcastReceiver {

		final String reasonKey = "reason";
		final String homeKeyValue = "homekey";
		final String recentAppsValue = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// The "reason" extra tells the two cases apart. A broadcast without it is ignored.
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null) {
					if (listener != null) {
						// Any reason other than these two values is ignored.
						if (reason.equals(homeKeyValue)) {
							listener.onHomeKey();
						} else if (reason.equals(recentAppsValue)) {
							listener.onRecentApps();
						}
					}
				}
			}
		}
	}

}
