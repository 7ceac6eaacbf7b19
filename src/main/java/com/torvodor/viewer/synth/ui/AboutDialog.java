package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.app.OpenPDFHelpFile;
import com.torvodor.viewer.command.study.ShowPerformanceInfo;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.CopyrightInfoPanel;
import com.torvodor.viewer.synth.ui.common.MemoryMonitor;
import com.torvodor.viewer.synth.ui.model.ConfigurationInfo;
import com.torvodor.viewer.synth.ui.model.ServerInformation;
import com.torvodor.viewer.synth.ui.model.SystemInformation;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

public class AboutDialog extends SynthDialog {

	private static final long serialVersionUID = 1191950951973146277L;

	private static final Logger itsLogger = Logger.getLogger(AboutDialog.class);

	private JTabbedPane itsTabbedPane;
	private JPanel itsPanelSysInfo;
	private JTextPane itsLabelSystemInfo;

	private MemoryMonitor itsMemoryMonitor;
	private JProgressBar itsProgressBarDiskUsage;
	private JLabel itsLabelDiskSize;
	private JPanel itsPanelMemoryInfo;
	private JPanel itsAdditionalInfo;
	private JPanel itsCopyrightNotices;

	private JButton itsButtonLog;
	private JButton itsButtonShowPerformance;
	private JButton itsButtonClose;
	private JButton itsButtonChangePassword;

	private JLabel itsLabelLogo;
	private JPanel itsPanelControlButtons;

	ServerInformation itsServerInformation;
	SystemInformation itsSystemInformation;
	ConfigurationInfo itsConfigurationInfo;

	private ImageViewerContentPane itsImageViewerContentPane;

	/**
	 * One static listener is shared by every dialog instance. Each dialog adds it in initControls
	 * and removes it again in dispose.
	 */
	private static SystemInfoHyperlinkListener listener = new SystemInfoHyperlinkListener();

	public AboutDialog(ImageViewerContentPane theOwner, SystemInformation theSysInfo,
			ServerInformation theServerInfo, ConfigurationInfo theConfigInfo) {
		super(null, false);

		// initGUI must run first, because initControls writes into the text pane, progress bar and
		// memory monitor that initGUI creates. The content pane is stored afterwards because only
		// the button handlers read it.
		initGUI();
		initControls(theSysInfo, theServerInfo, theConfigInfo);
		itsImageViewerContentPane = theOwner;

	}

	/**
	 * Opens an activated link from the system information HTML in the desktop browser. Any
	 * exception thrown by browse or by the URL-to-URI conversion is logged rather than propagated.
	 */
	private static class SystemInfoHyperlinkListener implements HyperlinkListener {

		public void hyperlinkUpdate(HyperlinkEvent linkEvent) {
			if (HyperlinkEvent.EventType.ACTIVATED.equals(linkEvent.getEventType())) {
				Desktop desktop = Desktop.getDesktop();
				try {

					desktop.browse(linkEvent.getURL().toURI());
				} catch (Exception anException) {
					itsLogger.error("Caught exception", anException);

				}
			}
		}
	}


