/*
 * Keeps an app-wide stack of open Activities so any code can finish one Activity, all of them, or
 * all but MainActivity, and can shut the app down. The stack is static and is created only on the
 * first pushActivity call, so that call must come before popActivity, finishAll and
 * finishAllExceptMain. exit ties the stack to call teardown: it destroys the AgoraEngine singleton
 * and unregisters MainActivity's receiver before finishing every Activity. The two static helpers,
 * isProcessRunning and checkLogin, do not touch the stack.
 */
package com.zenvetia.patient.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.user.LoginActivity;

import java.util.List;
import java.util.Stack;

public class ActivityStack {
	private static Stack<Activity> activityStack;

	private static ActivityStack instance;

	private ActivityStack() {

	}

	public static ActivityStack getInstance() {
		if (instance == null) {
			synchronized (ActivityStack.class) {
				instance = new ActivityStack();
			}
		}
		return instance;
	}

	// 添加Activity到堆栈
	public void pushActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	// 移除栈中Activity
	public void popActivity(Activity activity) {
		// The size is read before removal, so with one entry left AccountManager is notified with
		// the Activity about to be removed.
		if (activityStack.size() == 1) {
			AccountManager.onLastActivityRemoved(activity);
		}
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	// 结束所有Activity
	public void finishAll() {
		for (int i = 0, size = activityStack.size(); i < size; i++) {
			if (null != activityStack.get(i)) {
				activityStack.get(i).finish();
			}
		}
		activityStack.clear();
	}

	/**
	 * 结束所有除了主窗口以外的Activity
	 */
	public void finishAllExceptMain() {
		// Finishes every entry that is not a MainActivity but leaves the stack itself unchanged,
		// unlike finishAll, which clears it.
		for (int i = 0, size = activityStack.size(); i < size; i++) {
            if (null != activityStack.get(i) && !(activityStack.get(i) instanceof MainActivity)) {
				activityStack.get(i).finish();
			}
		}
	}

	// 关闭软件并结束app进程
	public void exit(Context context) {
		cleanup(context);
		finishAll();
		System.exit(0);
	}

	/**
	 * context must be a MainActivity, or the cast throws ClassCastException after the Agora engine
	 * has already been destroyed.
	 */
	public void cleanup(Context context) {
		AgoraEngine.getInstance().destroy();
		((MainActivity) context).unRegisterReceiver();
	}
	
	public static boolean isProcessRunning(Context context, String processName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // Returns true at the first process whose name equals processName exactly, and false when
        // none match.
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(processName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

	/**
	 * 检查登录状态
	 * @param context
	 * @return true 已登录, false 未登录
	 */
	public static boolean checkLogin(Context context) {
		boolean loggedIn = false;
		// When not logged in, LoginActivity is started as a side effect and false is returned, so
		// callers only need to stop on false.
		if(AppContext.getInstance().isLogin) {
			loggedIn = true;
		}
		else {
			Intent intent = new Intent();
			intent.setClass(context, LoginActivity.class);
			context.startActivity(intent);
		}
		return loggedIn;
	}

}
