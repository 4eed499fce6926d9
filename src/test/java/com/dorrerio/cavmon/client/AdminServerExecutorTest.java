package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs nsu_server_admin in a child JVM, as a user does, against the stand-in agent of stubs/. */
class AdminServerExecutorTest
{
  @TempDir
  static Path dir;
  static Process agent;
  static int port;
  static int jmxPort;

  record Result(int code, String out) {}

  @BeforeAll
  static void startAgent() throws Exception
  {
    port = freePort();
    jmxPort = freePort();
    agent = startStub(port, "-Dcom.sun.management.jmxremote.port=" + jmxPort, "-Dcom.sun.management.jmxremote.host=127.0.0.1",
      "-Djava.rmi.server.hostname=127.0.0.1", "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false");
  }

  @AfterAll
  static void stopAgent()
  {
    agent.destroy();
  }

  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static Process startStub(int stubPort, String... jvmOptions) throws Exception
  {
    List<String> command = new ArrayList<>(List.of(java()));
    command.addAll(Arrays.asList(jvmOptions));
    command.addAll(List.of(Paths.get("stubs/CmonStub.java").toAbsolutePath().toString(), "" + stubPort));
    Process stub = new ProcessBuilder(command)
      .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("agent" + stubPort + ".log").toFile()).start();
    for (int i = 0; i < 300; i++) {
      try (Socket socket = new Socket("127.0.0.1", stubPort)) {
        return stub;
      } catch (Exception ex) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("stand-in agent did not start");
  }

  static String java()
  {
    return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  }

  static Result run(List<String> jvmOptions, String... args) throws Exception
  {
    List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
    command.addAll(jvmOptions);
    command.add("com.dorrerio.cavmon.client.AdminServerExecutor");
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    return new Result(process.waitFor(), out);
  }

  // runs a job on the stand-in agent
  static Result agent(String... args) throws Exception
  {
    List<String> all = new ArrayList<>(List.of("-s", "127.0.0.1", "-P", "" + port));
    all.addAll(Arrays.asList(args));
    return run(List.of(), all.toArray(new String[0]));
  }

  @Test
  void runCommandPrintsOutputOrFailsWithItsError() throws Exception
  {
    Result ok = agent("-c", "echo hi; uname");
    assertEquals(0, ok.code());
    assertTrue(ok.out().contains("hi\nLinux"), ok.out());
    Result failed = agent("-c", "ls /no-such-dir");
    assertEquals(255, failed.code());
    assertTrue(failed.out().contains("ERROR: Command failed with exit code 2") && failed.out().contains("no-such-dir"), failed.out());
  }

  @Test
  void writeInFileAppendsTheOutput() throws Exception
  {
    agent("-c", "echo first", "-w", "out/cmd.txt");
    assertEquals(0, agent("-c", "echo second", "-w", "out/cmd.txt").code());
    assertEquals("first\nsecond\n", Files.readString(dir.resolve("out/cmd.txt")));
  }

  @Test
  void resultOnlyPrintsJustTheOutput() throws Exception
  {
    assertEquals("only\n", agent("-g", "-c", "echo only").out());
  }

  @Test
  void backgroundCommandIsListedAsMonitor() throws Exception
  {
    assertTrue(agent("-b", "-c", "sleep 31").out().contains("Command started in background, pid"));
    assertTrue(agent("-m").out().contains(": sleep 31"));
  }

  @Test
  void versionInfoAndStatus() throws Exception
  {
    assertTrue(agent("-v").out().contains("cmon stand-in"));
    assertTrue(agent("-I").out().contains("port: " + port));
    assertTrue(agent("-S").out().contains("requests served:"));
  }

  @Test
  void instanceControlNeedsTheHashKey() throws Exception
  {
    Result noKey = agent("-c", "touch nsu_instance_control");
    assertEquals(255, noKey.code());
    assertTrue(noKey.out().contains("you have to pass HashKey with -K"));
    assertTrue(agent("-K", "0123456789abcdef", "-c", "touch nsu_instance_control").out().contains("Hash key not matched"));
    assertFalse(Files.exists(dir.resolve("nsu_instance_control")));
  }

