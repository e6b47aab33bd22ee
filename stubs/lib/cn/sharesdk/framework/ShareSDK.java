/* Stand-in for the ShareSDK sharing service (cn.sharesdk.framework), which no registry here serves.
 * The app only starts it; no sharing happens here. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    /**
     * Does nothing here, unlike the library's initSDK, which sets the SDK up.
     */
    public static void initSDK(Context context) {
    }
}
