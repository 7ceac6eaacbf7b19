/*
 * Shows a popup summarizing a CAD algorithm for a series: a title row with a close icon, a
 * separator, and a read-only HTML table built from the summary strings. The constructor builds all
 * the content once through initPopup and adds a listener that drops the text pane reference when
 * the popup hides. Releasing the mouse on the close icon hides the popup.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.viewer.synth.images.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.html.HTMLEditorKit;

public class CADSummaryToolTip extends JPopupMenu {
	
	private static final long serialVersionUID = 1L;
	// Private data
		private JLabel itsLabelClose;
		private JLabel itsLabelTitle;
		private JPanel itsPanelTitle = new JPanel();
		private JTextPane itsTextPane;
		
	
	/**
	 * The summary needs at least four entries, each of the form "label:value"; an entry without a
	 * colon makes the split below fail on index 1.
	 */
	public CADSummaryToolTip(String theSeriesTitle, Vector<String> theCadAlgorithmSummary, boolean isDateOrTime) {
		setLayout(new BorderLayout());
		
		initPopup(theSeriesTitle, theCadAlgorithmSummary, isDateOrTime);
		
		addPopupMenuListener(new PopupMenuListener() {
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent theEvent) {
				
			}
			
			// Only the field is cleared; the pane stays added to the popup, so it is still shown
			// if the popup is displayed again.
			public void popupMenuWillBecomeInvisible(PopupMenuEvent theEvet) {
				itsTextPane = null;
			}
			
			public void popupMenuCanceled(PopupMenuEvent theEvent) {
			}
		});
	}
	

	private void initPopup(String theSeriesTitle, Vector<String> theCadAlgorithmSummary, boolean isDateOrTime) {
		itsLabelTitle = new JLabel();		
		itsLabelTitle.setPreferredSize(new Dimension(310, 15));
		itsPanelTitle.setPreferredSize(new Dimension(310, 24));
		itsLabelTitle.setHorizontalAlignment(SwingConstants.CENTER);
		itsLabelTitle.setText(theSeriesTitle);
		itsPanelTitle.add(itsLabelTitle,BorderLayout.CENTER);

		itsLabelClose = new JLabel();
		itsLabelClose.setPreferredSize(new Dimension(20,15));
		itsLabelClose.setIcon(ImageLoader.getImageIcon("close_button.gif"));
		itsLabelClose.setHorizontalAlignment(SwingConstants.RIGHT);
		itsLabelClose.setToolTipText("Close");
		itsPanelTitle.add(itsLabelClose, BorderLayout.EAST);
		
		itsLabelClose.addMouseListener(new MouseAdapter() {					
			// Hiding the popup here also runs popupMenuWillBecomeInvisible above.
			public void mouseReleased(MouseEvent theEvent) {
				setVisible(false);
			}
			
		});
		
		itsTextPane = new JTextPane();
		itsTextPane.setEditorKit(new HTMLEditorKit());
		// Each row's bold label is the text before the first colon and its value is the text
		// between the first and second colons, so "ALGORITHM: null" gives "ALGORITHM :" with an
		// empty cell because a value of null (ignoring case and spaces) is blanked. The second row
		// instead takes everything after "DATE/TIME:", or nothing when isDateOrTime is true. The
		// extra row reads entry index 5 and is added only when the summary has more than four
		// entries.
		itsTextPane.setText("<html>"
				+ "<body>"
				+ "<table>"
				+ "<tr>"
				+ 	  "<td valign=\"top\" align=\"right\" >"
				+     "<b>"+theCadAlgorithmSummary.get(0).split(":")[0]+" :</b>"
				+ 	  "</td>"
				+     "<td>"+
				      (theCadAlgorithmSummary.get(0).split(":")[1].trim().equalsIgnoreCase("null") ? "" : theCadAlgorithmSummary.get(0).split(":")[1])
				      + "</td>"
				+ "</tr>"
				+ "<tr>"
				+     "<td valign=\"top\" align=\"right\" >"	
				+     "<b>"+theCadAlgorithmSummary.get(1).split(":")[0]+" :</b>"
				+     "</td>"
				+     "<td>"+      
				      (isDateOrTime ? "" : theCadAlgorithmSummary.get(1).split("DATE/TIME:")[1])+      
				               "</td>"
				+ "</tr>"
				+  "<tr>"
				+     "<td valign=\"top\" align=\"right\" >"
				+     "<b>"+theCadAlgorithmSummary.get(2).split(":")[0]+" :</b>"
				+     "</td>"
				+     "<td>"+      
				      (theCadAlgorithmSummary.get(2).split(":")[1].trim().equalsIgnoreCase("null") ? "" : theCadAlgorithmSummary.get(2).split(":")[1])+      
				               "</td>"
				+ "</tr>"	
				+ "<tr>"
				+     "<td valign=\"top\" align=\"right\" width=\"40%\">"
				+     "<b>"+theCadAlgorithmSummary.get(3).split(":")[0]+" :</b>"
				+     "</td>"
				+     "<td>"+      
				      (theCadAlgorithmSummary.get(3).split(":")[1].trim().equalsIgnoreCase("null") ? "" : theCadAlgorithmSummary.get(3).split(":")[1])+      
				               "</td>"
				+ "</tr>"
				+ (theCadAlgorithmSummary.size() > 4 ?
				"<tr>"
				+ 	  "<td valign=\"top\" align=\"right\">"
				+     "<b>"+theCadAlgorithmSummary.get(5).split(":")[0]+" :</b>"
				+ 	  "</td>"
				+     "<td>"+theCadAlgorithmSummary.get(5).split(":")[1]+"</td>"
				+ "</tr>" : "")
				+ "</table>"
				+ "</body>"
				+ "</html>");
		// A non-opaque pane lets the popup's background show behind the white text.
		itsTextPane.setForeground(Color.WHITE);
		itsTextPane.setEditable(false);
		itsTextPane.setOpaque(false);
		
		JSeparator aSeparator = new JSeparator();
		add(itsPanelTitle, BorderLayout.NORTH);
		add(aSeparator, BorderLayout.CENTER);
		add(itsTextPane, BorderLayout.SOUTH);
		
		// Sizes the popup to its children's preferred sizes, so its width follows the 310-pixel
		// title panel.
		pack();
	}	
}