  @Test
  void topologyServers() throws Exception
  {
    Files.createDirectories(dir.resolve("topology"));
    Files.writeString(dir.resolve("topology/mytopo.conf"), "# servers\nlocalhost\n\n127.0.0.1\n");
    Files.writeString(dir.resolve("topology/other.conf"), "localhost\n");
    Result all = run(List.of(), "-t", "mytopo", "-P", "" + port, "-v");
    assertTrue(all.out().contains("server localhost ...\ncmon stand-in") && all.out().contains("server 127.0.0.1 ...\ncmon stand-in"), all.out());
    Result notListed = run(List.of(), "-t", "other", "-s", "127.0.0.1", "-P", "" + port, "-v");
    assertTrue(notListed.out().contains("ERROR: Server 127.0.0.1 is not in topology other"), notListed.out());
    assertEquals(0, run(List.of(), "-t", "other", "-s", "127.0.0.1", "-i", "-P", "" + port, "-v").code());
    Result missing = run(List.of(), "-t", "missing", "-v");
    assertEquals(255, missing.code());
    assertTrue(missing.out().startsWith("ERROR: Unable to read topology file topology/missing.conf"), missing.out());
  }

  @Test
  void ndcRelaysTheRequestToTheServer() throws Exception
  {
    int ndcPort = freePort();
    Process ndc = startStub(ndcPort);
    try {
      Result info = agent("-H", "127.0.0.1", "-N", "" + ndcPort, "-I");
      assertTrue(info.out().contains("port: " + port), info.out());
    } finally {
      ndc.destroy();
    }
  }

  @Test
  void agentNotAnsweringFailsWithAnError() throws Exception
  {
    Result result = run(List.of(), "-s", "127.0.0.1", "-P", "" + freePort(), "-T", "3000", "-v");
    assertEquals(255, result.code());
    assertTrue(result.out().contains("ERROR: Unable to get reply from cmon at 127.0.0.1:"), result.out());
    assertFalse(result.out().contains("Exception"));
  }

  @Test
  void uploadPutsTheFileIntoTheFolder() throws Exception
  {
    Files.write(dir.resolve("local.bin"), new byte[] {1, 2, 0, 3});
    assertTrue(agent("-F", "local.bin", "-D", dir + "/up").out().contains("\"local.bin\" uploaded successfully"));
    assertArrayEquals(new byte[] {1, 2, 0, 3}, Files.readAllBytes(dir.resolve("up/local.bin")));
    Result missing = agent("-F", "missing.bin", "-D", dir + "/up");
    assertEquals(255, missing.code());
    assertTrue(missing.out().contains("ERROR: Unable to read file missing.bin"), missing.out());
  }

  @Test
  void downloadFetchesTheFileUnlessItExists() throws Exception
  {
    Files.createDirectories(dir.resolve("server"));
    Files.createDirectories(dir.resolve("dl"));
    Files.write(dir.resolve("server/data.bin"), new byte[] {9, 0, 8});
    String file = dir + "/server/data.bin";
    assertEquals(0, agent("-G", file, "-f", "dl").code());
    assertArrayEquals(new byte[] {9, 0, 8}, Files.readAllBytes(dir.resolve("dl/data.bin")));
    Result exists = agent("-G", file, "-f", "dl");
    assertEquals(255, exists.code());
    assertTrue(exists.out().contains("File \"data.bin\" already exist on given path."));
    assertEquals(0, agent("-G", file, "-f", "dl", "-R").code());
    assertEquals(0, agent("-G", file).code());
    assertArrayEquals(new byte[] {9, 0, 8}, Files.readAllBytes(dir.resolve("data.bin")));
    Result missing = agent("-G", dir + "/server/none", "-f", "dl");
    assertTrue(missing.out().contains("not found on server"), missing.out());
  }

