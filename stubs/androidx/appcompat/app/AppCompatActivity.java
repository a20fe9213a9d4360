// Stand-in for AndroidX appcompat's AppCompatActivity (androidx.appcompat:appcompat): the real
// library is served only as an Android archive that this Maven build can't use. Callers only need
// it to be a FragmentActivity, whose support fragment manager it inherits.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Adds nothing; the library's adds action bar support.
 */
public class AppCompatActivity extends FragmentActivity {
}
