/*
 * Adds IP bind and host address fields to CommLan and gives do-nothing defaults for scanning and
 * endpoint lookup (false or null) that subclasses override. getHostAddr builds a new kind-2
 * CommAddr from hostAddr2 on every call, and createLink simply delegates to findEndpoint.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.network.DeviceTimers;

public abstract class AbstractComm2 extends CommLan {
  protected CommAddr.IpAddr bindAddr = null;
  protected CommAddr.IpAddr hostAddr2 = null;

  public AbstractComm2(DeviceTimers.RouteConfig config_) { super(config_); }

  protected abstract void setState2(int state_);

  public boolean stopScan() {
    return false;
  }

  public boolean startScan(long ms) {
    return false;
  }

  public AbstractComm getEndpoint(CommAddr addr_) {
    return null;
  }
  public AbstractComm findEndpoint(CommAddr addr_) {
    return null;
  }

  @Override public CommAddr getHostAddr() {
    CommAddr addr_ = new CommAddr(hostAddr2, 2);
    addr_.init(uniId, getId());
    return addr_;
  }
  @Override public CommLink createLink(CommAddr addr_) {
    return findEndpoint(addr_);
  }
}
