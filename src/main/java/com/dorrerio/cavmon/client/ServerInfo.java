package com.dorrerio.cavmon.client;

/**
 * A server of a topology, known by its name or IP.
 */
public class ServerInfo
{
  private String serverName = null;

  public String getServerName()
  {
    return serverName;
  }

  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }
}
