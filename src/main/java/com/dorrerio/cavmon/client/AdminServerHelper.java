package com.dorrerio.cavmon.client;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Reads the servers of a topology from <topology folder>/<topology>.conf, one server name or IP a line.
 * The topology folder is $CMON_TOPOLOGY_DIR, else "topology" in the current folder.
 */
public class AdminServerHelper
{
  private StringBuffer result = null;

  // ndcServerName is always null: the server list is not taken from NDC but from the topology file
  public AdminServerHelper(String ndcServerName, StringBuffer result)
  {
    this.result = result;
  }

  public ArrayList<ServerInfo> getAllServers(String topologyName)
  {
    String topologyDir = System.getenv("CMON_TOPOLOGY_DIR");
    File topologyFile = new File(topologyDir == null ? "topology" : topologyDir, topologyName + ".conf");
    ArrayList<ServerInfo> serverList = new ArrayList<ServerInfo>();
    try {
      for (String line : Files.readAllLines(topologyFile.toPath())) {
        line = line.trim();
        if (line.equals("") || line.startsWith("#"))
          continue;
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setServerName(line);
        serverList.add(serverInfo);
      }
    } catch (Exception ex) {
      result.append("ERROR: Unable to read topology file " + topologyFile + " (" + ex + ")\n");
      return null;
    }
    if (serverList.isEmpty()) {
      result.append("ERROR: No server found in topology file " + topologyFile + "\n");
      return null;
    }
    return serverList;
  }

  // Only 'root' or 'admin' may upgrade or restart cmon, unless all users are allowed (-l 1)
  public static boolean checkUser()
  {
    if (AdminServerExecutor.checkUser == AdminServerExecutor.ALLUSER)
      return true;
    String user = System.getProperty("user.name");
    return user.equals("root") || user.equals("admin");
  }
}
