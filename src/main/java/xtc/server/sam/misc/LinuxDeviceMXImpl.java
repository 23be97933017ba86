package xtc.server.sam.misc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

import xtc.server.sam.UniqueObject;

/**
 * Device figures on Linux, read from /proc/diskstats for the device that holds the store root.
 * Where the store root lies on no block device listed there (e.g. an overlay file system), the
 * counts are 0.
 */
public class LinuxDeviceMXImpl implements DeviceMXBean, UniqueObject {

  private static final String DISKSTATS = "/proc/diskstats";

  /** device name as listed in /proc/diskstats, e.g. "sda1" */
  private final String device;

  public LinuxDeviceMXImpl(String storeRoot) {
    String name = "";
    try {
      // the file store names its device, e.g. "/dev/sda1"; the store root may not exist yet
      Path path = Paths.get(storeRoot).toAbsolutePath();
      // Stops at the first existing ancestor. If none exists, it stops at the root.
      while (!Files.exists(path) && path.getParent() != null)
        path = path.getParent();
      name = Files.getFileStore(path).name();
      // "/dev/sda1" becomes "sda1", and a name with no slash is kept whole.
      name = name.substring(name.lastIndexOf('/') + 1);
    } catch (IOException e) {
      Logger.getLogger(LinuxDeviceMXImpl.class).warn("No device found for " + storeRoot, e);
    }
    // If the lookup fails, the name is "". No diskstats line then matches, so both counts are 0.
    device = name;
  }

  /**
   * @return the fields of the device's line in /proc/diskstats, or null
   */
  private String[] readStats() {
    // The file is read again on every call, so the counts are live. Read and write counts come
    // from two separate reads.
    try (BufferedReader in = new BufferedReader(new FileReader(DISKSTATS))) {
      String line;
      while ((line = in.readLine()) != null) {
        // major minor name reads ... (reads completed is field 3, writes completed field 7)
        String[] fields = line.trim().split("\\s+");
        // Requiring more than 7 fields ensures that fields[7] exists.
        if (fields.length > 7 && fields[2].equals(device))
          return fields;
      }
    } catch (IOException e) {
      Logger.getLogger(LinuxDeviceMXImpl.class).warn("Reading " + DISKSTATS + " failed", e);
    }
    return null;
  }

  @Override
  public String getDeviceName() {
    return device;
  }

  @Override
  public long getReadCount() {
    String[] fields = readStats();
    return (fields == null) ? 0 : Long.parseLong(fields[3]);
  }

  @Override
  public long getWriteCount() {
    String[] fields = readStats();
    return (fields == null) ? 0 : Long.parseLong(fields[7]);
  }

  @Override
  public String getUniqueName() {
    // The unique name is the device name, which is "" when the device is not known.
    return device;
  }
}
