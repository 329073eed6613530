/*
 * Runs the VPN session. startRunner starts the INEThread socket-protection listener. Once VPN
 * permission is granted, startExecutables launches helper executables from the app data directory
 * in a fixed order, establishes the tun interface, starts ine-tus with its descriptor and hands
 * that descriptor over through INE's native sendfd. Progress is reported through changeState as 1
 * starting, 2 running, 3 stopping and 4 stopped, or as an error code when a step fails. stopRunner
 * undoes the work by stopping the listener, closing the tun descriptor and destroying the helper
 * processes. All helpers take their binaries, config files and -P directory from Path.BASE, so it
 * must be set before any of them starts.
 */
package com.evtatix.inesdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;

import cc.dorledex.major1.jni.JNI;
import com.evtatix.inesdk.utils.ConfigUtils;
import com.evtatix.inesdk.utils.Constants.Action;
import com.evtatix.inesdk.utils.Constants.Path;
import com.evtatix.inesdk.utils.InnerLog;
import com.evtatix.inesdk.utils.ThreadPool;
import com.evtatix.inesdk.utils.Utils;
import com.evtatix.inesdk.utils.WiFiinPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * INE Service
 * service for handling vpn connections
 */
@SuppressLint("NewApi")
public class INEService extends BaseService {

    private String tag = INEService.class.getSimpleName();
    /**
     * 获取vpn启动fd
     */
    private ParcelFileDescriptor conn;


    /**
     * 连接vpn线程
     */
    private INEThread vpnThread;

    /**
     * ine-lol进程类
     */
    private Process ine_lolProcess;
    /**
     * ine-tus进程类
     */
    private Process ine_tusProcess;
    /**
     * ine-pdd进程类
     */
    private Process ine_pddProcess;
    /**
     * ine-tul进程类
     */
    private Process ine_tulProcess;

