/*
 * Shows memory gauges for the JVM heap, the DICOM header pool, the image frame cache, native heaps
 * and available virtual memory. The constructor lays out labels and progress bars in a
 * GridBagLayout and fills them once through updateMemoryInfo. startMonitoring starts a thread
 * running run(), which posts updateMemoryInfo to the Swing event thread every 2 seconds until
 * stopMemoryMonitoring clears m_monitoring. updateMemoryInfo reads the singleton header pool and
 * image frame cache, turns byte counts into whole MB, and writes percentages and text into the
 * components. Native heap figures are computed only while the Calculate Heaps checkbox is ticked,
 * and double-clicking a section label either requests garbage collection or opens a sortable table
 * of pooled headers.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.client.config.SystemInformation;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The memory monitor displays memory statistics including memory used by
 * DICOM headers, image caches, native heaps and JVM memory usage
 */
public class MemoryMonitor extends JPanel implements Runnable {

	/** <code>serialVersionUID</code> */
	private static final long serialVersionUID = -6962740477739474898L;

	/**
	 * matches() is used, so the whole result string must fit this pattern; groups 2, 4, 6 and 8
	 * hold default heap bytes, default block count, CRT heap bytes and CRT block count.
	 */
	private static final Pattern DEFAULT_HEAP_PATTERN = Pattern.compile("(DefaultHeapSize=)([0-9]+)(; DefaultHeapBlockCount=)([0-9]+)(; CRTHeapSize=)([0-9]+)(; CRTHeapBlockCount=)([0-9]+)");

	/**
	 * Integer division by this truncates, e.g. 1,572,864 bytes / 1,048,576 gives 1 MB, so sizes
	 * under 1 MB become 0.
	 */
	private static final long BYTES_IN_MB = 1024L * 1024L;

	/**
	 * Shows the percentage of the JVM's current total heap in use, not of its maximum heap.
	 */
	private JProgressBar m_javaMemoryMonitor;

	private JProgressBar m_headerCacheMemoryMonitor;
	private JLabel m_labelHeadersCached;
	private JLabel m_labelHeadersUncached;

	private JProgressBar m_imageCacheMemoryMonitor;
	private JLabel m_labelInUseImageMemory;
	private JLabel m_labelUnusedImageMemory;
	private JLabel m_labelTotalImageMemory;

	private JCheckBox m_checkboxCalculateHeaps;
	private JLabel m_labelCRTHeap;
	private JLabel m_labelDefaultHeap;
	private JLabel m_labelProcessVirtualMemory;

	// monitoring thread
	private Thread thread;

	// whether to keep monitoring or not
	private boolean m_monitoring = false;

	/**
	 * Null while image cache usage is at or below 100%; created once when usage goes over, reused
	 * on later ticks, and reset to null when usage drops back.
	 */
	private JLabel m_imageCacheMemoryWarning;

	/**
	 * Creates a new <code>MemoryMonitor</code> object.
	 */
	public MemoryMonitor() {
		// initGUI must run first because updateMemoryInfo dereferences every component field it
		// creates.
		initGUI();
		updateMemoryInfo();
	}

