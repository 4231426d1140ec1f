package com.renlalio.cloudlibrary;

import android.app.Activity;
import android.widget.Toast;

import com.renlalio.cloudlibrary.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are alive, oldest first. BaseActivity adds each one in onCreate and removes
 * it in onDestroy; the current activity is the one most recently resumed.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    /** Two back presses within this time leave the app from a screen without default behaviour. */
    static final long EXIT_INTERVAL_MS = 2000;

    private final List<Activity> activities = new ArrayList<>();
    private long lastBackPress = 0;

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void push(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    public synchronized Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void finishActivitiesOfClass(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }

    public synchronized void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * A screen with the default behaviour just closes. Any other (the homepage) asks for a second
     * press within EXIT_INTERVAL_MS and then closes every activity.
     */
    public void handleBackPress(Activity activity) {
        if (activity instanceof BaseActivity && ((BaseActivity) activity).useDefaultBehavior) {
            activity.finish();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackPress > EXIT_INTERVAL_MS) {
            lastBackPress = now;
            Toast.makeText(activity, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
            return;
        }
        lastBackPress = 0;
        finishAll();
    }
}
