package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Undecorated, always-on-top dialog that draws its own title bar with a close icon, a wrapping
 * text area and a right-aligned button row. Dragging the title bar moves it, and dragging the
 * rightmost strip of the dialog resizes it.
 */
public class HeadlessDialog extends SynthDialog {
	private static final long serialVersionUID = -7880098938522444802L;

	private RoundedTextArea itsTextArea;

	private JLabel itsCloseLabel;
	
	private JLabel itsTitleLabel;

	private JPanel itsButtonPanel;

	private static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	private static Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	private static Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

	private static final Logger itsLogger = Logger.getLogger(HeadlessDialog.class);

	private static final String CLOSE_LABEL_ICON = "close_button.gif";
	
	public HeadlessDialog(String theTitle, String theValue, int theTextLimit, boolean theEditable) {
		initGUI(theTitle, theValue, theTextLimit, theEditable);
		// This listener has isMove false and sits on the dialog itself, so it only handles the
		// resize cursor and resize drags. Moving and closing are handled by the title-bar listener
		// made in initGUI.
		Mouselistener aMouseListener = new Mouselistener( false );
		addMouseMotionListener(aMouseListener);
		addMouseListener(aMouseListener);
	}

	public HeadlessDialog() {
		// Empty title, no text, -1 for no length limit, read-only.
		this("", null, -1, false);
	}

	private void initGUI(String theTitle, String theValue, int theTextLimit, boolean theEditable) {
		try {
			// Must run before the dialog becomes displayable, or Swing throws. The catch below
			// would then log the error and leave the rest of the UI unbuilt.
			setUndecorated(true);
			setLayout(new BorderLayout());

			JPanel aContainer = new JPanel();
			add(aContainer, BorderLayout.CENTER);

			// One listener is shared by the close icon and the title panel. Pressing records the
			// grab offset, and a release that began on the icon closes the dialog.
			Mouselistener aMouseListener = new Mouselistener( true );

			itsCloseLabel = new JLabel();
			itsCloseLabel.setPreferredSize(new Dimension(37, 15));
			itsCloseLabel.setIcon(ImageLoader.getImageIcon(CLOSE_LABEL_ICON));
			itsCloseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			itsCloseLabel.setToolTipText("Close");
			itsCloseLabel.addMouseListener(aMouseListener);
			itsCloseLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

			itsTitleLabel = new JLabel();
			itsTitleLabel.setText(theTitle);

			JPanel aNorthPanel = new JPanel();
			aNorthPanel.setLayout(new BorderLayout());
			aNorthPanel.setPreferredSize(new Dimension(200, 25));
			aNorthPanel.setBorder(BorderFactory.createEtchedBorder());
			aNorthPanel.add(itsCloseLabel, BorderLayout.EAST);
			aNorthPanel.add(itsTitleLabel, BorderLayout.CENTER);
			aNorthPanel.addMouseMotionListener(aMouseListener);
			aNorthPanel.addMouseListener(aMouseListener);

			itsTextArea = new RoundedTextArea();
			// Only -1 skips the limit; any other value, 0 included, installs the fixed-length
			// document. It is swapped in before setText, so the initial value goes into it.
			if (theTextLimit != -1) {
				itsTextArea.setDocument(new FixedLengthSimpleDocument(theTextLimit));
			}
			itsTextArea.setLineWrap(true);
			itsTextArea.setWrapStyleWord(true);
			itsTextArea.setEditable(theEditable);
			itsTextArea.setText(theValue);
			if (theEditable) {
				itsTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			} else {
				itsTextArea.setCursor(DEFAULT_CURSOR);
			}

			// Put the caret at the start so long text is shown from its first line.
			itsTextArea.setCaretPosition(0);
			itsTextArea.requestFocus();

			JScrollPane aScrollPane = new JScrollPane();
			aScrollPane.setViewportView(itsTextArea);
			aScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			aScrollPane.setCursor(DEFAULT_CURSOR);

			BorderLayout aLayout = new BorderLayout();

			JPanel aCenterPanel = new JPanel();
			aCenterPanel.setBorder(BorderFactory.createEtchedBorder());
			aCenterPanel.setLayout(aLayout);
			aCenterPanel.add(aScrollPane, BorderLayout.CENTER);

			JPanel aSouthPanel = new JPanel(new BorderLayout());
			itsButtonPanel = new JPanel();
			aSouthPanel.add(itsButtonPanel, BorderLayout.EAST);

			add(aNorthPanel, BorderLayout.NORTH);
			add(aCenterPanel, BorderLayout.CENTER);
			add(aSouthPanel, BorderLayout.SOUTH);

			// With no native frame, keep the dialog above other windows.
			setAlwaysOnTop(true);
		} catch (Exception theException) {
			itsLogger.error("Exception while initializing the UI for Headless dialog",
					theException);
		}
	}

