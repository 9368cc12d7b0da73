package com.zego.core.fake;

import android.app.Activity;
import android.content.ContextWrapper;

/**
 * Wraps the app's activity so the Unity player gets its context without owning the activity
 * itself (it cannot set its content, finish it or take its window).
 */
public class FakeActivity extends ContextWrapper {
    public FakeActivity(Activity activity) {
        super(activity);
    }
}
