/*
 * Runs the app's started service: on creation it stores the start time in private preferences,
 * sets up the pad SDK from the manifest's padFlavor meta-data, and starts the UDP listener, which
 * it stops on destroy. The static instance gives other classes a Context and the stored values, so
 * they only work after onCreate has run.
 */
package link.qingzhou.device_find_service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceFindService extends Service {
  private static DeviceFindService instance;
  private UdpService udpService;

  public static DeviceFindService getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // This is set first because DeviceUtils reaches system services through getInstance.
    instance = this;
    preferences().edit().putString("startTime",
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).apply();
    try {
      DeviceInfoUtil.init(this, getPackageManager()
          .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("padFlavor"));
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    udpService = new UdpService();
    udpService.start();
  }

  @Override
  public void onDestroy() {
    udpService.stopTask();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public String getAsString(String key) {
    return preferences().getString(key, null);
  }

  private SharedPreferences preferences() {
    return getSharedPreferences("device_find_service", MODE_PRIVATE);
  }
}
