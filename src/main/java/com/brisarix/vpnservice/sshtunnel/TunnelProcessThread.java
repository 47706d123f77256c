/*
 * Runs a native binary from the app's native library directory as a child process. run resolves
 * the configured server to its first IPv4 address, writes a settings file and a formatted config
 * file into the app's files directory, and then launches the binary with the config path. Output
 * lines go to a listener that updates the app state or schedules a restart. interrupt stops both
 * pumps, destroys the process and deletes the config file before interrupting the thread itself.
 * restart calls interrupt from a helper thread, waits 2 s and then hands off to TunnelRestarter.
 */
package com.brisarix.vpnservice.sshtunnel;

import android.content.Context;

import app.strings.Resolver;
import com.fenlanex.udp.R;
import com.fenlanex.udp.util.AlertHelper;
import com.brisarix.vpnservice.config.Preferences;
import com.brisarix.vpnservice.logger.AppLog;
import com.brisarix.vpnservice.util.OutputPump;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TunnelProcessThread extends Thread {
    private String fourthArgument;
    private String fifthArgument;
    private String sixthArgument;
    private String thirdArgument;
    private String seventhArgument;
    private String scaledNumber;
    private String baseNumber;
    private String firstJoinedPref;
    private String secondJoinedPref;
    private Context context;
    private Preferences prefs;
    private OutputPump outputPump;
    private OutputPump errorPump;
    private String serverName;
    private String serverEndpoint;
    private String resolvedIp;
    private Process process;
    private File settingsFile;
    private File configFile;

    /**
     * Preferences are reloaded here at construction and only read later, in run.
     */
    public TunnelProcessThread(Context context) {
        this.context = context;
        prefs = new Preferences(context);
        prefs.reload();
    }

    public static Inet4Address firstIpv4Address(InetAddress[] addrs) {
        for (InetAddress addr : addrs) {
            if (addr instanceof Inet4Address) {
                return (Inet4Address) addr;
            }
        }

        return null;
    }

    /**
     * PrintWriter(File) creates or truncates the file, and println appends a line separator; any
     * exception is logged and reported as false.
     */
    private boolean writeFile(File outputFile, String data) {
        try {
            PrintWriter outWriter = new PrintWriter(outputFile);
            outWriter.println(data);
            outWriter.flush();
            outWriter.close();
            return true;
        } catch (Exception e) {
            AppLog.logInfo(Resolver.resolve(-15596459483616L));
            return false;
        }
    }

    /**
     * Works on a separate thread so a caller inside a pump callback returns while that pump is
     * being stopped.
     */
    public void restart() {
        new Thread(new Runnable() {
            public void run() {
                AppLog.logInfo(Resolver.resolve(-7436021621216L));
                // Calls this object's overridden interrupt, not the helper thread's, so the
                // process and pumps are torn down.
                interrupt();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                TunnelRestarter.restart(context);
            }
        }).start();
    }

    /**
     * Synchronized, and each resource is nulled after release, so a second call (from restart and
     * again at the end of run) only repeats super.interrupt; the settings file is not deleted.
     */
    @Override
    public synchronized void interrupt() {
        if (outputPump != null) {
            outputPump.setStopped(true);
            outputPump.interrupt();
            outputPump = null;
        }
        if (errorPump != null) {
            errorPump.setStopped(true);
            errorPump.interrupt();
            errorPump = null;
        }
        if (process != null) {
            process.destroy();
            process = null;
        }
        if (configFile != null && configFile.exists()) {
            configFile.delete();
        }
        super.interrupt();
    }

    @Override
    public void run() {
        try {
            settingsFile = new File(context.getFilesDir().getPath(), Resolver.resolve(-7710899528160L));
            AppLog.updateState(Resolver.resolve(-7771029070304L), context.getString(R.string.state_connecting));
            serverName = prefs.getString(Resolver.resolve(-7818273710560L));

            // Starts empty so that a failed lookup leaves no entries.
            InetAddress[] addrs = new InetAddress[0];
            try {
                addrs = InetAddress.getAllByName(serverName);
            } catch (UnknownHostException e) {
                // an unresolved host leaves the list empty, which fails below
            }
            try {
                // With no IPv4 entry, the null result throws here. resolvedIp stays unset, restart
                // runs only when the exception text matches, and nothing is written or launched.
                resolvedIp = firstIpv4Address(addrs).getHostAddress();
            } catch (Exception e) {
                if (String.valueOf(e).contains(Resolver.resolve(-7861223383520L))) {
                    AppLog.logInfo(Resolver.resolve(-7977187500512L));
                    restart();
                }
                return;
            }
            serverEndpoint = resolvedIp + Resolver.resolve(-8312194949600L);
            thirdArgument = Resolver.resolve(-8368029524448L);
            fourthArgument = Resolver.resolve(-8389504360928L);
            fifthArgument = Resolver.resolve(-8398094295520L);
            sixthArgument = Resolver.resolve(-8410979197408L);
            seventhArgument = Resolver.resolve(-8423864099296L);
            String dataPath = context.getFilesDir().getAbsolutePath() + Resolver.resolve(-8488288608736L);
            baseNumber = Resolver.resolve(-8552713118176L);
            // Integer arithmetic: 100 gives 250 and 3 gives 7; a non-numeric value throws
            // NumberFormatException, which neither catch below handles.
            scaledNumber = String.valueOf((Integer.parseInt(baseNumber) * 5) / 2);
            firstJoinedPref = prefs.getString(Resolver.resolve(-8582777889248L))
                    .replaceAll(Resolver.resolve(-8617137627616L), Resolver.resolve(-8630022529504L));
            secondJoinedPref = prefs.getString(Resolver.resolve(-8634317496800L))
                    .replaceAll(Resolver.resolve(-8668677235168L), Resolver.resolve(-8681562137056L));

            // Ten arguments are passed to the format, in this order: the endpoint, the two joined
            // preference values, the five fixed arguments, one more resolved string, then the base
            // and scaled numbers.
            String data = String.format(Resolver.resolve(-8685857104352L),
                    serverEndpoint,
                    firstJoinedPref + Resolver.resolve(-9751008993760L) + secondJoinedPref, thirdArgument, fourthArgument, fifthArgument,
                    sixthArgument, seventhArgument, Resolver.resolve(-9759598928352L),
                    baseNumber, scaledNumber);

            configFile = new File(context.getFilesDir().getPath(), Resolver.resolve(-9763893895648L));
            // The && short-circuits, so if the settings write fails the config file is not written
            // and nothing is launched.
            boolean writeSuccessful = writeFile(settingsFile, Resolver.resolve(-9815433503200L));
            writeSuccessful = writeSuccessful && writeFile(configFile, data);

            if (writeSuccessful) {
                List<String> processArgs = new ArrayList<String>();
                String binaryPath = new File(context.getApplicationInfo().nativeLibraryDir,
                        Resolver.resolve(-15351646347744L)).getAbsolutePath();
                processArgs.add(binaryPath);
                processArgs.add(Resolver.resolve(-15416070857184L));
                processArgs.add(Resolver.resolve(-15446135628256L));
                processArgs.add(configFile.getAbsolutePath());

                // redirectErrorStream merges stderr into the input stream, so the listener gets
                // lines from both.
                ProcessBuilder processBuilder = new ProcessBuilder()
                        .command(processArgs).redirectErrorStream(true);
                process = processBuilder.start();

                OutputPump.LineListener lineListener = new OutputPump.LineListener() {
                    @Override
                    public void onLine(String line) {

                        // Only the first matching branch acts on a line, and lines matching none
                        // are ignored; each branch that calls restart starts its own restart
                        // thread.
                        if (line.contains(Resolver.resolve(-5632135356896L))) {
                            AppLog.logInfo(Resolver.resolve(-5683674964448L));
                            AppLog.updateState(Resolver.resolve(-6010092478944L),
                                    context.getString(R.string.state_connected));
                        } else if (line.contains(Resolver.resolve(-6053042151904L))) {
                            AppLog.logInfo(Resolver.resolve(-6211955941856L));
                            restart();
                        } else if (line.contains(Resolver.resolve(-6469653979616L))) {
                            AppLog.logInfo(Resolver.resolve(-6516898619872L));
                            AlertHelper.showMessage(context, Resolver.resolve(-6907740643808L));
                            restart();
                        } else if (line.contains(Resolver.resolve(-7040884629984L))) {
                            AppLog.logInfo(Resolver.resolve(-7131078943200L));
                            restart();
                        }
                    }

                };

                //Threads that pump the output and error messages of the process

                outputPump = new OutputPump(process.getInputStream(), lineListener);
                errorPump = new OutputPump(process.getErrorStream(), lineListener);
                outputPump.setStopped(false);
                outputPump.start();
                errorPump.setStopped(false);
                errorPump.start();
                // Blocks run until the process exits, which also happens when interrupt destroys
                // it.
                process.waitFor();
            }
        } catch (IOException e) {
            AppLog.logInfo(Resolver.resolve(-15484790333920L) + e);
        } catch (InterruptedException e) {
            AppLog.logInfo(Resolver.resolve(-15540624908768L) + e);
        }
        // Reached on every normal or caught-exception path after the server is resolved, so files,
        // pumps and process are always torn down here.
        interrupt();
    }

}