	/**
	 * Initializes this panel's components
	 */
	private void initGUI() {
		// Any exception while building is printed and swallowed; fields created after the failing
		// step stay null and the following updateMemoryInfo call would then fail on them.
		try {
			// set the size of the first two columns to very small to make them
			// almost invisible
			GridBagLayout layout = new GridBagLayout();
			// Column 0 holds the checkbox, column 1 its caption and column 2 the bars; these
			// weights give nearly all extra width to column 2.
			layout.columnWeights = new double[] { 0.02, 0.02, 0.96 };
			setLayout(layout);
			setPreferredSize(new Dimension(397, 300));
			int row = 0;

			final Insets DETAILS_ITEM_INSETS = new Insets(2, 10, 1, 0);
			final Insets DETAILS_OPTIONAL_ITEM_INSETS = new Insets(2, 18, 1, 0);
			final Insets MEMORY_MONITOR_INSETS = new Insets(2, 2, 8, 0);
			final Insets IMAGE_CACHE_MEMORY_GAUGE_INSETS = new Insets(8, 2, 8, 0);
			final Font DETAILS_ITEM_FONT = new Font("Verdana", 0, 10);

			// /////////////////
			// Java Memory Monitor
			// /////////////////
			{
				JLabel mjl = new JLabel();
				// Section labels span columns 0 and 1 and share their row with the bar added next,
				// which is why row is not advanced here.
				this.add(mjl, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, MEMORY_MONITOR_INSETS, 0, 0));
				mjl.setFont(new Font("Tahoma", 1, 12));
				mjl.setText("Java Memory Usage: ");
				mjl.addMouseListener(new MouseListener() {
					public void mousePressed(MouseEvent theEvent) {
						// Double-clicks are detected at press time via the click count; System.gc
						// is only a request, and its effect shows at the next refresh, up to 2
						// seconds later.
						if (theEvent.getClickCount() == 2) {
							System.gc();
						}
					}

					public void mouseClicked(MouseEvent theE) {
					}

					public void mouseEntered(MouseEvent theE) {
					}

					public void mouseExited(MouseEvent theE) {
					}

					public void mouseReleased(MouseEvent theE) {
					}
				});
			}

			m_javaMemoryMonitor = new JProgressBar();
			m_javaMemoryMonitor.setStringPainted(true);
			// A gridwidth of 0 is GridBagConstraints.REMAINDER, making the bar the last cell of
			// its row; row++ then moves the next component down.
			this.add(m_javaMemoryMonitor, new GridBagConstraints(2, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, MEMORY_MONITOR_INSETS, 0, 0));

			// /////////////////
			// Header Memory Container
			// /////////////////
			{
				JLabel mjl = new JLabel();
				this.add(mjl, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, MEMORY_MONITOR_INSETS, 0, 0));
				mjl.setFont(new Font("Tahoma", 1, 12));
				mjl.setText("Header Memory Usage: ");
				mjl.addMouseListener(new MouseListener() {

					public void mousePressed(MouseEvent theEvent) {
						if (theEvent.getClickCount() == 2) {
							// Each double-click builds a new dialog holding a snapshot of the pool
							// at that moment; DISPOSE_ON_CLOSE releases it when closed instead of
							// just hiding it.
							HeaderDetailsDialog dlg = new HeaderDetailsDialog();
							dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
							dlg.setVisible(true);
						}
					}

					public void mouseClicked(MouseEvent theE) {
					}

					public void mouseEntered(MouseEvent theE) {
					}

					public void mouseExited(MouseEvent theE) {
					}

					public void mouseReleased(MouseEvent theE) {
					}

				});
			}

			m_headerCacheMemoryMonitor = new JProgressBar();
			m_headerCacheMemoryMonitor.setStringPainted(true);
			this.add(m_headerCacheMemoryMonitor, new GridBagConstraints(2, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, MEMORY_MONITOR_INSETS, 0, 0));

