/*
 * Reads the pad's model, SN, MAC, IPv4 address, mask, default gateway and app version, and sets a
 * static address. It does this through the running DeviceFindService's Context and the SDK that
 * DeviceInfoUtil holds. Network values come from the LinkProperties of the active network.
 */
package link.qingzhou.device_find_service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Build;

import java.net.Inet4Address;

public class DeviceUtils {
  private static LinkProperties link() {
    ConnectivityManager cm = DeviceFindService.getInstance().getSystemService(ConnectivityManager.class);
    return cm.getLinkProperties(cm.getActiveNetwork());
  }

  private static LinkAddress ipv4() {
    // Takes the first IPv4 address, skipping IPv6 ones, and gives null when there is none.
    for (LinkAddress address : link().getLinkAddresses()) {
      if (address.getAddress() instanceof Inet4Address) {
        return address;
      }
    }
    return null;
  }

  public static String getDeviceName() {
    return Build.MODEL;
  }

  public static String getDeviceSn() {
    return DeviceInfoUtil.getDeviceSDK().getSn();
  }

  public static String getDeviceMac() {
    return DeviceInfoUtil.getDeviceSDK().getMac();
  }

  public static String getDeviceIp() {
    return ipv4().getAddress().getHostAddress();
  }

  public static String getDeviceMask() {
    long mask = 0xffffffffL << (32 - ipv4().getPrefixLength());
    return (mask >> 24 & 255) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255);
  }

  public static String getGateWay() {
    for (RouteInfo route : link().getRoutes()) {
      // The first default route with an IPv4 gateway wins, and null comes back when there is none.
      if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
        return route.getGateway().getHostAddress();
      }
    }
    return null;
  }

  public static String getVersion() throws PackageManager.NameNotFoundException {
    Context context = DeviceFindService.getInstance();
    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
  }

  // the pad SDK takes the gateway as the DNS server
  public static void setStaticIp(String ip, String gateway, String mask) {
    // The SDK takes dns, ip, mask in that order, so the gateway goes first.
    DeviceInfoUtil.getDeviceSDK().setStaticIP(gateway, ip, mask);
  }
}
