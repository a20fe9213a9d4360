// Stand-in for AndroidX core's ContextCompat (androidx.core:core): the real library is served only
// as an Android archive that this Maven build can't use. Only the permission check is here.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED for this
     * process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
