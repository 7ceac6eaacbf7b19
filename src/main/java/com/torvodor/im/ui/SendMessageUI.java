package com.torvodor.im.ui;

import com.torvodor.im.ui.actions.IMAction;
import com.torvodor.im.ui.actions.NewLineAppend;
import com.torvodor.im.ui.actions.SendPrimaryStudyLink;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.common.FixedStyleDocument;
import com.torvodor.viewer.synth.ui.widget.ArrowButton;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

/**
 * Sending message panel, contains priority, send study link and send message.
 * 
 */
public class SendMessageUI extends javax.swing.JPanel
{
	private static Logger itsLogger=Logger.getLogger(SendMessageUI.class);	
    private static final Font HIGH_FONT = new Font("Verdana", Font.BOLD, 14); //$NON-NLS-1$
    private static final Font NORMAL_FONT = new Font("Verdana", Font.BOLD, 12); //$NON-NLS-1$
    private static final Font LOW_FONT = new Font("Verdana", Font.PLAIN, 12); //$NON-NLS-1$
	
	private static final long serialVersionUID = 1L;
	private JPanel itsFormattingPanel;
	private JScrollPane sendMessageTextScrollPane;
	private JButton itsSendButton;
	private JPanel itsButtonContainer;
	private JTextPane itsSendMessageText;
	private JComboBox itsPriority;
	private ChatSessionPanel itsParent;
	private MessageHistoryTextPane itsSendStudyLinkText;

	/**
	 * Message priority
	 */
	public static enum Priority {High, Normal, Low};

	private StudyLink itsStudyLink;
	
