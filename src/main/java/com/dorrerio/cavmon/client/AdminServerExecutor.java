/*
 * Command-line admin client that turns GNU-style short and long options into fields, checks that
 * the options fit together, and then for each target server builds an AdminServer, configures it
 * and runs one action on it. parseOption must run before execute, because execute reads only the
 * fields it fills in. Within execute, an action is chosen by a fixed order: upgrade, download,
 * MBean load, SFTP or plain upload, monitor debug level, command, then the named operation. The
 * result StringBuffer is handed to AdminServerHelper and AdminServer, and main prints it. usage
 * prints help and ends the process, so every call to it stops all further parsing or work.
 */
package com.dorrerio.cavmon.client;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class AdminServerExecutor
{
  /**
   * Passed to Getopt as the program name that appears in its own error messages.
   */
  private String className = "AdminServerExecutor";
  private String topologyName = null;
  private String serverName = null;
  /**
   * Agent port used for every server unless -P replaces it.
   */
  private int port = 7891;
  private String ndcServerName = null;
  /**
   * Stays -1 unless -N is given; parseOption rejects -H without -N, so a set NDC host always comes
   * with a parsed port.
   */
  private int ndcPort = -1;
  private String upgradePath = null;
  private String downloadFilePath = null;
  private String ftpFilePath = null;
 
  /**
   * Replaced by -D; parseOption rejects -F without -D, so each upload goes to a path the user
   * gave.
   */
  private String destinationFilePath = "/home/dorrerio/monitors";
  /**
   * Set by -f; used as the local target of a -G download and also as the output path handed to
   * loadMBean.
   */
  private String downloadDestinationFilePath = null;
 
  private boolean ignoreServer = false;
  private String command = null;
  private boolean isCommandASBG = false;
  private String checkPort = null;
  private String dumpFile = null;
  private String runMonitors = null;
  private String hashkey  = null;
  /**
   * Several options write this field and each case overwrites it, so the last one on the command
   * line wins: "-v -S" leaves "show".
   */
  private String operation = null;
  private String writeInFile = null;
  private String runCmdDwnldFile = null;
  private boolean cmdResultOnly = false; // flag to show only command out put to user
  private boolean isLoggingEnabled = false;
  /**
   * Timeout in ms; -T replaces it, a negative -T value resets it to 100000 and a non-numeric one
   * leaves it unchanged.
   */
  private int timeout = 100000;
  /**
   * Return codes of AdminServer.downloadFile that execute compares against; FAILED and EXIST each
   * print their own error and mark the run failed.
   */
  private static final byte FAILED = -1;
  private static final byte EXIST = -2;
  private static final byte SERVER_NOT_FOUND = -3;
  //in case of configuring remore server for maintaing connection
  private String remoteServerIP; 
  /**
   * SSH port of the remote server, replaced by -W.
   */
  private int remoteServerPort = 22; 
  private String remoteUser;
  /**
   * "NA" marks a remote or proxy setting as not given; these values go to setRemoteServerConfig as
   * they are, sentinel included.
   */
  private String remotePassword = "NA";
  private String cipherSuite = "NA";
  private String remoteTech = "NA";
  private String remotePublicKey = "NA";
  private String remotePrivateKey = "NA";
  private String remotePassphrase = "NA";
  private String proxyIP = "NA";
  private int proxyPort = 3128; 
  private String proxyUsername = "NA";
  private String proxyPassword = "NA";
  /**
   * execute compares this against "NA" to decide whether to send a monitor debug-level update.
   */
  private String monitorName = "NA";
  /**
   * Sent together with monitorName; with -O but no -L, level 4 is what is sent.
   */
  private int debugLevel = 4;
  private String mbeanConnArgs = null;

  public static final byte ROOTUSER =0;
  public static final byte ALLUSER =1;
  /**
   * Static and public, so it can be read without an instance; only "-l 1" switches it to ALLUSER.
   */
  public static byte checkUser = ROOTUSER;
 
  /**
   * Each isX local records that an option has already been seen, so getAndCheckOptArg can reject a
   * repeat and the checks after the loop can test which options were combined. An exception that
   * escapes a case, such as a NumberFormatException from -L, -W or -o, reaches the outer catch,
   * which prints it and exits with -1.
   */
  private void parseOption(String[] args)
  {
    try {
      boolean isC = false;
      boolean isDownloadDest = false;
      boolean isUpgrade = false;
      boolean isServer = false; 
      boolean isTopology = false;
      boolean isWriteInFile = false;
      boolean isCipherSuite = false;
      boolean isRemoteTech = false;
      boolean isCheckPort = false;
      boolean isDumpFile = false;
      boolean isDest = false;
      boolean isUpload = false;
      boolean isDownload = false;
      boolean isNdcHost = false;
      boolean isHashKey = false;
      boolean isRunMonitors = false;
      boolean isNdcPort = false;
      boolean isPort = false;
      boolean isTimeOut = false;
      boolean isRemoteServerPort = false;
      boolean isRemoteServerIP = false;
      boolean isRemoteUser = false; 
      boolean isRemotePassword = false;
      boolean isPrivateKey = false;
      boolean isPassphrase = false;
      boolean isPublicKey = false;
      boolean isProxyIP = false; 
      boolean isProxyPort = false; 
      boolean isProxyUsername = false; 
      // Set to 1 by -Q; a non-zero value makes the check after the loop require both -X and -Y.
      int remoteServerMode = 0; 
      boolean isProxyPassword = false;
      boolean isRunCmdDwld = false;
      boolean isDebugLevel = false;
      boolean isMonitorName = false; 
      boolean isMbeanConnArgs = false;
      boolean isUserAuth = false;
      
    // The array size must equal the number of entries. Each LongOpt maps a long name to the same
    // character that the switch below handles.
    LongOpt[] longopts = new LongOpt[49];
    longopts[0] = new LongOpt("dump_file", LongOpt.REQUIRED_ARGUMENT, null, 'a');
    longopts[1] = new LongOpt("run-cmd-bg", LongOpt.NO_ARGUMENT, null, 'b');
    longopts[2] = new LongOpt("run-cmd", LongOpt.REQUIRED_ARGUMENT, null, 'c');
    longopts[3] = new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, 'f');
    longopts[4] = new LongOpt("ignore_server_entry", LongOpt.NO_ARGUMENT, null, 'i');
    longopts[5] = new LongOpt("show_java_core", LongOpt.NO_ARGUMENT, null, 'j');
    longopts[6] = new LongOpt("stop", LongOpt.NO_ARGUMENT, null, 'k');
    longopts[7] = new LongOpt("monitors", LongOpt.NO_ARGUMENT, null, 'm');
    longopts[8] = new LongOpt("origin_cmon", LongOpt.NO_ARGUMENT, null, 'o');
    longopts[9] = new LongOpt("upgrade", LongOpt.REQUIRED_ARGUMENT, null, 'p');
    longopts[10] = new LongOpt("restart", LongOpt.NO_ARGUMENT, null, 'r');
    longopts[11] = new LongOpt("server", LongOpt.REQUIRED_ARGUMENT, null, 's');
    longopts[12] = new LongOpt("topology", LongOpt.REQUIRED_ARGUMENT, null, 't');
    longopts[13] = new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v');
    longopts[14] = new LongOpt("write_in_file", LongOpt.REQUIRED_ARGUMENT, null, 'w');
    longopts[15] = new LongOpt("start", LongOpt.NO_ARGUMENT, null, 'x');
    longopts[16] = new LongOpt("cipherSuite", LongOpt.REQUIRED_ARGUMENT, null, 'A');
    longopts[17] = new LongOpt("remoteTech", LongOpt.REQUIRED_ARGUMENT, null, 'B');
    longopts[18] = new LongOpt("check_port", LongOpt.REQUIRED_ARGUMENT, null, 'C');
    longopts[19] = new LongOpt("dest", LongOpt.REQUIRED_ARGUMENT, null, 'D');
    longopts[20] = new LongOpt("upload", LongOpt.REQUIRED_ARGUMENT, null, 'F');
    longopts[21] = new LongOpt("download", LongOpt.REQUIRED_ARGUMENT, null, 'G'); 
    longopts[22] = new LongOpt("ndc_host", LongOpt.REQUIRED_ARGUMENT, null, 'H');
    longopts[23] = new LongOpt("cmon_info", LongOpt.NO_ARGUMENT, null, 'I');
    longopts[24] = new LongOpt("key", LongOpt.REQUIRED_ARGUMENT, null, 'K');
    longopts[25] = new LongOpt("run_monitor", LongOpt.REQUIRED_ARGUMENT, null, 'M');
    longopts[26] = new LongOpt("ndc_port", LongOpt.REQUIRED_ARGUMENT, null, 'N');
    longopts[27] = new LongOpt("port", LongOpt.REQUIRED_ARGUMENT, null, 'P');
    longopts[28] = new LongOpt("replace", LongOpt.NO_ARGUMENT, null, 'R');
    longopts[29] = new LongOpt("show", LongOpt.NO_ARGUMENT, null, 'S');
    longopts[30] = new LongOpt("timeout", LongOpt.REQUIRED_ARGUMENT, null, 'T');
    longopts[31] = new LongOpt("remoteServerPort", LongOpt.REQUIRED_ARGUMENT, null, 'W');
    longopts[32] = new LongOpt("remoteServerIP", LongOpt.REQUIRED_ARGUMENT, null, 'X');
    longopts[33] = new LongOpt("remoteUser", LongOpt.REQUIRED_ARGUMENT, null, 'Y');
    longopts[34] = new LongOpt("remotePassword", LongOpt.REQUIRED_ARGUMENT, null, 'Z');
    longopts[35] = new LongOpt("privateKey", LongOpt.REQUIRED_ARGUMENT, null, 'e');
    longopts[36] = new LongOpt("passphrase", LongOpt.REQUIRED_ARGUMENT, null, 'h');
    longopts[37] = new LongOpt("publicKey", LongOpt.REQUIRED_ARGUMENT, null, 'y');
    longopts[38] = new LongOpt("proxyIP", LongOpt.REQUIRED_ARGUMENT, null, 'n');
    longopts[39] = new LongOpt("proxyPort", LongOpt.REQUIRED_ARGUMENT, null, 'o');
    longopts[40] = new LongOpt("proxyUser", LongOpt.REQUIRED_ARGUMENT, null, 'q');
    longopts[41] = new LongOpt("proxyPassword", LongOpt.REQUIRED_ARGUMENT, null, 'u');
    longopts[42] = new LongOpt("remoteCmonStart", LongOpt.NO_ARGUMENT, null, 'Q');
    longopts[43] = new LongOpt("runCmdDwld", LongOpt.REQUIRED_ARGUMENT, null, 'U');
    longopts[44] = new LongOpt("DebugLevel", LongOpt.REQUIRED_ARGUMENT, null, 'L');
    longopts[45] = new LongOpt("monitorName", LongOpt.REQUIRED_ARGUMENT, null, 'O');
    longopts[46] = new LongOpt("showMon", LongOpt.NO_ARGUMENT, null, 'V');
    longopts[47] = new LongOpt("loadMbean", LongOpt.REQUIRED_ARGUMENT, null, 'E');
    longopts[48] = new LongOpt("UserAuth", LongOpt.REQUIRED_ARGUMENT, null, 'l');
    

    // A letter followed by ':' takes a value. The letters after "l:" take none, and 'd' and 'g'
    // exist only as short options.
    Getopt g = new Getopt(className, args, "a:c:f:p:s:t:w:e:h:y:n:o:q:u:A:B:C:D:F:G:H:K:M:N:P:T:W:X:Y:Z:U:L:O:E:l:rbdgijkmVvxIRSQ", longopts);

    int c;

     // getopt returns -1 once the options are used up and '?' for an unknown option or one whose
     // value is missing.
     while ((c = g.getopt()) != -1) {
       
      switch (c) {

      case 'c':
        // The seen-flag is passed before it is set, so only a second -c finds it true and reaches
        // usage.
        command = getAndCheckOptArg(isC, c, g);
        isC = true;
        break;
      case 'b':
        isCommandASBG = true;
        break;
      case 'M':
        // -M also selects the run_monitor operation, and execute checks the value for the
        // monitor:arguments form.
        runMonitors = getAndCheckOptArg(isRunMonitors, c, g);
        operation = "run_monitor";
        isRunMonitors = true;
        break;
      case 'f':
        downloadDestinationFilePath = getAndCheckOptArg(isDownloadDest, c, g);
        isDownloadDest = true;
        break;
      case 's':
        serverName = getAndCheckOptArg(isServer, c, g);
        isServer = true;
        break;
      case 't':
        topologyName = getAndCheckOptArg(isTopology, c, g);
        isTopology = true;
        break;
      case 'v':
        operation = "version";
        break;
      case 'w':
        writeInFile = getAndCheckOptArg(isWriteInFile, c, g);
        isWriteInFile = true;
        break;
      case 'm':
        // This sets command rather than operation, so in execute it goes through runCommand as the
        // command "show_monitors".
        command = "show_monitors";
        break;
      case 'x':
        operation = "start";
        break;
      case 'k':
        operation = "stop";
        break;
      case 'A':
        cipherSuite = getAndCheckOptArg(isCipherSuite, c, g);
        isCipherSuite = true;
        break;
      case 'B':
        remoteTech = getAndCheckOptArg(isRemoteTech, c, g);
        isRemoteTech = true;
        break;
      case 'C':
        checkPort = getAndCheckOptArg(isCheckPort, c, g);
        operation = "checkPort";
        isCheckPort = true;
        break;
      case 'D':
        destinationFilePath = getAndCheckOptArg(isDest, c, g);
        isDest = true;
        break;
      case 'L':
        // There is no local catch, so a non-numeric level goes to the outer catch and ends the
        // process with -1.
        debugLevel = Integer.parseInt(getAndCheckOptArg(isDebugLevel, c, g));
        isDebugLevel = true;
        break;
      case 'O':
        monitorName = getAndCheckOptArg(isMonitorName, c, g);
        isMonitorName = true;
        break;
      // For file server upload
      case 'F':
        ftpFilePath = getAndCheckOptArg(isUpload, c, g);
        isUpload = true;
        break;
       // For file server download
      case 'G':
        downloadFilePath = getAndCheckOptArg(isDownload, c, g);
        isDownload = true;
        break;
      case 'H':
        ndcServerName = getAndCheckOptArg(isNdcHost, c, g);
        isNdcHost = true;
        break;
      case 'I':
        operation = "info";
        break;
      case 'S':
        operation = "show";
        break;
      case 'K':
        hashkey = getAndCheckOptArg(isHashKey, c, g);
        operation = "hashkey";
        isHashKey = true;
        break;

      case 'N':
        String ndcPortStr = getAndCheckOptArg(isNdcPort, c, g);
        // A bad NDC port ends in usage, which exits, so isNdcPort is never set for a bad value.
        try {
          ndcPort = Integer.parseInt(ndcPortStr);
        } catch (Exception ex)   {
          usage("Invalid NDC port: " + ndcPortStr);
        }
        isNdcPort = true;
        break;
      case 'P':
        try {
          // isPort is set only after a successful parse; on failure the raw value is read again
          // from g for the message.
          port = Integer.parseInt(getAndCheckOptArg(isPort, c, g));
          isPort = true;
        } catch (NumberFormatException ex) {
          usage("Invalid port: " + g.getOptarg());
        }

        break;
      case 'q':
        proxyUsername = getAndCheckOptArg(isProxyUsername, c, g);
        isProxyUsername = true;
        break;
      case 'r':
        operation = "restart";
        break;
      case 'R':
        operation = "replace";
        break;
      case 'j':
        operation = "showJavaCore";
        break;
      case 'p':
        upgradePath = getAndCheckOptArg(isUpgrade, c, g);
        isUpgrade = true;
        break;
      case 'T':
        try {
          // Example: "-T -5" gives 100000, and "-T abc" is ignored by the empty catch, which keeps
          // the earlier timeout.
          timeout = Integer.parseInt(getAndCheckOptArg(isTimeOut, c, g));
          if (timeout < 0){
            timeout = 100000;
          }
        } catch (NumberFormatException ex) {}
        isTimeOut = true;
        break;
      case 'W':
        remoteServerPort = Integer.parseInt(getAndCheckOptArg(isRemoteServerPort, c, g));
        isRemoteServerPort = true;
        break; 
      
      case 'X':
        //Running command on this remote server
        remoteServerIP = getAndCheckOptArg(isRemoteServerIP, c, g);
        // Setting remoteServerIP also makes execute choose SFTP over a plain upload when -F is
        // given.
        operation = "RUN_CMD_SSH";
        isRemoteServerIP = true;
        break;
      case 'Y':
        remoteUser = getAndCheckOptArg(isRemoteUser, c, g);
        isRemoteUser = true;
        break;
      case 'Z':
        remotePassword = getAndCheckOptArg(isRemotePassword, c, g);
        isRemotePassword = true;
        break;
      case 'a':
        //This will check for heap as well as for thread both as the same number of arguments are to be given.
        dumpFile = getAndCheckOptArg(isDumpFile, c, g);
        operation = "dump_file";
        isDumpFile = true;
        break;
      case 'd':
        isLoggingEnabled = true;
        break;
      case 'e':
        remotePrivateKey = getAndCheckOptArg(isPrivateKey, c, g);
        isPrivateKey = true;
        break;
      case 'g':
        cmdResultOnly = true;
        break;
      case 'h':
        remotePassphrase = getAndCheckOptArg(isPassphrase, c, g);
        isPassphrase = true;
        break;
      case 'i':
        ignoreServer = true;
        break;
      case 'n':
        proxyIP = getAndCheckOptArg(isProxyIP, c, g);
        isProxyIP = true;
        break;
      case 'y':
        remotePublicKey = getAndCheckOptArg(isPublicKey, c, g);
        isPublicKey = true;
        break;
      case 'Q':
        operation = "remoteStart";
        // This mode is checked after the loop, where both -X and -Y become mandatory.
        remoteServerMode = 1;
        break;
      case 'U':
        runCmdDwnldFile = getAndCheckOptArg(isRunCmdDwld,c,g);
        operation = "runCmdDwnldFile";
        isRunCmdDwld = true;
        break;
      case 'u':
        proxyPassword = getAndCheckOptArg(isProxyPassword, c, g);
        isProxyPassword = true;
        break;
      case 'o':
        proxyPort = Integer.parseInt(getAndCheckOptArg(isProxyPort, c, g));
        isProxyPort = true;
        break;
      case 'V':
        operation = "monitors";
        break;
      case 'E':
        mbeanConnArgs = getAndCheckOptArg(isMbeanConnArgs, c, g);
        isMbeanConnArgs = true;
        break;
      case 'l':
        String userCheck = getAndCheckOptArg(isUserAuth, c, g);
        // getAndCheckOptArg never returns null, so equals is called on a real value; any value
        // other than "1" leaves checkUser unchanged.
        if(userCheck.equals("1")){
          checkUser =ALLUSER ;
        }
        
        isUserAuth = true;
        break;
      case '?':
        // getOptopt returns the option character that caused the '?', and usage exits from here.
        usage("Invalid option " + (char)g.getOptopt() + " option.");
        break; // getopt() already printed the error
      default:

      }
    }
    
    // Combination checks run in this order, and because usage exits, only the first rule that
    // fails is reported.
    if ((isTopology == false) && (isServer == false)) {
      usage("Mandatory Option <-t| --toplogy> or <-s |--server >");
    }
    if (isUpload && isDownload) {
      usage("Ftp file option <-F |--upload> or <-G |--download> Only one used at a time.");
    }
    if (isUpload && !isDest) {
      usage("Ftp file destination path <-D |--dest> should be given.");
    }
    if (isNdcHost && !isNdcPort) {
      usage("NDC port required for NDC host:" + ndcServerName);
    }
    if (isRemoteServerIP && !isRemoteUser) {
      usage("Remote server <-X> given without user <-Y>");
    }
    if ((remoteServerMode != 0) && (!isRemoteServerIP || !isRemoteUser)) {
      usage("Remote server <-x> and user <-Y> is mandatory for remote cmon start");
    }
    if (isRunCmdDwld && !isWriteInFile)
    {
      usage("Mandatory field requiered <-w/write_in_file> if <-U/runCmdDwnldFile> is given");
    }
    if (isDebugLevel && !isMonitorName) 
    {
      usage("Montior Name required to updated debug level");
    }
    
    }
    catch (Exception ex) {
      // usage ends the process through System.exit, which does not throw, so only real exceptions
      // from parsing arrive here.
      System.out.println("Exception = " + ex);
      System.exit(-1);
    }
  }
  
  
  /**
   * Returns the option argument, exiting with usage when the option was already given or has no value.
   */
  private String getAndCheckOptArg(boolean flag, int c, Getopt g)
  {
    // flag is the caller's seen-flag for this option, so true means the option is repeated.
    if (flag == true) {
      usage("Duplicate " + (char)c + " argument.");
    }
    String arg = g.getOptarg();
    // usage exits, so this method only returns a non-null value.
    if (arg == null) {
      usage("Invalid argument value (" + arg + ") for argument " + (char)c);
    }
    return arg;
  }
  
  /**
   * Prints the message followed by the full option list and exits with status 0, whatever the
   * message was.
   */
  private void usage(String message)
  {
    String msg = message+"\n" + 
    "Usage:\n" + 
    " nsu_server_admin <-s> [-P] <operation> <arguments>\n" + 
    "  [-t|--topology]          : Topology Name\n" + 
    "  [-s]                     : Specific Server Name/IP\n" + 
    "Where operation are:\n" +
    "  [-P]                     : CavAgent port\n" + 
    "  [-c|--run-cmd]           : Run command\n" + 
    "  [-b|--run-cmd-bg]        : Run command in background\n" + 
    "  [-F|--upload]            : Ftp file name.\n" + 
    "    Eg: -F my_ftp_file -D /dest/path/to/upload\n" + 
    "    Note - Make sure destination directory does not contain file name\n" + 
    "         - file will be uploaded as name my_ftp_file on given server\n" + 
    "      Eg: -F my_ftp_file -D /dest/path/to/upload/new_my_ftp_file [Wrong]\n" + 
    "  [-D|--dest]              : Ftp file destination.\n" + 
    "    Note - this operation will used with -F operation only\n" + 
    "  [-G|--download]          : Download file name.\n" + 
    "  [-f|--file]              : Download file destination.\n" + 
    "  [-d]                     : Enable debug\n" + 
    "  [-j|--show_java_core]    : Show Java Core dumps on specified server (Not For Windows).\n" + 
    "  [-p|--upgrade]           : Package tar/zip file name.\n" + 
    "  [-m|--monitors]          : Show monitors running on specified servers (Not For Windows).\n" + 
    "  [-r|--restart]           : Restart cmon on specified server.\n" + 
    "  [-S|--show]              : Show cmon (Not For CMon Windows).\n" + 
    "  [-x|--start]             : start cmon (Not For Windows).\n" + 
    "  [-k|--stop]              : stop cmon.\n" + 
    "  [-v|--version]           : Show cmon's version on specified server.\n" + 
    "  [-R|--replace]           : Replace existing file or not.\n" + 
    "  [-I|--cmon_info]         : Cmon info.\n" + 
    "  [-C|--check_port]        : Validate IP:Port\n" + 
    "  [-T|--timeout]           : Timeout in ms.\n" + 
    "  [-K|--key]               : HashKey.\n" + 
    "  [-w|--write-in-file]     : Write output in a given file.\n" + 
    "  [-H|--ndc_host]          : NDC Host to run command on server.\n" + 
    "  [-N|--ndc_port]          : NDC port to run command on server.\n" + 
    "  [-M]--run_monitor]       : Run monitor once\n" + 
    "        Note - Make sure the format is monitor:Arguments\n" + 
    "        Eg:  - -M \"mssql:-h 10.10.20.129 -U netstorm -P netstorm -A 1 -z 15 -s 25,25 -t report\"\n" + 
    "  [-a|--dump_file]         : Create a Dump File.\n" + 
    "       Note - Make sure the format is type:pid:destination\n" + 
    "              - type may be thread (for thread Dump) or heap (for heap Dump)\n" + 
    "              - pid is the process ID of the process for which Dump File has to be created.\n" + 
    "              - destination is the location where the dump file has to be copied.\n" + 
    "          Eg: -a thread:1234:/home/netstorm/work\n" + 
    "  [-A|--cipherSuite]       : Cipher Suite\n" + 
    "  [-B|--remoteTech]        : Remote Tech\n" + 
    "  [-X|--remoteServerIP]    : to connect remoter Server (IP)\n" + 
    "  [-W|--remoteServerPort]  : to connect remoter Server (SSH Port: default 22)\n" + 
    "  [-Y|--remoteUser]        : remote server username\n" + 
    "  [-Z|--remotePassword]    : remote server password\n" + 
    "  Example for remotely running command - \n" + 
    "      -s <CmonServerIP> -X <remoteServerIP> -W <remoteServerPort> -Y <remoteServerUsername> -Z <remoteServerPassword> -c <command>\n" + 
    "  eg. -s 127.0.0.1 -X 10.10.60.11 -Y dorrerio -Z dorrerio -c 'pwd'\n" + 
    "  [-e|--privateKey]        : Private Key (absolute Path)\n" + 
    "  [-y|--publicKey]         : Public Key (absolute Path)\n" + 
    "  [-h|--passphrase]        : Passphrase\n" + 
    "  [-n|--proxyIP]           : Proxy server IP\n" + 
    "  [-o|--proxyPort]         : Proxy server Port (default 3128)\n" + 
    "  [-q|--proxyUser]         : Proxy Username\n" + 
    "  [-u|--proxyPassword]     : Proxy Password\n" + 
    "  [-Q|--remoteCmonStart]   : start remote cmon\n" + 
    "  [-L|--debugLevel]        : debug level for monitor\n" + 
    "  [-O|--monitorName]       : Monitor name to updated debug level at runtime\n" + 
    "  [-V|--showMon]           : Show process based monitors running on specified servers (Not For Windows)\n" + 
    "  [-E|--loadMbean]         : JMX connection args (Make jmx connection and get Mbeans loaded file)\n";

    System.out.println(msg);
    System.exit(0);
  }

  /**
   * Returns true only if no server and no step set status to false. Most failures print an error
   * and continue to the next server rather than stop the loop.
   */
  private boolean execute(StringBuffer result)
  {
    // Get server 
    boolean status = true;
    ArrayList<ServerInfo> serverList;
    // When -s is given, with or without -t, only that single server is used; the topology name
    // then only picks which AdminServer constructor is called.
    if(topologyName == null && serverName != null)
    {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setServerName(serverName);
        serverList =new ArrayList<ServerInfo> (1);
        serverList.add(serverInfo);
    }
    else if(topologyName != null && serverName != null)
    {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setServerName(serverName);
        serverList =new ArrayList<ServerInfo> (1);
        serverList.add(serverInfo);
    }
    else
    {
     AdminServerHelper adminHelper;
     // Only a topology without -s reaches this branch, and the helper then lists every server of
     // that topology; a null list makes execute return false at once.
     adminHelper = new AdminServerHelper(null, result); // if we are not getting server list from NDC
      serverList = adminHelper.getAllServers(topologyName);
    }
    if (serverList == null) {
      return false;
    }
    Iterator<ServerInfo> serverIterator = serverList.iterator();
    ServerInfo server;
    while(serverIterator.hasNext()) {
      server = serverIterator.next();
      // The serverName field is overwritten with the current server, which the progress and error
      // messages below use.
      serverName = server.getServerName();

      AdminServer adminServer;
      if (topologyName == null) {
        adminServer = new AdminServer(serverName, port, result, isLoggingEnabled, ndcServerName, ndcPort);
      } else {
        adminServer = new AdminServer(topologyName, serverName, port, result, isLoggingEnabled, ndcServerName, ndcPort);
      }

    // cmdResultOnly (-g) hides progress and success lines only; error lines still print.
    if(!cmdResultOnly)
     System.out.println("Connecting to server " + serverName + " ...");
    adminServer.setTimeout(timeout);
    if (ignoreServer) {
      adminServer.setIgnoreServer(true);
    }
    adminServer.setCommandBackgroundStatus(isCommandASBG);
    // Remote and proxy settings are set on every server, "NA" sentinels and the default ports
    // included.
    adminServer.setRemoteServerConfig( remoteServerIP,  remoteServerPort,  remoteUser,  remotePassword,  cipherSuite,
                                  remoteTech,  remotePrivateKey,  remotePublicKey,  remotePassphrase,  proxyIP,  proxyPort, 
                                  proxyUsername, proxyPassword); 
    adminServer.setRuntimeDebugLevelConfig(monitorName, debugLevel);

    if(writeInFile != null)
    {
      // A failure here marks the run failed but does not skip the server; the chosen action below
      // still runs.
      if(!adminServer.setWriteToFile(writeInFile))
      {
       System.out.println("ERROR: Unable to find or create given file - " + writeInFile);
       status = false;
      }  
    }  
    // Exactly one action runs per server: the first branch whose option is set wins, and with none
    // set the final else calls usage.
    if(upgradePath != null) {
      // Upgrading is refused unless AdminServerHelper.checkUser passes, and the server is then
      // skipped.
      if(!AdminServerHelper.checkUser()){
        String msg = "ERROR: To upgrade server(s) this command must be run as 'root' or 'admin' user only. Currently being run as '" + System.getProperty("user.name") + "'";
        System.out.println(msg);
        status = false;
        continue;
      }

      if(!cmdResultOnly)
        System.out.println("Upgrading cmon on server ( " + serverName + " ) ....");
      if (adminServer.upgradeCmon(upgradePath) == false) {
        System.out.println("ERROR: cmon upgradation Failed...");
        status = false;
        continue;
      } else if(!cmdResultOnly)
          System.out.println("\ncmon upgraded successfully.");
    } else if (downloadFilePath != null) {
       boolean replace = false;
        // -R only has an effect here, where it lets the download overwrite a file that already
        // exists.
        if("replace".equals(operation)){ 
          replace = true;
        }

        // Any return value other than FAILED or EXIST counts as success. For EXIST, only the file
        // name is printed: "/a/b/x.log" is shown as "x.log".
        byte returnFlag = adminServer.downloadFile(downloadFilePath, downloadDestinationFilePath,replace);
        if (returnFlag == FAILED) {
          System.out.println("ERROR: File \""  + downloadFilePath + "\" not downloaded successfully.");
          status = false;
          continue;
        } else if (returnFlag == EXIST) {
          File ff = new File(downloadFilePath);
          System.out.println("ERROR: File \""  + ff.getName() + "\" already exist on given path.");
          status = false;
          continue;
        } else if(!cmdResultOnly){
                     System.out.println("\nFile \"" + downloadFilePath + "\" downloaded successfully.");
         }
       } else if(mbeanConnArgs != null) {//JMX mbean loader
        if (adminServer.loadMBean(mbeanConnArgs, downloadDestinationFilePath) == false) {
          System.out.println("ERROR: Unable to load Mbeans."); 
          status = false;
          continue;
        } else if (!cmdResultOnly)
          System.out.println("\nMBeans loaded successfully.");
      } else if ((ftpFilePath != null) && (remoteServerIP != null)){
         if (adminServer.uploadSftpFile(ftpFilePath, destinationFilePath) == false) {
           System.out.println("ERROR: File \"" + ftpFilePath + "\" not uploded successfully.");
           status = false;
           continue;
         } 
         else if (!cmdResultOnly)
             System.out.println("\nFile \"" + ftpFilePath + "\" uploaded successfully.");
       }
       else if (ftpFilePath != null){
         if (adminServer.uploadFile(ftpFilePath, destinationFilePath) == false) {
           System.out.println("ERROR: File \"" + ftpFilePath + "\" not uploded successfully.");
           status = false;
           continue;
         } 
         else if (!cmdResultOnly)
           System.out.println("\nFile \"" + ftpFilePath + "\" uploaded successfully.");
       } else if (!monitorName.equals("NA")) {
        // An autoflush PrintStream around System.out, so each line shows at once.
        PrintStream out2 = new PrintStream(System.out, true);
        if (adminServer.updateMonitorDebugLevel(out2) == false) {
          out2.println();
          status = false;
          continue;
        }
      } else if (command != null)  {
        // Only the file stream is kept here, so that finally closes it and never closes the
        // System.out wrapper.
        PrintStream filePrint = null;
        try {  
          PrintStream out2;
          if(writeInFile != null)
            filePrint = out2 = new PrintStream(new FileOutputStream(writeInFile,true),true);
          else{
            out2 = new PrintStream(System.out, true);
          }

          // If the command is instance control. we will check the hashkey if it is null then it will print error message like that command is supported through IRM and we should run through IRM option only
          if(command.contains("nsu_instance_control")) {
            if(hashkey == null) {
              System.out.println("ERROR: This is IRM supported command. This command only be run through Instance Recycle Manager. For specified command you have to pass HashKey with -K option which is generated by IRM.");
              status = false;
              continue;
            } else if (!compareHashKey()) {
                status = false;
                continue;
              }
          }

          // On success the file is closed and set to null, so the finally block skips it.
          if (adminServer.runCommand(command, out2) == false) {
            out2.println();
            status = false;
            continue;
          }     
          else 
          {
            if(writeInFile != null && filePrint != null)
            {
              filePrint.close();
              filePrint = null;
            }  
          }
        } catch (Exception ex) {
          System.out.println("Exception = " + ex);
          status = false;
          // continue inside try still runs finally, so the file is closed on this path as well.
          continue;
        } finally {
          if (filePrint != null)
            filePrint.close();
        }
      } else if(operation != null) {

        // This branch is reached only when none of the branches above matched and operation is
        // set.
        PrintStream out2 = null;
        try{
      if (writeInFile != null)
            out2 = new PrintStream(new FileOutputStream(writeInFile,true),true);
          else {
            out2 = new PrintStream(System.out, true);
          }

          if (operation.equals("info")) {
            if (adminServer.getCmonInfo(out2) == false) {
              out2.println();
              status = false;
              continue;
            }
          } else if (operation.equals("version")) {
            if (adminServer.getCmonVersion(out2) == false) {
              out2.println();
              status = false;
              continue;
            }
          } else if (operation.equals("show")) {
            if (adminServer.getCmonStatus(out2) == false) {
              out2.println();
              status = false;
              continue;
            }
          } else if (operation.equals("restart")) {
            // Restart uses the same user check as upgrade and skips the server when it fails.
            if(!AdminServerHelper.checkUser()){
              out2.println("ERROR: To upgrade server(s) this command must be run as 'root' or 'admin' user only. Currently being run as '" + System.getProperty("user.name") + "'");
              status = false;
              continue;
            }

            if(!cmdResultOnly)
              out2.println("Restarting cmon on server " + serverName + " .... \n");
            if (adminServer.restartCmon(out2) == false) {
              out2.println();
              status = false;
              continue;
            } else if(!cmdResultOnly)
                out2.println("\ncmon restarted successfully on server ('" + serverName + "')");
          } else if(operation.equals("checkPort")) {
            if(!cmdResultOnly)
              out2.println("Checking given " + checkPort + " .... \n");
             //since we will set operation as checkPort in its value will be used while sending command on CavMontioring Server 
             //setting here command as checkPort.
             try{
              String[] tempStr = checkPort.split(":");
              if(tempStr.length < 2)
              {
              out2.println("\nError: Invalid IP:Port given'" + checkPort + "'");  
              status = false;
              continue;
              }
             // This local port hides the field port only within this block.
             int port = Integer.parseInt(tempStr[1]);
             
             if(port <1 || port > 65535 )
             {
              out2.println("\nError: Invalid Port Range :'" + port+ "'");  
                status = false;
                continue;
             }   
             }catch(Exception ex)
             {
               //In try catch block if any exception arise then give proper message to user.
               out2.println("\nError: Invalid IP:Port:'" + checkPort + "'");  
               status = false;
               continue;
             }
              if (adminServer.checkPort(checkPort,out2) == false) {
                out2.println();
                status = false;
                continue;
              }
            } else if(operation.equals("dump_file")) {
              try {
                   //Validation for the dump_file is added if user mistakely gave '()' in dump_file option then it will give error message
                   //to user.
                   String[] dumpType;
                   // Only the number of parts is checked: "thread:1234:/tmp" gives three parts and
                   // passes, "thread" gives one and is rejected. The type and the pid are not
                   // validated here.
                   dumpType = dumpFile.split(":");
                   if(dumpType.length < 2)
                   {
                      out2.println("\nError: Invalid type:pid, Given -'" + dumpFile + "'");
                      status = false;
                      continue;
                   }
                  }catch(Exception ex)
                   {
                     //In try catch block if any exception arise then give proper message to user.
                     out2.println("\nError: Invalid dumpType:pid '" + dumpFile + "'");  
                     status = false;
                     continue;
                   }

                // In this branch a true result from winThreadOrHeapDump is taken as failure.
                if (adminServer.winThreadOrHeapDump(dumpFile,out2) == true) {
                   out2.println();
                   status = false;
                   continue;
                }
               
            } else if(operation.equalsIgnoreCase("run_monitor")) {
            try { //Its checks wether the user giving appropraite option
                //mistakely giving run_monitor option only  like run_monitor:-A 1 -s 12345 
                   String[] temp;
                   // Example: "mon:-A 1" splits into two parts and passes; a value without ':' is
                   // rejected.
                   temp = runMonitors.split(":");
                   if(temp.length < 2)
                   {
                    out2.println("\nError: Invalid Format - monitor: \"arguments\", Given - '" + runMonitors + "'");  
                    status = false;
                    continue;
                   }
              }catch(Exception ex)
              {
                out2.println("\nError: Invalid Format -monitor: \"arguments\", Given - '" + runMonitors + "'");  
                status = false;
                continue;
              }
              // A newline is appended to the monitor spec before it is sent, and here too a true
              // result is taken as failure.
              if (adminServer.winRunMonitors(runMonitors +"\n",out2) == true) {
                out2.println();
                status = false;
                continue;
              }
            }
            else if (runCmdDwnldFile != null)
            {
              try
              {
                if (adminServer.runCmdDownloadFile(runCmdDwnldFile,writeInFile,out2,true) == false) 
                {
                  out2.println();
                  status = false;
                  System.out.println("Command ["+runCmdDwnldFile+"] "+"not executed successfully.");
                }
                else
                {
                  // Success returns from execute at once, so any servers left in the list are not
                  // processed.
                  return status;
                }
              }
              catch(Exception ex) {
                status = false;
                System.out.println("Command ["+runCmdDwnldFile+"] "+"not executed successfully.");
              }
              finally
              {
                if(out2 != null)
                {
                 out2.close();
                 // Set to null, so the outer finally does not close the stream a second time after
                 // the continue.
                 out2 = null;
                }
              }
              continue;
            }
            else if (operation.equals("showJavaCore")) {
              if(!cmdResultOnly)
                out2.println("Showing heap dump .... \n");
              if (adminServer.showJavaHeap(out2) == false) {
                out2.println();
                status = false;
                continue;
              }
            } else if (operation.equals("monitors")) {
              if(!cmdResultOnly)
                out2.println("Showing all running monitors .. \n");
              if (adminServer.showRunningMonitors(out2) == false) {
                out2.println();
                status = false;
                continue;
              }
            } else if (operation.equals("remoteStart"))
              {
                if (adminServer.startRemoteCmon(out2) == false) {
                  out2.println();
                  status = false;
                  continue;
                } 
              } 
            else {
              // Reached for an operation value that no branch matches, for example "replace" given
              // without -G.
              out2.println("ERROR: (" + operation + ") currently not enabled.");
              status = false;
              continue;
            }
            
            // The stream is closed only when it is the file; when writing to the console,
            // System.out stays open.
            if(writeInFile != null && out2 != null)
            {
              out2.close();
              out2 = null;
            }  
          }
        catch(Exception ex)
        {
          System.out.println("Exception = " + ex);
          status = false;
          continue;
        }
        finally
        {
          if(writeInFile != null && out2 != null)
            out2.close();
        }
      } else {
        // With no action option set, this exits at the first server, so the remaining servers are
        // never reached.
        usage("Provide argument as given in usage.");
      }
     }

     // The outcome of the whole loop: false if any server failed.
     return status;
    }

    /**
     * Returns the lowercase hex MD5 of a fixed prefix joined to data, or "NA" if hashing throws.
     * getBytes uses the platform default charset.
     */
    private  String getMD5CheckSum(String data) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      //Below String is MD5CHAR
      String MD5CHAR = "<md5-salt-placeholder>";
      byte[] bytes = (MD5CHAR + data).getBytes();
      byte[] digest = md.digest(bytes);

      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < digest.length; i++) {
        // Masking with 0xff gives the unsigned byte value, and one-digit results are zero-padded:
        // byte 0x0a becomes "a" and then "0a", so the result is always 32 characters.
        String hex = Integer.toHexString(0xff & digest[i]);
        if (hex.length() == 1)
          buffer.append('0');
        buffer.append(hex);
      }
      return buffer.toString();
    } catch (Exception ex) {
      return "NA";
    }
 }

 /**
  * Rebuilds the expected key from the local clock at minute precision and accepts a match for this
  * minute or the one before. Exceptions are swallowed and give false.
  */
 private boolean compareHashKey()
 {
   try{
    // Accept a hashkey generated for the current or the previous minute.
    Calendar calCurent = Calendar.getInstance();
    DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
    // Example: a clock reading of 09:07 gives a string ending in "0907", which is then hashed.
    String checkHashKeyContent1 = df.format(calCurent.getTime());
    String checkHashKeyContent = getMD5CheckSum(checkHashKeyContent1);
    // The comparison is exact and case-sensitive, so the key must be the same lowercase hex.
    if(hashkey.equals(checkHashKeyContent))
    {
     return true;
    }
    else
    {
     // Calendar.add carries across hour and day boundaries, so 10:00 becomes 09:59 of the same
     // day.
     calCurent.add(Calendar.MINUTE, -1);
     checkHashKeyContent1 = df.format(calCurent.getTime());
     checkHashKeyContent = getMD5CheckSum(checkHashKeyContent1);
     if(hashkey.equals(checkHashKeyContent))
     {
      return true;
     }
     else
     {
      System.out.println("ERROR: Hash key not matched exiting the program.");
      return false;
     }
    }
   
   }catch(Exception ex){}
   return false;
 }

  /**
   * The exit code is -1 when execute returns false. On success, result is printed only when it is
   * non-empty, and the file message appears only with -w and without -g.
   */
  public static void main(String[] args) {
    AdminServerExecutor exec = new AdminServerExecutor();
    exec.parseOption(args);
    StringBuffer result = new StringBuffer("");
    if (exec.execute(result) == false) {
      System.out.println(result.toString());
      System.exit(-1);
    } else { 
      if (result.toString().equals("") == false)
        System.out.println(result.toString());
      if((exec.writeInFile != null) && !exec.cmdResultOnly)  
        System.out.println("File " + " ("+exec.writeInFile+") " + "COMMAND_FILE downloaded successfully.");  
    }
  }
}
