// Stand-in for React Native's ReactApplicationContext (no served package): the application context plus the host's current activity and activity-result dispatch.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

    private final CopyOnWriteArrayList<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();

    @Nullable
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /**
     * Called by the host when an activity comes to the foreground (or null when none is).
     */
    public void setCurrentActivity(@Nullable Activity activity) {
        mCurrentActivity = activity;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Called by the host with the result of an activity started for result; every listener sees it.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