	/**
	 * Constructor, builds the UI and sets the action
	 * @param theSendMessageAction Same action will be used for button click and for hitting enter
	 */
	public SendMessageUI(IMAction theSendMessageAction,ChatSessionPanel chatSesionPanel)
	{
		// Checked only when assertions are enabled; with them off, a null action is accepted here.
		assert (theSendMessageAction != null);
		itsParent = chatSesionPanel;
		// Must run first because it creates itsSendButton and itsSendMessageText, which the lines
		// below dereference.
		initGUI();
        itsSendButton.addActionListener(theSendMessageAction);

        // register action listener for adding new line
        NewLineAppend action = new NewLineAppend(itsSendMessageText);
        // KeyStroke matching is exact on modifiers, so Ctrl+Enter and Alt+Enter insert a line
        // break while the plain Enter binding below sends.
        itsSendMessageText.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
        		KeyEvent.CTRL_DOWN_MASK, false), JComponent.WHEN_FOCUSED);

        itsSendMessageText.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
        		KeyEvent.ALT_DOWN_MASK, false), JComponent.WHEN_FOCUSED);

        // register action for send button
        itsSendMessageText.registerKeyboardAction(theSendMessageAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
        		0, false),JComponent.WHEN_FOCUSED);

    }
	
	
	private void initGUI() 
	{
		try 
		{
			GridBagLayout thisLayout = new GridBagLayout();
			// Row 0 (formatting bar) keeps its height and row 1 (message area) takes any extra
			// vertical space. Column 0 takes extra width; both rows span all three columns.
			thisLayout.rowWeights = new double[] {0, 0.1};
			thisLayout.rowHeights = new int[] {30, 30};
			thisLayout.columnWeights = new double[] {0.1,  0,  0};
			thisLayout.columnWidths = new int[] {7, 7, 7};
			this.setLayout(thisLayout);
			this.setPreferredSize(new java.awt.Dimension(685, 121));
			{
				itsFormattingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)); 

				this.add(itsFormattingPanel, new GridBagConstraints(0, 0, 3, 1, 0, 0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,
						new Insets(5, 0, 5, 0), 0, 0));
				itsFormattingPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

				// drop down for priority
				JPanel priorityPanel = new JPanel(new BorderLayout());
	            itsPriority = new JComboBox<Priority>(Priority.values());
	            itsPriority.setRenderer(new PriorityComboBoxRenderer());
	            // Index 2 is Low in the declared order High, Normal, Low. The listener is attached
	            // only afterwards, so this default selection does not trigger the font change.
	            itsPriority.setSelectedIndex(2);
	            itsPriority.addActionListener(new ActionListener()
	            {

					@Override
					public void actionPerformed(ActionEvent e) 
					{
						// The closed combo's font follows the selection. Anything that is not High
						// or Normal, including no selection, gets LOW_FONT.
						if (itsPriority.getSelectedItem() == Priority.High)
							itsPriority.setFont(HIGH_FONT);
						else if (itsPriority.getSelectedItem() == Priority.Normal)
							itsPriority.setFont(NORMAL_FONT);
						else
							itsPriority.setFont(LOW_FONT);
					}
	            	
	            });
	            
	            // add label for priority Drop down
	            JLabel aLabel = new JLabel("Priority: ");
	            aLabel.setLabelFor(itsPriority);
	            priorityPanel.add(aLabel, BorderLayout.WEST);
	            priorityPanel.add(itsPriority, BorderLayout.CENTER);
	            priorityPanel.setPreferredSize(new Dimension(120, 25));
	            // Index 0 keeps the priority drop-down ahead of the study-link toolbar in the
	            // left-aligned flow.
	            itsFormattingPanel.add(priorityPanel, 0);
	            
	            JToolBar toolBar = new JToolBar();
				ToolButton aButton = new ToolButton();
				aButton.setBorder(new EtchedBorder(EtchedBorder.RAISED));
				
				// send primary study button
				JButton sendPrimaryStudy = WidgetFactory.getInstance().getJButton(LoadImages.getIconMap("im/icon_StudyLink.svg", 20));
				sendPrimaryStudy.addActionListener(new SendPrimaryStudyLink(itsParent));
				
				// Arrow to show the Primary / Select and save study Link
		        ArrowButton arrowButton = WidgetFactory.getInstance().getArrowButton(ArrowIcon.Orientation.DOWN,
		        		ArrowIcon.Style.FILLED_TRIANGLE, 7, Color.black, new Color(206,206,206), Color.darkGray);
		        // The arrow gets its own SendPrimaryStudyLink instance, so clicking either part of
		        // the split button runs the same action.
		        arrowButton.addActionListener(new SendPrimaryStudyLink(itsParent));

		        // remove border from the arrow button
		        arrowButton.setBorder(new EmptyBorder(1,1,1,1));
		        
		        // add primarystudy + arrow button
		        aButton.setLayout(new BorderLayout(5, 5));
		        sendPrimaryStudy.setToolTipText("Send study link");
		        arrowButton.setToolTipText("Send study link");
		        aButton.add(sendPrimaryStudy,BorderLayout.CENTER);
		        aButton.add(arrowButton, BorderLayout.EAST);
		        toolBar.add(aButton);
		        itsFormattingPanel.add(toolBar);
			} 
			{
				JPanel aPanel = new JPanel(new BorderLayout(3, 3));
				add(aPanel, new GridBagConstraints(0, 1, 3, 1, 0, 0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
				itsSendStudyLinkText = new MessageHistoryTextPane();
				itsSendStudyLinkText.setClosable(true);
				// Starts hidden and read-only. setStudyLink shows it and fills it.
				itsSendStudyLinkText.setVisible(false);
                itsSendStudyLinkText.setEditable(false);
				itsSendStudyLinkText.setPreferredSize(new Dimension(100, 22));
				itsSendStudyLinkText.addKeyListener(new KeyAdapter()
				{
					public void keyReleased(KeyEvent theEvent)
					{
						// Delete or Backspace has the same effect as setStudyLink(null): it
						// empties the pane, hides it and drops the link.
						if (theEvent.getKeyCode() == KeyEvent.VK_DELETE || theEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE)
						{
							itsSendStudyLinkText.setText(""); //$NON-NLS-1$ 
							itsSendStudyLinkText.setVisible(false);
							itsStudyLink = null;
						}
					}
				});
				aPanel.add(itsSendStudyLinkText, BorderLayout.NORTH);
				
                sendMessageTextScrollPane = new JScrollPane();
                aPanel.add(sendMessageTextScrollPane, BorderLayout.CENTER);
                itsSendMessageText = new JTextPane(new FixedStyleDocument(256));
                sendMessageTextScrollPane.setViewportView(itsSendMessageText);
                itsSendMessageText.setEditable(true);

				itsButtonContainer = new JPanel(new BorderLayout());
				aPanel.add(itsButtonContainer, BorderLayout.EAST);
				itsSendButton = new JButton();
				itsSendButton.setMnemonic('S');
				itsButtonContainer.add(itsSendButton);
				itsSendButton.setText("Send"); //$NON-NLS-1$
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the message text
	 * @return Current message
	 */
	public String getText()
	{
		return itsSendMessageText.getText();
	}
	
	/**
	 * Get selected priority
	 * @return Selected message priority
	 */
	public Priority getPriority()
	{
		return (Priority) itsPriority.getSelectedItem();
	}
	
	/**
	 * Clear message
	 *
	 */
	public void clearText()
	{
		itsSendMessageText.setText(""); //$NON-NLS-1$
		// Sending also discards any attached study link. Focus then returns to the pane for the
		// next message.
		setStudyLink(null);
		itsSendMessageText.requestFocusInWindow();
	}
	
	/**
	 * Set send study link.
	 * @param theStudyLink Study link, null to clear it. This will show and hide the study link text
	 */
	public void setStudyLink(StudyLink theStudyLink)
	{
		itsStudyLink = theStudyLink;
		if (itsStudyLink != null)
		{
			try
			{
				// Cleared first so the pane holds at most one link.
				itsSendStudyLinkText.setText(""); //$NON-NLS-1$
				itsSendStudyLinkText.appendStudyLink(itsStudyLink.getStudyInstanceUID(), itsStudyLink.getHyperLinkText(), itsStudyLink.getToolTip());
				itsSendStudyLinkText.setVisible(true);
			}
			catch (BadLocationException theException)
			{
				itsLogger.error("Failed to append the study link", theException); 
			}
		}
		else
		{
			itsSendStudyLinkText.setText(""); //$NON-NLS-1$
			itsSendStudyLinkText.setVisible(false);
		}

	}
	
	/**
	 * Get send study link
	 * @return Study link if it is shown and not empty, otherwise null
	 */
	public StudyLink getStudyLink()
	{
		// This checks the pane, not just the field, so a hidden or blank pane reports no link even
		// if itsStudyLink is set.
		if (itsSendStudyLinkText.isVisible() && itsSendStudyLinkText.getText().trim().length() != 0)
		{
			return itsStudyLink;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Encapsulate send study link, used by setStudyLink and getStudyLink
	 *
	 */
	protected static class StudyLink
	{
		private String itsStudyInstanceUID;
		private String itsHyperLinkText;
		private String itsToolTip;
		
		/**
		 * Constructor
		 * @param theStudyInstanceUID
		 * @param theHyperLinkText
		 * @param theToolTip
		 */
		public StudyLink(String theStudyInstanceUID, String theHyperLinkText, String theToolTip)
		{
			itsStudyInstanceUID = theStudyInstanceUID;
			itsHyperLinkText = theHyperLinkText;
			itsToolTip = theToolTip;
		}
		
		/**
		 * Get the hyperlink text for the study link
		 * @return
		 */
		public String getHyperLinkText()
		{
			return itsHyperLinkText;
		}
		
		/**
		 * Get the Study Instance UID of the send study link
		 * @return
		 */
		public String getStudyInstanceUID()
		{
			return itsStudyInstanceUID;
		}
		
		/**
		 * Get Tool tip
		 * @return
		 */
		public String getToolTip()
		{
			return itsToolTip;
		}
	}
	
	/**
	 * Internal Renderer to show the appropriate color and font for various priorities of the message in the drop down 
	 *
	 */
	private static class PriorityComboBoxRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Build the label and set the appropriate color
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,boolean cellHasFocus)
		{
			Component aLabel = super.getListCellRendererComponent(list, value, index, isSelected,cellHasFocus);
			// Null or other values keep the default rendering. Low, and any Priority not matched
			// below, is drawn gray with LOW_FONT.
			if (value instanceof SendMessageUI.Priority)
			{
				JLabel aPriorityComboLabel = (JLabel)aLabel;
				Color aForegroundColor = Color.gray.darker();
				Font aFont = LOW_FONT;
				if (value.equals(Priority.High))
				{
					aForegroundColor = Color.red.darker();
					aFont = HIGH_FONT;
				}
				else if (value.equals(Priority.Normal))
				{
					aForegroundColor = Color.blue.darker();
					aFont = NORMAL_FONT;
				}
				aPriorityComboLabel.setForeground(aForegroundColor);
				aPriorityComboLabel.setFont(aFont);
				// Opaque is required for the white and light-gray backgrounds to be painted at
				// all.
				aPriorityComboLabel.setOpaque(true);
				aPriorityComboLabel.setBackground(Color.white);
				
				// Set background for the selected item
				if (isSelected)
				{
					// This replaces the look-and-feel selection colour, while the priority
					// foreground colour is kept.
					aPriorityComboLabel.setBackground(Color.lightGray);
				}
			}

			return aLabel;
		}
	}
	
	/**
	 * Enables or disables the Send button
	 * @param theButtonStatus flag
	 */
	public void setSendButtonEnable(boolean theButtonStatus)
	{
		// This affects only the button. The Enter binding on the message pane calls the action on
		// its own.
		itsSendButton.setEnabled(theButtonStatus);
	}
	
	/**
	 * Returns true if the Send button is enabled else false
	 */
	public boolean isSendEnable()
	{
		return itsSendButton.isEnabled();
	}
	
	public void requestFocusInSendMessageText()
	{
		itsSendMessageText.requestFocusInWindow();
	}
}
