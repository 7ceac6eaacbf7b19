/*
 * Renders one shared comment as a card. The top row holds the commenter's formatted display name
 * in bold 12 point and the comment time in 10 point. Below it, the comment text is HTML-escaped
 * inside an html label, so long text can wrap. A small voice-comment icon appears to its left only
 * when the comment carries a non-empty SOP instance UID.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CardPanel extends JPanel {

	private static final long serialVersionUID = 8112080356906212383L;
	
	/**
	 * Loaded and scaled to 15x15 once when the class loads, then shared by every card.
	 */
	private static final ImageIcon imageIcon = new ImageIcon( ImageLoader.getImage("voicecommenticon.png").getScaledInstance(15, 15, Image.SCALE_SMOOTH));

	public CardPanel(SharedComment aSharedComment) {
		initGUI(aSharedComment);
	}

	private void initGUI(SharedComment aSharedComment) {
		GridBagLayout cardPanelLayout= new GridBagLayout();
		// Extra height splits 0.1 to 1.1, so the comment row gets eleven times as much as the
		// header row.
		cardPanelLayout.rowWeights=new double[]{0.1,1.1};
		cardPanelLayout.rowHeights=new int[]{1,0};
		cardPanelLayout.columnWeights=new double[]{1.0};
		cardPanelLayout.columnWidths=new int[]{0};
		this.setLayout(cardPanelLayout);

		// The comment's XML calendar date becomes a Date and is formatted with the application's
		// default date-time format.
		String commentedAt= UIUtilities.getDefaultDateTimeFormat().format(aSharedComment.getCommentDate().toGregorianCalendar().getTime());
		String formattedDisplayName = UserDetailsManager.getInstance().getFormattedDisplayName(aSharedComment.getCommenter());
		JLabel commentorLabel = WidgetFactory.getInstance().getJLabel(formattedDisplayName);
		JLabel dateTimeLabel = WidgetFactory.getInstance().getJLabel(commentedAt);
		// Escaping makes characters such as < show literally instead of as markup; String.valueOf
		// turns null content into the text "null".
		JLabel commentLabel = WidgetFactory.getInstance().getJLabel("<html>" + escapeHtml(String.valueOf(aSharedComment.getCommentContent())) + "</html>");
		commentorLabel.setFont(new Font(null,Font.BOLD,12));
		dateTimeLabel.setFont(new Font(null,Font.PLAIN,10));
		commentLabel.setFont(new Font(null,Font.PLAIN,14));

		JPanel commentorPanel = WidgetFactory.getInstance().getJPanel();
		commentorPanel.add(commentorLabel);
		commentorPanel.add(dateTimeLabel);
		
		JPanel panel= WidgetFactory.getInstance().getJPanel();
		panel.setLayout(new BorderLayout(6,0));
		if(!StringUtils.isNullOrEmpty(aSharedComment.getSOPInstanceUID()))
		{
			JLabel iconLabel = WidgetFactory.getInstance().getJLabel();
			iconLabel.setIcon(imageIcon);
			
			panel.add(iconLabel,BorderLayout.WEST);
		}
			panel.add(commentLabel, BorderLayout.CENTER);
		// Blank label adds a line of space below the comment text.
		panel.add(new JLabel(" "),BorderLayout.SOUTH);

		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so each component spans to the end of
		// its row.
		this.add(commentorPanel, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.WEST, new Insets(0, 2, 0, 0), 0, 0));
		this.add(panel, new GridBagConstraints(0, 1, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 7, 0, 0), 0, 0));
	}

	/**
	 * Replaces the five HTML-special characters one at a time, so existing entities are escaped
	 * again. For example, Tom & "J" becomes Tom &amp; &quot;J&quot;.
	 */
	private static String escapeHtml(String text) {
		// Sized to the input length; the builder grows when characters expand to entities.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