    /**
     * Used both as the interface MTU in startVpn and as the MTU argument of ine-tus, so the two
     * always agree.
     */
    private int VPN_MTU = 1500;
    private String PRIVATE_VLAN = "26.26.26.%s";
    /**
     * IPv6 counterpart: "1" gives the interface address fdfe:dcba:9876::1/126, "2" gives the
     * ine-tus address fdfe:dcba:9876::2.
     */
    private String PRIVATE_VLAN6 = "fdfe:dcba:9876::%s";


    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with VpnService.SERVICE_INTERFACE and gets the VpnService binder.
        // Clients bind with Action.SERVICE and get this service's binder; the shared template is
        // first overwritten with the package name filled in. Any other action returns null.
        String action = intent.getAction();
        // getPackageName()得到当前程序包名
        Action.SERVICE = String.format(Action.SERVICE, getPackageName());
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            InnerLog.e(tag, "VpnService.SERVICE_INTERFACE.equals(action) == true");
            return super.onBind(intent);
        } else if (Action.SERVICE.equals(action)) {
            InnerLog.e(tag, "Action.SERVICE.equals(action) == true");
            return binder;
        } else {
            InnerLog.e(tag, "=======================return null");
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Path.BASE must end in "/" because every helper path is built by plain concatenation,
        // e.g. a data dir "/data/x" becomes "/data/x/" and the daemon binary becomes
        // "/data/x/ine-lol".
        Path.BASE = getApplicationInfo().dataDir;
        if (!Path.BASE.endsWith("/")) {
            Path.BASE += "/";
        }
        // The current InnerLog.isLog is the default when the "isLog" preference is absent.
        InnerLog.isLog = WiFiinPreferences.getBoolean(getApplicationContext(), "isLog", InnerLog.isLog);
        InnerLog.e(tag, "=======================Path.BASE=" + Path.BASE);
    }

    /**
     * VPN权限被撤销时回调，关闭当前连接
     */
    @Override
    public void onRevoke() {
        InnerLog.e(tag, "====stopppp()=== -1 ====");
        // Passes true so that listeners see states 3 and 4 for this stop started by the system.
        stopRunner(true);
    }

    /**
     * 关闭Service
     *
     * @param stopService 是否回调状态变化
     */
    @Override
    public void stopRunner(boolean stopService) {
        InnerLog.e(tag, "====stopppp()===1====");
        // State 3 marks stopping and state 4 stopped. With stopService false neither is reported,
        // so the error code already sent by startExecutables is kept.
        state = 3;
        if (stopService) {
            changeState(state, null);
        }
        super.stopRunner(stopService);
        // Stopping the listener closes its socket, so helpers can no longer get sockets protected
        // while the session is torn down.
        if (vpnThread != null) {
            vpnThread.stopThread();
            vpnThread = null;
        }
        InnerLog.e(tag, "=============================正在下线==1===========================" + stopService);
        INE.getSystem()._mst.kill();
        // conn owns the tun descriptor from startVpn, and closing it ends the VPN interface. The
        // null reset lets a second stopRunner skip this step.
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
                InnerLog.e(tag, "stopRunner: exception !");
                e.printStackTrace();
            }
            conn = null;
        }
        InnerLog.e(tag, "===============conn.close() 结束================");
        /*
        关闭进程
         */
        killProcesses();
        InnerLog.e(tag, "===============killProcesses() 结束================");
        InnerLog.e(tag, "=============================正在下线===2==========================" + stopService);
        // Removes the notification posted by sendNotify. stopSelf then ends the service once state
        // 4 has been reported.
        stopForeground(true);
        state = 4;
        if (stopService) {
            changeState(state, null);
        }
        stopSelf();
    }

    /**
     * 关闭进程
     */
    public void killProcesses() {
        /**
         * 首先处理ine-tus
         */
        if (ine_tusProcess != null) {
            // Each helper gets the same sequence: destroy, read its merged output to end of
            // stream, waitFor so it is reaped, then clear the reference so a later call skips it.
            // The order is ine-tus, ine-tul, ine-lol, then ine-pdd. Read errors are ignored and
            // waitFor errors are only logged, so neither stops the remaining helpers.
            InnerLog.e(tag, "ine_tusProcess.destroy()---3-1");
            ine_tusProcess.destroy();
            InnerLog.e(tag, "ine_tusProcess.destroy()---3-2");
            try {
                // Reading returns null once the destroyed process's output is closed; any read
                // error just ends the drain.
                BufferedReader br = new BufferedReader(new InputStreamReader(ine_tusProcess.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                }
            } catch (Exception e) {
            }
            try {
                InnerLog.e(tag, "ine_tusProcess.destroy()---3-3");
                ine_tusProcess.waitFor();
                InnerLog.e(tag, "ine_tusProcess.destroy()---3-4");
            } catch (Exception e) {
                InnerLog.e(tag, "ine_tusProcess.waitFor() Exception --->" + e.toString());
            }
            ine_tusProcess = null;
        } else {
            InnerLog.e(tag, "ine_tusProcess == null");
        }
        // Same sequence for ine-tul, started by startDnsTunnel.
        if (ine_tulProcess != null) {
            ine_tulProcess.destroy();
            InnerLog.e(tag, "ine_tulProcess.destroy()----2");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(ine_tulProcess.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                }
            } catch (Exception e) {
            }
            try {
                ine_tulProcess.waitFor();
                InnerLog.e(tag, "ine_tulProcess.destroy()----2");
            } catch (Exception e) {
                InnerLog.e(tag, "ine_tulProcess.waitFor() Exception --->" + e.toString());
            }
            ine_tulProcess = null;
        }
        // Same sequence for ine-lol, started by startINEDaemon.
        if (ine_lolProcess != null) {
            ine_lolProcess.destroy();
            InnerLog.e(tag, "ine_lolProcess.destroy()---1----1");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(ine_lolProcess.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                }
            } catch (Exception e) {
            }
            InnerLog.e(tag, "ine_lolProcess.destroy()---1---2");
            try {
                ine_lolProcess.waitFor();
                InnerLog.e(tag, "ine_lolProcess.destroy()---1---3");
            } catch (Exception e) {
                InnerLog.e(tag, "ine_lolProcess.waitFor() Exception --->" + e.toString());
            }
            ine_lolProcess = null;
        }
        // Same sequence for ine-pdd, started by startDnsDaemon.
        if (ine_pddProcess != null) {
            ine_pddProcess.destroy();
            InnerLog.e(tag, "ine_pddProcess.destroy()------4");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(ine_pddProcess.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                }
            } catch (Exception e) {
            }
            try {
                ine_pddProcess.waitFor();
                InnerLog.e(tag, "ine_pddProcess.destroy()------4");
            } catch (Exception e) {
                InnerLog.e(tag, "ine_pddProcess.waitFor() Exception --->" + e.toString());
            }
            ine_pddProcess = null;
        }
    }

    @Override
    public void startRunner(Config config, int id, String activityName, String title, String description, String channelId) {
        // States used here: 1 starting, 2 running after startExecutables succeeds, then 3 and 4 from
        // stopRunner.
        this.state = 1;
        changeState(state, null);
        JNI.getInstance().verified(getApplicationContext());
        // Recomputed the same way as in onCreate, so every path built below carries the trailing
        // slash.
        Path.BASE = getApplicationInfo().dataDir;
        if (!Path.BASE.endsWith("/")) {
            Path.BASE += "/";
        }
        super.startRunner(config, id, activityName, title, description, channelId);
        //开始运行 socket
        vpnThread = new INEThread(this, Path.BASE);
        vpnThread.start();
        // prepare returns an Intent while the user has not yet granted VPN permission. In that
        // case StartVPN is opened, and this call returns with state still 1 and no helper started.
        if (VpnService.prepare(this) != null) {
            //启动打开 VPN 权限的 Activity
            InnerLog.e(tag, "VpnService.prepare(this) != null");
            Intent intent = new Intent(this, StartVPN.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        } else if (config != null) {
            if (startExecutables()) {
                this.state = 2;
                changeState(state, null);
                //直接向用户显示正在运行的notification
                try {
                    // A failure to post the notification is only logged, since state 2 has already
                    // been reported.
                    sendNotify(id, activityName, title, description, channelId);
                } catch (Exception e) {
                    InnerLog.e(tag, "startForeground--->" + e.toString());
                }
            } else {
                // Cleans up helpers started before the failing step and the tun descriptor, if one
                // was obtained.
                stopRunner(false);
            }
        }
    }

    /**
     * 发送一条通知消息
     *
     * @param app_icon_id
     * @param activity
     */
    private void sendNotify(int app_icon_id, String activity, String title, String description, String channel_id) {
        //SDK_INT Build类获取当前手机设备的版本号
        Intent intent = new Intent().setComponent(new ComponentName(INEService.this, activity));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//顶部显示
        // Request code 0 with FLAG_UPDATE_CURRENT, so repeated calls reuse and update the same
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(INEService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        // Only this branch passes channel_id, which notifications need from Android 8.0.
        // app_icon_id serves as the icon resource in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android8.0以上系统
            notification = new NotificationCompat.Builder(INEService.this, channel_id)
                    .setTicker(title)
                    .setContentText(description)
                    .setContentIntent(pi)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(app_icon_id)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), app_icon_id))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .build();
        } else {
            notification = new Notification.Builder(INEService.this)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setSmallIcon(app_icon_id)
                    .setContentIntent(pi)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .build();
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        }
        // The notification id is always 1, so a later call replaces the earlier notification.
        startForeground(1, notification);
    }

    /**
     * Runs each stage in order and stops at the first failure. Failures report
     * INE_SERVER_INIT_FAIL with a message suffix (5 ine-lol, 4 ine-pdd, 3 ine-tul, 1 ine-tus or
     * sendfd), or INE_START_FAIL_VPN when no tun descriptor was obtained. Processes started before
     * the failing step keep running until the caller's stopRunner(false).
     */
    public boolean startExecutables() {
        //start netdaemon
        if (!startINEDaemon()) {
            changeState(Const.StartVpnErrorCode.INE_SERVER_INIT_FAIL, "INE服务初始化失败5");
            return false;
        }
        if (!startDnsDaemon()) {//首先初始化pdnsd，TUN需要设置网关(pdnsd的监听port)
            changeState(Const.StartVpnErrorCode.INE_SERVER_INIT_FAIL, "INE服务初始化失败4");
            return false;
        }
        if (!startDnsTunnel()) {
            changeState(Const.StartVpnErrorCode.INE_SERVER_INIT_FAIL, "INE服务初始化失败3");
            return false;
        }
        // startVpn returns -1 both when establish yields null and when building the interface
        // throws.
        int fd = startVpn();
        if ( fd == -1) {
            changeState(Const.StartVpnErrorCode.INE_START_FAIL_VPN, "vpn启动失败");
            return false;
        }
        // ine-tus receives the raw descriptor number on its command line, while conn remains its
        // owner.
        if (!startTun2socks(fd)) {
            changeState(Const.StartVpnErrorCode.INE_SERVER_INIT_FAIL, "INE服务初始化失败1");
            return false;
        }
        // Retries the native sendfd up to four times with growing waits of 1, 2, 3 and 4 seconds,
        // about 10 seconds in all. It returns on the first result other than -1; four -1 results
        // mean tun2socks never got the fd, which fails like its start.
        for (int i = 1; i < 5; i++) {
            try {
                Thread.sleep(i * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            InnerLog.e(tag, "============================data_path=" + Path.BASE);
            int sendret = INE.getSystem().sendfd(fd, Path.BASE);
            if (sendret != -1) {
                InnerLog.e(tag, "sendfd(" + fd + ")");
                return true;
            }
        }
        changeState(Const.StartVpnErrorCode.INE_SERVER_INIT_FAIL, "INE服务初始化失败1");
        return false;
    }

    public boolean startINEDaemon() {
        //生成ine-lol-vpn.conf文件
        String configContent = String.format(Locale.ENGLISH, ConfigUtils.INE,
                config.proxy, config.remotePort, config.localPort, config.sitekey,
                config.encMethod, 600);
        // The callback is registered before startMessageServer, whose returned port is passed to
        // ine-lol with -q. That way the callback is in place before ine-lol can use the port.
        INE.getSystem().setNotificationCallback(this);

        int localPort = INE.getSystem().startMessageServer();
        //Constants.Path.BASE + "ine-lol-vpn.conf"是该文件的保存路径
        ConfigUtils.printToFile(new File(Path.BASE + "ine-lol-vpn.conf"), new String[]{configContent});
        List<String> list = new ArrayList<>();
        list.add(Path.BASE + "ine-lol");
        list.add("-e");
        list.add(config.extra);
        list.add("-r");
        list.add(config.remoteConfig);
        list.add("-q");
        list.add(""+ localPort);
        list.add("-V");
        list.add("-u");
        list.add("-b");
        list.add("127.0.0.1");
        list.add("-t");
        list.add("600");
        list.add("-P");
        list.add(Path.BASE);
        list.add("-c");
        list.add(Path.BASE + "ine-lol-vpn.conf");
        // -A is appended only when config.isAuth is set.
        if (config.isAuth) {
            list.add("-A");
        }
        ProcessBuilder processBuilder;
        int attempts = 0;
        try {
            // 进程启动后立即退出则重新启动, 至多3次; 仍退出或无法启动则失败
            do {
                InnerLog.e(tag, "ine_lol-->" + list);
                processBuilder = new ProcessBuilder().command(list).redirectErrorStream(true);
                // Output is drained from the start. The field is overwritten on each attempt, so
                // only the last process is kept for killProcesses.
                ine_lolProcess = discardOutput(processBuilder.start());
                InnerLog.e(tag, "ine_lol 文件启动");
                // After 200 ms, exitValue throwing IllegalThreadStateException means the process
                // is still running, which counts as success. Three early exits, about 600 ms of
                // waiting in all, return false. An exception from start or the sleep leaves the
                // loop at once.
                Thread.sleep(200);
                try {
                    int exitValue = ine_lolProcess.exitValue();
                    InnerLog.e(tag, "ine_lol 文件启动异常退出：" + exitValue);
                } catch (IllegalThreadStateException itise) {
                    InnerLog.e(tag, "ine_lol 文件启动成功" + itise.toString());
                    return true;
                }
            } while (++attempts < 3);
        } catch (Exception e) {
            InnerLog.e(tag, "start ine_lol exception !" + e.toString());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads and drops a helper's output (its errors are merged into it) while it runs, so the
     * helper never blocks on a full pipe.
     */
    private static Process discardOutput(final Process process) {
        // The pool thread stops at end of stream, which comes when the process exits or is
        // destroyed, or at the first read error.
        ThreadPool.runThread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    InputStream output = process.getInputStream();
                    while (output.read(buffer) != -1) {
                    }
                } catch (IOException e) {
                }
            }
        });
        // Returns its argument so calls can be chained after start.
        return process;
    }

    public boolean startDnsTunnel() {
        String configContent = String.format(Locale.ENGLISH, ConfigUtils.INE,
                config.proxy, config.remotePort, 8163, config.sitekey, config.encMethod, 10);
        ConfigUtils.printToFile(new File(Path.BASE + "ine-tul-vpn.conf"), new String[]{configContent});
        List<String> list = new ArrayList<>();
        list.add(Path.BASE + "ine-tul");
        list.add("-r");
        list.add(config.remoteConfig);
        list.add("-V");
        list.add("-u");
        list.add("-t");
        list.add("10");
        list.add("-b");
        list.add("127.0.0.1");
        list.add("-l");
        list.add("8163");
        list.add("-L");
        list.add("8.8.8.8:53");
        list.add("-P");
        list.add(Path.BASE);
        list.add("-c");
        list.add(Path.BASE + "ine-tul-vpn.conf");
        if(config.isAuth) {
            list.add("-A");
        }
        try {
            InnerLog.e(tag, "ine-tul start command-->" + list);
            // Success means only that the process was launched; unlike ine-lol, an immediate exit
            // is not detected.
            ine_tulProcess = discardOutput(new ProcessBuilder().command(list).redirectErrorStream(true).start());
            InnerLog.e(tag, "ine_tul start success! ");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean startDnsDaemon() {
        String reject;
        // Without IPv6, the template's last slot gets "reject = ::/0;"; with IPv6 it gets an empty
        // string.
        if (config.isIpv6) {
            reject = "";
        } else {
            reject = "reject = ::/0;";
        }
        String base = Path.BASE;
        // The trailing slash is stripped for the template only, e.g. "/data/x/" becomes "/data/x".
        // Path.BASE itself keeps the slash.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        //NOTICE:当前pdnsd端口与tun2socks --dnsgw的端口相一致
        String conf = String.format(Locale.ENGLISH, ConfigUtils.PDNSD_LOCAL, base, "0.0.0.0", 8153,8163,reject);
        final File pdnsdFile = new File(Path.BASE + "ine-pdd-vpn.conf");
        ConfigUtils.printToFile(pdnsdFile, new String[]{conf});

        String cmd = Path.BASE + "ine-pdd -c " + Path.BASE + "ine-pdd-vpn.conf -r " + config.remoteConfig;
        InnerLog.e(tag, "ine-pdd start command-->" + cmd);
        // Splitting on single spaces means Path.BASE and config.remoteConfig must contain no
        // space, or they break into extra arguments.
        String[] cmds = cmd.split(" ");
        try {
            ine_pddProcess = discardOutput(new ProcessBuilder().command(cmds).redirectErrorStream(true).start());
            InnerLog.e(tag, "ine_pdd start success! ");
            return true;
        } catch (IOException e) {
            InnerLog.e(tag, "startDnsDaemon() exception !");

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Context getContext() {
        return getBaseContext();
    }

    /**
     * 配置并启动vpn
     *
     * @return
     */
    public int startVpn() {
        try {
            Builder builder = new Builder();
            builder.setSession(config.profileName)
                    .setMtu(VPN_MTU)
                    .addAddress(String.format(Locale.ENGLISH, PRIVATE_VLAN, "1"), 24);

            // config.dns holds one server or a comma list, each entry trimmed, e.g. "a, b" adds
            // two servers. An entry addDnsServer rejects throws, which is caught below and returns
            // -1.
            if (config.dns.contains(",")) {
                String[] dnsServers = config.dns.split(",");
                for (String dns : dnsServers) {
                    dns = dns.trim();
                    builder.addDnsServer(dns);
                }
            } else {
                builder.addDnsServer(config.dns.trim());
            }
            if (config.isIpv6) {
                builder.addAddress(String.format(Locale.ENGLISH, PRIVATE_VLAN6, "1"), 126);
                builder.addRoute("::", 0);
            }
            if (config.routeAdd.contains(",")) {
                String[] routes = config.routeAdd.split(",");
                for (String route : routes) {
                    route = route.trim();
                    String[] addrs = route.split("/");
                    builder.addRoute(addrs[0].trim(), Integer.valueOf(addrs[1].trim()));
                }
            } else {
                String[] addrs = config.routeAdd.split("/");
                builder.addRoute(addrs[0].trim(), Integer.valueOf(addrs[1].trim()));
            }
            builder.addRoute("0.0.0.0", 0);//将0.0.0.0地址 就是将所有路由全部添加
            builder.addRoute("8.8.0.0", 16);
            //启动VPN连接
            conn = builder.establish();
            if (conn == null) {
                InnerLog.e(tag, "conn 1== null return -1,vpn start fail!");
                return -1;
            }
            // Only the number is returned; conn stays the owner, and closing conn makes the number
            // invalid.
            final int fd = conn.getFd();
            InnerLog.e(tag, "fd=" + fd);
            return fd;
        } catch (Exception e) {
            InnerLog.e(tag, "conn 2== null return -1,vpn start fail! -->" + e.toString());
            for (StackTraceElement k : e.getStackTrace()) {
                InnerLog.e(tag, "--->" + k.toString());
            }
            return -1;
        }
    }

    private boolean startTun2socks(int fd) {
        String cmd = String.format(Locale.ENGLISH, Path.BASE + Utils.getEncryptordec(ConfigUtils.INE_TUN, false),
                String.format(Locale.ENGLISH, PRIVATE_VLAN, "2"),
                config.localPort, fd, VPN_MTU);

        if (config.isIpv6) {
            cmd += " --netif-ip6addr " + String.format(Locale.ENGLISH, PRIVATE_VLAN6, "2");
        }
        if (config.isUdpDns) {
            cmd += " --enable-udprelay";
        } else {
            cmd += String.format(Locale.ENGLISH, " --dnsgw %s:8153", String.format(Locale.ENGLISH, PRIVATE_VLAN, "1"));
        }
        if (config.isSmart) {
            InnerLog.e(tag, "开启智能寻路模式 " + config.smartTime);
            cmd += " --smartroute";
            // config.smartTime is appended as given.
            cmd += " --smartexpire " + config.smartTime;


        } else {
            InnerLog.e(tag, "关闭智能寻路模式");

        }
        if (config.dnsOverTcp) {
            cmd += " --dnsovertcp";
        }
        if (config.udpOverTcp) {
            cmd += " --udpovertcp";
        }
        cmd += " -P ";
        cmd += Path.BASE;
        try {
            InnerLog.e(tag, "ine-tus start command-->" + cmd);
            // The whole command is split on single spaces, so no argument may contain a space.
            ine_tusProcess = discardOutput(new ProcessBuilder().command(cmd.split(" ")).redirectErrorStream(true).start());
            InnerLog.e(tag, "ine_tus start success!");
            return true;
        } catch (IOException e) {
            InnerLog.e(tag, "startTun2socks-->" + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void stopBackgroundService() {
        // Unlike stopRunner, this reports no state and does no cleanup before stopSelf.
        stopSelf();
    }

    @Override
    public String getTag() {
        return tag;
    }
}
