// Stand-in for the cmon monitoring agent, for an NDC relay and for the SSH hop to remote servers.
// It is not the real agent: it serves the requests of nsu_server_admin on this machine, from the
// folder it was started in, and does the work itself. A remote server (-X) is not reached over SSH:
// the target is printed on standard error and the job is done here, which stands for that host.
// Run: java stubs/CmonStub.java [port]   (port 7891 unless given; it listens on loopback only)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.management.remote.*;

public class CmonStub {
  static int port;
  static volatile long started = System.currentTimeMillis();
  static final AtomicInteger served = new AtomicInteger();
  static volatile String version = "cmon stand-in 1.0";
  // background commands started by run_cmd, by pid
  static final Map<Long, Monitor> monitors = new ConcurrentHashMap<>();
  static final List<Path> dumps = new CopyOnWriteArrayList<>();

  static class Monitor {
    final Process process;
    final String command;
    volatile int level = 4;
    Monitor(Process process, String command) { this.process = process; this.command = command; }
  }

  public static void main(String[] args) throws Exception {
    port = args.length > 0 ? Integer.parseInt(args[0]) : 7891;
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("cmon stand-in listening on 127.0.0.1:" + port + " in " + Paths.get("").toAbsolutePath());
      while (true) {
        Socket socket = server.accept();
        new Thread(() -> serve(socket)).start();
      }
    }
  }

  static void serve(Socket socket) {
    try (socket) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      Map<String, String> request = new HashMap<>();
      StringBuilder header = new StringBuilder();
      for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
        int i = line.indexOf('=');
        request.put(line.substring(0, i), line.substring(i + 1));
        if (!line.startsWith("target="))
          header.append(line).append('\n');
      }
      byte[] body = in.readAllBytes();
      served.incrementAndGet();
      try {
        if (request.containsKey("target")) {
          relay(request.get("target"), header.append('\n').toString(), body, out);
          return;
        }
        if (request.containsKey("remoteServerIP"))
          System.err.println("Remote server " + remote(request) + " over SSH: cipherSuite " + request.get("cipherSuite")
            + ", remoteTech " + request.get("remoteTech") + ", privateKey " + request.get("privateKey") + ", publicKey "
            + request.get("publicKey") + ", proxy " + request.get("proxyUser") + "@" + request.get("proxyIP") + ":" + request.get("proxyPort"));
        byte[] data = handle(request, body);
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.write(data);
      } catch (Exception ex) {
        // first line of the message is the error, the rest is output
        out.write(("ERROR " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()) + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException ex) {
      System.err.println("Connection failed: " + ex);
    }
  }

  static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
      line.write(c);
    return line.toString(StandardCharsets.UTF_8);
  }

  // NDC: sends the request on to the target server and pipes back its reply
  static void relay(String target, String header, byte[] body, OutputStream out) throws IOException {
    int i = target.lastIndexOf(':');
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(target.substring(0, i), Integer.parseInt(target.substring(i + 1))), 10000);
      socket.getOutputStream().write(header.getBytes(StandardCharsets.UTF_8));
      socket.getOutputStream().write(body);
      socket.shutdownOutput();
      socket.getInputStream().transferTo(out);
    } catch (IOException ex) {
      throw new IOException("Unable to reach " + target + " (" + ex.getMessage() + ")");
    }
  }

  static byte[] handle(Map<String, String> request, byte[] body) throws Exception {
    String arg = request.getOrDefault("arg", "");
    switch (request.getOrDefault("op", "")) {
      case "run_cmd":
        if (arg.equals("show_monitors"))
          return text(listMonitors());
        if ("true".equals(request.get("background"))) {
          Process process = new ProcessBuilder("sh", "-c", arg).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
          monitors.put(process.pid(), new Monitor(process, arg));
          return text("Command started in background, pid " + process.pid());
        }
        return run("sh", "-c", arg);
      case "version":
        return text(version);
      case "info":
        return text("pid: " + ProcessHandle.current().pid() + "\nport: " + port + "\nstarted: " + new Date(started)
          + "\njava: " + System.getProperty("java.version") + "\nos: " + System.getProperty("os.name") + " "
          + System.getProperty("os.version") + "\nfolder: " + Paths.get("").toAbsolutePath());
      case "status":
        pruneMonitors();
        return text("cmon is running\nup since: " + new Date(started) + "\nrequests served: " + served
          + "\nmonitors running: " + monitors.size());
      case "show_monitors":
        return text(listMonitors());
      case "restart":
        restart();
        return text("cmon restarted at " + new Date(started));
      case "upgrade":
        Files.createDirectories(Paths.get("upgrade"));
        Files.write(Paths.get("upgrade", arg), body);
        version = "cmon stand-in 1.0, upgraded with " + arg;
        restart();
        return text("Package saved as upgrade/" + arg + ", cmon restarted");
      case "upload":
      case "sftp_upload":
        Path dest = Paths.get(request.get("dest"));
        Files.createDirectories(dest);
        Files.write(dest.resolve(arg), body);
        return new byte[0];
      case "download":
        if (!Files.isRegularFile(Paths.get(arg)))
          throw new Exception("File " + arg + " not found on server");
        return Files.readAllBytes(Paths.get(arg));
      case "run_cmd_download":
        return run("sh", "-c", arg);
      case "check_port":
        int i = arg.lastIndexOf(':');
        try (Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress(arg.substring(0, i), Integer.parseInt(arg.substring(i + 1))), 3000);
          return text(arg + " is reachable");
        } catch (IOException ex) {
          throw new Exception(arg + " is not reachable (" + ex.getMessage() + ")");
        }
      case "dump":
        return text(dump(arg.split(":", 3)));
      case "show_java_core":
        dumps.removeIf(file -> !Files.exists(file));
        return text(dumps.isEmpty() ? "No java core or heap dump found" : dumps.stream().map(String::valueOf).collect(Collectors.joining("\n")));
      case "run_monitor":
        String monitor = arg.substring(0, arg.indexOf(':'));
        if (!Files.isExecutable(Paths.get("monitors", monitor)))
          throw new Exception("Monitor " + monitor + " not found in " + Paths.get("monitors").toAbsolutePath());
        return run("sh", "-c", "./monitors/" + monitor + " " + arg.substring(monitor.length() + 1));
      case "debug_level":
        pruneMonitors();
        for (Map.Entry<Long, Monitor> m : monitors.entrySet())
          if (m.getValue().command.contains(request.get("monitor"))) {
            m.getValue().level = Integer.parseInt(request.get("level"));
            return text("Debug level of monitor " + request.get("monitor") + " (pid " + m.getKey() + ") set to " + m.getValue().level);
          }
        throw new Exception("Monitor " + request.get("monitor") + " is not running");
      case "remote_start":
        if (!request.containsKey("remoteServerIP"))
          throw new Exception("No remote server given");
        return text("cmon started on remote server " + remote(request));
      case "load_mbean":
        return text(mbeans(arg.split(":")));
      default:
        throw new Exception("Unknown operation " + request.get("op"));
    }
  }

  // type:pid:destination; the dump is taken by the JDK's jcmd
  static String dump(String[] part) throws Exception {
    long pid = Long.parseLong(part[1]);
    Path folder = Paths.get(part.length > 2 ? part[2] : "").toAbsolutePath();
    Files.createDirectories(folder);
    String jcmd = Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString();
    Path file = folder.resolve(part[0] + "_dump_" + pid + "_" + System.currentTimeMillis() + (part[0].equals("heap") ? ".hprof" : ".txt"));
    if (part[0].equals("thread"))
      Files.write(file, run(jcmd, "" + pid, "Thread.print"));
    else if (part[0].equals("heap"))
      run(jcmd, "" + pid, "GC.heap_dump", file.toString());
    else
      throw new Exception("Unknown dump type " + part[0] + ": thread or heap expected");
    if (!Files.exists(file))
      throw new Exception("No " + part[0] + " dump written for pid " + pid);
    dumps.add(file);
    return part[0] + " dump of pid " + pid + " written to " + file;
  }

  // host:port[:user:password] of a JMX agent; returns its MBean names, one a line
  static String mbeans(String[] part) throws Exception {
    Map<String, Object> env = new HashMap<>();
    if (part.length > 3)
      env.put(JMXConnector.CREDENTIALS, new String[] {part[2], part[3]});
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + part[0] + ":" + part[1] + "/jmxrmi");
    try (JMXConnector connector = JMXConnectorFactory.connect(url, env)) {
      return new TreeSet<>(connector.getMBeanServerConnection().queryNames(null, null)).stream().map(String::valueOf).collect(Collectors.joining("\n"));
    }
  }

  // stops the monitors and starts the clock again
  static void restart() {
    monitors.values().forEach(m -> m.process.destroy());
    monitors.clear();
    started = System.currentTimeMillis();
  }

  static String remote(Map<String, String> request) {
    return request.get("remoteUser") + "@" + request.get("remoteServerIP") + ":" + request.get("remoteServerPort");
  }

  static byte[] text(String s) {
    return (s + "\n").getBytes(StandardCharsets.UTF_8);
  }

  // Runs a program; a non-zero exit code fails with the program's output
  static byte[] run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    byte[] output = process.getInputStream().readAllBytes();
    int code = process.waitFor();
    if (code != 0)
      throw new Exception("Command failed with exit code " + code + "\n" + new String(output, StandardCharsets.UTF_8));
    return output;
  }

  // forgets the background commands that have ended
  static void pruneMonitors() {
    monitors.values().removeIf(m -> !m.process.isAlive());
  }

  static String listMonitors() {
    pruneMonitors();
    StringBuilder list = new StringBuilder();
    for (Map.Entry<Long, Monitor> m : new TreeMap<>(monitors).entrySet())
      list.append("pid ").append(m.getKey()).append(" level ").append(m.getValue().level).append(": ").append(m.getValue().command).append('\n');
    return list.length() == 0 ? "No monitors running" : list.toString().trim();
  }
}
