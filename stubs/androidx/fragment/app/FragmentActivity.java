// Stand-in for AndroidX fragment's FragmentActivity (androidx.fragment:fragment): the real library
// is served only as an Android archive that this Maven build can't use. A framework Activity whose
// support FragmentManager follows its resume, pause, stop and destroy and gets its permission
// results.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onDestroy() {
        fragmentManager.dispatchState(Fragment.INITIALIZING);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        fragmentManager.dispatchState(Fragment.STARTED);
        super.onPause();
    }

    /**
     * Every added fragment gets the result, whoever asked for the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The library passes fragments only the results they requested.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragmentManager.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentManager.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onStop() {
        fragmentManager.dispatchState(Fragment.CREATED);
        super.onStop();
    }
}
