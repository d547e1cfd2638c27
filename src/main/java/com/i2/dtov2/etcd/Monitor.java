/*
 * Holds one instance, created when the class loads, that starts a daemon thread repeatedly
 * sampling host name, system CPU load and JVM heap usage. Each load value is rounded up to two
 * decimals and kept in a field, so the getters return the latest sample without waiting. A
 * shutdown hook sets the stop flag, which the loop checks once per pass.
 */
package com.i2.dtov2.etcd;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.math.BigDecimal;
import java.math.RoundingMode;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

public class Monitor {

  private static final Monitor instance = new Monitor();
  private double processorLoad = 0.0;
  private double memoryLoad = 0.0;
  /**
   * Set only by the shutdown hook; the loop finishes its current pass before seeing it.
   */
  private boolean stop = false;

  private String hostName;

  public static Monitor getInstance() {
    return instance;
  }

  private Monitor() {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> stop = true));

    SystemInfo systemInfo = new SystemInfo();
    hostName = systemInfo.getOperatingSystem().getNetworkParams().getHostName();

    // Refreshes host name, CPU load and heap usage until shutdown
    Runnable updater = () -> {
      MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
      while (!stop) {
        String hostName = systemInfo.getOperatingSystem().getNetworkParams().getHostName();
        this.hostName = hostName;

        CentralProcessor processor = systemInfo.getHardware().getProcessor();
        // OSHI measures CPU load across a 1000 ms wait, which also paces the loop at about one
        // pass per second.
        double systemCpuLoad = processor.getSystemCpuLoad(1000);
        BigDecimal bigDecimal = new BigDecimal(systemCpuLoad);
        // CEILING rounding always goes up, e.g. 0.431 becomes 0.44.
        double cpuLoad = bigDecimal.setScale(2, RoundingMode.CEILING).doubleValue();
        this.processorLoad = cpuLoad;

        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        double max = heapMemoryUsage.getMax();
        double used = heapMemoryUsage.getUsed();
        // Heap fraction, e.g. 512 MB used of a 2048 MB maximum gives 0.25.
        double memoryUsage = used / max;
        bigDecimal = new BigDecimal(memoryUsage);
        double memoryLoad = bigDecimal.setScale(2, RoundingMode.CEILING).doubleValue();
        this.memoryLoad = memoryLoad;
      }
    };
    Thread thread = new Thread(updater);
    thread.setDaemon(true);
    thread.setName("monitor-updater");
    thread.start();
  }

  public double getProcessorLoad() {
    return processorLoad;
  }

  public double getMemoryLoad() {
    return memoryLoad;
  }

  public String getHostName() {
    return hostName;
  }

  @Override
  public String toString() {
    return "Monitor{" +
            "processorLoad=" + processorLoad +
            ", memoryLoad=" + memoryLoad +
            ", stop=" + stop +
            '}';
  }
}
