/*
 * Picks a device SDK singleton by the flavor string stored in init, which must run before
 * getDeviceSDK, because switching on a still-null flavor throws NullPointerException.
 */
package link.qingzhou.device_find_service;

import android.content.Context;

public class DeviceInfoUtil {
    private static String padFlavor;
    public static DeviceSDKInterface getDeviceSDK(){
        switch (padFlavor){
            case "zc328":
                return ZC328SDK.getInstance();
            case "lz328":
                return LZ328SDK.getInstance();
            default:
                // unknown flavors fall back to the ZC328 SDK
                return ZC328SDK.getInstance();
        }
    }

    public static void init(Context context, String padFlavor){
        DeviceInfoUtil.padFlavor = padFlavor;
        // Initializes whichever SDK matches the flavor stored just above.
        getDeviceSDK().init(context);
    }
}
