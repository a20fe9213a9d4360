// Stand-in for AndroidX fragment's FragmentTransaction (androidx.fragment:fragment): the real
// library is served only as an Android archive that this Maven build can't use. It collects
// fragments to add and hands them to its FragmentManager on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

    private final FragmentManager fragmentManager;
    private final List<Integer> containerViewIds = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    FragmentTransaction(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * @param containerViewId Id of the activity's view that receives the fragment's view.
     */
    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        containerViewIds.add(containerViewId);
        fragments.add(fragment);
        return this;
    }

    /**
     * Adds the fragments at once, in the order given (the real library posts this to the main
     * thread); each is brought up to the state of its activity.
     */
    public void commit() {
        // A second commit adds the fragments again; AndroidX throws IllegalStateException instead.
        for (int i = 0; i < fragments.size(); i++) {
            fragmentManager.addFragment(containerViewIds.get(i), fragments.get(i));
        }
    }
}
