/*
 * Declares the device operations each flavor SDK provides: navigation bar, network and identity
 * queries, reboot, package install, clock and power settings.
 */
package link.qingzhou.device_find_service;

import android.content.Context;

import java.util.Date;

public interface DeviceSDKInterface {
    void init(Context context);

    void showNavBar(boolean isShow);

    boolean isDhcp();

    String getMac();

    String getSn();

    void reboot();

    boolean install(String filename);

    void setTime(Date date);

    void setStaticIP(String dns, String ip, String mask);

    void setPowerTime();
}
