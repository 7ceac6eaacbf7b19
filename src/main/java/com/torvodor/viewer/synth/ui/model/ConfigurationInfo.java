/*
 * Holds the cache and log file locations set by callers and reports sizes for the cache in whole
 * megabytes. Each size query returns -1 while no cache file is set. It also asks the desktop
 * helper to open the log file location.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.viewer.desktop.Desktop;
import com.torvodor.viewer.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * View the current setting.
 */

public class ConfigurationInfo {

  private static Logger m_logger = Logger.getLogger(ConfigurationInfo.class);

  private File m_cacheFile;

  private File m_logFile = null;

  public ConfigurationInfo() {
    m_cacheFile = null;
  }

  public File getCacheFile() {
    return m_cacheFile;
  }

  public void setCacheFile(File file) {
    m_cacheFile = file;
  }

  public File getLogFileLocation() {
    return m_logFile;
  }

  public void setLogFileLocation(File file) {
    m_logFile = file;
  }

  public long getImageCacheSizeInMB() {
    if (m_cacheFile != null) {
      try {
        // Integer division truncates, so 5,000,000 bytes reports 4 MB. An IOException is logged
        // and falls through to -1.
        long cacheSize = FileUtils.size(m_cacheFile);
        return (cacheSize / (1024 * 1024));
      } catch (IOException e) {
        m_logger.error(e.getMessage());
      }
    }
    return -1;
  }

  public void openLogFileLocation() {
    // Does nothing while no log location is set; any failure to open is logged and printed, not
    // thrown.
    if (m_logFile != null) {
      try {
        Desktop.open(m_logFile);
      } catch (Exception e) {
    	m_logger.error(e.getMessage());
        e.printStackTrace();
      }
    }
  }

  public long getTotalSpaceInMB() {
    if (m_cacheFile != null) {
      // Space is that of the partition holding the cache file, truncated to whole megabytes. A
      // path that names no partition gives 0 rather than -1.
      long totalSpace = m_cacheFile.getTotalSpace() / (1024 * 1024);

      return totalSpace;
    }
    return -1;
  }

  public long getFreeSpaceInMB() {
    if (m_cacheFile != null) {
      long freeSpace = m_cacheFile.getFreeSpace() / (1024 * 1024);

      return freeSpace;
    }
    return -1;
  }
}