	private void initControls(SystemInformation theSysInfo, ServerInformation theServerInfo,
			ConfigurationInfo theConfigInfo) {

		// Initialize system information
		itsSystemInformation = theSysInfo;
		// A null argument is replaced by a default SystemInformation, so the text pane always
		// receives HTML.
		if (itsSystemInformation == null) {
			itsSystemInformation = new SystemInformation();
		}
		itsLabelSystemInfo.setContentType("text/html");
		itsLabelSystemInfo.setBackground(LookAndFeelManager.getFieldBackgroundColour());
		itsLabelSystemInfo.setForeground(LookAndFeelManager.useLightUI() ? Color.BLACK
				: Color.WHITE);
		itsLabelSystemInfo.setOpaque(false);
		itsLabelSystemInfo.setEditable(false);
		// This Swing HTML document property makes the kit ignore a charset meta tag in the HTML,
		// instead of reloading the text in that charset.
		itsLabelSystemInfo.getDocument().putProperty("IgnoreCharsetDirective", true);
		itsLabelSystemInfo.setText(itsSystemInformation.toHTML());
		itsLabelSystemInfo.addHyperlinkListener(listener);


		itsConfigurationInfo = theConfigInfo;

		// With no ConfigurationInfo the disk usage bar keeps its default value and shows no text.
		if (itsConfigurationInfo != null) {

			long aTotalSpaceInMB = itsConfigurationInfo.getTotalSpaceInMB();
			long aFreeSpaceInMB = itsConfigurationInfo.getFreeSpaceInMB();
			long aUsedSpaceInMB = aTotalSpaceInMB - aFreeSpaceInMB;

			// A total of zero or less is skipped, which avoids dividing by zero. Example: total
			// 512000 MB and free 128000 MB give used 384000. Then 384000 × 100 / 512000 = 75.0,
			// plus 0.5 truncates to 75, and the bar reads "75% Used (375 GB of 500 GB)". The GB
			// figures use integer division, so partial gigabytes are dropped.
			if (aTotalSpaceInMB > 0) {
				int aUsedSpacePercent = (int) (((aUsedSpaceInMB * 100.0f) / aTotalSpaceInMB) + 0.5f);
				itsProgressBarDiskUsage.setValue(aUsedSpacePercent);
				itsProgressBarDiskUsage.setString("" + aUsedSpacePercent + "% Used ("
						+ aUsedSpaceInMB / 1024 + " GB of " + aTotalSpaceInMB / 1024 + " GB"
						+ ")");
				itsProgressBarDiskUsage.setStringPainted(true);
			}
		}

		setTitle("About");

		// Monitoring started here is stopped only in dispose.
		itsMemoryMonitor.startMonitoring();

	}

	private void initGUI() {
		try {
			GridBagLayout aLayout = new GridBagLayout();
			// The content pane has three rows: logo (row 0), tabs (row 1) and buttons (row 2).
			// Only the tab row has a nonzero weight, so it alone absorbs extra height.
			aLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
			aLayout.rowHeights = new int[] { 52, 232, 38 };
			aLayout.columnWeights = new double[] { 0.1, 0.1 };
			aLayout.columnWidths = new int[] { 7, 7 };
			getContentPane().setLayout(aLayout);

			itsTabbedPane = new JTabbedPane();
			itsTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			getContentPane().add(
					itsTabbedPane,
					new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH,
							new Insets(5, 10, 10, 10), 0, 0));

			{
				itsPanelSysInfo = new JPanel();
				GridBagLayout aPanelSysInfoLayout = new GridBagLayout();
				aPanelSysInfoLayout.rowWeights = new double[] { 0.1 };
				aPanelSysInfoLayout.rowHeights = new int[] { 7 };
				aPanelSysInfoLayout.columnWeights = new double[] { 0.1 };
				aPanelSysInfoLayout.columnWidths = new int[] { 7 };
				itsPanelSysInfo.setLayout(aPanelSysInfoLayout);
				itsTabbedPane.addTab("System Information", null, itsPanelSysInfo, null);
				itsPanelSysInfo.setOpaque(false);
				{
					itsLabelSystemInfo = new JTextPane();
					itsPanelSysInfo.add(itsLabelSystemInfo,
							new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER, GridBagConstraints.BOTH,
									new Insets(10, 10, 10, 10), 0, 0));

					itsLabelSystemInfo.setPreferredSize(new java.awt.Dimension(501, 460));
				}
			}

