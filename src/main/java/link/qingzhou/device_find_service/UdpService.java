/*
 * Runs a background thread that listens for UDP discovery messages on a multicast group and port
 * and answers them. Each loop pass receives one datagram, parses it with JaxbUtil into a Probe and
 * branches on its type. An "inquiry" gets a reply built from a template file and DeviceUtils
 * values, sent by send to both the group and one unicast peer. An "update" is re-parsed as an
 * UpdateProbe and, if it targets this device's MAC with valid IPv4 settings, applies a static IP.
 * stopTask ends the loop through a shared volatile flag.
 */
package link.qingzhou.device_find_service;

import android.util.Log;
import android.util.Patterns;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

/**
 * Meant to be started once with start(); the same port is used for listening and for sending
 * replies.
 */
public class UdpService extends Thread {
  private static final String TAG = "UdpService";
  private static final int MULTICAST_PORT = 37020;
  private static final String MULTICAST_HOST_IP = "239.255.255.250";
  /**
   * Volatile so that a stopTask call from another thread is seen by the loop in run.
   */
  private volatile boolean isRuning = true;

  @Override
  public void run() {
    // Resetting the flag here means a stopTask call made before the thread starts has no effect.
    this.isRuning = true;
    // The flag is checked only between passes, and receive blocks, so a stop takes effect only
    // after the next datagram arrives.
    while (isRuning) {
      try {
        Log.d(TAG, "start receive");
        // Bytes beyond 4096 in a datagram are dropped by receive, so a larger message is parsed
        // truncated.
        byte[] byteReceiver = new byte[4096];

        // 准备一个包用来接受组播消息
        MulticastSocket multicastSocket = new MulticastSocket(MULTICAST_PORT);
        // A new socket is opened and joins the group on every pass, so datagrams that arrive
        // between close and the next join are not received.
        multicastSocket.joinGroup(InetAddress.getByName(MULTICAST_HOST_IP));
        DatagramPacket packet = new DatagramPacket(byteReceiver, byteReceiver.length);
        // 接受组播消息
        multicastSocket.receive(packet);
        // Closing before handling means this thread no longer holds the port when send binds a
        // DatagramSocket to it.
        multicastSocket.close();

        // Only the first getLength() bytes are decoded; the rest of the buffer is left over from
        // earlier passes or zero.
        String receiveData = new String(byteReceiver, 0, packet.getLength(), StandardCharsets.UTF_8);
        Probe probe = JaxbUtil.convertToJavaBean(Probe.class, receiveData);
        // A null result skips the rest of the pass, including the 50 ms sleep, and goes straight
        // back to receive.
        if (probe == null) {
          Log.e(TAG, "data has not root document");
          continue;
        }
        // 只支持 inquiry与update两类请求
        if ("inquiry".equals(probe.getTypes())) {
          String revViewDatas = JaxbUtil.fileRead("reveice.xml");
          // The template's numbered placeholders are filled in argument order, so {0} gets the
          // request's Uuid and {9} gets the stored startTime; getVersion fills both {7} and {8}.
          // MessageFormat treats single quotes in the template as escapes.
          String sendData =
              MessageFormat.format(revViewDatas,
                  probe.getUuid(),
                  DeviceUtils.getDeviceName(),
                  DeviceUtils.getDeviceSn(),
                  DeviceUtils.getDeviceMac(),
                  DeviceUtils.getDeviceIp(),
                  DeviceUtils.getDeviceMask(),
                  DeviceUtils.getGateWay(),
                  DeviceUtils.getVersion(),
                  DeviceUtils.getVersion(),
                  DeviceFindService.getInstance().getAsString("startTime"));
          Log.d(TAG, "inquiry send===>>>:  " + sendData);
          // Replies reuse the probe's Uuid so the sender can match a reply to its inquiry.
          send(sendData);
        } else if ("update".equals(probe.getTypes())) {
          //因为节点名称都是Probe，所以替换为UpdateProbe再解析
          UpdateProbe updateProbe = JaxbUtil.convertToJavaBean(UpdateProbe.class, receiveData.replaceAll("Probe", "UpdateProbe"));

          // 只接受发给本机MAC、地址均为IPv4的更新
          if (!updateProbe.isDHCP() && DeviceUtils.getDeviceMac().equalsIgnoreCase(updateProbe.getMAC())
              && isIPv4(updateProbe.getIPv4Address()) && isIPv4(updateProbe.getIPv4SubnetMask())
              && isIPv4(updateProbe.getIPv4Gateway())) {
            //设置静态ip
            DeviceUtils.setStaticIp(updateProbe.getIPv4Address(), updateProbe.getIPv4Gateway(), updateProbe.getIPv4SubnetMask());
            // Pauses three seconds after changing the address before the next socket is opened.
            Thread.sleep(3000L);
          }

        } else {
          Log.d(TAG, "not support udp data package. ");
        }
        // Short pause between passes; it is skipped when a pass ends by continue or by an
        // exception.
        Thread.sleep(50);
      } catch (BindException e) {
        //端口无法绑定，结束进程
        Log.d(TAG, "BindException stop pid");
        android.os.Process.killProcess(android.os.Process.myPid());
      } catch (SocketException e) {
        Log.d(TAG, "SocketException stop pid");
        android.os.Process.killProcess(android.os.Process.myPid());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Log.d(TAG, "运行结束");
  }

  /**
   * Sends one payload to two destinations from a single socket bound to the shared port, first the
   * multicast group and then a unicast address. A failure on the first send skips the second, and
   * the socket is closed in every case.
   */
  public void send(String sdata) {
    DatagramSocket mDs = null;
    try {
      // Binding to MULTICAST_PORT makes replies come from the discovery port. This depends on run
      // having closed its listening socket first.
      mDs = new DatagramSocket(MULTICAST_PORT);
      byte[] buf = sdata.getBytes("UTF-8");
      //发送多播消息
      InetAddress group = InetAddress.getByName(MULTICAST_HOST_IP);
      DatagramPacket dp = new DatagramPacket(buf, buf.length, group, MULTICAST_PORT);
      mDs.send(dp);
      // 发给单个ip地址
      InetAddress group2 = InetAddress.getByName(System.getProperty("unicastPeer", "192.168.1.218"));
      DatagramPacket dp2 = new DatagramPacket(buf, buf.length, group2, MULTICAST_PORT);
      mDs.send(dp2);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (mDs != null) {
        mDs.close();
      }
    }
  }

  private static boolean isIPv4(String address) {
    return address != null && Patterns.IP_ADDRESS.matcher(address).matches();
  }

  /**
   * Only clears the flag; it does not interrupt a blocked receive or close any socket.
   */
  public void stopTask() {
    this.isRuning = false;
  }

  // 接收到的探测请求
  public static class Probe {
    private String Uuid;
    private String Types;

    public String getUuid() {
      return Uuid;
    }

    public void setUuid(String uuid) {
      Uuid = uuid;
    }

    public String getTypes() {
      return Types;
    }

    public void setTypes(String types) {
      Types = types;
    }
  }

  /**
   * Reply-shaped bean whose field initializers supply default values that remain until a setter
   * replaces them; Activated starts false.
   */
  public static class ProbeMatchDP {
    private String Uuid;

    public String getUuid() {
      return Uuid;
    }

    public void setUuid(String uuid) {
      Uuid = uuid;
    }

    private String Types;
    private String DeviceType;
    private String DeviceDescription;
    private String DeviceSN;
    private String CommandPort;
    private String HttpPort;
    private String EHomeVer = "5.0";
    private String MAC;
    private String IPv4Address;
    private String IPv4SubnetMask = "255.255.255.0";
    private String IPv4Gateway = "192.168.1.1";
    private String DHCP = "true";
    private String AnalogChannelNum = "1";
    private String SoftwareVersion;
    private String DSPVersion = "V0.0, build 000000";
    //时间
    private String BootTime;
    private String OEMInfo = "N/A";
    private boolean Activated;
    private boolean PasswordResetAbility = false;
    private String DeviceLock = "false";
    private String DHCPAbility = "true";
    private String supportIPv6 = "false";
    private String supportModifyIPv6 = "false";

    public String getTypes() {
      return Types;
    }

    public void setTypes(String types) {
      Types = types;
    }

    public String getDeviceType() {
      return DeviceType;
    }

    public void setDeviceType(String deviceType) {
      DeviceType = deviceType;
    }

    public String getDeviceDescription() {
      return DeviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
      DeviceDescription = deviceDescription;
    }

    public String getDeviceSN() {
      return DeviceSN;
    }

    public void setDeviceSN(String deviceSN) {
      DeviceSN = deviceSN;
    }

    public String getCommandPort() {
      return CommandPort;
    }

    public void setCommandPort(String commandPort) {
      CommandPort = commandPort;
    }

    public String getHttpPort() {
      return HttpPort;
    }

    public void setHttpPort(String httpPort) {
      HttpPort = httpPort;
    }

    public String getEHomeVer() {
      return EHomeVer;
    }

    public void setEHomeVer(String EHomeVer) {
      this.EHomeVer = EHomeVer;
    }

    public String getMAC() {
      return MAC;
    }

    public void setMAC(String MAC) {
      this.MAC = MAC;
    }

    public String getIPv4Address() {
      return IPv4Address;
    }

    public void setIPv4Address(String IPv4Address) {
      this.IPv4Address = IPv4Address;
    }

    public String getIPv4SubnetMask() {
      return IPv4SubnetMask;
    }

    public void setIPv4SubnetMask(String IPv4SubnetMask) {
      this.IPv4SubnetMask = IPv4SubnetMask;
    }

    public String getIPv4Gateway() {
      return IPv4Gateway;
    }

    public void setIPv4Gateway(String IPv4Gateway) {
      this.IPv4Gateway = IPv4Gateway;
    }

    public String getDHCP() {
      return DHCP;
    }

    public void setDHCP(String DHCP) {
      this.DHCP = DHCP;
    }

    public String getAnalogChannelNum() {
      return AnalogChannelNum;
    }

    public void setAnalogChannelNum(String analogChannelNum) {
      AnalogChannelNum = analogChannelNum;
    }

    public String getSoftwareVersion() {
      return SoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
      SoftwareVersion = softwareVersion;
    }

    public String getDSPVersion() {
      return DSPVersion;
    }

    public void setDSPVersion(String DSPVersion) {
      this.DSPVersion = DSPVersion;
    }

    public String getBootTime() {
      return BootTime;
    }

    public void setBootTime(String bootTime) {
      BootTime = bootTime;
    }

    public String getOEMInfo() {
      return OEMInfo;
    }

    public void setOEMInfo(String OEMInfo) {
      this.OEMInfo = OEMInfo;
    }

    public boolean isActivated() {
      return Activated;
    }

    public void setActivated(boolean activated) {
      Activated = activated;
    }

    public boolean isPasswordResetAbility() {
      return PasswordResetAbility;
    }

    public void setPasswordResetAbility(boolean passwordResetAbility) {
      PasswordResetAbility = passwordResetAbility;
    }

    public String getDeviceLock() {
      return DeviceLock;
    }

    public void setDeviceLock(String deviceLock) {
      DeviceLock = deviceLock;
    }

    public String getDHCPAbility() {
      return DHCPAbility;
    }

    public void setDHCPAbility(String DHCPAbility) {
      this.DHCPAbility = DHCPAbility;
    }

    public String getSupportIPv6() {
      return supportIPv6;
    }

    public void setSupportIPv6(String supportIPv6) {
      this.supportIPv6 = supportIPv6;
    }

    public String getSupportModifyIPv6() {
      return supportModifyIPv6;
    }

    public void setSupportModifyIPv6(String supportModifyIPv6) {
      this.supportModifyIPv6 = supportModifyIPv6;
    }
  }

  //解析出来的内容，用于修改网络相关后续判断
  public static class UpdateProbe {
    String MAC;
    String IPv4Address;
    int CommandPort;
    int HttpPort;
    String IPv4SubnetMask;
    String IPv4Gateway;
    String IPv6Address;
    String IPv6Gateway;
    String IPv6MaskLen;
    /**
     * A primitive boolean, so it stays false when the message does not set it, which lets the
     * static-IP branch proceed.
     */
    boolean DHCP;
    String SDKOverTLSPort;
    boolean PWErrorParse;

    public boolean isPWErrorParse() {
      return PWErrorParse;
    }

    public void setPWErrorParse(boolean PWErrorParse) {
      this.PWErrorParse = PWErrorParse;
    }

    public String getMAC() {
      return MAC;
    }

    public void setMAC(String MAC) {
      this.MAC = MAC;
    }

    public String getIPv4Address() {
      return IPv4Address;
    }

    public void setIPv4Address(String IPv4Address) {
      this.IPv4Address = IPv4Address;
    }

    public int getCommandPort() {
      return CommandPort;
    }

    public void setCommandPort(int commandPort) {
      CommandPort = commandPort;
    }

    public int getHttpPort() {
      return HttpPort;
    }

    public void setHttpPort(int httpPort) {
      HttpPort = httpPort;
    }

    public String getIPv4SubnetMask() {
      return IPv4SubnetMask;
    }

    public void setIPv4SubnetMask(String IPv4SubnetMask) {
      this.IPv4SubnetMask = IPv4SubnetMask;
    }

    public String getIPv4Gateway() {
      return IPv4Gateway;
    }

    public void setIPv4Gateway(String IPv4Gateway) {
      this.IPv4Gateway = IPv4Gateway;
    }

    public String getIPv6Address() {
      return IPv6Address;
    }

    public void setIPv6Address(String IPv6Address) {
      this.IPv6Address = IPv6Address;
    }

    public String getIPv6Gateway() {
      return IPv6Gateway;
    }

    public void setIPv6Gateway(String IPv6Gateway) {
      this.IPv6Gateway = IPv6Gateway;
    }

    public String getIPv6MaskLen() {
      return IPv6MaskLen;
    }

    public void setIPv6MaskLen(String IPv6MaskLen) {
      this.IPv6MaskLen = IPv6MaskLen;
    }

    public boolean isDHCP() {
      return DHCP;
    }

    public void setDHCP(boolean DHCP) {
      this.DHCP = DHCP;
    }

    public String getSDKOverTLSPort() {
      return SDKOverTLSPort;
    }

    public void setSDKOverTLSPort(String SDKOverTLSPort) {
      this.SDKOverTLSPort = SDKOverTLSPort;
    }
  }
}
