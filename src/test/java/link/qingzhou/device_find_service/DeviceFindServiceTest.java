/*
 * Boots the service the way the pad does, through the boot broadcast under Robolectric, then sends
 * UDP datagrams to the loopback port 37020. It judges the outcome by the log lines tagged
 * UdpService and by the fields of the in-memory SDK. Every boot result is kept in the service
 * field, so the teardown destroys the service and waits for the listener to end before the next
 * test.
 */
package link.qingzhou.device_find_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

// Runs in a network namespace of its own (see README): probes go to 127.0.0.1:37020.
@RunWith(RobolectricTestRunner.class)
public class DeviceFindServiceTest {
  /**
   * The field is null when a test has already destroyed the service itself.
   */
  private ServiceController<DeviceFindService> service;

  // The pad boots: its network and serial are set, BOOT_COMPLETED reaches the app's receiver,
  // and the service that it starts is created.
  static ServiceController<DeviceFindService> boot() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    LinkProperties link = new LinkProperties();
    link.addLinkAddress(new LinkAddress("127.0.0.2/8"));
    link.addRoute(new RouteInfo(InetAddress.getByName("127.0.0.1")));
    shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    ShadowBuild.setSerial("PAD-0042");
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idling the main looper delivers the broadcast to BootReceiver before the started services
    // are checked.
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric only records startService, so the recorded intent is used to build the service,
    // and create() runs onCreate.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(DeviceFindService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(DeviceFindService.class, started).create();
  }

  @After
  public void stop() throws Exception {
    if (service != null) {
      service.destroy();
      // Datagrams keep going until the listener logs its end-of-run line, so no listener outlives
      // its test.
      sendUntil("stop", () -> count("运行结束") > 0);
    }
  }

  // Sends the datagram until done: the listener drops what comes while it handles the last one.
  private static void sendUntil(String data, BooleanSupplier done) throws Exception {
    byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
    try (DatagramSocket socket = new DatagramSocket()) {
      // At most 100 sends 200 ms apart, so about 20 s, before the final assertion fails with the
      // data as its message.
      for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 37020));
        Thread.sleep(200);
      }
    }
    assertTrue(data, done.getAsBoolean());
  }

  private static long count(String text) {
    // The count covers the whole test's log, so callers that need a new event take a count first
    // and wait for it to grow.
    return ShadowLog.getLogsForTag("UdpService").stream().filter(l -> l.msg.contains(text)).count();
  }

  private static String inquiry(String uuid) throws Exception {
    sendUntil("<Probe><Uuid>" + uuid + "</Uuid><Types>inquiry</Types></Probe>", () -> count(uuid) > 0);
    // The reply is taken to be the first UdpService log line that holds the uuid.
    return ShadowLog.getLogsForTag("UdpService").stream().filter(l -> l.msg.contains(uuid)).findFirst().get().msg;
  }

  private static String update(String mac, String ip, boolean dhcp) {
    return "<Probe><Uuid>u</Uuid><Types>update</Types><MAC>" + mac + "</MAC><IPv4Address>" + ip
        + "</IPv4Address><IPv4SubnetMask>255.255.0.0</IPv4SubnetMask><IPv4Gateway>10.0.0.1</IPv4Gateway>"
        + "<DHCP>" + dhcp + "</DHCP></Probe>";
  }

  @Test
  public void bootStartsServiceAndDestroyStopsListener() throws Exception {
    service = boot();
    assertTrue(service.get().getAsString("startTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    // The app's padFlavor meta-data must select the ZC328SDK singleton.
    assertSame(ZC328SDK.getInstance(), DeviceInfoUtil.getDeviceSDK());
    // "start" is no probe: the test only waits until the listener has logged that it is receiving.
    sendUntil("start", () -> count("start receive") > 0);
    service.destroy();
    // Cleared so the teardown does not destroy the service a second time.
    service = null;
    sendUntil("stop", () -> count("运行结束") > 0);
  }

  @Test
  public void inquiryIsAnsweredWithThePadsValues() throws Exception {
    service = boot();
    String reply = inquiry("uuid-1");
    String startTime = service.get().getAsString("startTime");
    // SoftwareVersion is the app's versionName, and BootTime must equal the stored startTime.
    for (String part : new String[] {"<ProbeMatch>", "<DeviceSN>PAD-0042</DeviceSN>",
        "<IPv4Address>127.0.0.2</IPv4Address>", "<IPv4SubnetMask>255.0.0.0</IPv4SubnetMask>",
        "<IPv4Gateway>127.0.0.1</IPv4Gateway>", "<SoftwareVersion>1.0</SoftwareVersion>",
        "<BootTime>" + startTime + "</BootTime>"}) {
      assertTrue(part + " in " + reply, reply.contains(part));
    }
  }

  @Test
  public void updateSetsStaticAddressOnlyWithoutDhcp() throws Exception {
    service = boot();
    ZC328SDK sdk = ZC328SDK.getInstance();
    // The MAC is read through the same SDK the service uses, so these probes address this pad.
    String mac = DeviceUtils.getDeviceMac();
    // DHCP on, another pad's MAC or a malformed IPv4 address: nothing changes
    for (String probe : new String[] {update(mac, "10.0.0.9", true),
        update("0a:0b:0c:0d:0e:0f", "10.0.0.9", false), update(mac, "10.0.0.999", false)}) {
      // A probe counts as handled once the listener logs another "start receive" after it.
      long rounds = count("start receive");
      sendUntil(probe, () -> count("start receive") > rounds);
      assertTrue(probe, sdk.isDhcp());
    }
    // The ip still being null shows that no rejected probe reached setStaticIP.
    assertNull(sdk.ip);
    // With a matching MAC, a valid address and DHCP off, setStaticIP turns the SDK's dhcp flag
    // off.
    sendUntil(update(mac, "10.0.0.9", false), () -> !sdk.isDhcp());
    assertEquals("10.0.0.9", sdk.ip);
    assertEquals("255.255.0.0", sdk.mask);
    assertEquals("10.0.0.1", sdk.dns);
  }

  @Test
  public void rejectedDatagramsAreSkippedAndListenerGoesOn() throws Exception {
    service = boot();
    // Both rejections are only logged; the closing inquiry proves the listener still answers.
    sendUntil("no xml", () -> count("data has not root document") > 0);
    sendUntil("<Probe><Uuid>u</Uuid><Types>reboot</Types></Probe>", () -> count("not support udp data package.") > 0);
    inquiry("uuid-2");
  }

  @Test
  public void flavorPicksThePadSdk() {
    Application app = RuntimeEnvironment.getApplication();
    // No service is booted here: init is called directly, and an unknown flavor falls back to the
    // ZC328SDK singleton.
    DeviceInfoUtil.init(app, "lz328");
    assertSame(LZ328SDK.getInstance(), DeviceInfoUtil.getDeviceSDK());
    DeviceInfoUtil.init(app, "zc328");
    assertSame(ZC328SDK.getInstance(), DeviceInfoUtil.getDeviceSDK());
    DeviceInfoUtil.init(app, "unknown");
    assertSame(ZC328SDK.getInstance(), DeviceInfoUtil.getDeviceSDK());
  }
}
