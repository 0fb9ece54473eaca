/*
 * Tracks live activities in creation order as weak references, along with the resumed activity and
 * a count of started activities. This lets code without a Context find the top activity or finish
 * groups of activities. The end of the list is the top of the stack: addActivity appends,
 * removeActivity prunes, and getTopContext tries the resumed activity, then the last entry, then
 * the application context. The single instance is created lazily on the first getInstance call,
 * and its state is fed by the application's lifecycle callbacks.
 */
package com.tordevio.core.activity;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>Stack of activities,可以从外部或内部 finish activity
 */
public class ActivityStack {
    /**
     * Weak references keep the stack from holding a destroyed activity in memory. Entries whose
     * referent was collected stay until removeActivity prunes them, so size counts them too.
     */
    private List<WeakReference<Activity>> activities = new ArrayList<>();
    /**
     * Null when no activity is resumed; it is set on resume and cleared when that same activity
     * pauses.
     */
    private WeakReference<Activity> resumedActivity;
    /**
     * Number of activities that have started and not yet stopped; 0 means no tracked activity is
     * between start and stop.
     */
    private int startedCount = 0;

    public static ActivityStack getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }

    /**
     * activity ref alive or not
     */
    private boolean isAlive(WeakReference<Activity> reference) {
        // An entry counts only if its referent still exists and is not finishing, so the lookups
        // ignore activities that are already closing.
        return reference != null && reference.get() != null && !reference.get().isFinishing();
    }

    /**
     * push an activity
     *
     * @param activity activity
     */
    public void addActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        // avoid adding duplicate activity to stack
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> activityWeakReference = iterator.next();
            Activity item = activityWeakReference.get();
            // Comparison is by identity, so another instance of the same class stays a separate
            // entry.
            if (item != null && item == activity) {
                // Removing through the list rather than the iterator works here because the loop
                // exits at once, before the iterator is used again.
                activities.remove(activityWeakReference);
                break;
            }
        }

        // Appending after any old entry has been removed moves a re-added activity to the top
        // instead of listing it twice.
        activities.add(new WeakReference<>(activity));
    }

    /**
     * finish activities above activity
     *
     * @param activity activity
     */
    public void finishActivitiesAbove(ActivityFilter filter, Activity activity) {
        if (filter == null) {
            return;
        }

        // Stays false until the reference activity is met, so only entries after it, those added
        // later, are tested; if that activity is absent, nothing is finished.
        boolean found = false;
        // 注意：如果循环遍历时activities有移除操作，则会出现越界问题
        for (int i = 0; i < activities.size(); i++) {
            WeakReference<Activity> activityRef = activities.get(i);
            Activity item = activityRef.get();
            if (item != null) {
                if (item == activity) {
                    found = true;
                    continue;
                }
                if (found) {
                    boolean accept = filter.accept(item);
                    if (accept) {
                        // finish() only asks the activity to close, and its entry stays listed
                        // until the destroyed callback removes it.
                        item.finish();
                    }
                }

            }
        }
    }

    /**
     * 统计某一个类型的Activity栈中实例个数
     */
    public int countActivities(Class cls) {
        int count = 0;
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> next = iterator.next();
            // Matches the exact runtime class, so instances of subclasses of cls are not counted.
            if (isAlive(next) && next.get().getClass().equals(cls)) {
                count++;
            }
        }
        return count;
    }

    /**
     * finish all activity in stack
     */
    public void finishAll() {
        ListIterator<WeakReference<Activity>> iterator = activities.listIterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> next = iterator.next();
            if (isAlive(next)) {
                next.get().finish();
            }
        }
        // Empties the list at once, including finishing or collected entries, without waiting for
        // the destroyed callbacks.
        activities.clear();
    }

    /**
     * finish all activity match filter
     *
     * @param filter filter
     */
    public void finishMatching(ActivityFilter filter) {
        LogUtils.i(this, "finishAllActivity");
        // Here filter must be non-null, unlike finishActivitiesAbove, which returns early on null.
        for (WeakReference<Activity> activityWeakReference : activities) {
            if (isAlive(activityWeakReference)) {
                if (filter.accept(activityWeakReference.get())) {
                    activityWeakReference.get().finish();
                }
            }
        }
    }

    public abstract static class ActivityFilter {
        public abstract boolean accept(Activity activity);
    }

    /**
     * find the specific activity and return
     *
     * @param cls activity class
     * @return activity
     */
    public Context findActivity(Class cls) {
        // Scans from the bottom, so with several instances of cls the oldest live one is returned;
        // the result is null when none is alive.
        for (WeakReference<Activity> wa : activities) {
            if (isAlive(wa) && wa.get().getClass().equals(cls)) {
                return wa.get();
            }
        }
        return null;
    }

    /**
     * 查找指定的activity在栈中的位置
     *
     * @param cls Activity的class对象
     * @return 索引位置，找不到返回-1
     */
    public int indexOfActivity(Class cls) {
        // Dead entries before the match are counted too, so the result is a list position, not a
        // rank among live activities.
        for (int i = 0; i < activities.size(); i++) {
            WeakReference<Activity> wa = activities.get(i);
            if (isAlive(wa) && wa.get().getClass().equals(cls)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * size of activity stack
     */
    public int size() {
        return activities.size();
    }

    /**
     * get previous activity
     */
    public Activity getPreviousActivity() {
        // With entries [A, B, C] this returns index 1, which is B; the result can still be null if
        // B was collected.
        if (size() < 2) {
            return null;
        }
        return activities.get(activities.size() - 2).get();
    }

    /**
     * get activity list
     */
    public List<WeakReference<Activity>> getActivities() {
        // Returns the internal list itself, so any change a caller makes alters the stack.
        return activities;
    }

    public int getStartedCount() {
        return startedCount;
    }

    @Nullable
    public Activity getResumedActivity() {
        return resumedActivity == null ? null : resumedActivity.get();
    }

    public Context getTopContext() {
        Context topContext;
        // A live resumed activity wins. Otherwise the last entry is used even if it is finishing,
        // and only a collected or absent one falls through to the application context.
        if (this.isAlive(resumedActivity)) {
            topContext = this.resumedActivity.get();
        } else {
            topContext = this.size() > 0 ? this.activities.get(this.size() - 1).get() : null;
            if (topContext == null) {
                // 如果意外情况activitystack为0了，此时有些操作还是需要context，此时使用Application来处理
                topContext = FobApp.getAppContext();
            }
        }
        return topContext;
    }

    /**
     * whether an alive activity of the specific class is in the stack
     *
     * @param cls activity class
     * @return true if found
     */
    public boolean containsActivity(Class cls) {
        for (WeakReference<Activity> wa : activities) {
            if (isAlive(wa) && wa.get().getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断指定的activity是不是当前栈顶类
     * 注意，这里针对的是类名，适用于单例类
     *
     * @param cls activity class
     * @return 是否是当前栈顶类
     */
    public boolean isCurrentActivity(Class cls) {
        Context currentActivity = getTopContext();
        if (currentActivity != null) {
            // Compares the fully qualified name of the exact class, so a subclass instance on top
            // gives false.
            String currActivityName = currentActivity.getClass().getName();
            LogUtils.i(this, "currentActivity name = " + currActivityName + ", cls.getName = " + cls.getName());
            return currActivityName.equals(cls.getName());
        }
        return false;
    }

    /**
     * 检查指定activity是否还存活
     */
    @RequiresApi(api = 17)
    public boolean isActivityAlive(Activity activity) {
        // Unlike isAlive, this also checks isDestroyed, which needs API 17.
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    public void clearResumedActivity(Activity activity) {
        if (resumedActivity != null && resumedActivity.get() == activity) {
            resumedActivity.clear();
            resumedActivity = null;
        }
    }

    public void setResumedActivity(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
    }

    public void incrementStarted() {
        ++startedCount;
    }

    public void decrementStarted() {
        // Never drops below 0, even if a stop arrives without a matching start.
        if (startedCount > 0) {
            --startedCount;
        }
    }

    public void removeActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> next = iterator.next();
            Activity item = next.get();
            // Entries whose referent was collected are dropped as well, so every removal also
            // prunes dead references.
            if (item == null || item == activity) {
                iterator.remove();
            }
        }
    }
}
