package com.alderia.remote;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.alderia.util.PGError;
import com.alderia.util.PGException;
import com.alderia.util.PGStringUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * ProcessLauncher provides launchLocal and launchRemote interfaces
 * to the launch server.
 * It also provides pollOutput and pollStatus interfaces
 * to the process it launched.
 * All launch commands are communicated to the main thread
 * (launch server thread) via the cmdQueue and statusQueue members
 */
public class PGProcessLauncher {
    private LinkedBlockingQueue<PGLaunchCommand> cmdQueue;
    private LinkedBlockingQueue<PGLaunchStatus> statusQueue;
    private LinkedBlockingQueue<ProcessStatus>  processStatusQ;
    private LinkedBlockingQueue<String>         processOutputQ;

    private Frame parentFrame;
    private int nrdr;
    private ArrayList<SavedReply> savedReplies;
    
    private final DebugTrace dbgTrace = new DebugTrace(false, "PGProcessLauncher --");

    /**
     * ProcessLauncher constructor. 
     * 
     * @param parent
     *          reference to the parent Frame.
     */
    public PGProcessLauncher(Frame parent) {
        cmdQueue = new LinkedBlockingQueue<PGLaunchCommand>();
        statusQueue = new LinkedBlockingQueue<PGLaunchStatus>();
        processStatusQ = new LinkedBlockingQueue<ProcessStatus>();
        processOutputQ = new LinkedBlockingQueue<String>();
        nrdr = 0;
        savedReplies = new ArrayList<SavedReply>();
        this.parentFrame = parent;
    }

    /**
     * Initialize the LaunchServer. Currently always returns 0.
     * 
     * @return 0
     */
    public int init() {
        // The launch server thread keeps taking commands until a SHUTDOWN command has been
        // processed.
        new Thread(new LaunchServer(), "LaunchServer").start();
        return 0;
    }

    /**
     * Find and return a previous Password or Answer (AKA reply) from
     * the collection of saved replies matching the hostname and username.
     * 
     * @param hostname
     *          hostname where the reply was obtained.
     * @return
     *          SavedReply
     */
    protected SavedReply findMatchingReply(String hostname, String username) {
        // Returns the first match. Replies are matched by exact host and user strings.
        for (int i = 0; i < savedReplies.size(); i++) {
            SavedReply savedReply = savedReplies.get(i);
            if (savedReply.matchesHostAndUser(hostname, username)) {
                return savedReply;
            }
        }
        return null;
    }

    /**
     * Delete a previous Password or Answer (AKA reply) from
     * the collection of saved replies matching the hostname and username.
     * 
     * @param hostname
     *          hostname where the reply was obtained.
     * @param username
     * 
     */
    protected void deleteMatchingReply(String hostname, String username) {
        int i;
        int remove = -1;
        // Only the last matching entry is removed. Any earlier duplicates stay in the list.
        for (i = 0; i < savedReplies.size(); i++) {
            SavedReply savedReply = savedReplies.get(i);
            if (savedReply.matchesHostAndUser(hostname, username)) {
                remove = i;
            }
        }
        if (remove >= 0) {
            savedReplies.remove(remove);
        }
    }

