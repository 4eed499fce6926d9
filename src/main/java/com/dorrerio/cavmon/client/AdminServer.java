package com.dorrerio.cavmon.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Client of the cmon agent of one server. Each request is one TCP connection: "name=value" lines,
 * an empty line and a body; the reply is "OK" or "ERROR <message>", then the output.
 * Errors that end a job are appended to result with "ERROR:" in front.
 */
public class AdminServer
{
  private String topologyName = null;
  private String serverName;
  private int port;
  private StringBuffer result;
  private boolean isLoggingEnabled;
  private String ndcServerName;
  private int ndcPort;
  private int timeout = 100000;
  private boolean ignoreServer = false;
  private boolean isCommandASBG = false;
  private String remoteFields = "";
  private String monitorName = "NA";
  private int debugLevel = 4;

  public AdminServer(String serverName, int port, StringBuffer result, boolean isLoggingEnabled, String ndcServerName, int ndcPort)
  {
    this.serverName = serverName;
    this.port = port;
    this.result = result;
    this.isLoggingEnabled = isLoggingEnabled;
    this.ndcServerName = ndcServerName;
    this.ndcPort = ndcPort;
  }

  public AdminServer(String topologyName, String serverName, int port, StringBuffer result, boolean isLoggingEnabled, String ndcServerName, int ndcPort)
  {
    this(serverName, port, result, isLoggingEnabled, ndcServerName, ndcPort);
    this.topologyName = topologyName;
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public void setIgnoreServer(boolean ignoreServer)
  {
    this.ignoreServer = ignoreServer;
  }

  public void setCommandBackgroundStatus(boolean isCommandASBG)
  {
    this.isCommandASBG = isCommandASBG;
  }

  // No remote server (remoteServerIP null): the job runs on the cmon server itself
  public void setRemoteServerConfig(String remoteServerIP, int remoteServerPort, String remoteUser, String remotePassword, String cipherSuite,
                                    String remoteTech, String privateKey, String publicKey, String passphrase, String proxyIP, int proxyPort,
                                    String proxyUser, String proxyPassword)
  {
    if (remoteServerIP == null)
      return;
    remoteFields = "remoteServerIP=" + remoteServerIP + "\nremoteServerPort=" + remoteServerPort + "\nremoteUser=" + remoteUser
      + "\nremotePassword=" + remotePassword + "\ncipherSuite=" + cipherSuite + "\nremoteTech=" + remoteTech
      + "\nprivateKey=" + privateKey + "\npublicKey=" + publicKey + "\npassphrase=" + passphrase + "\nproxyIP=" + proxyIP
      + "\nproxyPort=" + proxyPort + "\nproxyUser=" + proxyUser + "\nproxyPassword=" + proxyPassword + "\n";
  }

  public void setRuntimeDebugLevelConfig(String monitorName, int debugLevel)
  {
    this.monitorName = monitorName;
    this.debugLevel = debugLevel;
  }

  // Creates the file (and its folder) when missing; an existing file is kept as it is
  public boolean setWriteToFile(String fileName)
  {
    try {
      File file = new File(fileName).getAbsoluteFile();
      file.getParentFile().mkdirs();
      return file.exists() || file.createNewFile();
    } catch (Exception ex) {
      return false;
    }
  }

  public boolean runCommand(String command, PrintStream out)
  {
    return send("run_cmd", command, isCommandASBG ? "background=true\n" : "", null, out);
  }

  public boolean getCmonVersion(PrintStream out)
  {
    return send("version", "", "", null, out);
  }

  public boolean getCmonInfo(PrintStream out)
  {
    return send("info", "", "", null, out);
  }

  public boolean getCmonStatus(PrintStream out)
  {
    return send("status", "", "", null, out);
  }

  public boolean restartCmon(PrintStream out)
  {
    return send("restart", "", "", null, out);
  }

  public boolean upgradeCmon(String packagePath)
  {
    return sendFile("upgrade", packagePath, "");
  }

  public boolean uploadFile(String filePath, String destinationPath)
  {
    return sendFile("upload", filePath, "dest=" + destinationPath + "\n");
  }

  // The cmon agent uploads the file to the remote server (-X) over SFTP
  public boolean uploadSftpFile(String filePath, String destinationPath)
  {
    return sendFile("sftp_upload", filePath, "dest=" + destinationPath + "\n");
  }

  private boolean sendFile(String op, String filePath, String fields)
  {
    File file = new File(filePath);
    byte[] body;
    try {
      body = Files.readAllBytes(file.toPath());
    } catch (Exception ex) {
      result.append("ERROR: Unable to read file " + filePath + " (" + ex + ")\n");
      return false;
    }
    return send(op, file.getName(), fields, body, System.out);
  }

  /**
   * Downloads the server's file into destinationPath: a folder, a file path, or the current folder when null.
   * Returns -2 when the local file exists and replace is false, -1 on failure, 0 when done.
   */
  public byte downloadFile(String filePath, String destinationPath, boolean replace)
  {
    File file = new File(new File(filePath).getName());
    if (destinationPath != null)
      file = new File(destinationPath).isDirectory() ? new File(destinationPath, file.getName()) : new File(destinationPath);
    if (file.exists() && !replace)
      return -2;
    return (byte)(sendToFile("download", filePath, file) ? 0 : -1);
  }

  // Writes the command's output, got as a file, into out (the executor opens it on fileName, appending)
  public boolean runCmdDownloadFile(String command, String fileName, PrintStream out, boolean append)
  {
    return send("run_cmd_download", command, "", null, out);
  }

  // JMX connection args host:port[:user:password]; MBean names are written to destinationPath, else mbeans.txt
  public boolean loadMBean(String mbeanConnArgs, String destinationPath)
  {
    return sendToFile("load_mbean", mbeanConnArgs, new File(destinationPath == null ? "mbeans.txt" : destinationPath));
  }

  private boolean sendToFile(String op, String arg, File file)
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    if (!send(op, arg, "", null, data))
      return false;
    try {
      Files.write(file.toPath(), data.toByteArray());
      return true;
    } catch (Exception ex) {
      result.append("ERROR: Unable to write file " + file + " (" + ex + ")\n");
      return false;
    }
  }

