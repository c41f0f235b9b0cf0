// Stand-in for the LZ328 pad's SDK (a device that can't be had here): it works as the ZC328 stand-in.
package link.qingzhou.device_find_service;

public class LZ328SDK extends ZC328SDK {
  private static final LZ328SDK INSTANCE = new LZ328SDK();

  public static LZ328SDK getInstance() {
    return INSTANCE;
  }
}
