package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's client, which no registry here serves: events are dropped.
 */
public final class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }
}