  public boolean checkPort(String ipPort, PrintStream out)
  {
    return send("check_port", ipPort, "", null, out);
  }

  // dumpFile is type:pid:destination; returns true when the dump FAILED
  public boolean winThreadOrHeapDump(String dumpFile, PrintStream out)
  {
    return !send("dump", dumpFile, "", null, out);
  }

  public boolean showJavaHeap(PrintStream out)
  {
    return send("show_java_core", "", "", null, out);
  }

  // runMonitors is monitor:arguments followed by a newline; returns true when the run FAILED
  public boolean winRunMonitors(String runMonitors, PrintStream out)
  {
    return !send("run_monitor", runMonitors.trim(), "", null, out);
  }

  public boolean showRunningMonitors(PrintStream out)
  {
    return send("show_monitors", "", "", null, out);
  }

  public boolean updateMonitorDebugLevel(PrintStream out)
  {
    return send("debug_level", "", "monitor=" + monitorName + "\nlevel=" + debugLevel + "\n", null, out);
  }

  // Asks the cmon agent to start cmon on the remote server (-X) over SSH
  public boolean startRemoteCmon(PrintStream out)
  {
    return send("remote_start", "", "", null, out);
  }

  /**
   * Sends one request and copies the reply's output to out.
   * On an error reply, its message and output go into result and false is returned.
   */
  private boolean send(String op, String arg, String fields, byte[] body, OutputStream out)
  {
    if (topologyName != null && !ignoreServer && !isInTopology())
      return false;
    String host = serverName;
    int hostPort = port;
    String request = "op=" + op + "\narg=" + arg + "\n" + fields + remoteFields;
    if (ndcServerName != null) {
      host = ndcServerName;
      hostPort = ndcPort;
      request += "target=" + serverName + ":" + port + "\n";
    }
    if (isLoggingEnabled)
      System.out.println("DEBUG: Sending to " + host + ":" + hostPort + "\n" + request);
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, hostPort), timeout);
      socket.setSoTimeout(timeout);
      OutputStream os = socket.getOutputStream();
      os.write((request + "\n").getBytes(StandardCharsets.UTF_8));
      if (body != null)
        os.write(body);
      socket.shutdownOutput();
      InputStream is = socket.getInputStream();
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int c = is.read(); c != -1 && c != '\n'; c = is.read())
        line.write(c);
      String status = line.toString(StandardCharsets.UTF_8);
      if (isLoggingEnabled)
        System.out.println("DEBUG: Got " + status);
      if (status.equals("OK")) {
        is.transferTo(out);
        out.flush();
        return true;
      }
      String message = status.startsWith("ERROR") ? status.substring(5).trim() : "Invalid reply (" + status + ")";
      result.append("ERROR: " + message + "\n" + new String(is.readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception ex) {
      result.append("ERROR: Unable to get reply from cmon at " + host + ":" + hostPort + " (" + ex.getMessage() + ")\n");
    }
    return false;
  }

  private boolean isInTopology()
  {
    ArrayList<ServerInfo> serverList = new AdminServerHelper(null, result).getAllServers(topologyName);
    if (serverList == null)
      return false;
    for (ServerInfo server : serverList)
      if (server.getServerName().equals(serverName))
        return true;
    result.append("ERROR: Server " + serverName + " is not in topology " + topologyName + "\n");
    return false;
  }
}
