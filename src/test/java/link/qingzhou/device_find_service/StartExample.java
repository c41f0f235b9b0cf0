package link.qingzhou.device_find_service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start example (README): boots the app under Robolectric and keeps it answering probes for
// -Dseconds (default 60), with the app's log on the console. Not part of the normal test run.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    DeviceFindServiceTest.boot();
    Thread.sleep(1000L * Integer.getInteger("seconds", 60));
  }
}