			{
				itsPanelMemoryInfo = new JPanel();
				GridBagLayout aPanelMemoryInfoLayout = new GridBagLayout();
				aPanelMemoryInfoLayout.rowWeights = new double[] { 0.1, 0.0 };
				aPanelMemoryInfoLayout.rowHeights = new int[] { 64, 30 };
				aPanelMemoryInfoLayout.columnWeights = new double[] { 0.0, 0.1 };
				aPanelMemoryInfoLayout.columnWidths = new int[] { 79, 7 };
				itsPanelMemoryInfo.setLayout(aPanelMemoryInfoLayout);
				itsTabbedPane.addTab("Advanced", null, itsPanelMemoryInfo, null);

				int aLayoutRow = 0;
				itsMemoryMonitor = new MemoryMonitor();
				// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the monitor spans the whole
				// row. The post-increment moves aLayoutRow to 1, and the disk label and progress
				// bar then share that row in columns 0 and 1.
				itsPanelMemoryInfo.add(itsMemoryMonitor, new GridBagConstraints(0, aLayoutRow++,
						0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(15, 5, 5, 5), 0, 0));

				itsLabelDiskSize = new JLabel();
				itsPanelMemoryInfo.add(itsLabelDiskSize, new GridBagConstraints(0, aLayoutRow, 1,
						1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 10, 5, 5), 0, 0));
				itsLabelDiskSize.setText("Disk Usage: ");
				// Font style 1 is Font.BOLD.
				itsLabelDiskSize.setFont(new java.awt.Font("Tahoma", 1, 12));
				{
					itsProgressBarDiskUsage = new JProgressBar();
					itsPanelMemoryInfo.add(itsProgressBarDiskUsage, new GridBagConstraints(1,
							aLayoutRow++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				}
			}

			itsAdditionalInfo = new JPanel();
			GridBagLayout aHelpInfoLayout = new GridBagLayout();
			aHelpInfoLayout.rowWeights = new double[] { 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1,
					0.1, 0.1, 0.1, 0.1 };
			aHelpInfoLayout.rowHeights = new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
			aHelpInfoLayout.columnWeights = new double[] { 0.1 };
			aHelpInfoLayout.columnWidths = new int[] { 7 };
			itsAdditionalInfo.setLayout(aHelpInfoLayout);

			itsTabbedPane.addTab("Additional", null, itsAdditionalInfo, null);

			itsAdditionalInfo.setOpaque(false);
			
			// Each component in the Additional tab takes the next row. That makes three fixed rows
			// plus one per monitor. The layout presets twelve row weights and heights; any rows
			// beyond those get default sizing.
			int layoutRow = 0;
			{
			// Keyboard shortcut icon and hyperlink
			Icon iconShortcutIcon = LoadImages.getImage("keyboardshortcuts.png");
			JLabel iconShortcutLabel = new JLabel(iconShortcutIcon, JLabel.LEFT);
			iconShortcutLabel.setText("<html><font color=\"#5AABFF\">"
				+ "Workstation Icon and Keyboard Shortcut Quick Reference</font></html>");
			iconShortcutLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
			iconShortcutLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			iconShortcutLabel.addMouseListener(new MouseAdapter() {
				/**
				 * Invoked when the mouse has been clicked on a component.
				 *
				 * @param e
				 */
				@Override
				public void mouseClicked(MouseEvent e) {
					// Try to find the image viewer container - this may return null.
					ImageViewerContainer container = ViewerApplication.getImageViewerContainer();
					// When no container is found, the click does nothing.
					if (container != null) {
						new OpenPDFHelpFile(OpenPDFHelpFile.PDF.QUICK_REFERENCE).execute(container
								.getImageViewerContentPane());
					}
				}
			});
			itsAdditionalInfo.add(iconShortcutLabel, new GridBagConstraints(0, layoutRow++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
			}

			{
			// Color depth icon + label
			Icon colorTestIcon = LoadImages.getImage("test-pattern-icon.png");
			JLabel colorTestLabel = new JLabel(colorTestIcon, JLabel.LEFT);
			colorTestLabel
				.setText("Optimize color depth:\n (Monitor should simultaneously show small squares inside the first and last block.)");
			colorTestLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
			itsAdditionalInfo.add(colorTestLabel, new GridBagConstraints(0, layoutRow++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

			// If reading this image throws, the outer catch logs the exception and the rest of
			// initGUI is skipped. That leaves out the monitor rows, the later tabs, the buttons,
			// the logo and pack.
			BufferedImage colorTestImage = ImageIO.read(LoadImages.getIconInputStream("test-pattern.gif"));
			ImageIcon colorTestImageIcon = new ImageIcon(colorTestImage);
			JLabel colorTestLabel1 = new JLabel(colorTestImageIcon);
			itsAdditionalInfo.add(colorTestLabel1, new GridBagConstraints(0, layoutRow++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

			// Determine color depth of all monitors
			List<String> monitorMessages = getMonitorColorWarningMessages();

			// An empty message means the monitor is at 24 bits or more and gets the check icon;
			// any other message gets the warning icon. Example: monitors at 32 and 16 bits give
			// "Monitor 1: Color depth is optimized…" followed by a two-line warning for Monitor 2.
			for (int i = 0; i < monitorMessages.size(); i++) {
				Icon monitorTestIcon;
				String labelMsg;
				if (StringUtils.isNullOrEmpty(monitorMessages.get(i))) {
					monitorTestIcon = LoadImages.getImage("check.png");
					// i + 1 turns the zero-based list index into a monitor number starting at 1.
					labelMsg = String.format("Monitor %d: Color depth is optimized for viewing images", (i + 1));
				}
				else {
					monitorTestIcon = LoadImages.getImage("warning.png");
					StringBuilder builder = new StringBuilder();
					builder.append("<html>"); // Wrapping in html lets the JLabel break the line.
					builder.append(String.format("Monitor %d: Color depth is not optimized for viewing images", (i + 1)));
					builder.append("<br>");
					builder.append(monitorMessages.get(i));
					builder.append("</html>");
					labelMsg = builder.toString();
				}

				JLabel monitorTestLabel = new JLabel(monitorTestIcon, JLabel.LEFT);
				monitorTestLabel.setText(labelMsg);
				monitorTestLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
				// The 25-pixel left inset indents the monitor rows under the test pattern.
				itsAdditionalInfo.add(monitorTestLabel, new GridBagConstraints(0, layoutRow++, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0));
			}
			}
			
			
			{
				GridBagLayout copyrightNoticesLayout = new GridBagLayout();
				copyrightNoticesLayout.rowWeights = new double[] { 0.1 };
				copyrightNoticesLayout.rowHeights = new int[] { 7 };
				copyrightNoticesLayout.columnWeights = new double[] { 0.1 };
				copyrightNoticesLayout.columnWidths = new int[] { 7 };
				itsCopyrightNotices = new JPanel();
				itsCopyrightNotices.setLayout(copyrightNoticesLayout);
				itsTabbedPane.addTab("Copyright Notices", null, itsCopyrightNotices, null);
				itsCopyrightNotices.setOpaque(false);
				itsCopyrightNotices.setPreferredSize(new java.awt.Dimension(501, 460));
				{
					JScrollPane sp = new JScrollPane();
					// gridwidth 0 (REMAINDER) lets the scroll pane fill the panel's row.
					itsCopyrightNotices.add(sp, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(15, 5, 5, 5), 0, 0));
					sp.setPreferredSize(new java.awt.Dimension(728, 145));
					sp.setViewportView(new CopyrightInfoPanel());
					// always show the vertical scroll bar
					sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

				}

			}

			{
				itsPanelControlButtons = new JPanel();
				GridBagLayout aPanelControlButtonsLayout = new GridBagLayout();
				aPanelControlButtonsLayout.rowWeights = new double[] { 0.1 };
				aPanelControlButtonsLayout.rowHeights = new int[] { 7 };
				// There are four fixed-width columns: log, change password, performance and close.
				// Column 2 stays empty unless MEASURE_EXECUTION_TIME is set.
				aPanelControlButtonsLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
				aPanelControlButtonsLayout.columnWidths = new int[] { 169, 81, 132, 95 };

				itsPanelControlButtons.setLayout(aPanelControlButtonsLayout);

				getContentPane()
						.add(itsPanelControlButtons,
								new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
										GridBagConstraints.CENTER, GridBagConstraints.BOTH,
										new Insets(0, 0, 0, 0), 0, 0));
				{
					itsButtonLog = WidgetFactory.getInstance().getJButton("View Log Directory");
					itsPanelControlButtons.add(itsButtonLog, new GridBagConstraints(0, 0, 1, 1,
							0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 10, 5, 5), 0, 0));
					itsButtonLog.addActionListener(this);
				}

				{
					itsButtonChangePassword = WidgetFactory.getInstance().getJButton("Change Password");
					itsPanelControlButtons.add(itsButtonChangePassword, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 10), 0, 0));
					// When the user may not change passwords, the button is hidden and gets no
					// listener, so the changePassword branch in actionPerformed cannot be reached
					// through it.
					if (ViewerApplication.canUserChangePassword()) {
						itsButtonChangePassword.addActionListener(this);
					} else {
						itsButtonChangePassword.setVisible(false);
					}
				}

				// When the flag is off, itsButtonShowPerformance stays null. In actionPerformed,
				// equals(null) is then false, so that branch is never taken.
				if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) {
					itsButtonShowPerformance = WidgetFactory.getInstance().getJButton(
							"Show performance measurement...");
					itsPanelControlButtons.add(itsButtonShowPerformance, new GridBagConstraints(2,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(5, 10, 5, 5), 0, 0));
					itsButtonShowPerformance.addActionListener(this);
				}

				{
					itsButtonClose = WidgetFactory.getInstance().getJButton("Close");
					itsPanelControlButtons.add(itsButtonClose, new GridBagConstraints(3, 0, 1, 1,
							0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 5, 5, 10), 0, 0));
					itsButtonClose.addActionListener(this);
				}
			}
			{
				itsLabelLogo = new JLabel();
				getContentPane().add(itsLabelLogo,
						new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.NONE,
								new Insets(10, 10, 5, 10), 0, 0));


