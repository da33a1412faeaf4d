/*
 * Monitors the JVM from one high-priority thread: after each configured sleep it checks the "old"
 * and "perm" memory entries (exiting the process when either reports an error), tracks how long
 * each thread stays blocked, runs the registered thread checkers, and starts a cleanup around noon
 * and midnight. It also logs CPU, heap and thread count at most every five minutes. start()
 * creates the thread, stop() interrupts it, and run() retries runWatchDog until it returns
 * normally. Blocking state lives in lastLockMap; updateLockMap refreshes it and toCheckLock then
 * judges and prunes it. A stop decision records a reason code, starts a StopDsThread and logs
 * thread stacks.
 */
package com.beldatra.base.framework.watchdog;

import com.sun.management.OperatingSystemMXBean;
import com.beldatra.base.framework.FrameInformationManager;
import com.beldatra.base.framework.StopDsThread;
import com.beldatra.base.framework.monitor.CleanManagement;
import com.beldatra.base.framework.monitor.ThreadCheckManager;
import com.beldatra.base.framework.monitor.ThreadChecker;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WatchDog implements Runnable {

  /**
   * Set to true before the thread starts and to false before it is interrupted, so the loop in
   * runWatchDog can tell a requested stop apart from a failure.
   */
  private boolean running;

  private Thread thread;

  private static Log log = LogFactory.getLog(WatchDog.class);

  /** 锁定时间*/
  private Map<Long, ThreadData> lastLockMap;

  /** 配置项*/
  private Config config;

  /** 错误状况-无需停服*/
  public static final int NOT_NEED_STOP = 0;

  /** 错误状况-线程池统一阻塞十分钟*/
  public static final int STOP_FOR_POOL_BLOCK = 1;

  /** 错误状况-一小时阻塞*/
  public static final int STOP_FOR_SIXTY_BLOCK = 2;

  /** 错误状况-三个以上半小时阻塞*/
  public static final int STOP_FOR_THIRTY_BLOCK = 3;

  /** 错误状况-线程检查失败*/
  public static final int STOP_FOR_THREAD_CHECK_FAILED = 4;

  /**
   * Five minutes in milliseconds (300000), the least gap between two Monitor log lines.
   */
  private static final long PRINTVM_INTERVAL = 5 * 60 * 1000;

  /**
   * Static, so the print throttle is shared by every WatchDog instance. Its start value of 0 makes
   * the first check always print.
   */
  private static long lastPrintVMTime = 0;

  private Map<String, MXBeanCheck> mxBeanCheckMap = null;

  private static final String MEMORY_OLD_USED_PERCENT = "memory.old.used.percent";

  public WatchDog() {
    config = new Config();
  }

  /**
   * 开始
   */
  public void start() {
    if (!this.running) {
      this.running = true;
      // A new thread is created on each start after a stop, because stop() drops the old
      // reference.
      this.thread = new Thread(this, "WatchDog");
      this.thread.setPriority(Thread.MAX_PRIORITY);
      this.thread.start();
    }
  }

  /**
   * 停止
   */
  public void stop() {
    if (this.running) {
      if (this.thread != null) {
        // running is cleared before the interrupt so that the catch in runWatchDog sees false and
        // leaves the loop instead of logging the interruption as a failure.
        this.running = false;
        this.thread.interrupt();
        this.thread = null;
        log.warn("WatchDog Stopped!");
      }
    }
  }

  /**
   * 执行WatchDog
   */
  @Override
  public void run() {
    // runWatchDog handles its own per-check exceptions, so this retry only happens when setup (for
    // example enabling contention monitoring) throws. A normal return ends the thread.
    while (true) {
      try {
        runWatchDog();
        break;
      } catch (Exception e) {
        log.error("run failed", e);
      }
    }
  }

  /**
   * 监控线程<br>定期检查内存、线程阻塞与线程状态
   */
  private void runWatchDog() {
    if (!this.config.isWatchdogEnable()) {
      return;
    }
    log.warn("WatchDog Started!");
    ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
    // Turns on contention monitoring before the loop so that the blocked and waited times logged
    // by logStacks are measured.
    threadMxBean.setThreadContentionMonitoringEnabled(true);
    while (running) {
      try {
        // The sleep comes first. stop() interrupts it, and the catch sees running as false and
        // leaves the loop. While running, every exception is logged and checking continues.
        Thread.sleep(config.getCheckInterval());
        doCheck(threadMxBean);
        printVMInfo();
      } catch (Exception e) {
        if (!running) {
          break;
        }
        log.error("check failed", e);
      }
    }
  }

  private static boolean needPrintVMInfo() {
    long currentPrintVMTime = System.currentTimeMillis();
    // Example: if the last print was at 1000 ms and now is 301500 ms, the gap of 300500 is over
    // 300000, so it prints and moves the mark. The check-then-set is not synchronized.
    if (currentPrintVMTime - lastPrintVMTime > PRINTVM_INTERVAL) {
      lastPrintVMTime = currentPrintVMTime;
      return true;
    }
    return false;
  }

  private static void printVMInfo() {
    try {

      if (needPrintVMInfo()) {
        String cpuInfo = getCPUInfo();
        String heapInfo = getHeapInfo();
        String threadInfo = getThreadInfo();
        log.warn("Monitor:" + cpuInfo + heapInfo + threadInfo);
      }
    } catch (Exception ex) {
      // A failure while gathering or printing stats is only logged, so it never breaks the check
      // loop.
      log.error("", ex);
    }

  }

  private static String getThreadInfo() {
    return String.format("[ThreadInfo]:%s;", ManagementFactory.getThreadMXBean().getThreadCount());
  }

  private static String getHeapInfo() {
    MemoryMXBean memorymbean = ManagementFactory.getMemoryMXBean();
    MemoryUsage usage = memorymbean.getHeapMemoryUsage();
    long init = usage.getInit();
    long used = usage.getUsed();
    long max = usage.getMax();
    // These are the raw byte values from MemoryUsage. getMax() may be -1 when the heap maximum is
    // undefined.
    return String.format("[heap(init/used/max)(M)]:%s/%s/%s", init, used, max);
  }

  /**
   * Snapshot from the previous getCPUInfo call, kept so each reading covers only the time since
   * the last print. Because it starts at 0, the first reading covers the whole uptime.
   */
  private static long prevProcessCpuTime = 0;

  private static long prevUpTime = 0;

  private static String getCPUInfo() {
    OperatingSystemMXBean mxbean =
        (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    long processCpuTime = mxbean.getProcessCpuTime();
    RuntimeMXBean runtimemxBean = ManagementFactory.getRuntimeMXBean();
    long upTime = runtimemxBean.getUptime();
    long elapsedCpu = processCpuTime - prevProcessCpuTime;
    long elapsedTime = upTime - prevUpTime;

    prevProcessCpuTime = processCpuTime;
    prevUpTime = upTime;

    int cpuNumber = mxbean.getAvailableProcessors();
    // Divides CPU nanoseconds by elapsed uptime in milliseconds scaled by the processor count, and
    // caps the result at 99.
    float cpuUsage = Math.min(99F, elapsedCpu / (elapsedTime * 10000F * cpuNumber));
    return String.format("[cpuUsage]:%s;", String.valueOf(cpuUsage));
  }

  /**
   * Built lazily on first use and then reused, with exactly two entries, "old" and "perm", whose
   * limits come from Config at that moment.
   */
  private Map<String, MXBeanCheck> getMXBeanCheckMap() {
    if (mxBeanCheckMap == null) {
      mxBeanCheckMap = new ConcurrentHashMap<String, MXBeanCheck>();
      String OLD_KEY = "old";
      MXBeanCheck mxBeanCheckOld = new MXBeanCheck(OLD_KEY, config.getOldGenMemoryLimit());
      mxBeanCheckMap.put(OLD_KEY, mxBeanCheckOld);
      String PERM_KEY = "perm";
      MXBeanCheck mxBeanCheckPerm = new MXBeanCheck(PERM_KEY, config.getPermGenMemoryLimit());
      mxBeanCheckMap.put(PERM_KEY, mxBeanCheckPerm);
    }
    return mxBeanCheckMap;
  }

  private void checkMXBean() {

    Collection<MXBeanCheck> colls = getMXBeanCheckMap().values();
    for (MXBeanCheck mxBeanCheck : colls) {
      // The first entry that reports an error ends the process, so later entries are not checked
      // in that round.
      if (mxBeanCheck.checkError()) {
        log.error("DS will stop cause by memory not enough.");

        FrameInformationManager.getInstance().record("Ds memeroy use",
            String.format("Checking ds memeroy leave:%d", mxBeanCheck.getUsedPercent()), false);
        FrameInformationManager.printInfo();

        // Exits with status 0 right after recording and printing the framework info, so nothing
        // after checkMXBean in doCheck runs.
        System.exit(0);
      }
    }
  }

  /**
   * 将老年代内存使用百分比写入系统属性
   */
  private void updateCacheSize() {
    MXBeanCheck mxBeanCheckOld = getMXBeanCheckMap().get("old");
    if (mxBeanCheckOld != null) {

      // Publishes the old-generation usage as a JVM-wide system property, so other code can read
      // it with System.getProperty without holding a WatchDog.
      System.setProperty(MEMORY_OLD_USED_PERCENT,
          String.valueOf(mxBeanCheckOld.getUsedPercent()));
    }
  }

  /**
   * 检查死锁<br>定时清理
   */
  private void doCheck(ThreadMXBean threadMxBean) {
    // memory use
    checkMXBean();
    // Memory runs first because checkMXBean may exit the process. That avoids a costly thread dump
    // with locked monitors and synchronizers when the JVM is about to stop anyway.
    updateCacheSize();
    // thread dead lock
    ThreadInfo[] infos = threadMxBean.dumpAllThreads(true, true);

    if (lastLockMap == null) {
      lastLockMap = new ConcurrentHashMap<Long, ThreadData>(infos.length);
    }
    // Must run before toCheckLock: toCheckLock removes every entry that updateLockMap did not mark
    // as updated in this round, which drops threads that have ended.
    updateLockMap(infos);
    toCheckLock(infos);

    // Receives the same dump, so a shutdown here logs stacks from this round.
    checkThread(infos);

    // 清理线程
    runClean();
  }

  // 某些检测线程挂掉的计数器
  Map<ThreadChecker, Integer> failedCheckThreadMap = new HashMap<ThreadChecker, Integer>();

  /**
   * 检测线程
   *
   * @param infos
   */
  private void checkThread(ThreadInfo[] infos) {
    // Returns early when no checkers are registered, which leaves failedCheckThreadMap untouched.
    ThreadChecker[] checkers = ThreadCheckManager.getInstance().getAllCheckers();
    if (checkers.length == 0)
      return;
    for (ThreadChecker checker : checkers) {
      boolean failed = checker.check();
      // 如果检测成功
      if (!failed) {
        // One successful check clears the counter, so only consecutive failures lead to a
        // shutdown.
        failedCheckThreadMap.remove(checker);
      }
      // 检测失败
      else {
        log.error("thread checked failed, name=" + checker.getThreadName());
        // 首次检测失败的线程加入到failedCheckThreadMap中
        if (!failedCheckThreadMap.containsKey(checker)) {
          failedCheckThreadMap.put(checker, new Integer(1));
        }
        // 曾经检测过的线程
        else {
          int failedCount = failedCheckThreadMap.get(checker);
          // 小于5次只更新failedCheckThreadMap中checker的次数
          if (failedCount++ < 5) {
            failedCheckThreadMap.put(checker, new Integer(failedCount));
          }
          // 如果检测失败超过5次
          else {
            // 打印错误
            log.error("one of the threads named " + checker.getThreadName()
                + " has been terminated over " + 5 + " minutes!");

            // 关闭系统
            shutdown(infos, checker);
          }
        }
      }
    }
  }

  /**
   * 关闭系统
   *
   * @param infos
   * @param checker
   */
  private void shutdown(ThreadInfo[] infos, ThreadChecker checker) {
    FrameInformationManager.getInstance().record("Ds thread check failed",
        String.format("Checking ds thread %s lost, result code:%d", checker.getThreadName(),
            STOP_FOR_THREAD_CHECK_FAILED),
        false);
    // Uses the same stop helper as shutdownSystem but a different thread name. The stacks are
    // logged unsorted, in dump order, up to the configured maximum.
    StopDsThread stop = new StopDsThread("Stop_ds_thread_check_failed", 30000l);
    stop.start();
    logStacks(infos, config.getMaxLogStack());
    // 退出
    log.error(String.format("Shutdown system for thread named %s checked failed for %d times.",
        checker.getThreadName(), 5));
  }

  private void toCheckLock(ThreadInfo[] infos) {
    // One counter per configured pool name, indexed the same way as findThreadPool's result.
    int[] poolBlock = new int[Config.PoolName.length];
    int block60Minutes = 0;
    int block30Minutes = 0;
    int shutdownReason = NOT_NEED_STOP;
    for (Iterator<Map.Entry<Long, ThreadData>> it = lastLockMap.entrySet().iterator(); it
        .hasNext();) {
      Map.Entry<Long, ThreadData> entry = it.next();
      if (!entry.getValue().updated) {
        it.remove();
        continue;
      }
      // Cleared here so the entry is dropped next round unless updateLockMap refreshes it again.
      entry.getValue().updated = false;
      if (entry.getValue().belongPool != ThreadData.NO_BELONG_POOL)
        if (entry.getValue().lastBlockedTimeoutTimes >= Config.POOL_LOCK_TIMEOUT) {
          poolBlock[entry.getValue().belongPool]++;
        }
      // The two buckets are exclusive: a thread past MAX_LOCK_TIMEOUT counts only toward
      // block60Minutes, even though it is also past the middle limit.
      if (entry.getValue().lastBlockedTimeoutTimes > Config.MAX_LOCK_TIMEOUT) {
        block60Minutes++;
      } else if (entry.getValue().lastBlockedTimeoutTimes > Config.MIDDILE_LOCK_TIMEOUT) {
        block30Minutes++;
      }
    }
    // Precedence: the 60-minute rule beats the 30-minute rule, which beats the per-pool rule. The
    // pool loop stops at the first pool that reaches its PoolMAXSET entry.
    if (block60Minutes >= Config.MAX_LOCK_THREAD) {
      shutdownReason = STOP_FOR_SIXTY_BLOCK;
    } else if (block30Minutes >= Config.MIDDILE_LOCK_THREAD) {
      shutdownReason = STOP_FOR_THIRTY_BLOCK;
    } else {
      for (int i = 0; i < poolBlock.length; i++) {
        if (poolBlock[i] >= Config.PoolMAXSET[i]) {
          shutdownReason = STOP_FOR_POOL_BLOCK;
          break;
        }
      }
    }

    if (shutdownReason > NOT_NEED_STOP) {
      shutdownSystem(infos, shutdownReason);
    }

  }

  private void updateLockMap(ThreadInfo[] threadInfos) {
    for (ThreadInfo threadInfo : threadInfos) {
      if (threadInfo.getThreadState() == Thread.State.BLOCKED) {
        ThreadData threadData = lastLockMap.get(threadInfo.getThreadId());
        if (threadData == null) {
          lastLockMap.put(threadInfo.getThreadId(),
              new ThreadData(threadInfo.getBlockedCount(), 0, findThreadPool(threadInfo)));
        } else {
          // An unchanged blocked count while still BLOCKED means the thread has not got the
          // monitor since the last check. Example: counts 7, 7, 7 over three checks give timeouts
          // 0, 1, 2. A change to 8 resets the timeout to 0.
          if (threadInfo.getBlockedCount() == threadData.lastBlockedCount) {
            threadData.lastBlockedTimeoutTimes++;
          } else {
            threadData.lastBlockedTimeoutTimes = 0;
            threadData.lastBlockedCount = threadInfo.getBlockedCount();
          }
          threadData.updated = true;
        }
      } else {
        ThreadData threadData = lastLockMap.get(threadInfo.getThreadId());
        if (threadData == null) {
          lastLockMap.put(threadInfo.getThreadId(),
              new ThreadData(threadInfo.getBlockedCount(), 0, findThreadPool(threadInfo)));
        } else {
          // A thread that is not BLOCKED starts its timeout over, so only unbroken runs of blocked
          // checks add up.
          threadData.lastBlockedTimeoutTimes = 0;
          threadData.lastBlockedCount = threadInfo.getBlockedCount();
          threadData.updated = true;
        }
      }

    }
  }

  /**
   * 打印全部堆栈数据——可控制
   *
   * @param threadInfos 线程信息
   * @param max 最大打印数量
   */
  private void logStacks(ThreadInfo[] threadInfos, int max) {
    StringBuilder sb = new StringBuilder();
    // Prints at most max threads, taken from the start of the array, so the caller's ordering
    // decides which stacks appear.
    for (int i = 0; i < threadInfos.length && i < max; i++) {
      sb.append(Util.toString(threadInfos[i]));
      sb.append('\n');
      sb.append("blockTime: " + threadInfos[i].getBlockedTime());
      // The timeout part is added only for threads that lastLockMap still tracks.
      if (lastLockMap.get(threadInfos[i].getThreadId()) != null)
        sb.append(" timeout: "
            + lastLockMap.get(threadInfos[i].getThreadId()).lastBlockedTimeoutTimes);
      sb.append('\n');
      sb.append("waitTime: " + threadInfos[i].getWaitedTime());
      sb.append('\n');
    }
    log.error(sb.toString());
  }

  // 根据线程ID查找
  private ThreadInfo findInfo(ThreadInfo[] threadInfos, long threadId) {
    for (ThreadInfo threadInfo : threadInfos) {
      if (threadInfo.getThreadId() == threadId) {
        return threadInfo;
      }
    }
    return null;
  }

  private int findThreadPool(ThreadInfo threadInfo) {
    int index = ThreadData.NO_BELONG_POOL;
    for (int i = 0; i < Config.PoolName.length; i++) {
      // Plain substring match on the thread name. The first PoolName entry found wins, and
      // NO_BELONG_POOL is returned when none matches.
      if (threadInfo.getThreadName().indexOf(Config.PoolName[i]) > -1) {
        index = i;
        break;
      }
    }
    return index;
  }

  // 排序
  private static ThreadInfo[] sortThreadInfo(ThreadInfo[] threadInfos) {
    // In-place exchange sort, descending by blocked count and O(n²). It reorders the caller's
    // array and returns that same array.
    for (int i = 0; i < threadInfos.length; i++) {
      for (int j = i; j < threadInfos.length; j++) {
        ThreadInfo infoI = threadInfos[i];
        ThreadInfo infoJ = threadInfos[j];
        if (infoI.getBlockedCount() < infoJ.getBlockedCount()) {
          ThreadInfo infoTemp = infoI;
          threadInfos[i] = infoJ;
          threadInfos[j] = infoTemp;
        }
      }
    }
    return threadInfos;
  }

  /**
   * 停止System
   */
  @SuppressWarnings("deprecation")
  private void shutdownSystem(ThreadInfo[] threadInfos, int reason) {


    FrameInformationManager.getInstance().record("Ds thread deadlock",
        String.format("Checking ds thread's dead lock, result code:%d", reason), false);
    // Sorting first makes logStacks print the threads with the highest blocked counts within the
    // maxLogStack limit.
    threadInfos = sortThreadInfo(threadInfos);
    // 停掉ds线程
    StopDsThread stop = new StopDsThread("Stop_ds_deadlock", 30000l);
    stop.start();
    logStacks(threadInfos, config.getMaxLogStack());
    // 退出
    switch (reason) {
      case STOP_FOR_POOL_BLOCK:
        log.error("Shutdown system for find thread pool blocked.");
        break;
      case STOP_FOR_SIXTY_BLOCK:
        log.error("Shutdown system for find some thread block more than 60 minutes.");
        break;
      case STOP_FOR_THIRTY_BLOCK:
        log.error("Shutdown system for find more than 3 thread block more than 30 minutes.");
        break;
    }

  }

  private void runClean() {
    // HOUR_OF_DAY and MINUTE are read from two separate Calendar instances.
    int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    int mins = Calendar.getInstance().get(Calendar.MINUTE);
    // HOUR_OF_DAY 取值 0-23，午夜为 0
    boolean needRunGC = (hours == 12 || hours == 0) && mins < 4;
    if (needRunGC) {
      // The cleanup and System.gc() run on their own thread so a slow cleanup does not delay the
      // next check.
      new Thread("Clean_Thread") {
        @Override
        public void run() {
          log.info("start runClean.");
          CleanManagement.getInstance().run();
          System.gc();
          log.info("runClean finish.");
        }
      }.start();
    }
  }
}
