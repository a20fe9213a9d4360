// Stand-in for AndroidX fragment's Fragment (androidx.fragment:fragment): the real library is served
// only as an Android archive that this Maven build can't use. A fragment added through its
// activity's FragmentManager gets its view from onCreateView and its lifecycle calls from the
// activity's.
package androidx.fragment.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public class Fragment {

    private static final String TAG = "Fragment";

    /**
     * Lifecycle states, in order: not added (or destroyed), view created, started, resumed.
     */
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    int mState = INITIALIZING;
    FragmentActivity mActivity;
    ViewGroup mContainer;
    View mView;

    /**
     * @return The activity this fragment is added to, or null before it is added and after it is
     * destroyed.
     */
    public final FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * Called once the activity result of a request arrives. The default leaves it unhandled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "unhandled activity result " + requestCode + " in " + getClass().getSimpleName());
    }

    /**
     * @return The fragment's view, which the FragmentManager puts into container; null for a
     * fragment without a view, which is the default.
     */
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /**
     * No override is checked for a super call here; the library throws SuperNotCalledException
     * when one is missing.
     */
    public void onDestroy() {
    }

    public void onPause() {
    }

    /**
     * Called with every permission result its activity receives. The default leaves it unhandled.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "unhandled permission result " + requestCode + " in " + getClass().getSimpleName());
    }

    public void onResume() {
    }

    public void onStop() {
    }
}
