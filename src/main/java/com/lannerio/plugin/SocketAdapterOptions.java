/*
 * Plain holder read by SocketAdapterImpl.setOptions, which maps each field to the java.net.Socket
 * setter of the same option.
 */
package com.lannerio.plugin;

/**
 * Socket options from SocketPlugin.setOptions. A null value means the option is not set.
 */
public class SocketAdapterOptions {
  private Boolean keepAlive;
  private Boolean oobInline;
  /**
   * Buffer sizes are in bytes and are passed to the socket as hints.
   */
  private Integer receiveBufferSize;
  private Integer sendBufferSize;
  /**
   * In seconds: for example, 5 lingers up to 5 seconds on close, 0 resets the connection on close,
   * and a negative value turns lingering off.
   */
  private Integer soLinger;
  /**
   * In milliseconds that a read may block; 0 waits forever.
   */
  private Integer soTimeout;
  private Integer trafficClass;

  public Boolean getKeepAlive() { return keepAlive; }
  public void setKeepAlive(Boolean keepAlive) { this.keepAlive = keepAlive; }

  public Boolean getOobInline() { return oobInline; }
  public void setOobInline(Boolean oobInline) { this.oobInline = oobInline; }

  public Integer getReceiveBufferSize() { return receiveBufferSize; }
  public void setReceiveBufferSize(Integer receiveBufferSize) { this.receiveBufferSize = receiveBufferSize; }

  public Integer getSendBufferSize() { return sendBufferSize; }
  public void setSendBufferSize(Integer sendBufferSize) { this.sendBufferSize = sendBufferSize; }

  public Integer getSoLinger() { return soLinger; }
  public void setSoLinger(Integer soLinger) { this.soLinger = soLinger; }

  public Integer getSoTimeout() { return soTimeout; }
  public void setSoTimeout(Integer soTimeout) { this.soTimeout = soTimeout; }

  public Integer getTrafficClass() { return trafficClass; }
  public void setTrafficClass(Integer trafficClass) { this.trafficClass = trafficClass; }
}
