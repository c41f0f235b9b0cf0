// Stand-in for the ZC328 pad's SDK (the pad is a device that can't be had here): it keeps the
// pad's state in memory and reads SN and MAC from the Android system.
package link.qingzhou.device_find_service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.util.Date;

public class ZC328SDK implements DeviceSDKInterface {
  private static final ZC328SDK INSTANCE = new ZC328SDK();
  Context context;
  boolean navBarShown = true;
  boolean dhcp = true;
  String dns;
  String ip;
  String mask;
  Date time;
  boolean powerTimeSet;

  public static ZC328SDK getInstance() {
    return INSTANCE;
  }

  @Override
  public void init(Context context) {
    this.context = context;
  }

  @Override
  public void showNavBar(boolean isShow) {
    navBarShown = isShow;
  }

  @Override
  public boolean isDhcp() {
    return dhcp;
  }

  @Override
  public String getMac() {
    return context.getSystemService(WifiManager.class).getConnectionInfo().getMacAddress();
  }

  @Override
  public String getSn() {
    return Build.getSerial();
  }

  @Override
  public void reboot() {
    context.getSystemService(PowerManager.class).reboot(null);
  }

  @Override
  public boolean install(String filename) {
    return new File(filename).isFile();
  }

  @Override
  public void setTime(Date date) {
    time = date;
  }

  @Override
  public void setStaticIP(String dns, String ip, String mask) {
    this.dns = dns;
    this.ip = ip;
    this.mask = mask;
    dhcp = false;
  }

  @Override
  public void setPowerTime() {
    powerTimeSet = true;
  }
}