  @Test
  void upgradeSendsThePackageOnlyForRootOrAdmin() throws Exception
  {
    Files.writeString(dir.resolve("cmon-pkg.tar.gz"), "package");
    Result guest = run(List.of("-Duser.name=guest"), "-s", "127.0.0.1", "-P", "" + port, "-p", "cmon-pkg.tar.gz");
    assertEquals(255, guest.code());
    assertTrue(guest.out().contains("must be run as 'root' or 'admin' user only. Currently being run as 'guest'"));
    assertFalse(Files.exists(dir.resolve("upgrade/cmon-pkg.tar.gz")));
    assertTrue(agent("-l", "1", "-p", "cmon-pkg.tar.gz").out().contains("cmon upgraded successfully."));
    assertEquals("package", Files.readString(dir.resolve("upgrade/cmon-pkg.tar.gz")));
    assertTrue(agent("-v").out().contains("upgraded with cmon-pkg.tar.gz"));
  }

  @Test
  void runCommandAndDownloadItsFile() throws Exception
  {
    Result result = agent("-U", "printf 'a\\nb'", "-w", "listing.txt");
    assertTrue(result.out().contains("(listing.txt) COMMAND_FILE downloaded successfully."), result.out());
    assertEquals("a\nb", Files.readString(dir.resolve("listing.txt")));
  }

  @Test
  void restartStopsTheMonitorsOnlyForRootOrAdmin() throws Exception
  {
    agent("-b", "-c", "sleep 32");
    Result guest = run(List.of("-Duser.name=guest"), "-s", "127.0.0.1", "-P", "" + port, "-r");
    assertTrue(guest.out().contains("must be run as 'root' or 'admin' user only"), guest.out());
    assertTrue(agent("-m").out().contains("sleep 32"));
    assertTrue(agent("-l", "1", "-r").out().contains("cmon restarted successfully on server ('127.0.0.1')"));
    assertFalse(agent("-m").out().contains("sleep 32"));
  }

  @Test
  void checkPort() throws Exception
  {
    assertTrue(agent("-C", "127.0.0.1:" + port).out().contains("127.0.0.1:" + port + " is reachable"));
    Result closed = agent("-C", "127.0.0.1:" + freePort());
    assertEquals(255, closed.code());
    assertTrue(closed.out().contains("is not reachable"), closed.out());
    assertTrue(agent("-C", "nonsense").out().contains("Error: Invalid IP:Port given'nonsense'"));
    assertTrue(agent("-C", "127.0.0.1:70000").out().contains("Error: Invalid Port Range :'70000'"));
  }

  @Test
  void dumpsAreWrittenAndListed() throws Exception
  {
    String folder = dir + "/dumps";
    assertEquals(0, agent("-a", "thread:" + agent.pid() + ":" + folder).code());
    assertEquals(0, agent("-a", "heap:" + agent.pid() + ":" + folder).code());
    String listed = agent("-j").out();
    try (var files = Files.list(Paths.get(folder))) {
      for (Path file : files.toList())
        assertTrue(listed.contains(file.toString()), listed);
    }
    assertTrue(listed.contains(".hprof") && listed.contains("thread_dump_"), listed);
    assertEquals(255, agent("-a", "thread:999999999:" + folder).code());
    assertTrue(agent("-a", "thread").out().contains("Error: Invalid type:pid, Given -'thread'"));
  }

  @Test
  void runMonitorOnce() throws Exception
  {
    Files.createDirectories(dir.resolve("monitors"));
    Path monitor = Files.writeString(dir.resolve("monitors/mymon"), "#!/bin/sh\necho \"mymon: $@\"\n");
    monitor.toFile().setExecutable(true);
    Result ran = agent("-M", "mymon:-a 1 -b 2");
    assertEquals(0, ran.code());
    assertTrue(ran.out().contains("mymon: -a 1 -b 2"), ran.out());
    Result unknown = agent("-M", "unknown:-a 1");
    assertEquals(255, unknown.code());
    assertTrue(unknown.out().contains("ERROR: Monitor unknown not found"));
    assertTrue(agent("-M", "mymon").out().contains("Error: Invalid Format - monitor"));
  }

