/*
 * Runs one daemon thread that, at each interval, snapshots all OS processes and picks those whose
 * normalized executable name is in the blocked set. For each one it walks the parent chain to
 * check whether this JVM is an ancestor, and forcibly destroys matches together with their
 * descendants. start builds the name set and creates the single shared instance. Messages go
 * through reportOnce, so each PID is printed at most once.
 */
package com.example.nointernet.early;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 进程守卫的「兜底」层：当硬拦截未生效时，由本进程内的后台线程按固定间隔扫描全部进程，
 * 把「属于本进程树、且可执行文件名在拦截列表中」的进程强制结束。
 *
 * <p>限制：这是被动轮询，无法在进程创建前拦下命令，存在毫秒级延迟，因此只作为硬拦截的备份。
 *
 * <p>安全：只结束自己的子孙进程且名称匹配拦截列表，不会误杀其它进程。
 */
public final class ProcessWatchdog implements Runnable {
    private static final String TAG = "[NoInternet/Guard]";

    /** 向上追溯父链的最大深度，防止异常的父链成环导致死循环。 */
    private static final int MAX_DEPTH = 64;

    /**
     * Set before the thread starts and never cleared, so start proceeds at most once per loaded
     * class and isRunning stays true even after the thread ends.
     */
    private static volatile ProcessWatchdog instance;

    private final long ownPid;
    private final Set<String> blockedNames;
    private final long intervalMs;
    /**
     * Holds PIDs already reported, with -1 standing for scan failures, so only the first scan
     * failure is ever printed; guarded by its own lock.
     */
    private final Set<Long> reported = new HashSet<>();

    private ProcessWatchdog(long ownPid, Set<String> blockedNames, long intervalMs) {
        this.ownPid = ownPid;
        this.blockedNames = blockedNames;
        this.intervalMs = intervalMs;
    }

    /** 启动看门狗（全局唯一、幂等），以 daemon 线程运行。 */
    public static synchronized void start(List<String> blocked, long intervalMs) {
        if (instance != null) {
            return;
        }

        // Names pass through the same normalize as executableName, so "C:\Windows\cmd.exe" and
        // "CMD" both match a process named "cmd".
        Set<String> names = new HashSet<>();
        for (String raw : blocked) {
            String normalized = normalize(raw);
            if (!normalized.isEmpty()) {
                names.add(normalized);
            }
        }
        if (names.isEmpty()) {
            for (String raw : EarlyConfig.DEFAULT_BLOCKED_EXECUTABLES) {
                names.add(normalize(raw));
            }
        }

        // 100 ms floor: for example 20 becomes 100, as do zero and negative values.
        long interval = Math.max(100L, intervalMs);
        ProcessWatchdog watchdog = new ProcessWatchdog(
                ProcessHandle.current().pid(),
                names,
                interval);
        instance = watchdog;

        Thread thread = new Thread(watchdog, "NoInternet-ProcessWatchdog");
        thread.setDaemon(true);
        thread.start();

        System.out.println(TAG + " 看门狗已启动：每 " + interval + "ms 检查一次本进程树下的 "
                + names.size() + " 个命令行解释器");
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /** 去空白、转小写、取文件名、去掉 .exe 后缀。 */
    private static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String name = raw.trim().toLowerCase(Locale.ROOT);
        // Cuts at the last slash of either kind so Windows and Unix paths both work; for example "
        // C:\Windows\System32\PowerShell.EXE " gives "powershell".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        if (name.endsWith(".exe")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    @Override
    public void run() {
        // Sleeps after every scan, including failed ones, and exits when interrupted during the
        // sleep.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                scan();
            } catch (Throwable t) {
                reportOnce(-1L, "扫描进程失败：" + t);
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void scan() {
        // Builds a PID-to-handle map from one snapshot, so the parent walk uses a single
        // consistent view.
        List<ProcessHandle> snapshot = ProcessHandle.allProcesses().collect(Collectors.toList());
        if (snapshot.isEmpty()) {
            return;
        }

        Map<Long, ProcessHandle> byPid = new HashMap<>(snapshot.size() * 2);
        for (ProcessHandle handle : snapshot) {
            byPid.put(handle.pid(), handle);
        }

        for (ProcessHandle handle : snapshot) {
            long pid = handle.pid();
            // Skips this JVM itself and non-positive PIDs.
            if (pid == ownPid || pid <= 0) {
                continue;
            }
            String name = executableName(handle);
            if (name == null || !blockedNames.contains(name)) {
                continue;
            }
            if (isDescendantOfSelf(handle, byPid)) {
                kill(handle, name);
            }
        }
    }

    private static String executableName(ProcessHandle handle) {
        try {
            // Prefers the OS-reported executable path; otherwise it takes the first token of the
            // command line, honouring a leading quoted path, so "\"C:\Program
            // Files\Git\bin\bash.exe\" -c x" yields "bash".
            Optional<String> command = handle.info().command();
            if (command.isPresent()) {
                String name = normalize(command.get());
                if (!name.isEmpty()) {
                    return name;
                }
            }
            Optional<String> commandLine = handle.info().commandLine();
            if (!commandLine.isPresent()) {
                return null;
            }
            // commandLine 通常是「可执行文件 参数...」；取第一个参数作为可执行文件路径
            String line = commandLine.get().trim();
            if (line.startsWith("\"")) {
                int end = line.indexOf('"', 1);
                if (end > 0) {
                    return normalize(line.substring(1, end));
                }
            }
            int space = line.indexOf(' ');
            return normalize(space > 0 ? line.substring(0, space) : line);
        } catch (Throwable ignored) {
            // 进程可能在扫描途中退出
            return null;
        }
    }

    /** 沿父链向上追溯，若能到达本进程则说明它是本进程树的后代。 */
    private boolean isDescendantOfSelf(ProcessHandle handle, Map<Long, ProcessHandle> byPid) {
        ProcessHandle current = handle;
        // The first step asks the live handle for its parent, and later steps follow handles from
        // the snapshot map; no parent, a parent outside the snapshot, or 64 hops without reaching
        // this JVM all end the walk as not a descendant.
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            Optional<ProcessHandle> parent = current.parent();
            if (parent.isEmpty()) {
                return false;
            }
            long parentPid = parent.get().pid();
            if (parentPid == ownPid) {
                return true;
            }
            current = byPid.get(parentPid);
            if (current == null) {
                return false;
            }
        }
        return false;
    }

    private void kill(ProcessHandle handle, String name) {
        long pid = handle.pid();
        try {
            // Descendants are destroyed first so children of a blocked process are not left
            // running once it is killed.
            handle.descendants().forEach(ProcessHandle::destroyForcibly);
        } catch (Throwable ignored) {
            // 有的子进程可能已先一步退出
        }
        try {
            handle.destroyForcibly();
            reportOnce(pid, "已强制结束被拦截的进程：" + name + "（pid=" + pid + "）");
        } catch (Throwable t) {
            reportOnce(pid, "结束进程 " + name + "（pid=" + pid + "）失败：" + t);
        }
    }

    /** 每个 PID 仅提示一次，避免高频轮询刷屏。 */
    private void reportOnce(long pid, String message) {
        synchronized (reported) {
            // Only the set update is done under the lock; printing happens outside it.
            if (!reported.add(pid)) {
                return;
            }
        }
        System.out.println(TAG + " " + message);
    }
}
