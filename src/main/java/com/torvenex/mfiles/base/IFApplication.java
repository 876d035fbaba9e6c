/*
 * Application subclass that publishes itself as a static singleton and registers a Notifier for
 * the app's lifetime, unregistering it in onTerminate. Its activity lifecycle callbacks refresh
 * the floating button through FloatingButtonManager whenever an activity resumes, and detach it
 * when that activity is destroyed. The running flag is only stored and returned here.
 */
package com.torvenex.mfiles.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.media.Notifier;

import com.torvenex.mfiles.widget.FloatingButtonManager;

public final class IFApplication extends Application {
	private static IFApplication instance;
	public static IFApplication getInstance() {
		return instance;
	}
	
	private boolean running = false;
	public void setRunning(boolean ready) {
		running = ready;
	}
	public boolean isRunning() {
		return running;
	}
	
	private Notifier notifier = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned right after super.onCreate, so singletons such as AppSettings can reach this
		// context from then on.
		instance = this;
		
		notifier = new Notifier(this);
		notifier.register();
		
		// 浮动按钮生命周期
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
			}
			@Override
			public void onActivityDestroyed(Activity activity) {
				FloatingButtonManager.detach(activity);
			}
			@Override
			public void onActivityPaused(Activity activity) {
			}
			@Override
			public void onActivityResumed(Activity activity) {
				FloatingButtonManager.refresh(activity);
			}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			}
			@Override
			public void onActivityStarted(Activity activity) {
			}
			@Override
			public void onActivityStopped(Activity activity) {
			}
		});
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		notifier.unregister();
	}
}