  @Test
  void debugLevelOfARunningMonitor() throws Exception
  {
    agent("-b", "-c", "sleep 34");
    assertTrue(agent("-O", "sleep 34", "-L", "2").out().contains("set to 2"));
    assertTrue(agent("-V").out().matches("(?s).*Showing all running monitors.*pid \\d+ level 2: sleep 34.*"));
    Result notRunning = agent("-O", "nomon", "-L", "2");
    assertEquals(255, notRunning.code());
    assertTrue(notRunning.out().contains("ERROR: Monitor nomon is not running"));
  }

  @Test
  void loadMBeansOverJmx() throws Exception
  {
    assertTrue(agent("-E", "127.0.0.1:" + jmxPort, "-f", "mbeans.txt").out().contains("MBeans loaded successfully."));
    assertTrue(Files.readString(dir.resolve("mbeans.txt")).contains("java.lang:type=Runtime\n"));
    assertTrue(agent("-E", "127.0.0.1:" + freePort()).out().contains("ERROR: Unable to load Mbeans."));
  }

  @Test
  void remoteCommandCarriesTheRemoteFields() throws Exception
  {
    Result result = agent("-X", "127.0.0.1", "-W", "2222", "-Y", "user", "-Z", "secret", "-A", "aes128-ctr", "-e", "/keys/id_rsa",
      "-n", "127.0.0.1", "-o", "3129", "-q", "puser", "-u", "proxysecret", "-c", "echo remote-ok");
    assertTrue(result.out().contains("remote-ok"), result.out());
    String log = Files.readString(dir.resolve("agent" + port + ".log"));
    assertTrue(log.contains("Remote server user@127.0.0.1:2222 over SSH: cipherSuite aes128-ctr, remoteTech NA, privateKey /keys/id_rsa,"
      + " publicKey NA, proxy puser@127.0.0.1:3129"), log);
    assertFalse(log.contains("secret"));
  }

  @Test
  void sftpUploadToTheRemoteServer() throws Exception
  {
    Files.writeString(dir.resolve("remote.txt"), "to remote");
    assertTrue(agent("-X", "127.0.0.1", "-Y", "sftpuser", "-F", "remote.txt", "-D", dir + "/remote").out().contains("uploaded successfully"));
    assertEquals("to remote", Files.readString(dir.resolve("remote/remote.txt")));
    assertTrue(Files.readString(dir.resolve("agent" + port + ".log")).contains("Remote server sftpuser@127.0.0.1:22"));
  }

  @Test
  void remoteCmonStart() throws Exception
  {
    assertTrue(agent("-X", "127.0.0.1", "-Y", "startuser", "-Q").out().contains("cmon started on remote server startuser@127.0.0.1:22"));
  }

  @Test
  void usageErrors() throws Exception
  {
    String[][] cases = {
      {"Mandatory Option <-t| --toplogy> or <-s |--server >", "-v"},
      {"Only one used at a time", "-s", "h", "-F", "a", "-G", "b", "-D", "d"},
      {"destination path <-D |--dest> should be given", "-s", "h", "-F", "a"},
      {"NDC port required for NDC host:n", "-s", "h", "-H", "n", "-v"},
      {"Remote server <-X> given without user <-Y>", "-s", "h", "-X", "127.0.0.1", "-c", "pwd"},
      {"<-w/write_in_file> if <-U/runCmdDwnldFile> is given", "-s", "h", "-U", "ls"},
      {"Montior Name required", "-s", "h", "-L", "2"},
      {"Duplicate s argument", "-s", "h", "-s", "h", "-v"},
    };
    for (String[] c : cases) {
      Result result = run(List.of(), Arrays.copyOfRange(c, 1, c.length));
      assertTrue(result.out().contains(c[0]), c[0] + ": " + result.out());
      assertTrue(result.out().contains("Usage:"), result.out());
    }
  }
}