				Image aLogoImage = null;

				// The first logo is chosen when the server configuration enables its splash
				// screen. It is also chosen when the viewer was launched from a CD whose
				// localStudyDirectory argument is in that profile. Every other case uses the
				// second logo.
				if (PreferenceManager.getInstance().getServerConfiguration()
						.isOrthoSplashScreenEnabled()
						|| (ViewerApplication.isViewerLaunchedFromCD() 
								&& ViewerApplication.isCDInOrthoProfile(ViewerApplication.getArgument("localStudyDirectory")))) {
					aLogoImage = LoadImages.getImage("OrthoPacsLogo.png").getImage();
				} else {
					aLogoImage = LoadImages.getImage("MergePacsLogo.png").getImage();
				}

				itsLabelLogo.setIcon(new ImageIcon(aLogoImage));
			}

			// Pressing Enter in the dialog activates Close.
			getRootPane().setDefaultButton(itsButtonClose);

			// pack sizes the dialog to the preferred sizes set above. It runs only if nothing
			// earlier in the try block threw.
			pack();
		} catch (Exception anException) {
			itsLogger.error("Caught exception", anException);

		}
	}

	/**
	 * Return the screen color depths of all the monitors, indexed by monitor number.
	 */
	private int[] getColorDepths() {
		GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Get the screen devices
		GraphicsDevice[] screenDevices = graphicsEnvironment.getScreenDevices();
		// There is one entry per screen device, in the order GraphicsEnvironment returns them.
		// getMonitorColorWarningMessages keeps that order, and so the monitor numbering shown in
		// the dialog follows it.
		int[] colorDepths = new int[screenDevices.length];

		for (int i = 0; i < screenDevices.length; i++) {
			DisplayMode dm = screenDevices[i].getDisplayMode();
			colorDepths[i] = dm.getBitDepth();
		}
		return colorDepths;
	}

	/**
	 * Generates a list of warning messages for all the monitors, depending on color depth.
	 * The index of the List reflects the monitor number, starting with 0.
	 *
	 * @return List
	 */
	private List<String> getMonitorColorWarningMessages() {
		int[] colorDepths = getColorDepths();
		List<String> warningMessages = new ArrayList<String>(colorDepths.length);

		for (int i = 0; i < colorDepths.length; i++) {
			// Each monitor gets exactly one entry, with an empty string for an adequate depth, so
			// list indexes stay aligned with monitor numbers.
			warningMessages.add(generateWarningMessage(colorDepths[i]));
		}

		return warningMessages;
	}

	/**
	 * Generate a warning message for less than 24 Bit color
	 *
	 * @param colorDepth
	 * @return the warning message, or an empty string for 24 bit or more
	 */
	private String generateWarningMessage(int colorDepth) {
		// return empty string if the colorDepth is 24 bit or higher
		if (colorDepth >= 24) {
			return "";
		}

		// Example: 16 bits gives 2^16 = 65536, which the default-locale NumberFormat groups
		// (65,536 in an English locale). The result is "Current Screen Color Depth = 16 bit 65,536
		// colors (High Color)". 8 bits gives 256 colors with no suffix. A reported depth of -1
		// (DisplayMode.BIT_DEPTH_MULTI) gives 2^-1 = 0.5, which the cast turns into 0 colors.
		int colorNumbers = (int) Math.pow(2, colorDepth);
		String colorNumbersString = NumberFormat.getInstance().format(colorNumbers);

		StringBuilder colorMsgBuilder = new StringBuilder();

		colorMsgBuilder.append(colorNumbersString).append(" colors");
		// Only depths from 16 to 23 bits get the High Color label, because 24 and above returned
		// early.
		if (colorDepth >= 16) {
			colorMsgBuilder.append(" (High Color)");
		}

		return String.format("Current Screen Color Depth = %d bit %s",
				colorDepth, colorMsgBuilder.toString());
	}

	public void actionPerformed(ActionEvent theEvent) {
		// Dispatches on which button fired. The log branch dereferences itsConfigurationInfo, so
		// it depends on a non-null ConfigurationInfo having been passed in.
		Object aSource = theEvent.getSource();
		if (aSource.equals(itsButtonLog)) {
			itsConfigurationInfo.openLogFileLocation();
		} else if (aSource.equals(itsButtonShowPerformance)) {
			ShowPerformanceInfo aCommandAdapter = new ShowPerformanceInfo();
			aCommandAdapter.execute(itsImageViewerContentPane);
		} else if (aSource.equals(itsButtonClose)) {
			// This calls the overridden dispose below, which stops the monitor and detaches the
			// listener before closing.
			dispose();
		} else if (aSource.equals(itsButtonChangePassword)) {
			changePassword();
		}
	}

	private void changePassword() {

		// The password dialog is given the viewer content pane, not this dialog.
		new ChangePasswordDialog(this.itsImageViewerContentPane).setVisible(true);

	}

	/** Clean up any resources that need it. */
	public void dispose() {
		// The memory monitor is stopped and the shared static listener removed before the window
		// itself is disposed. Without the removal, the static listener would keep a reference to
		// this dialog's text pane.
		itsMemoryMonitor.stopMemoryMonitoring();

		itsLabelSystemInfo.removeHyperlinkListener(listener);

		super.dispose();
	}

	public static AboutDialog showDialog(ImageViewerContentPane theWindow,
			SystemInformation theSysInfo, ServerInformation theServerInfo,
			ConfigurationInfo theConfigInfo) {

		AboutDialog dialog = new AboutDialog(theWindow, theSysInfo, theServerInfo, theConfigInfo);

		// The dialog is centred on the given content pane before it is shown.
		dialog.setLocationRelativeTo(theWindow);
		dialog.setVisible(true);

		return dialog;
	}

	public void showAdvancedOptions() {

		// Index 1 is the Advanced tab, given the order in which initGUI adds the tabs.
		itsTabbedPane.setSelectedIndex(1);
	}
}