    /**
     * Start a program thru the LaunchServer on a local host.
     * 
     * @param exe
     *          path and filename of executable program.
     * @param args
     *          command-line arguments.
     * @param numPorts
     *          number of TCP ports for PGServer and PGDebugServer(s), or -1.
     * @param envMap
     *          environment variables for the new process.
     * @return
     *          PGLaunchStatus 
     */
    public PGLaunchStatus launchLocal(String exe, String args, int numPorts,
                                      HashMap<String,String> envMap) {
        PGLaunchCommand cmd;
        PGLaunchStatus launchStatus;

        // Create a LAUNCH request command and put into launch queue
        cmd = new PGLaunchCommand(PGLaunchCmdTag.LAUNCH, exe, args, numPorts, envMap);

        // An interrupt is swallowed and the put retried, so the caller cannot be interrupted out
        // of this. The status wait below behaves the same way.
        for (;;) {
            try {
                dbgTrace.print("launchLocal: put cmd");
                cmdQueue.put(cmd);
                break;
            } catch (InterruptedException e) {
                ;
            }
        }

        for (;;) {
            try {
                dbgTrace.print("launchLocal: take status");
                // The status taken is the first one still waiting on statusQueue. Commands from
                // several callers at once are answered in queue order, not by caller.
                launchStatus = statusQueue.take();
                dbgTrace.print("launchLocal: got status, port size "+ launchStatus.getPorts().size());
                return launchStatus;
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    /**
     * Start a program thru the LaunchServer on a remote host.
     * 
     * @param exe
     *          path and filename of executable program.
     * @param args
     *          command-line arguments.
     * @param numPorts
     *          number of TCP ports for PGServer and PGDebugServer(s), or -1.
     * @param hostname
     *          host name for remote launch.
     * @param username
     *          user name for remote launch.
     * @param sshPort
     *          port for SSH daemon.
     * @param envMap
     *          environment variables for the remote command.
     * @param prefs
     *          used in Java Preferences
     * @return
     *          PGLaunchStatus
     */
    public PGLaunchStatus launchRemote(String exe, String args, int numPorts,
                                       String hostname, String username, int sshPort, HashMap<String,String>envMap, 
                                       Preferences prefs) {
        PGLaunchCommand cmd;
        PGLaunchStatus launchStatus;

        //Create a LAUNCH request command and put the request into launch queue
        cmd = new PGLaunchCommand(PGLaunchCmdTag.LAUNCH, exe, args, numPorts, hostname, username,
                                 sshPort, envMap, prefs);

        for (;;) {
            try {
                cmdQueue.put(cmd);
                break;
            } catch (InterruptedException e) {
                ;
            }
        }

        for (;;) {
            try {
                launchStatus = statusQueue.take();
                return launchStatus;
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    /**
     * Retrieve all the available process output by polling.
     * 
     * @param timeoutMs
     *          Time to wait for input in milliseconds.
     * @return
     *          String of process output.
     */
    public String pollProcessOutput(int timeoutMs) {
        String tmp;
        StringBuilder allOut;
        dbgTrace.print("pollProcessOutput("+ timeoutMs + ")");

        for (;;) {
            try {
                // Waits up to timeoutMs only for the first chunk. Null means nothing arrived in
                // that time or the wait was interrupted.
                tmp = processOutputQ.poll(timeoutMs, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                return null;
            }
        }

        if (tmp == null) {
            return null;
        }

        allOut = new StringBuilder(tmp);

        // Chunks already queued are added without further waiting. Example: "ab" and "cd" are
        // returned as "abcd".
        for (;;) {
            tmp = processOutputQ.poll();
            if (tmp == null)
                break;
            allOut.append(tmp);
        }

        return new String(allOut);
    }

    /**
     * Add the process output received to internal queue of process output.
     * 
     * @param out
     *          String of process output
     */
    public void reportProcessOutput(String out) {
        for (;;) {
            try {
                dbgTrace.print("add \"" + out + "\" to processOutputQ");
                // processOutputQ has no capacity limit, so put does not block in practice. The
                // retry loop only covers interrupts.
                processOutputQ.put(out);
                return;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Retrieve a ProcessStatus forwarded via the processStatusQ member.
     * 
     * @param timeoutMs
     *          Time to wait for status in milliseconds.
     * @return
     *          ProcessStatus
     */
    public ProcessStatus pollProcessStatus(int timeoutMs) {
        try {
            // Null means no status within timeoutMs or an interrupted wait.
            return processStatusQ.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * An internal interface that allows forwarding a ProcessStatus via the
     * processStatusQ member.
     * 
     * @param status
     *          ProcessStatus
     */
    public void reportProcessStatus(ProcessStatus status) {
        for (;;) {
            try {
                processStatusQ.put(status);
                break;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sends a Shutdown command to the internal Command Queue for processing by the Launch Server.
     */
    public void shutdown() {
        PGLaunchCommand launchCmd = new PGLaunchCommand(PGLaunchCmdTag.SHUTDOWN);
        try {
            cmdQueue.put(launchCmd);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Example: launches a program on this machine, or on another host over SSH
     * when a host is given, relays its output and prints how it ended.
     * 
     * @param args
     *          exe args numPorts [host user sshPort]
     */
    public static void main(String[] args) {
        // Exactly 3 arguments mean a local launch and 6 mean a remote one. Any other count exits
        // with status 2.
        if (args.length != 3 && args.length != 6) {
            System.err.println("usage: PGProcessLauncher exe args numPorts [host user sshPort]");
            System.exit(2);
        }
        PGProcessLauncher launcher = new PGProcessLauncher(null);
        launcher.init();
        int numPorts = Integer.parseInt(args[2]);
        PGLaunchStatus status;
        if (args.length == 3) {
            // args[1] holds all program arguments in one string. No extra environment variables
            // are passed.
            status = launcher.launchLocal(args[0], args[1], numPorts, null);
        } else {
            status = launcher.launchRemote(args[0], args[1], numPorts, args[3], args[4],
                                           Integer.parseInt(args[5]), null,
                                           Preferences.userNodeForPackage(PGProcessLauncher.class));
        }
        System.out.println("Launch succeeded: " + status.getSucceeded() + ", cancelled: "
                           + status.getCancelled() + ", ports: " + status.getPorts());
        if (status.getPGError() != null) {
            System.out.println("Error: " + status.getPGError().getMessage());
        }
        if (status.getSucceeded()) {
            ProcessStatus ps = null;
            String out;
            // Output and status are polled in turn until a status arrives. The exit status can
            // come before the last output has been relayed.
            while (ps == null) {
                out = launcher.pollProcessOutput(100);
                if (out != null) {
                    System.out.print(out);
                }
                ps = launcher.pollProcessStatus(10);
            }
            // Output may still be on its way after the end
            while ((out = launcher.pollProcessOutput(300)) != null) {
                System.out.print(out);
            }
            System.out.println(ps);
        }
        // This lets the launch server thread end.
        launcher.shutdown();
    }

    /**
     * Authentication status enumeration. OK, FAILED, UNSUPPORTED, CANCEL
     */
    private enum AuthStatus {
        /**
         * UNSUPP tells the caller to stop offering that method. FAILED lets it try the same method
         * again.
         */
        OK, FAILED, UNSUPP, CANCEL 
    }

    /**
     * Create a LaunchServer to create and manage ProcessWorkers
     * based on PGLaunchCommands from the ProcessLauncherQueue.
     * Runs in a separate thread that it starts when the
     * ProcessLauncher is initialized.
     */
    class LaunchServer implements Runnable {
        private ArrayList<Process> procs;
        private ArrayList<Thread> threads;
        private String lastError;
        private KnownHosts knownHostDB;
        private final String knownHostPath;
        private final String idDSAPath;
        private final String idRSAPath;

        /**
         * LaunchServer constructor, to initialize all process and thread references. 
         */
        LaunchServer() {
            procs = new ArrayList<Process>();
            threads = new ArrayList<Thread>();
            this.lastError = null;
            this.knownHostDB= null;
            String home = System.getProperty("user.home");
            this.knownHostPath = home + "/.ssh/known_hosts";
            this.idDSAPath = home + "/.ssh/id_dsa";
            this.idRSAPath = home + "/.ssh/id_rsa";
        }
        
        /**
         * Start the process waiter
         * @param process
         *          local Process
         * @param exe
         *          executable program name
         */
        private void startProcessWaiter(Process process, String exe) {
            Thread thread = new Thread(new ProcessWaiter(process, exe), "Local ProcessWaiter: " + exe);
            thread.start();
            threads.add(thread);
        }
        
        /**
         * Start the process waiter for debug session
         * @param session
         *          ch.ethz.ssh2.Session
         * @param exe
         *          executable program name
         */
        private void startProcessWaiter(Session session, String exe) {
            Thread thread = new Thread(new ProcessWaiter(session, exe), "Remote ProcessWaiter: " + exe);
            thread.start();
            threads.add(thread);
        }
        
        /**
         * Start the process readers for local process session
         * @param process
         *          local Process
         * @param numPorts
         *          number of ports of the process
         */
        private ProcessReader startProcessReaders(Process process, int numPorts) {
            Thread thread;
            ProcessReader stderrReader;
            ProcessStdoutReader stdoutReader;
            
            // Start debugger stderr reader
            stderrReader = new ProcessReader(process, IoStream.STDERR, numPorts);
            // nrdr only numbers the thread names. It is shared by local and remote launches and
            // only grows.
            thread = new Thread(stderrReader, "ProcessStderrReader" + nrdr);
            nrdr++;
            thread.start();
            threads.add(thread);
            // Start debugger stdout reader
            stdoutReader = new ProcessStdoutReader(process, numPorts);
            thread = new Thread(stdoutReader, "ProcessStdoutReader" + nrdr);
            nrdr++;
            thread.start();
            threads.add(thread);
            
            // Only the stdout reader posts the READY status that the launch waits for. The stderr
            // reader just relays output.
            return stdoutReader;
        }
        
        /**
         * Start the process readers for remote process session
         * @param session
         *          ch.ethz.ssh2.Session
         * @param numPorts
         *          number of ports of the process
         */
        private ProcessReader startProcessReaders(Session session, int numPorts) {
            Thread thread;
            ProcessReader stderrReader;
            ProcessStdoutReader stdoutReader;
            
            // Start debugger stderr reader
            stderrReader = new ProcessReader(session, IoStream.STDERR, numPorts);
            thread = new Thread(stderrReader, "ProcessStderrReader" + nrdr);
            nrdr++;
            thread.start();
            threads.add(thread);
            // Start debugger stdout reader
            stdoutReader = new ProcessStdoutReader(session, numPorts);
            thread = new Thread(stdoutReader, "ProcessStdoutReader" + nrdr);
            nrdr++;
            thread.start();
            threads.add(thread);
            
            return stdoutReader;
        }
        
        /**
         * Start local launch.
         * Obtain environment variables from system. Then overlay & overwrite any variables passed in.
         * Spawn a new process via Runtime, then start a ProcessWaiter thread & a ProcessStdOutReader
         * on the new process.
         * 
         * @param cmd
         *          PGLaunchCommand
         * @return
         */
        private PGLaunchStatus execLocalLaunch(PGLaunchCommand cmd) {
            String[] argStrArr = null;
            String fullStr;
            Runtime rt;
            Process p;
            PGLaunchStatus launchStatus;
            ProcessReader psor;

            fullStr = cmd.getExe() + " " + cmd.getArgs();
            rt = Runtime.getRuntime();
            p = null;

            int index = 0;
            Map<String, String> envMap;
            Set<String> keys;
            String[] envp = null;
            HashMap<String, String> customEnv = cmd.getEnvMap();
            // With no custom map, envp stays null and Runtime.exec lets the child inherit this
            // JVM's environment unchanged.
            if (customEnv != null) {
                // Obtain the environment variables inherited from the parent proccess.
                envMap = System.getenv();
                // Allocate a string array that is big enough to accommodate them all.
                envp = new String[envMap.size() + customEnv.size()];
                // Copy the inherited variables that are not overridden.
                keys = envMap.keySet();
                for (String key: keys) {
                    if (!customEnv.containsKey(key)) {
                        envp[index] = key+"="+envMap.get(key);
                        index++;
                    }
                }
                // Add the environment variables that are passed in from this 
                // class, replacing the default ones.
                keys = customEnv.keySet();
                for (String key: keys) {
                    envp[index] = key + "=" + customEnv.get(key);
                    index++;
                }
                // Slots left over because custom keys replaced inherited ones are set to ""
                // instead of staying null.
                for (int i = index; i < envp.length;i++){//unused array entries
                    envp[i]="";
                }
            } 
            //Call exec that creates the local process
            try {
                // The executable and the argument string are joined and split again into separate
                // arguments, so args holds all arguments in one string.
                argStrArr = PGStringUtil.argStr2StringArray(fullStr);
                dbgTrace.print("execLocalLaunch: exec cmd: " + fullStr);
                p = rt.exec(argStrArr, envp);
                dbgTrace.print("execLocalLaunch: after exec");
                procs.add(p);
            } catch (Exception e) {
                dbgTrace.print("execLocalLaunch: failure: " + e.getMessage());
                PGError error = new PGError(false, "unknown", null);
                error.init(PGError.GENERIC, PGError.ERROR, "Error in local launch", e);
                launchStatus = new PGLaunchStatus(cmd.getTag(), false, false, null, error);
                return launchStatus;
            }

            // Start ProcessWaiter and ProcessReader on local process or client launch
            dbgTrace.print("execLocalLaunch: startProcessWaiter");
            startProcessWaiter(p, cmd.getExe());
            dbgTrace.print("execLocalLaunch: after startProcessWaiter");
            dbgTrace.print("execLocalLaunch: startProcessReader");
            psor = startProcessReaders(p, cmd.getNumPorts());
            dbgTrace.print("execLocalLaunch: after startProcessReader");
            // Use the waiter object to make sure that ports have been specified
            // Essentially it blocks on status that is pushed by the reader.
            launchStatus = null;
            try {
                dbgTrace.print("execLocalLaunch: getReaderStatus");
                // This blocks until the stdout reader posts its first status. With ports
                // requested, that means until the READY line, end of stream or a read error.
                launchStatus = psor.getReaderStatus();
                dbgTrace.print("execLocalLaunch: after getReaderStatus");
            } catch (Exception e) {
                // Any exception while waiting here ends the whole JVM with status 1.
                e.printStackTrace();
                System.exit(1);
            }
            dbgTrace.print("execLocalLaunch: return");
            return launchStatus;
        }

        /**
         * Keyboard interactive Authentication. Callback for keyboard-interactive authentication
         * 
         * @param conn
         *          ch.ethz.ssh2.Connection
         * @param hname
         *          host name
         * @param uname
         *          user name
         * @return AuthStatus
         */
        private AuthStatus authKeyboardInteractive(Connection conn, String hname, String uname,
                                                   Preferences prefs) {
            boolean result;
            InteractiveLogic il;

            il = new InteractiveLogic(lastError, hname, uname, prefs);
            dbgTrace.print("keyboard-interactive authenticate");
            try {
                result = conn.authenticateWithKeyboardInteractive(uname, il);
                dbgTrace.print("keyboard-interactive after authenticate");
                // lastError is cleared only on success. Otherwise it stays and is shown at the top
                // of the next dialog.
                if (result) {
                    dbgTrace.print("keyboard-interactive authentication OK");
                    lastError = null;
                    return AuthStatus.OK;
                }
            } catch (IOException e) {
            }
            dbgTrace.print("keyboard-interactive authentication failure: " + lastError);
            dbgTrace.print("keyboard-interactive partial success: " 
                           + (conn.isAuthenticationPartialSuccess()?"true":"false"));
            // Cancel is checked before the prompt count, so a dialog cancelled after prompts were
            // shown still stops the whole launch.
            if (il.isCancel()) {
                dbgTrace.print("keyboard-interactive CANCEL");
                return AuthStatus.CANCEL;
            }
            // No prompts at all means the server turned keyboard-interactive down this time.
            // UNSUPP makes the caller stop offering it and fall through to password.
            if (il.getPromptCount() == 0) {
                // Server did not send any prompts,
                // meaning the server prefers something else
                // this time. 
                lastError = "Keyboard-interactive not supported by SSH server.";
                dbgTrace.print("keyboard-interactive UNSUPPORTED");
                return AuthStatus.UNSUPP;
            }

            // A rejected answer is forgotten so that the next round asks the user again instead of
            // resending it.
            deleteMatchingReply(hname, uname);

            lastError = "Keyboard-interactive auth failed.";
            dbgTrace.print("keyboard-interactive FAILED");
            return AuthStatus.FAILED;
        }

        /**
         * Key Authentication. This covers authentication using PublicKey a.k.a. private key.
         * 
         * @param conn
         *          ch.ethz.ssh2.Connection
         * @param hname
         *          host name
         * @param uname
         *          user name
         * @param keyPath
         *          private key path
         * @param keyType
         * @return
         *          AuthStatus 
         */
        private AuthStatus authPublicKey(Connection conn, String hname, String uname, String keyPath,
                                         String keyType, Preferences prefs) {
            File keyFile;

            keyFile = new File(keyPath);
            // No key file means this key type cannot be used, so UNSUPP tells the caller to move
            // on.
            if (!keyFile.exists()) {
                return AuthStatus.UNSUPP;
            }

            // Try to find a saved password or previous reply.
            SavedReply savedReply = findMatchingReply(hname, uname);
            // A saved passphrase is tried silently first. Only when none is saved for this host
            // and user is the dialog shown.
            if (savedReply == null) {

                savedReply = new SavedReply(hname, uname);

                // Format some information and put up a dialog to ask the user for his password.
                String[] content = new String[2];
                content[0] = lastError;
                content[1] = "Enter " + keyType + " private key password:";
                EnterSomethingWrapper esw;
                esw = new EnterSomethingWrapper(parentFrame, 
                                                keyType + " Authentication", content, true, hname, uname,
                                                prefs);
                try {
                    // invokeAndWait runs the modal dialog on the event dispatch thread and blocks
                    // this thread until it closes. It must therefore not be called from the event
                    // dispatch thread.
                    SwingUtilities.invokeAndWait(esw);
                } catch (Exception e) {
                    return AuthStatus.FAILED;
                }

                // If the user cancelled or doesn't want to answer, return.
                String answer = esw.getAnswer();
                // A null answer comes from Cancel or from closing the window. CANCEL ends the
                // launch, and lastError is cleared so it is not shown later.
                if (answer == null) {
                    lastError = null;
                    return AuthStatus.CANCEL;
                }

                // Create or retrieve a SavedReply for storing the password.
                savedReply.addReply(answer.toCharArray());

                // Try to authenticate.
                try {
                    if (conn.authenticateWithPublicKey(uname, keyFile, answer)) {
                        // The passphrase is kept only if it was accepted and the save box was
                        // ticked.
                        if (esw.saveAnswer()) {
                            savedReplies.add(savedReply);
                        }
                        lastError = null;
                        return AuthStatus.OK;
                    }
                } catch (IOException e) {
                }
            } else {
                try {
                    if (conn.authenticateWithPublicKey(uname, keyFile, new String(savedReply.getReply(0)))) {
                        lastError = null;
                        return AuthStatus.OK;
                    } else {
                        // A saved passphrase that the server rejects is dropped, so the next
                        // attempt prompts the user.
                        savedReplies.remove(savedReply);
                    }
                } catch (IOException e) {
                }
            }

            lastError = keyType + " authentication failed.";
            return AuthStatus.FAILED;
        }

        /**
         * Password Authentication. Conventional password authentication.
         * 
         * @param conn
         * @param hname
         * @param uname
         * @return
         */
        AuthStatus authPassword(Connection conn, String hname, String uname, Preferences prefs) {
            // Try to find a saved password or previous reply.
            SavedReply savedReply = findMatchingReply(hname, uname);
            if (savedReply == null) {

                savedReply = new SavedReply(hname, uname);

                // Format some information and put up a dialog to ask the user for his password.
                String[] content = new String[2];
                content[0] = lastError;
                content[1] = "Enter password for " +uname;

                EnterSomethingWrapper esw;
                esw = new EnterSomethingWrapper(parentFrame,
                                                "Password Authentication", content, true, hname, uname,
                                                prefs);
                try {
                    SwingUtilities.invokeAndWait(esw);
                } catch (Exception e) {
                    return AuthStatus.FAILED;
                }

                // If the user cancelled or doesn't want to answer, return.
                String answer = esw.getAnswer();
                if (answer == null) {
                    lastError = null;
                    return AuthStatus.CANCEL;
                }

                // Create or retrieve a SavedReply for storing the password.
                savedReply.addReply(answer.toCharArray());

                // Try to authenticate.
                try {
                    // The password is read back from the SavedReply, which holds it as char[].
                    if (conn.authenticateWithPassword(uname, new String(savedReply.getReply(0)))) {
                        if (esw.saveAnswer()) {
                            savedReplies.add(savedReply);
                        }
                        lastError = null;
                        return AuthStatus.OK;
                    }
                } catch (IOException e) {
                }
            } else {
                try {
                    if (conn.authenticateWithPassword(uname, new String(savedReply.getReply(0)))) {
                        lastError = null;
                        return AuthStatus.OK;
                    } else {
                        savedReplies.remove(savedReply);
                    }
                } catch (IOException e) {
                }
            }

            lastError = "Password authentication failed.";
            return AuthStatus.FAILED;
        }

        /**
         * Attempts to setup Local Port Forwarding for ports used for PGServer and PGDebugServer
         * Try up to [PORT_RANGE] times to find a 
         * good pair (port, port + 1). 
         * 
         * @param conn
         *          ch.ethz.ssh2.Connection
         * @param cmd
         *          PGLaunchCommand
         * @param entries
         *          new ArrayList<Integer>
         * @return
         *          String
         * @throws PGException
         */
        private String forwardPorts(Connection conn, PGLaunchCommand cmd, ArrayList<Integer> entries)
                throws PGException {
            int i, port0 = 0, port1 = 0;
            String guiPort = "";
            LocalPortForwarder fwd1;
            PortGenerator pg = new PortGenerator();
            PGError err;
            fwd1 = null;
            // At most PORT_RANGE tries (15527) are made, each with a random base port. Random
            // picks can repeat, so not every base port is necessarily tried.
            for (i = 0; i < pg.portRangeCount(); i++) {
                port0 = pg.portGen();
                if (cmd.getNumPorts() > 0) {
                    // The remote program is told to listen on port0. Each forwarder maps a local
                    // port to the same port number on the remote localhost.
                    guiPort = "-gui_port=" + port0;
                }
                port1 = port0 + 1;
                try {
                    fwd1 = conn.createLocalPortForwarder(port0, "localhost", port0);
                    conn.createLocalPortForwarder(port1, "localhost", port1);
                    break;
                } catch (IOException e) {
                }
                // If only the second forward failed, the first is closed again so the next try
                // starts with neither port held.
                try {
                    if (fwd1 != null)
                        fwd1.close();
                } catch (IOException e) {
                }
                fwd1 = null;
            }
            // Reaching the limit without a break means no pair could be forwarded.
            if (i == pg.portRangeCount()) {
                err = new PGError(false, "unknown", null);
                err.init(PGError.GENERIC, PGError.ERROR, "No available TCP ports in range " + 
                         pg.LOW_PORT + " - " + pg.HI_PORT, null);
                throw new PGException(err);
            }
            entries.add(port0);
            entries.add(port1);
            return guiPort;
        }

        /**
         * Get the TCP port numbers, one for the client and one for the debugger.
         * Debugger ports come dynamically from the stdout reader that reads
         * output from the debugger.
         * 
         * @param sess
         *          ch.ethz.ssh2.Session
         * @param cmd
         *          PGLaunchCommand
         * @param port0
         * @param port1
         * @return
         *          PGLaunchStatus
         */
        private PGLaunchStatus handleProcessIO(Session sess, PGLaunchCommand cmd,
                                               int port0, int port1) {
            ArrayList<Integer> entries;
            PGError err;
            PGLaunchStatus launchStatus;
            ProcessReader psor;
            dbgTrace.print("call startProcessReader");
            // The two forwarded ports are not reported by the debugger
            int readerPorts = cmd.getNumPorts();
            if (readerPorts >= 2) {
                readerPorts -= 2;
            }
            psor = startProcessReaders(sess, readerPorts);

            // The reader is started even when no ports are expected, so its output is still
            // relayed. Its status is only waited for when ports were requested.
            if (cmd.getNumPorts() > 0) {
                //Use the waiter object to make sure that ports have been specified
                //Essentially it blocks on status that is pushed by the reader.
                launchStatus = null;
                try {
                    dbgTrace.print("call getReaderStatus");
                    launchStatus = psor.getReaderStatus();
                } catch (Exception e) {
                    err = new PGError(false, "unknown", null);
                    err.init(PGError.INTERNAL, PGError.ERROR, "Error synchronizing with debug engine", e);
                    launchStatus = new PGLaunchStatus(cmd.getTag(), false, false, null, err);
                    return launchStatus;
                }
                dbgTrace.print("after getReaderStatus");
                if (!launchStatus.getSucceeded()) {
                    return launchStatus;
                }
                // The two forwarded ports always come first in the result, in the order (port0,
                // port1).
                entries = new ArrayList<Integer>();
                entries.add(port0);
                entries.add(port1);

                ArrayList<Integer> hostEntries = launchStatus.getPorts();
                // With three ports the third one must come from the READY line as exactly one
                // value. For 1 or 2 ports, the values the reader parsed are dropped and only the
                // forwarded pair is returned.
                if (cmd.getNumPorts() == 3) {
                    if (hostEntries.size() != 1) {
                        err = new PGError(false, "unknown", null);
                        String dbgName = "MPI debug server(s)";
                        err.init(PGError.INTERNAL, PGError.ERROR, "Error retrieving TCP port for " + dbgName, null);
                        launchStatus = new PGLaunchStatus(cmd.getTag(), false, false, null, err);
                        return launchStatus;
                    }
                    entries.add(hostEntries.get(0));
                }

                launchStatus = new PGLaunchStatus(cmd.getTag(), true, false, entries, null);
            } else {
                //No debugger, so no ports to report.
                entries = new ArrayList<Integer>();
                launchStatus = new PGLaunchStatus(cmd.getTag(), true, false, entries, null);
            }
            return launchStatus;
        }
        
        /**
         * Initialize KnownHostDB
         * @param path
         *          file path
         * @return
         *          ch.ethz.ssh2.KnownHosts
         */
        KnownHosts initKnownHostDB(String path) {
            File f;

            KnownHosts db = new KnownHosts();
            f = new File(path);
            // A missing or unreadable known_hosts file gives an empty database, so every host is
            // then treated as new and the user is asked.
            if (f.exists()) {
				try {
					db.addHostkeys(f);
				} catch (IOException e) {}
			}
            return db;
        }

        /**
         * Start remote launch. 
         * Authenticates on remote host and create the SSH Session.
         * Provides optional forwarding for remote Ports, creates a command string, and executes the command.
         * 
         * @param cmd
         *          PGLaunchCommand
         * @return
         */
        private PGLaunchStatus execRemoteLaunch(PGLaunchCommand cmd) {
            StringBuilder cmdString;
            Connection conn;
            AdvancedVerifier verifier;
            String uname;
            Session sess = null;
            int rbPort = 0;
            int edbPort = 0;
            String guiPort = null;
            
            uname = cmd.getUsername();

            conn = null;
            verifier = null;
            HashMap<String,String> envMap;
                     
            dbgTrace.print("in execRemoteLaunch");
                     
            verifier = new AdvancedVerifier();
                 
            try {
                conn = new Connection(cmd.getHostname(), cmd.getSshPort());
                // The known-hosts database is read once and then kept for the lifetime of this
                // LaunchServer. Keys accepted later are added to this copy in memory as well as to
                // the file.
                if (knownHostDB == null) {
                    knownHostDB = initKnownHostDB(knownHostPath);
                }

                // Prefer the host key algorithms already known for this host.
                String[] order = knownHostDB.getPreferredServerHostkeyAlgorithmOrder(cmd.getHostname());
                // Offering first the key types already stored for this host keeps a known host
                // from being shown as new just because the server picked another key type.
                if (order != null) {
                    conn.setServerHostKeyAlgorithms(order);
                }
                conn.connect(verifier);
                boolean useAuthDSA = true;
                boolean useAuthRSA = true;
                boolean useAuthKeyboard = true;
                
                // Order of attempts: DSA key, then RSA key, then keyboard-interactive, then
                // password. The loop ends only on OK, on CANCEL, or when the server offers none of
                // the remaining methods. A FAILED result repeats the same method, and the next
                // round prompts again because the rejected saved reply was dropped.
                for (;;) {
                    if ((useAuthRSA || useAuthDSA) && (conn.isAuthMethodAvailable(uname, "publickey"))) {
                        AuthStatus as;
                        // RSA is reached only after DSA returned UNSUPP, which happens when the
                        // id_dsa file does not exist. An existing DSA key keeps being retried
                        // until it succeeds or the user cancels.
                        if (useAuthDSA) {
                            dbgTrace.print("publickey DSA");
                            as = authPublicKey(conn, cmd.getHostname(), uname, idDSAPath, "DSA", cmd.getPrefs());
                            if (as == AuthStatus.OK) {
                                break;
                            } else if (as == AuthStatus.FAILED) {
                            } else if (as == AuthStatus.UNSUPP) {
                                useAuthDSA = false;
                            } else if (as == AuthStatus.CANCEL) {
                            	return PGLaunchStatus.getCancelStatus(cmd.getTag());
                            }
                        } else if (useAuthRSA) {
                            dbgTrace.print("publickey RSA");
                            as = authPublicKey(conn, cmd.getHostname(), uname, idRSAPath, "RSA", cmd.getPrefs());
                            if (as == AuthStatus.OK) {
                                break;
                            } else if (as == AuthStatus.FAILED) {
                            } else if (as == AuthStatus.UNSUPP) {
                                useAuthRSA = false;
                            } else if (as == AuthStatus.CANCEL) {
                            	return PGLaunchStatus.getCancelStatus(cmd.getTag());
                            }
                        }
                    } else if (useAuthKeyboard && (conn.isAuthMethodAvailable(uname, "keyboard-interactive"))) {
                        dbgTrace.print("keyboard-interactive");
                        AuthStatus as = authKeyboardInteractive(conn, cmd.getHostname(), uname, cmd.getPrefs());
                        if (as == AuthStatus.OK) {
                            break;
                        } else if (as == AuthStatus.FAILED) {
                        } else if (as == AuthStatus.UNSUPP) {
                            useAuthKeyboard = false;
                        } else if (as == AuthStatus.CANCEL) {
                            dbgTrace.print("CANCEL");
                            return PGLaunchStatus.getCancelStatus(cmd.getTag());
                        }
                    } else if (conn.isAuthMethodAvailable(uname, "password")) {
                        dbgTrace.print("password");
                        AuthStatus as = authPassword(conn, cmd.getHostname(), uname, cmd.getPrefs());
                        if (as == AuthStatus.OK) {
                            break;
                        } else if (as == AuthStatus.FAILED) {
                        } else if (as == AuthStatus.CANCEL) {
                        	return PGLaunchStatus.getCancelStatus(cmd.getTag());
                        }
                    } else {
                        throw new IOException("No supported authentication methods available.");
                    }
                }

                ArrayList<Integer> ports = new ArrayList<Integer>();
                guiPort = forwardPorts(conn, cmd, ports);
                // forwardPorts always adds exactly two ports when it returns normally, so both
                // indices are present.
                rbPort = ports.get(0);
                edbPort = ports.get(1);

                // Create cmdString for remote command
                Set<String> keys;
                
                envMap = cmd.getEnvMap();
                cmdString = new StringBuilder();
                // The whole command runs under one bash so that the exports apply to the program
                // that follows them.
                cmdString.append("bash -c '");
                if (envMap != null) {
                    keys = envMap.keySet();
                    for (String key : keys) {
                        cmdString.append("export "+key+"="+envMap.get(key)+"; ");
                    }
                }
                // Worked example: envMap {A=1}, exe "dbg", guiPort "-gui_port=50010" and args "x"
                // give bash -c 'export A=1; dbg -gui_port=50010 x'. Keys, values, exe and args go
                // in as they stand inside the single quotes, so none of them may contain a single
                // quote.
                cmdString.append(cmd.getExe() + " " + guiPort + " " + cmd.getArgs() + "'");
                
                sess = conn.openSession();
                dbgTrace.print("execRemote: [" + cmdString.toString() + "]");
                
                sess.execCommand(cmdString.toString());
                // The waiter is started before the readers that handleProcessIO adds, so the exit
                // is watched even if the READY wait fails.
                startProcessWaiter(sess, cmd.getExe());
            } catch (IOException e) {
                PGLaunchStatus launchStatus;
                // When the verifier rejects the host key, connect fails with an IOException.
                // userDeclined separates that case from a real error, and it is reported as
                // cancelled with no PGError.
                if (verifier.userDeclined()) {
                    launchStatus = new PGLaunchStatus(cmd.getTag(), false, true, null, null);
                } else {
                    PGError err = new PGError(false, "unknown", null);
                    err.init(PGError.GENERIC, PGError.ERROR, "Error in remote launch", e);
                    launchStatus = new PGLaunchStatus(cmd.getTag(), false, false, null, err);
                }
                return launchStatus;
            } catch (PGException e) {
                PGLaunchStatus launchStatus; 
                launchStatus = new PGLaunchStatus(cmd.getTag(), false, false, null, e.getPGError());
                return launchStatus;
            }
            // Reached only after authentication, port forwarding and the remote command have all
            // succeeded.
            return handleProcessIO(sess, cmd, rbPort, edbPort);
        }
        
        /**
         * Start Kill Process  
         * @param launchCmd
         *          PGLaunchCommand
         * @return 
         *          PGLaunchStatus
         */
        private PGLaunchStatus execKill(PGLaunchCommand launchCmd) {
            // Acknowledges the command with a success status that carries no ports.
            PGLaunchStatus launchStatus = new PGLaunchStatus(launchCmd.getTag(), true, false, null, null);
            return launchStatus;
        }
        /**
         * Start Shutdown.  
         * @param launchCmd
         *          PGLaunchCommand
         * @return 
         *          PGLaunchStatus
         */
        private PGLaunchStatus execShutdown(PGLaunchCommand launchCmd) {
            PGLaunchStatus launchStatus = new PGLaunchStatus(launchCmd.getTag(), true, false, null, null);
            return launchStatus;
        }

        /**
         * Runnable interface for this worker.
         * Loops forever taking requests from the cmdQueue.
         * For cmd tags called launch. Kill, or shutdown, start execMethods & report status.
         * 
         */
        public void run() {
            PGLaunchCommand cmd = null;
            PGLaunchStatus launchStatus;
            while (true) {
                try {
                    // An interrupt while waiting for a command is ignored and the wait starts
                    // again.
                    cmd = cmdQueue.take();
                } catch (InterruptedException e) {
                    continue;
                }
                // Every command taken produces exactly one status on statusQueue, in the order the
                // commands arrived. Callers match a status to their command only by that order.
                switch (cmd.getTag()) {
                case LAUNCH:
                    if (cmd.getIsRemote())
                        launchStatus = execRemoteLaunch(cmd);
                    else
                        launchStatus = execLocalLaunch(cmd);
                    break;
                case KILL:
                    launchStatus = execKill(cmd);
                    break;
                case SHUTDOWN:
                    launchStatus = execShutdown(cmd);
                    break;
                // Tags other than LAUNCH, KILL and SHUTDOWN still get a status, so a caller
                // waiting on statusQueue is not left blocked.
                default:
                    PGError err = new PGError(false, "unknown", null);
                    err.init(PGError.INTERNAL, PGError.ERROR, "Unknown command \"" + cmd.getTag() + "\" received in launchServer", null);
                    launchStatus = new PGLaunchStatus(cmd.getTag(), false, false, null, err);
                    break;
                }
                while (true) {
                    try {
                        statusQueue.put(launchStatus);
                        break;
                    } catch (InterruptedException e) {
                    }
                }
                // The SHUTDOWN status is put before the thread returns. Commands queued after it
                // are never taken.
                if (cmd.getTag() == PGLaunchCmdTag.SHUTDOWN) {
                    return;
                }
            }
        }

        /**
         * Verifies server host keys.
         * This class checks keys against the local known_hosts file and also queries the user if necessary. 
         *  
         */
        class AdvancedVerifier implements ServerHostKeyVerifier {
            private boolean userDeclined = false;

            // Default Constructor
            public AdvancedVerifier () { }
            
            // Calling Class queries if user declined
            public boolean userDeclined() {
                return userDeclined;
            }
                                    
            // Get the user to verify the ServerHostKey 
            public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
                                               byte[] serverHostKey) throws Exception, PGException 
            {
               	String msg;

                // Only a key that matches the database is accepted without asking. New and changed
                // keys both go to the user, with different wording.
                switch (knownHostDB.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey)) {
                case KnownHosts.HOSTKEY_IS_OK:
                    return true;
                case KnownHosts.HOSTKEY_IS_NEW:
                    msg = "Do you want to accept the hostkey (type " + serverHostKeyAlgorithm + ") from "
                    + hostname + " ?\n";
                    break;
                case KnownHosts.HOSTKEY_HAS_CHANGED:
                    msg = "WARNING! Hostkey for " + hostname + " has changed!\nAccept anyway?\n";
                    break;
                default:
                    throw new IllegalStateException();
                }
                String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
                String bubblebabble = KnownHosts.createBubblebabbleFingerprint(serverHostKeyAlgorithm, serverHostKey);
               	msg += "Hex Fingerprint: " + fingerprint + "\nBubblebabble Fingerprint: " + bubblebabble;
            	ConfirmDialogWrapper cdw = new ConfirmDialogWrapper(parentFrame, msg);
               	try {
               		SwingUtilities.invokeAndWait(cdw);
                } catch (Exception e) { 
                	PGError err = new PGError(false, "unknown", null);
    	            err.init(PGError.INTERNAL, PGError.ERROR, "Error from SSH Host Key Confirmation Dialog", e);
    	            throw new PGException(err);
            	}
                // Closing the dialog without choosing gives a result other than YES_OPTION, so it
                // counts as a decline.
                if (cdw.getChoice() == JOptionPane.YES_OPTION) {
                    // The host name is stored hashed, both in memory and in known_hosts. If
                    // writing the file fails, the key is still accepted, but only for as long as
                    // this process runs.
                    String ip = KnownHosts.createHashedHostname(hostname);
                    knownHostDB.addHostkey(new String[] { ip }, serverHostKeyAlgorithm, serverHostKey);
                    try {
						KnownHosts.addHostkeyToFile(new File(knownHostPath), new String[] { ip },
								serverHostKeyAlgorithm, serverHostKey);
					} catch (IOException e) {}
                    return true;
                } else 
                	userDeclined = true;
                	return false;
            }
        }
        
        /**
         * Handle user interactive password or challenge and response input. 
         * This class answers keyboard-interactive authentication prompts.
         * Multiple prompts should be supported since some sshd servers ask for
         * username and password at the same time. 
         *  
         */
        class InteractiveLogic implements InteractiveCallback {
            private int promptCount = 0;
            private String lastError;
            private SavedReply newReply;
            private SavedReply oldReply;
            private String hostname;
            private String username;
            private Preferences prefs;
            private boolean isCancel = false;

            public InteractiveLogic(String le, String hn, String un, Preferences prefs) {
                lastError = le;
                hostname = hn;
                username = un;
                this.prefs = prefs;
                // The saved reply is looked up once, when this callback is created. All prompts in
                // this round are then answered either from it or from the user.
                oldReply = findMatchingReply(hn, un);
                if (oldReply == null) {
                    newReply = new SavedReply(hn, un);
                    dbgTrace.print("Creating new SavedReply: " + hn + ", " + un);
                }
                else {
                	newReply = null;
                	dbgTrace.print("Using old SavedReply: " + hn + ", " + un);
                }
            }
            
            /**
             * Replies to the Challenge
             * @param name
             *          challenge name
             * @param instruction
             *          text describing the challenge
             * @param numPrompts
             *          number of prompts
             * @param prompt
             *          text of each prompt
             * @param echo
             *          indicates whether the response may be echoed; otherwise it is masked when entered
             * @return
             *          list of responses to the original request
             */
            public String[] replyToChallenge(String name, String instruction, int numPrompts,
                                             String[] prompt, boolean[] echo) throws IOException, PGException {
                PGError err;
                String[] reply = new String[numPrompts];

                /* Often, servers just send empty strings for "name" and "instruction" */
                if (numPrompts == 0) {
                    return reply;
                }
                
                boolean saveOpt = false;
                for (int i = 0; i < numPrompts; i++) {
                	// Saved answers are matched to prompts by position: prompt i gets reply i.
                	if (oldReply != null) {
                       	reply[i] = new String(oldReply.getReply(i));
                        promptCount++;
                	} else {
                		// Format some information and put up a dialog to ask the user a question.
                		String[] content = new String[4];
                		content[0] = lastError;
                		content[1] = name;
                		content[2] = instruction;
                		content[3] = prompt[i];
                		// The previous error is shown only with the first prompt of a round.
                		if (lastError != null) {
                			lastError = null;
                		}
                		EnterSomethingWrapper esw;
                		esw = new EnterSomethingWrapper(parentFrame, "Keyboard Interactive Authentication",
                				content, !echo[i], hostname, username, prefs);
                		promptCount++;
                		// The save choice made on the first prompt applies to the whole round.
                		// Later dialogs show it ticked or not, but the box cannot be changed
                		// there.
                		if (i > 0) {
                			esw.selectSaveOpt(saveOpt);
                			esw.enableSaveOpt(false);
                		}
                		try {
                			SwingUtilities.invokeAndWait(esw);
                		} catch (Exception e) {
                			err = new PGError(false, "unknown", null);
                			err.init(PGError.INTERNAL, PGError.ERROR, "Error from SSH Authentication Dialog", e);
                			throw new PGException(err);
                		}

                		// Remember whether the user cancelled.
                		String answer = esw.getAnswer();
                		if (answer == null) {
                			dbgTrace.print("esw.getAnswer NULL");
                			isCancel = true;
                		}
                		if (i == 0) {
                			saveOpt = esw.saveAnswer();
                		}
                		reply[i] = esw.getAnswer();
                		newReply.addReply(reply[i].toCharArray());
                	} 
                }

                // A new set of answers is kept only when the user chose to save it on the first
                // prompt.
                if (newReply != null && saveOpt) {
                    savedReplies.add(newReply);
                }
                return reply;
            }

            /**
             * Counts prompts answered from memory as well as from the user. Zero means the server
             * sent no prompts.
             */
            public int getPromptCount() {
                return promptCount;
            }
            
            public boolean isCancel() {
                boolean cancel = this.isCancel; 
                // Reading the flag clears it, so each callback reports a cancel only once.
                this.isCancel = false;
            	return cancel; 
            }
        }
    }

    /**
     * Reads the streams from a Process and puts them on the processOutputQ queue. 
     * 
     */
    class ProcessReader implements Runnable {
        int numPorts;
        LinkedBlockingQueue<PGLaunchStatus> outQ;
        String inStr = "";
        InputStream in;
        private final DebugTrace dbgTrace = new DebugTrace(false, "ProcessReader --");

        /**
         * ProcessReader Constructor Instantiates a process reader and associated streams for it to read.
         * 
         * @param proc
         *          local Process
         * @param iostream
         *          stream to read
         * @param numPorts
         *          number of ports in stream
         */
        public ProcessReader(Process proc, IoStream iostream, int numPorts) {
            this.numPorts = numPorts;
            outQ = new LinkedBlockingQueue<PGLaunchStatus>();
            switch (iostream) {
            case STDOUT:
                in = proc.getInputStream();
                break;
            case STDERR:
                in = proc.getErrorStream();
                break;
            }
        }

        /**
         * ProcessReader Constructor.
         * @param sess
         *          ch.ethz.ssh2.Session
         * @param iostream
         *          stream to read
         * @param numPorts
         *          number of ports in stream
         */
        public ProcessReader(Session sess, IoStream iostream, int numPorts) {
            this.numPorts = numPorts;
            outQ = new LinkedBlockingQueue<PGLaunchStatus>();
            switch (iostream) {
            case STDOUT:
                this.in = new StreamGobbler(sess.getStdout());
                break;
            case STDERR:
                this.in = new StreamGobbler(sess.getStderr());
                break;
            }
        }

        /**
         * Read the local or remote stream and report its output.  
         */
        public void readOutput() {
            PGLaunchStatus launchStatus;
            PGError err;
            String inTmp;
            byte[] inBuf;
            int nread;

            dbgTrace.print("readOutput: numPorts " + numPorts);

            for (;;) {
                // Each read takes up to 4096 bytes and is decoded and reported on its own.
                inBuf = new byte[4096];
                nread = 0;
                try {
                    dbgTrace.print("readOutput: wait for input");
                    nread = in.read(inBuf);
                } catch (IOException e) {
                    err = new PGError(false, "unknown", null);
                    err.init(PGError.GENERIC, PGError.ERROR, "Error reading Program Output", e);
                    launchStatus = new PGLaunchStatus(PGLaunchCmdTag.LAUNCH, false, false, null, err);
                    outQ.add(launchStatus);
                    break;
                }

                // End of stream ends this reader thread quietly. Only a read error posts a status
                // to outQ.
                if (nread == -1)
                    break;

                dbgTrace.print("readOutput: read " + nread + " bytes of input");
                inTmp = null;
                try {
                    inTmp = new String(inBuf, 0, nread, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    err = new PGError(false, "unknown", null);
                    err.init(PGError.GENERIC, PGError.ERROR, "Error converting Program Output to UTF-8", e);
                    launchStatus = new PGLaunchStatus(PGLaunchCmdTag.LAUNCH, false, false, null, err);
                    outQ.add(launchStatus);
                }

                dbgTrace.print("readOutput: inTmp (" + inTmp.length() + ") is [" + inTmp + "]");
                inStr += inTmp;
                dbgTrace.print("readOutput: call reportProcessOutput("+inStr+")");
                reportProcessOutput(inStr);
                inStr = "";
            }
        }
        
        /**
         * Retrieves details about the reader Status.
         * @return
         * @throws InterruptedException
         */
        public PGLaunchStatus getReaderStatus() throws InterruptedException {
            // Blocks until the reader posts a status. For the stdout reader, the first status is
            // the launch result.
            return outQ.take();
        }

        /**
         * Runnable interface; reads the stream until it ends.
         */
        public void run() { 
            readOutput();
        }
    }

    /**
     * Read until the debug server has output "PGI$READY ...".
     * Then call getReaderStatus() to send the debugger server TCP port.
     * Implements logic from ProcessReader class.
     */
    class ProcessStdoutReader extends ProcessReader{
        private final DebugTrace dbgTrace = new DebugTrace(false, "ProcessStdoutReader --");
        public ProcessStdoutReader(Process proc, int numPorts) {
            super(proc, IoStream.STDOUT, numPorts);
        }

        public ProcessStdoutReader(Session sess, int numPorts) {
            super(sess, IoStream.STDOUT, numPorts);
        }

        public void readOutput() {
            PGError err;
            String inTmp;
            byte[] inBuf;
            int nread;
            boolean foundready;
            String miStr;
            PGLaunchStatus launchStatus;

            dbgTrace.print("readOutput: numPorts " + numPorts);

            foundready = false;
            // With numPorts zero or below there is no READY line to wait for. The loop is skipped,
            // and an empty success status is posted further down.
            while (numPorts > 0 && !foundready) {
                //Try to read and identify PGI$READY string
                inBuf = new byte[4096];
                nread = 0;
                try {
                    dbgTrace.print("readOutput: wait for input");
                    nread = in.read(inBuf);
                } catch (IOException e) {
                    err = new PGError(false, "unknown", null);
                    err.init(PGError.GENERIC, PGError.ERROR, "Error reading Program Output", e);
                    launchStatus = new PGLaunchStatus(PGLaunchCmdTag.LAUNCH, false, false, null, err);
                    outQ.add(launchStatus);
                    break;
                }

                // End of stream before the marker posts a failure status, so the launching thread
                // does not wait forever in getReaderStatus.
                if (nread == -1) {
                    err = new PGError(false, "unknown", null);
                    err.init(PGError.GENERIC, PGError.ERROR, "Program Output ended before PGI$READY", null);
                    launchStatus = new PGLaunchStatus(PGLaunchCmdTag.LAUNCH, false, false, null, err);
                    outQ.add(launchStatus);
                    break;
                }

                dbgTrace.print(".readOutput: read " + nread + " bytes of input");
                inTmp = null;
                try {
                    inTmp = new String(inBuf, 0, nread, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    err = new PGError(false, "unknown", null);
                    err.init(PGError.GENERIC, PGError.ERROR, "Error converting Program Output to UTF-8", e);
                    launchStatus = new PGLaunchStatus(PGLaunchCmdTag.LAUNCH, false, false, null, err);
                    outQ.add(launchStatus);
                }

                dbgTrace.print("readOutput: inTmp (" + inTmp.length() + ") is [" + inTmp + "]");
                inStr += inTmp;

                //Look for MI commands in output
                dbgTrace.print("readOutput: inStr (" + inStr.length() + ") is ["+inStr+"]");
                miStr = "PGI$READY";
                int eolPos, valuesPos = inStr.indexOf(miStr);
                if (valuesPos >= 0) {
                    dbgTrace.print("readOutput: found PGI$READY");
                    valuesPos = valuesPos + miStr.length();

                    eolPos = inStr.indexOf('\n', valuesPos);
                    if (eolPos >= 0) {
                        dbgTrace.print("readOutput: found EOL");
                        // Worked example: the line "PGI$READY gui=50010 dbg=50011\n" leaves
                        // "gui=50010 dbg=50011" after the marker is cut off and the text trimmed.
                        // Splitting on '=', space or newline gives [gui, 50010, dbg, 50011], so
                        // entries becomes [50010, 50011]. Pairs must be key=value with single
                        // spaces between them, because a doubled space adds an empty token and
                        // shifts every later value off the odd indices.
                        String[] ky_vals = inStr.substring(valuesPos, eolPos).trim().split("[= \n]");
                        // get the guiserver port, debug server port [, and mpidebugserver port]
                        ArrayList<Integer> entries = new ArrayList<Integer>();
                        //values are at the odd indices, each one after its key.
                        for (int i = 1; i < ky_vals.length; i += 2) {
                            entries.add(Integer.parseInt(ky_vals[i].trim()));
                        }
                        launchStatus = new PGLaunchStatus(PGLaunchCmdTag.LAUNCH, true, false, entries, null);
                        dbgTrace.print("readOutput: return status");
                        outQ.add(launchStatus);
                        // What follows the READY line is the program's own output
                        inStr = inStr.substring(eolPos + 1);
                        foundready = true;
                    } else {
                        dbgTrace.print("readOutput: go back to read until find EOL");
                    }
                }
            }
            
            // This is the only status a reader with no expected ports ever posts. getReaderStatus
            // returns at once with an empty port list.
            if (numPorts <= 0) {
                ArrayList<Integer> entries = new ArrayList<Integer>();
                launchStatus = new PGLaunchStatus(PGLaunchCmdTag.LAUNCH, true, false, entries, null);
                outQ.add(launchStatus);
                dbgTrace.print("readOutput: sent status to caller");
            }
            // Output that arrived in the same chunk as the READY line, after its newline, is
            // reported here before the plain reading loop takes over.
            if (foundready && !inStr.isEmpty()) {
                dbgTrace.print("readOutput: call reportProcessOutput("+inStr+")");
                reportProcessOutput(inStr);
                inStr = "";
            }
            // From here on stdout is relayed chunk by chunk. This also runs after a read error or
            // an early end of stream, and in that case it ends on its first read.
            super.readOutput();
        }
    }

    /**
     * Waits for remote or local process to complete.
     * The LaunchServer monitors the status of the launched process
     * by using this ProcessWaiter worker thread that runs concurrently.
     * The exit result is passed on via reportProcessStatus.
     */
    class ProcessWaiter implements Runnable {
        Process proc;
        Session sess;
        String exe;
        private final DebugTrace dbgTrace = new DebugTrace(false, "ProcessWaiter --");

        /**
         * @param proc
         *          local Process 
         * @param exe
         */
        public ProcessWaiter(Process proc, String exe) {
            this.proc = proc; this.sess = null; this.exe = exe;
        }

        /**
         * @param sess
         *          ch.ethz.ssh2.Session
         * @param exe
         */
        public ProcessWaiter(Session sess, String exe) {
            this.proc = null; this.sess = sess; this.exe = exe;
        }

        /**
         * Start the run
         */
        public void run() {
            int ex;
            ProcessStatus ps;

            ps = null;
            if (sess == null) {
                // An interrupt does not end the wait. waitFor is simply called again until the
                // process exits.
                for (;;) {
                    try {
                        dbgTrace.print("wait for local process");
                        ex = proc.waitFor();
                        dbgTrace.print("wait for local process returnedi, exitcode: "+ex);
                        // Exactly one status is reported for each launched process, local or
                        // remote.
                        ps = new ProcessStatus(exe, ProcessStatus.EXITED, ex, "");
                        reportProcessStatus(ps);
                        break;
                    } catch (InterruptedException e) {}
                }
            } else {
                // A timeout of 0 waits without limit until any of the three conditions holds.
                int condition = sess.waitForCondition(ChannelCondition.CLOSED
                                                    | ChannelCondition.EXIT_STATUS 
                                                    | ChannelCondition.EXIT_SIGNAL, 0L);

                // An exit status takes precedence over an exit signal. A channel that closes with
                // neither is reported as CLOSED.
                if ((condition & ChannelCondition.EXIT_STATUS) != 0) {
                    dbgTrace.print("EXIT STATUS");
                    ps = new ProcessStatus(exe, ProcessStatus.EXITED, sess.getExitStatus(), "");
                    reportProcessStatus(ps);
                } else if ((condition & ChannelCondition.EXIT_SIGNAL) != 0) {
                    dbgTrace.print("EXIT SIGNAL");
                    ps = new ProcessStatus(exe, ProcessStatus.SIGNALED, 0, sess.getExitSignal());
                    reportProcessStatus(ps);
                } else {
                    // Reached when the channel closed without reporting an exit status or signal.
                    dbgTrace.print("SESSION CLOSED or UNKNOWN");
                    ps = new ProcessStatus(exe, ProcessStatus.CLOSED, 0, "");
                    reportProcessStatus(ps);
                }
            }
        }
    }

    /**
     * Produce a PortGenerator to create new TCP ports for the PGServer and PGDebugServer.
     */
    class PortGenerator {
        Random random;
        public final int LOW_PORT;
        public final int HI_PORT;
        private final int PORT_RANGE;

        public PortGenerator() {
            Date d = new Date();
            // Seeding with the current time gives a different sequence for each generator. A new
            // generator is made for every forwardPorts call.
            random = new Random(d.getTime());
            LOW_PORT = 50004;
            // The inclusive range is 50004..65530, so port + 1 is at most 65531 and stays a valid
            // TCP port.
            HI_PORT = 65530;
            PORT_RANGE = HI_PORT - LOW_PORT + 1;
        }

        public int portRangeCount() {
            return PORT_RANGE;
        }

        /**
         * Generates a new random port value.
         * @return
         * @throws PGException
         */
        public int portGen() throws PGException {
            PGError err;
            // nextInt(15527) yields 0..15526, so portN lies in 50004..65530.
            int portN = random.nextInt(PORT_RANGE) + LOW_PORT;
            if (portN < LOW_PORT || portN > HI_PORT) {
                err = new PGError(false, "unknown", null);
            	err.init(PGError.INTERNAL, PGError.ERROR, "Invalid random port number: " + portN, null);
            	throw new PGException(err);
            }
            return portN;
        }
    }
    
    /**
     * Runs the yes/no confirmation on the event dispatch thread. getChoice is valid only after
     * invokeAndWait returns.
     */
    class ConfirmDialogWrapper implements Runnable {
    	public ConfirmDialogWrapper(Frame parent, String message) {
    		this.parent = parent;
    		this.message = message;
    	}
    	public void run() {
    		// The dialog is modal, so choice is set once it closes.
    		this.choice = JOptionPane.showConfirmDialog(this.parent, this.message, "Select an option", JOptionPane.YES_NO_OPTION);
    	}
    	int getChoice() {
    		return choice;
    	}
    	private Frame parent;
    	private int choice;
    	private String message;
    }
    
    /**
     * Create the EnterSomethingDialogWrapper.
     *
     */
    class EnterSomethingWrapper implements Runnable {
        public EnterSomethingWrapper(Frame parent, String title, String[] msgLines, boolean isPassword,
        		String hostname, String username, Preferences prefs) {
            this.parent = parent;
            this.title = title;
            // The message lines are copied, so later changes to the caller's array do not reach
            // the dialog.
            this.msgLines = new String[msgLines.length];
            this.isPassword = isPassword;
            this.hostname = hostname;
            this.username = username;
            this.prefs = prefs;
            System.arraycopy(msgLines, 0, this.msgLines, 0, msgLines.length);
        }

        /**
         * This is called from the AWT event thread
         * via SwingUtilities.invokeAndWait.
         */
        public void run() {
            esd = new EnterSomethingDialog(parent, title, msgLines, isPassword,
                    					   hostname, username, prefs);
            // A null saveOpt leaves the checkbox at the value read from preferences.
            if (saveOpt != null) {
            	esd.saveAnswerCheckBox.setSelected(saveOpt);
            }
            esd.saveAnswerCheckBox.setEnabled(saveOptEnabled);
            // The dialog is modal, so this call returns only after OK, Cancel or the window is
            // closed.
            esd.setVisible(true);
        }

        /**
         * Get The Answer from the EnterSomethingDialog.
         * @return
         *          String
         */
        public String getAnswer() {
            // esd exists only after run() has executed, so this must be called after invokeAndWait
            // returns.
            return esd.answer;
        }
        
        /**
         * Determine whether to save the answer from the EnterSomethingDialog.
         * @return
         */
        public boolean saveAnswer() {
        	return esd.saveAnswer;
        }
        
        public void enableSaveOpt(boolean b) {
        	saveOptEnabled = b;
        }

        public void selectSaveOpt(boolean b) {
        	saveOpt = b;
        }

        private Frame parent;
        private EnterSomethingDialog esd = null;
        private Boolean saveOpt = null;
        private boolean saveOptEnabled = true;
        private String title;
        private String[] msgLines;
        private boolean isPassword;
        private String hostname;
        private String username;
        private Preferences prefs;
    }

    /**
     * Prompt the user and collect the answer.
     * Used for password and challenge/response.
     * 
     *
     */
    class EnterSomethingDialog extends JDialog {
    	private static final long serialVersionUID = 1L;
    	private JTextField answerField;
        private JPasswordField passwordField;
        private final boolean isPassword;
        private String answer;
        private String optInKey;
        private Preferences prefs;
        private boolean saveAnswer;
        private JCheckBox saveAnswerCheckBox;
        private final Dimension dimH5 = new Dimension(5, 0);
        private final Dimension dimV5 = new Dimension(0, 5);

        public EnterSomethingDialog(Frame parent, String title, String msg, 
                                    boolean isPassword, String hostname, String username,
                                    Preferences prefs) {
            this(parent, title, new String[] { msg }, isPassword, hostname, username, prefs);

        }

        public EnterSomethingDialog(Frame parent, String title, String[] msgLines, 
                                    boolean isPassword, String hostname, String username,
                                    Preferences prefs) {
            super(parent, title, true);
            this.isPassword = isPassword;
            this.prefs = prefs;
            // The save choice is remembered per host and user, under this preferences key.
            optInKey = "save_" + hostname + "_" + username;
            saveAnswer = prefs.getBoolean(optInKey, false);
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            createContent(panel, msgLines);
            panel.add(Box.createRigidArea(dimV5));
            panel.add(createInputField());
            panel.add(Box.createRigidArea(dimV5));
            panel.add(createCheckBox());
            panel.add(Box.createRigidArea(dimV5));
            panel.add(createButtons());
            panel.add(Box.createRigidArea(dimV5));
            getContentPane().add("Center", panel);
            setResizable(true);
            pack();
            setLocationRelativeTo(parent);
        }

        private JPanel createButtons() {
            JPanel p;
            JButton b1, b2;

            p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

            b1 = new JButton("OK");
            b1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    finish();
                }
            });
            b2 = new JButton("Cancel");
            b2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });

            // Enter in the dialog presses OK.
            this.getRootPane().setDefaultButton(b1);

            p.add(Box.createHorizontalGlue());
            p.add(b1);
            p.add(Box.createRigidArea(dimH5));
            p.add(b2);
            p.add(Box.createRigidArea(dimH5));

            return p;
        }

        private JPanel createCheckBox() {
            JPanel p;
            Font ft;
            
            p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            String checkBoxLabel = "Save my ";
            if (isPassword) {
                checkBoxLabel += "password";
            } else {
                checkBoxLabel += "information";
            }
            checkBoxLabel += " for use in this session.";
            saveAnswerCheckBox = new JCheckBox(checkBoxLabel);
            saveAnswerCheckBox.setSelected(saveAnswer);
            saveAnswerCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        saveAnswer = true;
                        // The preference is written as soon as the box changes, even if the dialog
                        // is then cancelled.
                        prefs.putBoolean(optInKey, true);
                    } else {
                        saveAnswer = false;
                        prefs.putBoolean(optInKey, false);
                    }
                }
            });
            
            ft = saveAnswerCheckBox.getFont();
            saveAnswerCheckBox.setFont(new Font(ft.getName(), Font.PLAIN, ft.getSize()));
            p.add(Box.createRigidArea(dimH5));
            p.add(saveAnswerCheckBox);
            p.add(Box.createRigidArea(dimH5));
            p.add(Box.createHorizontalGlue());

            return p;
        }

        private void createContent(JPanel p, String[] msgLines) {
            JPanel tmp_p;
            JLabel l;

            for (int i = 0; i < msgLines.length; i++) {
                // Null or empty lines are skipped, so a missing lastError or instruction leaves no
                // blank row.
                if (msgLines[i] == null || msgLines[i].isEmpty())
                {
                    continue;
                }
                tmp_p = new JPanel();
                tmp_p.setLayout(new BoxLayout(tmp_p, BoxLayout.LINE_AXIS));
                l = new JLabel(msgLines[i]);
                tmp_p.add(Box.createRigidArea(dimH5));
                tmp_p.add(l);
                tmp_p.add(Box.createHorizontalGlue());
                p.add(tmp_p);
            }
        }

        private JPanel createInputField() {
            JPanel p;

            p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            answerField = new JTextField(20);
            // Both fields are created, but only the one that fits isPassword is shown and read.
            passwordField = new JPasswordField(20);
            p.add(Box.createRigidArea(dimH5));
            if (isPassword) {
                p.add(passwordField);
            } else {
                p.add(answerField);
            }
            p.add(Box.createRigidArea(dimH5));

            return p;
        }

        private void cancel() {
            // Closing the window leaves answer null as well, which callers treat the same as
            // Cancel.
            answer = null;
            dispose();
        }

        private void finish() {
            if (isPassword) {
                answer = new String(passwordField.getPassword());
            } else {
                answer = answerField.getText();
            }
            dispose();
        }
    }

    /**
     * Contain the answer to the challenge and response.
     *
     */
    class SavedReply {
        /**
         * Answers are kept as char[] in prompt order. A key passphrase or a password is always at
         * index 0.
         */
        private String hostname;
        private String username;
        private ArrayList<char[]> replies;

        public SavedReply(String hostname, String username) {
            this.hostname = hostname;
            this.username = username;
            replies = new ArrayList<char[]>();
        }

        public boolean matchesHostAndUser(String hname, String uname) {
            // Matching is exact and case-sensitive on both names.
            if (hostname.equals(hname) && username.equals(uname)) {
                return true;
            }
            return false;
        }

        public void addReply(char[] cs) {
            replies.add(cs);
        }

        public char[] getReply(int i) {
            return replies.get(i);
        }

        public String getHostname() {
            return hostname;
        }

        public String getUsername() {
            return username;
        }
    }
    
    /**
     * Enable trace logs.
     *
     */
    class DebugTrace {
    	DebugTrace(boolean enabled) {
    		this.enabled = enabled;
    		this.prefix = "";
    	}
    	DebugTrace(boolean enabled, String prefix) {
    		this.enabled = enabled;
    		this.prefix = prefix;
    	}
    	protected boolean enabled() {
    		return enabled;
    	}
    	protected void print(String message) {
    		// Nothing is printed unless enabled. Each line is tagged with whether it came from the
    		// event dispatch thread and with the time in milliseconds.
    		if(enabled)
    			System.out.println(eventDispatchThreadPrefix() + " " + timingPrefix() + " " + this.prefix + " " + message);
    	}
    	private String timingPrefix() {
    		return Long.toString(new java.util.Date().getTime());
    	}
        private String eventDispatchThreadPrefix() {
        	return SwingUtilities.isEventDispatchThread() ? "EDT -" : "-----";
        }
    	private final boolean enabled;
    	private String prefix;
    }
}