	/**
	 * Handles moving and resizing the dialog and closing it via the close icon
	 */
	@SuppressWarnings("unused")
	class Mouselistener extends MouseAdapter implements MouseMotionListener {
		private double yAxis;
		private double xAxis;
		
		boolean isMove;
		public Mouselistener( boolean isMove ) {
			this.isMove = isMove;
		}
		
		public void mouseDragged( MouseEvent theEvent ) {
		
			// The title panel is at the dialog's top-left, so its press offset also applies to the
			// dialog. For example, a press at (30, 10) with the pointer at screen (530, 210) puts
			// the dialog at (500, 200).
			if( isMove ) {
				/* 
				 * To get the exact positon of the mouse pointer while dragging the
				 * dialog to some place in the screen
				 */
				
				PointerInfo aPointerInfo = MouseInfo.getPointerInfo();
				Point aMouseLocationOnScreen = aPointerInfo.getLocation();
				
				/*
				 * To calculate the location(X1, Y1) where to place the dialog in the 
				 * screen after dragging the dialog using x and y axis where we first
				 * pressed the dialog.
				 */
				
				HeadlessDialog.this.setLocation((int)(aMouseLocationOnScreen.getX() - xAxis),
						(int)(aMouseLocationOnScreen.getY() - yAxis));
				HeadlessDialog.this.setCursor(MOVE_CURSOR);
			} else if( HeadlessDialog.this.getCursor().getType() == Cursor.E_RESIZE_CURSOR ) {
					HeadlessDialog.this.setPreferredSize(new Dimension(theEvent.getX(), HeadlessDialog.this.getHeight()));
					HeadlessDialog.this.pack();
			} else {
				HeadlessDialog.this.setCursor(DEFAULT_CURSOR);
			}
		}

		public void mouseClicked(MouseEvent theEvent) {
			Point aMousePoint = theEvent.getPoint();
		}

		public void mousePressed(MouseEvent theEvent) {
			/*
			 * To get the X and Y Axis of the particular place where we pressed 
			 * the mouse button on the dialog
			 */
			if( isMove ) {
				// Only the title-bar listener keeps an offset; resize drags use the event position
				// directly.
				xAxis = theEvent.getX();
				yAxis = theEvent.getY();
			}
		}

		public void mouseReleased(MouseEvent theEvent) {
			// A release is delivered to the component that got the press, so pressing the icon and
			// releasing anywhere closes the dialog.
			if (theEvent.getSource() == itsCloseLabel) {
				HeadlessDialog.this.dispose();
			}
		}
		
		/**
		 * Helps to set the cursor while we hover over the resizable area (right edge strip) 
		 * of a dialog from other portions of the dialog
		 */ 		
		
		public void mouseMoved(MouseEvent theEvent) {
		
			/*
			 * To get the exact location of the dialog in the screen
			 */
			
			Point aLocationOnScreen = HeadlessDialog.this.getLocationOnScreen();
			
			/*
			 * Rectangle coordinates to calculate the portion which can be used for resizing the dialog.
			 */
			
			Rectangle aResizableRectangle = new Rectangle(aLocationOnScreen.x + (HeadlessDialog.this.getWidth() - 7),
					aLocationOnScreen.y, 7, HeadlessDialog.this.getHeight());
			
			/*
			 * To get the exact coordinates of mouse location (screen coordinates)
			 */
			
			PointerInfo aMousePointer = MouseInfo.getPointerInfo();
			
			/* 
			 * To get the exact position of the mouse pointer on the screen
			 */
			
			Point aMouseLocationOnScreen = aMousePointer.getLocation();
			
			/*
			 * Checking whether the Mouse pointer is now in that Resizable 
			 * area or not.
			 */
			
			if( !isMove && aResizableRectangle.contains(aMouseLocationOnScreen) ) {
				// The strip is the rightmost 7 pixels over the full height in screen coordinates.
				// A dialog at x=100 that is 400 wide gives x 493 to 499. The title-bar listener
				// never shows it.
				HeadlessDialog.this.setCursor(RESIZE_CURSOR);
			} else {
				HeadlessDialog.this.setCursor(DEFAULT_CURSOR);
			}
			
		}

	}

	public void setTitleLabel(JLabel theTitleLabel) {
		itsTitleLabel = theTitleLabel;
	}

	protected String getTextAreaValue() {
		if (itsTextArea != null) {
			// The text is trimmed. The result is empty if initGUI failed before the text area was
			// created.
			return itsTextArea.getText().trim();
		}
		return "";
	}

	/**
	 * A null button is ignored. Buttons line up at the right of the bottom row in the order they
	 * are added.
	 */
	public void addButton(JButton theButton) {
		if (theButton != null) {
			itsButtonPanel.add(theButton);
		}
	}
}
