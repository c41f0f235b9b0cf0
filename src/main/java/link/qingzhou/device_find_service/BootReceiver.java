package link.qingzhou.device_find_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Starts the service when the pad has booted (BOOT_COMPLETED, see the manifest).
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(new Intent(context, DeviceFindService.class));
  }
}
