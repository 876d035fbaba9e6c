/*
 * Fixes the creation order for every screen and routes the back key through an overridable hook.
 */
package com.torvenex.mfiles.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Base of every screen: onCreate builds the views, then wires their events, so a subclass can use
 * its views right after super.onCreate.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initEvent();
	}

	protected abstract void initViews();

	protected abstract void initEvent();

	/**
	 * Returns true when the screen handled the back key itself; false lets it close.
	 */
	protected boolean onKeyBack() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key consults onKeyBack, and true consumes it so the activity stays open.
		// Every other key, and a false result, go to Activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && onKeyBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