			m_labelHeadersCached = new JLabel();
			// Detail labels start at column 0 with REMAINDER width so they span the whole row,
			// indented by the 10-pixel left inset.
			this.add(m_labelHeadersCached, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_ITEM_INSETS, 0, 0));
			m_labelHeadersCached.setFont(DETAILS_ITEM_FONT);
			m_labelHeadersCached.setText("Headers Cached");

			m_labelHeadersUncached = new JLabel();
			this.add(m_labelHeadersUncached, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_ITEM_INSETS, 0, 0));
			m_labelHeadersUncached.setFont(DETAILS_ITEM_FONT);
			m_labelHeadersUncached.setText("Headers Uncached");

			// /////////////////
			// Image Memory Container
			// /////////////////
			{
				JLabel mjl = new JLabel();
				this.add(mjl, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, IMAGE_CACHE_MEMORY_GAUGE_INSETS, 0, 0));
				mjl.setFont(new Font("Tahoma", 1, 12));
				mjl.setText("Image Memory Usage: ");
			}

			m_imageCacheMemoryMonitor = new JProgressBar();
			m_imageCacheMemoryMonitor.setStringPainted(true);
			this.add(m_imageCacheMemoryMonitor, new GridBagConstraints(2, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, IMAGE_CACHE_MEMORY_GAUGE_INSETS, 0, 0));

			m_labelInUseImageMemory = new JLabel();
			this.add(m_labelInUseImageMemory, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_ITEM_INSETS, 0, 0));
			m_labelInUseImageMemory.setFont(DETAILS_ITEM_FONT);
			m_labelInUseImageMemory.setText("In-Use Images");

			m_labelUnusedImageMemory = new JLabel();
			this.add(m_labelUnusedImageMemory, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_ITEM_INSETS, 0, 0));
			m_labelUnusedImageMemory.setFont(DETAILS_ITEM_FONT);
			m_labelUnusedImageMemory.setText("Unused Images");

			m_labelTotalImageMemory = new JLabel();
			this.add(m_labelTotalImageMemory, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_ITEM_INSETS, 0, 0));
			m_labelTotalImageMemory.setFont(DETAILS_ITEM_FONT);
			m_labelTotalImageMemory.setText("Total Images");

			// /////////////////
			// Native Memory Monitor
			// /////////////////
			{
				JLabel mjl = new JLabel();
				// Unlike the other section labels this one advances row, so it sits alone with the
				// checkbox row below it.
				this.add(mjl, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, IMAGE_CACHE_MEMORY_GAUGE_INSETS, 0, 0));
				mjl.setFont(new Font("Tahoma", 1, 12));
				mjl.setText("Native Memory Usage: ");
			}

			{ // This is not optional; it's just a tightly-packed container that
				// is part of the native memory usage display
				m_checkboxCalculateHeaps = new JCheckBox();
				// The checkbox, its caption in column 1 and the first warning line in column 2
				// share one row; only the warning line advances row.
				this.add(m_checkboxCalculateHeaps, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, DETAILS_ITEM_INSETS, 0, 0));
				m_checkboxCalculateHeaps.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Toggling refreshes at once instead of waiting for the next tick, so
						// unticking turns both heap labels back to "--" immediately.
						updateMemoryInfo();
					}
				});
				JLabel mjl = new JLabel();
				this.add(mjl, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				mjl.setFont(DETAILS_ITEM_FONT);
				mjl.setText("Calculate Heaps");

				// Warning:
				mjl = new JLabel();
				this.add(mjl, new GridBagConstraints(2, row++, 0, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				mjl.setFont(DETAILS_ITEM_FONT);
				mjl.setText("(WARNING: Enabling heap calculation can adversely affect");
				mjl = new JLabel();
				this.add(mjl, new GridBagConstraints(2, row++, 0, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				mjl.setFont(DETAILS_ITEM_FONT);
				mjl.setText(" application performance; enable only when troubleshooting).");
			}

			// CRT Heap
			m_labelCRTHeap = new JLabel();
			// The wider 18-pixel inset indents the two heap lines under the checkbox that controls
			// them.
			this.add(m_labelCRTHeap, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_OPTIONAL_ITEM_INSETS, 0, 0));
			m_labelCRTHeap.setFont(DETAILS_ITEM_FONT);
			m_labelCRTHeap.setText("Native Runtime Heap: ");

			// Default Heap
			m_labelDefaultHeap = new JLabel();
			this.add(m_labelDefaultHeap, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_OPTIONAL_ITEM_INSETS, 0, 0));
			m_labelDefaultHeap.setFont(DETAILS_ITEM_FONT);
			m_labelDefaultHeap.setText("Deafult Process Heap: ");

			// Virtual Memory
			m_labelProcessVirtualMemory = new JLabel();
			this.add(m_labelProcessVirtualMemory, new GridBagConstraints(0, row++, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, DETAILS_ITEM_INSETS, 0, 0));
			m_labelProcessVirtualMemory.setFont(DETAILS_ITEM_FONT);
			m_labelProcessVirtualMemory.setText("Available Virtual Memory: ");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ////////////////
	// monitoring methods - for updating GUI
	// ////////////////

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// The flag is rechecked only after each sleep and post, so stopping during a sleep still
		// lets one more update be posted before the loop ends.
		while (m_monitoring) {
			try {
				// Updates go through invokeLater because Swing components must be changed on the
				// event dispatch thread; an interrupt is printed and the loop carries on while the
				// flag is still true.
				Thread.sleep(2000);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateMemoryInfo();
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// ////////////////
	// internal methods - memory monitoring
	// ////////////////

	/**
	 * Formats a size in MB, showing "&lt; 1" when the size rounds down to zero
	 * but there are items counted.
	 */
	private String sizeAsString(long size, long count) {
		// Example: size 0 with count 3 gives "< 1", size 0 with count 0 gives "0"; callers pass
		// count 0 for totals so those print as plain numbers.
		String sizeString = "";
		if (size == 0 && count > 0) {
			sizeString = "< 1";
		}
		else {
			sizeString = String.valueOf(size);
		}
		return sizeString;
	}

	/**
	 * update the memory monitor
	 */
	private void updateMemoryInfo() {
		{ // Java heap
			Runtime runtime = Runtime.getRuntime();
			long totalMemoryInMB = runtime.totalMemory() / BYTES_IN_MB;
			long freeMemoryInMB = runtime.freeMemory() / BYTES_IN_MB;
			// Computed from the truncated MB values: total 256 MB with 64 MB free gives 100 * 192
			// / 256 = 75.
			int inUseMemoryPercent = (int) (100 * (totalMemoryInMB - freeMemoryInMB) / totalMemoryInMB);
			m_javaMemoryMonitor.setValue(inUseMemoryPercent);
			m_javaMemoryMonitor.setString(m_javaMemoryMonitor.getValue() + "% Used (" + sizeAsString(totalMemoryInMB - freeMemoryInMB, 0) + " MB"
+ " of " + sizeAsString(totalMemoryInMB, 0) + " MB" +")");
		}

		{ // Native Headers
			ReadOnlyDICOMDataObjectProxy.DicomHeaderPool headerPool = ReadOnlyDICOMDataObjectProxy.DicomHeaderPool.getInstance();
			// A max pool size below 1 MB truncates to 0 here and is treated as an unlimited pool,
			// showing a full bar labelled "N/A".
			long totalHeaderMemoryInMB = headerPool.getMaxPoolSize() / BYTES_IN_MB;

			if (totalHeaderMemoryInMB == 0) { // no limit
				m_headerCacheMemoryMonitor.setValue(100);
				m_headerCacheMemoryMonitor.setString("N/A");
				m_labelHeadersCached.setText("Cached Headers: " + String.valueOf(headerPool.getTotalHeaders()) + " Headers");
				// A single space rather than an empty string keeps the label's row height.
				m_labelHeadersUncached.setText(" ");
			}
			else { // has max size limit
				long usedHeaderMemoryInMB = headerPool.getBytesInPool() / BYTES_IN_MB;
				// Example: 30 MB used of a 120 MB limit gives 100 * 30 / 120 = 25.
				int usedHeaderMemoryPercent = (int) (100 * usedHeaderMemoryInMB / totalHeaderMemoryInMB);
				int cachedHeaders = headerPool.getHeadersInPool();
				// Headers counted by the pool but not held in it are reported as uncached.
				int uncachedHeaders = headerPool.getTotalHeaders() - cachedHeaders;
				m_headerCacheMemoryMonitor.setValue(usedHeaderMemoryPercent);
				m_headerCacheMemoryMonitor.setString(m_headerCacheMemoryMonitor.getValue() + "% Used (" + sizeAsString(usedHeaderMemoryInMB, cachedHeaders) + " MB of " + sizeAsString(totalHeaderMemoryInMB, 0) + " MB" +")");
				m_labelHeadersCached.setText("Cached Headers: " + String.valueOf(cachedHeaders) + " Headers (" + sizeAsString(usedHeaderMemoryInMB, cachedHeaders) + " MB" +")");
				m_labelHeadersUncached.setText("Uncached Headers: " + String.valueOf(uncachedHeaders) + " Headers");
			}
		}

		{ // cached dicom images
			ImageFrameCache imageFrameCache = ImageFrameCache.getInstance();
			int unusedFrameCount = imageFrameCache.getCachedImageFrameCount();
			long unusedFrameMBytes = imageFrameCache.getCachedMemoryBytes() / BYTES_IN_MB;
			int inUseFrameCount = imageFrameCache.getInUseImageFrameCount();
			long inUseFrameMBytes = imageFrameCache.getInUseMemoryBytes() / BYTES_IN_MB;
			int totalFrameCount = imageFrameCache.getTotalImageFrameCount();
			long totalCacheMBytes = imageFrameCache.getTotalPixelMemoryBytes() / BYTES_IN_MB;
			// Used without division by BYTES_IN_MB and compared directly with MB values, so it is
			// taken as already in MB.
			long maxCacheMemoryMBytes = imageFrameCache.getMaxMemory();

			// Calc. the precent. usage.
			int percent = ((maxCacheMemoryMBytes == 0) ? 0 : (int) ((float)totalCacheMBytes*100f/(float)maxCacheMemoryMBytes + 0.5f));
			// The bar value is clamped to 100 while the text decision below still uses the
			// unclamped percent.
			m_imageCacheMemoryMonitor.setValue(percent > 100 ? 100 : percent);

			// Up to 100%, show the usage in the progress bar
			if (percent <= 100) {
				m_imageCacheMemoryMonitor.setString(percent + "% Used (" + sizeAsString(totalCacheMBytes, totalFrameCount) + " MB of " + maxCacheMemoryMBytes + " MB)");
				// The component name switches between "Progressbar" and "WarningProgressbar", so
				// anything keyed on the name can tell the two states apart.
				m_imageCacheMemoryMonitor.setName("Progressbar");
				m_imageCacheMemoryMonitor.removeAll();
				m_imageCacheMemoryMonitor.setStringPainted(true);
				m_imageCacheMemoryWarning = null;
			}
			// Else display the warning
			else {
				// Build the message
				final String tooltipText = "<html>Used image cache memory is considerably greater than the reserved image cache memory.<br>Used Memory: " + totalCacheMBytes + "MB      "
+  "<br>Reserved Memory: " + maxCacheMemoryMBytes + "MB" +"</html>";
				final String message = "Merge PACS Viewer is low on image cache memory.";

				// Setup once if needed
				if (m_imageCacheMemoryWarning == null) {
					m_imageCacheMemoryMonitor.setLayout(new GridLayout());
					m_imageCacheMemoryMonitor.setStringPainted(false);
					m_imageCacheMemoryMonitor.setName("WarningProgressbar");
					m_imageCacheMemoryWarning = new JLabel(message);
					m_imageCacheMemoryWarning.setHorizontalAlignment(SwingConstants.CENTER);
					m_imageCacheMemoryWarning.setFont(m_imageCacheMemoryMonitor.getFont());
					m_imageCacheMemoryMonitor.add(m_imageCacheMemoryWarning);
				}

				// Display the info
				m_imageCacheMemoryWarning.setText(message);
				m_imageCacheMemoryWarning.setToolTipText(tooltipText);
				m_imageCacheMemoryMonitor.setToolTipText(tooltipText);
			}

			// The image labels are updated in both modes, each showing "< 1" when its frame count
			// is positive but its size truncates to 0 MB.
			m_labelInUseImageMemory.setText("In-use Images: " + inUseFrameCount + " Images (" + sizeAsString(inUseFrameMBytes, inUseFrameCount) + " MB)");
			m_labelUnusedImageMemory.setText("Unused Images: " + unusedFrameCount + " Images (" + sizeAsString(unusedFrameMBytes, unusedFrameCount) + " MB)");
			m_labelTotalImageMemory.setText("Total Images:  " + totalFrameCount + " Images (" + sizeAsString(totalCacheMBytes, totalFrameCount) + " MB)");
		}

		// -1 marks "not computed"; the values stay -1 when the box is unticked or the string does
		// not match, and the labels then show "--".
		long defaultHeapSize = -1L;
		long defaultHeapBlockCount = -1L;
		long crtHeapSize = -1L;
		long crtHeapBlockCount = -1L;

		{ // Native Heaps
			// ******
			// DICOMLibProxy.calculateHeapSizes() isn't cheap; only call it when requested!
			// ******
			if (m_checkboxCalculateHeaps.isSelected()) {

				// This call runs only while the checkbox is ticked, including on each 2-second
				// tick.
				String sizeString = DICOMLibProxy.calculateHeapSizes();
				Matcher matcher = DEFAULT_HEAP_PATTERN.matcher(sizeString);

				// If the whole string does not match, all four values keep their -1 markers.
				if (matcher.matches()) {
					try {
						String valueString = matcher.group(2);
						// Example: group 2 "8388608" becomes 8388608 / 1048576 = 8 MB; block
						// counts are kept as raw counts.
						defaultHeapSize = (Long.valueOf(valueString) / BYTES_IN_MB);

						valueString = matcher.group(4);
						defaultHeapBlockCount = (Long.valueOf(valueString));

						valueString = matcher.group(6);
						crtHeapSize = (Long.valueOf(valueString) / BYTES_IN_MB);

						valueString = matcher.group(8);
						crtHeapBlockCount = (Long.valueOf(valueString));
					}
					catch (NumberFormatException x) {

					}
				}
			}

			{ // C++ Heap
				// Only the size is checked for the marker, and the block count is passed as the
				// count so a heap under 1 MB with blocks shows "< 1".
				if (crtHeapSize < 0) {
					m_labelCRTHeap.setText("C++ Heap:     --");
				}
				else {
					m_labelCRTHeap.setText("C++ Heap:     " + sizeAsString(crtHeapSize, crtHeapBlockCount) + " MB" + " (" + crtHeapBlockCount + " " + "blocks)");
				}
			}

			{ // Deafult Heap
				if (defaultHeapSize < 0) {
					m_labelDefaultHeap.setText("Default Heap: --");
				}
				else {
					m_labelDefaultHeap.setText("Default Heap: " + sizeAsString(defaultHeapSize, defaultHeapBlockCount) + " MB" + " (" + defaultHeapBlockCount + " " + "blocks)");
				}
			}

		}

		{ // Available Virtual Memory
			// The available virtual memory value is divided into whole MB like the other figures.
			long virtualMemorySize = (SystemInformation.getAvailableVirtualMemory() / BYTES_IN_MB);
			m_labelProcessVirtualMemory.setText("Available Virtual Memory: " + virtualMemorySize + " MB");
		}

	}

	/**
	 * start memory monitoring
	 */
	public void startMonitoring() {
		// The flag is set before the thread check, so restarting while an earlier thread is still
		// sleeping reuses that thread, which sees the flag true again and keeps looping.
		m_monitoring = true;
		// a finished thread cannot be started again
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * stop memory monitoring
	 */
	public void stopMemoryMonitoring() {
		// The thread is not interrupted; it ends after its current sleep and one last posted
		// update.
		m_monitoring = false;
	}



	/**
	 * Small dialog to display individual DICOM header information.
	 */
	private class HeaderDetailsDialog extends SynthDialog {

		/** Serial Version ID */
		private static final long serialVersionUID = 1L;

		/**
		 * The row arrays are sized from this array's length, so both must keep the same column
		 * count.
		 */
		private final Object[] columnNames = new String[] { "#", "UID", "Size", "Locks" };

		/**
		 * Builds a table of the headers currently held in the header pool.
		 */
		public HeaderDetailsDialog() {
			super(null, "Header Details", false);

			final ReadOnlyDICOMDataObjectProxy.DicomHeaderPool pool = ReadOnlyDICOMDataObjectProxy.DicomHeaderPool.getInstance();

			// The arrays below are sized from this count, read just before getHeaderDetails fills
			// them.
			final int numHeaders = pool.getHeadersInPool();

			DICOMDataObjectProxy[] ddos = new DICOMDataObjectProxy[numHeaders];
			long[] sizes = new long[numHeaders];
			pool.getHeaderDetails(ddos, sizes);

			Object rowData[][] = new Object[numHeaders][columnNames.length];
			for (int i = 0; i < numHeaders; i++) {
				// Get UID
				String uid = "?";
				try {
					// Any exception or a null or empty UID leaves the placeholder "?" so the row
					// is still shown.
					uid = ddos[i].getString("SOPInstanceUID");
					if (StringUtils.isNullOrEmpty(uid)) {
						uid = "?";
					}
				} catch (Exception ignored) {
				}

				// The "#" column is 1-based and follows the order the pool returned the headers
				// in.
				rowData[i][0] = i + 1;
				rowData[i][1] = uid;
				rowData[i][2] = sizes[i];
				rowData[i][3] = ddos[i].getNumHandleLocks();

				ddos[i].freeInstance(); // Released the locked data.
			}
			JTable table = new JTable(rowData, columnNames);

			// Sort
			final TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>();
			table.setRowSorter(sorter);
			sorter.setModel(table.getModel());
			Comparator<Object> comparator = new Comparator<Object>() {

				// Compares numerically when both values parse as long, otherwise falls back to
				// string order: "10" vs "9" gives 1 numerically, where string order would give -1,
				// and UIDs with dots fall back to string order.
				public int compare(Object o1, Object o2) {
					int result = 0;
					try {
						long l1 = Long.parseLong(o1.toString());
						long l2 = Long.parseLong(o2.toString());
						if (l1 > l2) {
							result = 1;
						}
						if (l1 < l2) {
							result = -1;
						}
					} catch (Exception ignored) {
						// Fallback to String compare
						result = o1.toString().compareTo(o2.toString());
					}
					return result;
				}
			};
			// Only columns 0 to 2 get this comparator; the Locks column keeps the sorter's default
			// ordering.
			sorter.setComparator(0, comparator);
			sorter.setComparator(1, comparator);
			sorter.setComparator(2, comparator);

			Container c = getContentPane();
			c.setLayout(new BorderLayout());
			c.add(new JScrollPane(table), BorderLayout.CENTER);
			// pack sizes the dialog to the scroll pane's preferred size; it is made visible by the
			// caller.
			pack();
		}

	}

}
