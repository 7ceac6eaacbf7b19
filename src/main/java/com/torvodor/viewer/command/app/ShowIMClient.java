/*
 * Supplies the toolbar widget and keyboard handler that open the instant-messaging client. The
 * widget is a composite button. Its centre part shows the logged-in user's status icon, or a
 * default icon, and runs the IM client's show action when clicked. An arrow on its east side opens
 * a user-status listing. The key handler and the centre button each create a new instance of the
 * same show action, so both behave alike. Availability depends on IMClient.isSupported(), and when
 * IM is unsupported no widget is built.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.im.ui.IMClient;
import com.torvodor.im.ui.actions.IMUserStatusListing;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.ArrowButton;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.LineBorder;

public class ShowIMClient extends AppWindowCommandAdapter {

	/**
	 * @return a ToolButton with Show IM Client button 
	 */
	@Override
	public ToolButton getCommandWidget(Object realSource) {

		// Callers must handle a null widget, which is returned whenever IM is unsupported.
		if (!isAvailable()){
			return null;
		}
		int physicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
		ToolButton aButton = new IMToolButton(physicalIconSize); 
		return aButton;
	}

	@Override
	public void processKeyEvent(KeyEvent e) {
		// Key presses run the same action as a button click, wrapped in an ActionEvent with id 0
		// and command "ShowIMClient".
		new com.torvodor.im.ui.actions.ShowIMClient().actionPerformed(new ActionEvent(e.getSource(), 0, "ShowIMClient"));
	}

	/**
	 * Composite button: setIcon is forwarded to the inner centre button, so a status change
	 * replaces the picture on the clickable part, not on the container.
	 */
	private static class IMToolButton extends ToolButton {

		private static final long serialVersionUID = 1L;
		/**
		 * Held in a field so that setIcon can reach it after construction.
		 */
		private JButton itsShowIMButton;

		public IMToolButton(int iconSize) {
			// copy the user's current status icon to the toolbar button
			// if the user is not logged into Merge Messenger, the non-status specific icon is used.
			String  logggedInUserStatusIcon = IMClient.getIMClient().getLogggedInUserStatusIcon();

			String iconName = null;
			// A null status icon means there is no logged-in status to show, so the generic
			// toolbar icon is used.
			if (logggedInUserStatusIcon == null) {
				iconName = "toolbar/ShowIMClient.svgt"; // default
			} else {
				iconName =logggedInUserStatusIcon;
			}
			Map<IconState, Icon> iconMap = LoadImages.getIconMap(iconName,iconSize);
			itsShowIMButton = WidgetFactory.getInstance().getJButton(iconMap);
			itsShowIMButton.addActionListener(new com.torvodor.im.ui.actions.ShowIMClient());

			ArrowButton arrowButton = WidgetFactory.getInstance().getArrowButton
			(ArrowIcon.Orientation.DOWN, ArrowIcon.Style.FILLED_TRIANGLE, 7, Color.BLACK, 
					new Color(206, 206, 206), Color.DARK_GRAY);

			// The status listing is given the arrow button itself.
			arrowButton.addActionListener(new IMUserStatusListing(arrowButton));

			setLayout(new BorderLayout(5, 5));
			// The extra quarter width leaves room for the arrow: an icon size of 24 gives 24 + 6 =
			// 30 wide by 24 high. Minimum, maximum and preferred sizes are all fixed to this so
			// that layouts cannot stretch the widget.
			int aWidth = iconSize + (iconSize/4);
			int aHeight = iconSize;
			setSize(aWidth, aHeight);
			setMaximumSize(new Dimension(aWidth, aHeight));
			setMinimumSize(new Dimension(aWidth, aHeight));
			setPreferredSize(new Dimension(aWidth, aHeight));
			add(itsShowIMButton, BorderLayout.CENTER);
			add(arrowButton, BorderLayout.EAST);
			setBorder(new LineBorder(Color.gray, 2));

			itsShowIMButton.setToolTipText("Merge Messenger");
			arrowButton.setToolTipText("Merge Messenger");
		}

		/**
		 * Override setIcon on a ToolButton
		 */
		@Override
		public void setIcon(Icon theIcon) {
			// The inner button's state icons are rebuilt from the new icon, so rollover and
			// pressed states do not keep showing the old image.
			itsShowIMButton.setIcon(theIcon);

			// refresh the button's icon states from the new icon
			WidgetUtils.setIconStates(itsShowIMButton, LoadImages.getIconMap(theIcon));
		}

		@Override
		public void paintComponent(Graphics theGraphics) {
			Graphics2D graphics2D = (Graphics2D) theGraphics;
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics2D.setColor(Color.DARK_GRAY);
			// The dark rounded fill, with arc 10, is drawn before the default painting so that it
			// lies beneath everything else.
			graphics2D.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
			super.paintComponent(theGraphics);
		}

		@Override
		protected void paintBorder(Graphics theGraphics) {
			Graphics2D graphics2D = (Graphics2D) theGraphics;
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics2D.setColor(Color.LIGHT_GRAY);
			// This replaces border painting, so the LineBorder set in the constructor still
			// supplies its 2-pixel insets but is not drawn. The -1 keeps the right and bottom
			// edges inside the component's bounds.
			graphics2D.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
		}
	}

	@Override
	public boolean isAvailable() {
		return IMClient.isSupported();		
	}
}
