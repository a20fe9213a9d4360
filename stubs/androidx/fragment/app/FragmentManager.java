// Stand-in for AndroidX fragment's FragmentManager (androidx.fragment:fragment): the real library is
// served only as an Android archive that this Maven build can't use. It adds fragments to its
// activity, creates their views in the given containers, drives their resume, pause, stop and
// destroy from the activity's lifecycle and reports those to the registered callbacks.
package androidx.fragment.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's callbacks also report create, start, stop and view events; this stub has only
 * three.
 */
public class FragmentManager {

    /**
     * Hears about the lifecycle of the manager's fragments; every method is optional and by
     * default ignores the event.
     */
    public abstract static class FragmentLifecycleCallbacks {

        /**
         * Called after the fragment's onDestroy; it has left its activity.
         */
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        }

        /**
         * Called after the fragment's onPause.
         */
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
        }

        /**
         * Called after the fragment's onResume.
         */
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
        }
    }

    private final FragmentActivity activity;
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * A copy-on-write list, so a callback may unregister itself while it is being called.
     */
    private final List<FragmentLifecycleCallbacks> lifecycleCallbacks = new CopyOnWriteArrayList<>();
    /**
     * The state added fragments are brought to; it follows the activity.
     */
    private int state = Fragment.CREATED;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * @param recursive Whether fragments nested in this manager's fragments are included; there
     *                  are none, so it makes no difference.
     */
    public void registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks cb, boolean recursive) {
        lifecycleCallbacks.add(cb);
    }

    public void unregisterFragmentLifecycleCallbacks(FragmentLifecycleCallbacks cb) {
        lifecycleCallbacks.remove(cb);
    }

    /**
     * Creates the fragment's view into the activity's view with containerViewId and brings the
     * fragment up to the activity's state.
     */
    void addFragment(int containerViewId, Fragment fragment) {
        ViewGroup container = activity.findViewById(containerViewId);
        fragment.mActivity = activity;
        fragment.mContainer = container;
        fragments.add(fragment);

        // Saved state is always null here; the library passes restored state when it recreates a
        // fragment.
        fragment.mView = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        if (fragment.mView != null) {
            container.addView(fragment.mView);
        }
        fragment.mState = Fragment.CREATED;
        moveToState(fragment, state);
    }

    /**
     * Brings every fragment to newState; Fragment.INITIALIZING destroys them all.
     */
    void dispatchState(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            moveToState(fragment, newState);
        }
    }

    void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : new ArrayList<>(fragments)) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void moveToState(Fragment f, int newState) {
        // Fragments have no start callback: starting only marks the state.
        if (f.mState == Fragment.CREATED && newState >= Fragment.STARTED) {
            f.mState = Fragment.STARTED;
        }
        if (f.mState == Fragment.STARTED && newState == Fragment.RESUMED) {
            f.onResume();
            f.mState = Fragment.RESUMED;
            for (FragmentLifecycleCallbacks cb : lifecycleCallbacks) {
                cb.onFragmentResumed(this, f);
            }
        }
        if (f.mState == Fragment.RESUMED && newState < Fragment.RESUMED) {
            f.onPause();
            f.mState = Fragment.STARTED;
            for (FragmentLifecycleCallbacks cb : lifecycleCallbacks) {
                cb.onFragmentPaused(this, f);
            }
        }
        if (f.mState == Fragment.STARTED && newState < Fragment.STARTED) {
            f.onStop();
            f.mState = Fragment.CREATED;
        }
        // No onDestroyView is called before the view is removed, unlike the library.
        if (f.mState == Fragment.CREATED && newState < Fragment.CREATED) {
            if (f.mView != null) {
                f.mContainer.removeView(f.mView);
            }
            f.onDestroy();
            f.mState = Fragment.INITIALIZING;
            for (FragmentLifecycleCallbacks cb : lifecycleCallbacks) {
                cb.onFragmentDestroyed(this, f);
            }
            fragments.remove(f);
            f.mActivity = null;
            f.mContainer = null;
            f.mView = null;
        }
    }
}
