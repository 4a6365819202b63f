/*
 * Holds process-wide state: a stack of open activities that callers register and unregister so the
 * newest can be fetched or all finished together, and two typefaces loaded once from assets.
 * onCreate stores the running application in the static instance and loads the fonts, so the
 * typeface getters return null until it has run.
 */
package com.wellarix.soundboxblecontrol_android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Stack;

public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    /**
     * 存放Activity
     */
    private Stack<Activity> activityStack = new Stack<>();

    private static BaseApplication instance;

    private static Typeface fontRegular;

    private static Typeface fontMedium;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        //初始化的工作
        loadFonts(this);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    //添加一个Activity
    public void addActivity(Activity act) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        // Duplicates are ignored, so each activity appears at most once and a single
        // removeActivity call takes it out.
        if (!activityStack.contains(act)) {
            activityStack.add(act);
        }
    }

    public void removeActivity(Activity act) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        if (activityStack.contains(act)) {
            activityStack.remove(act);
        }
    }

    /**
     * Returns the most recently added activity still registered, or null when none are.
     */
    public Activity getTopActivity(){
        if(activityStack.size()==0){
            return null;
        }
        return activityStack.lastElement();
    }

    //结束所有Activity
    public void finishAllActivities() {
        // Finishes activities from oldest to newest, skipping null entries, then empties the stack
        // in one step.
        int m = activityStack.size();
        for (int i = 0; i < m; i++) {
            if (activityStack.get(i) != null) {
                activityStack.get(i).finish();
            }
        }
        activityStack.clear();
    }

    //暴露公开的getInstance方法
    public static BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * 加载字体
     */
    private static void loadFonts(Context context) {
        // Fills both static typefaces at once; they stay set for the life of the process.
        AssetManager manager = context.getAssets();
        fontRegular = Typeface.createFromAsset(manager, "font/PingFang_SC_Regular.ttf");
        fontMedium =  Typeface.createFromAsset(manager, "font/PingFang-Medium.ttf");
    }

    /**
     * 获取常规体
     */
    public static Typeface getRegularTypeface() {
        return fontRegular;


    }

    /**
     * 获取中等体
     */
    public static Typeface getMediumTypeface() {
        return fontMedium;
    }
}
