/*
 * Toolbar button that opens the hanging protocol menu as a popup and shows progress through either
 * the selected hanging protocol or the current study presentation step. The constructor loads
 * three icon sets: generic, hanging protocol in use and study presentation in use.
 * updateButtonIcon picks one set and builds the tooltip from the study manager's state, while
 * paint draws a step counter such as 2/5 and a down arrow over the button. Both read the primary
 * study's state through the study window manager on each call, and refreshUI re-runs icon
 * selection and the UI update.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.EnumPreferenceTypes.IconSize;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.study.HangingProtocol;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class HPSPSteps extends ToolButton implements ActionListener{
	
	/*** Unique ID required by JAVA serialisation engine */
	private static final long serialVersionUID = 1L;
	/**
	 * Loaded and scaled to 22x22 once, when the class loads, and shared by every button; paint
	 * anchors it to the bottom-right corner.
	 */
	private static final Image ARROW_IMAGE = ImageLoader.getImageIcon("1downarrow.png").getImage().getScaledInstance(22, 22, Image.SCALE_SMOOTH);
	private int itsPhysicalIconSize;
	private String itsToolTipString;
	/**
	 * The study manager reached through this supplies all hanging protocol and presentation state
	 * read by paint and updateButtonIcon.
	 */
	private StudyWindowManager itsStudyWindow;
	/**
	 * Passed unchanged to HangingProtocol.generateMenu on every click, so the menu's commands act
	 * on this source rather than on the button.
	 */
	private Object itsRealSource;
	
	/**
	 * Initial icons, also used whenever neither a hanging protocol nor a presentation step is
	 * active.
	 */
	private Map<IconState, Icon> itsWhiteIconMap;
	 
	private static final Logger	itsLogger = Logger.getLogger(HPSPSteps.class);
	
	private Map<IconState, Icon> itsHangingProtocolIconMap;
	private Map<IconState, Icon> itsStduyPresentationIconMap;
	
	public HPSPSteps(Object realSource, StudyWindowManager theStudyWindow)
	{
		super(null, "Hanging Protocol");
		this.itsRealSource = realSource;
		itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
		itsStudyWindow = theStudyWindow;
		setName("HangingProtocol");
		setToolTipText("Hanging Protocol");
		setBorderPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setSize(28, 28);
		setRolloverEnabled(false);
		setBorder(new EmptyBorder(2, 2, 2, 2));
		setFocusPainted(true);
		
		setOpaque(false);
		
		itsWhiteIconMap = LoadImages.getIconMap("toolbar/HangingProtocol.svgt", itsPhysicalIconSize);
		itsHangingProtocolIconMap = LoadImages.getIconMap("toolbar/HangingProtocolInUse.svgt", itsPhysicalIconSize);
		itsStduyPresentationIconMap = LoadImages.getIconMap("toolbar/StudyPresentationInUse.svgt", itsPhysicalIconSize);
		itsToolTipString = "Hanging Protocol";
		WidgetUtils.setIconStates(this, itsWhiteIconMap);
		
		theStudyWindow.getStudyManager();
		
		addActionListener(this);
			
		// Icon and tooltip are set once here from the current study state; later changes appear
		// only after refreshUI or updateButtonIcon runs again.
		updateButtonIcon();
		updateUI();
	}

	@Override
	public void actionPerformed(ActionEvent theEvent) 
	{
		// Set before the menu is built, so the new popup's components are created under this look
		// and feel.
		LookAndFeelManager.setSynthLookAndFeel();
		JButton aButton = (JButton) theEvent.getSource();
		
		// A new menu is generated each time instead of reusing the cached menu from CommandMenu.
		JMenu aMenu = new HangingProtocol().generateMenu(itsRealSource);
		
		// The popup is kept non-focusable.
		JPopupMenu aPopupMenu = aMenu.getPopupMenu();
		aPopupMenu.setFocusable(false);
		
		// The event listener in CommandMenu is pointed at the menu just created.
		Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
			AWTEvent.MOUSE_EVENT_MASK);
		CommandMenu.aListener.setPopUpMenu(aPopupMenu);
		
        aPopupMenu.show(aButton, 0, 16);
		
		
	}

	public void refreshUI()
	{
		updateButtonIcon();
		updateUI();
	}
	
	public void paint(Graphics theGraphics)
	{
		super.paint(theGraphics);
		
		try
		{
			// Until a primary study is loaded, only the plain button is drawn.
			if (itsStudyWindow.getStudyManager().getPrimaryStudyUID() != null)
			{
				HangingProtocolPresentation aCurrentHP = itsStudyWindow.getStudyManager().getSelectedHangingProtocol();
				StudyPresentationStep aCurrentSPStep = itsStudyWindow.getStudyManager().getCurrentStudyPresentationStep();
				StudyPresentationSteps aStudyPresentationList = itsStudyWindow.getStudyManager().getStudyPresentationList(itsStudyWindow.getStudyManager().getPrimaryStudyUID());
				
				String aStepInfo;
				
				if (aCurrentHP != null)
				{
					// A selected hanging protocol takes precedence over a presentation step, and
					// its step index is zero-based, hence the +1: current step 1 of 4 steps draws
					// "2/4".
					aStepInfo = (aCurrentHP.getCurrentStep() + 1) + "/" + aCurrentHP.getSteps().size();
				}
				else if (aCurrentSPStep != null)
				{
					// Presentation step order is used as is, so order 3 in a list of 5 draws
					// "3/5".
					aStepInfo = aCurrentSPStep.getOrder() + "/" + aStudyPresentationList.size();
				}
				else
				{
					aStepInfo = "";
				}
				
				theGraphics.setFont(getStepInfoFont());
				
				int aLength = aStepInfo.length();
				
				// The text baseline sits at 35 percent of the button height, for example at 9 on a
				// 28-pixel-high button (9.8 truncated).
				theGraphics.drawString(aStepInfo, getStepInfoXPosition(aLength), (int)(this.getHeight() * 0.35));
				// Drawn at its own 22x22 size so that its bottom-right corner meets the button's,
				// for example at 6,6 on a 28x28 button.
				theGraphics.drawImage(ARROW_IMAGE, this.getWidth() - ARROW_IMAGE.getWidth(null) , this.getHeight() - ARROW_IMAGE.getHeight(null), ARROW_IMAGE.getWidth(null), ARROW_IMAGE.getHeight(null), null);
			}
		}
		catch(Exception theEvent)
		{
			// Any exception while drawing is logged at info level and skips the overlay, leaving
			// the button as super.paint drew it.
			itsLogger.info("Exception while updating \"HPSPSteps\" button status", theEvent);
		}
		
	}
	
	/**
	 * Returns the text's x position as a fraction of button width, picked by icon size and text
	 * length: five or more characters start furthest left, four a little less, and shorter text
	 * starts at or near the middle. At MEDIUM on a 28-pixel button, "2/5" starts at 14 and "10/12"
	 * at 6 (6.16 truncated).
	 */
	private int getStepInfoXPosition(int theStepInfoLength)
	{
		IconSize iconSize = IconSize.MEDIUM;
		
		try
		{
			// A missing or unknown preference value makes valueOf throw, which falls back to
			// MEDIUM.
			iconSize = IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
		}
		catch (Exception e)
		{
			iconSize = IconSize.MEDIUM;
		}
		
		double aXPoint;
		
		if (iconSize.equals(IconSize.SMALLEST))
		{
			aXPoint = (theStepInfoLength >= 5) ? 0.18 : (theStepInfoLength == 4) ? .25 : .45;
		}
		else if (iconSize.equals(IconSize.SMALL))
		{
			aXPoint = (theStepInfoLength >= 5) ? 0.24 : (theStepInfoLength == 4) ? .33 : .5;
		}
		else if (iconSize.equals(IconSize.LARGE) || iconSize.equals(IconSize.LARGEST))
		{
			aXPoint = (theStepInfoLength >= 5) ? 0.24 : (theStepInfoLength == 4) ? .30 : .5;
		}
		else
		{
			// Used for MEDIUM and for any size not matched above.
			aXPoint = (theStepInfoLength >= 5) ? 0.22 : (theStepInfoLength == 4) ? .29 : .5;
		}
		
		double aStepInfoXPoint = this.getWidth() * aXPoint;
		
		return (int)aStepInfoXPoint;
	}
	
	
	/**
	 * Font size rises from 10 for SMALLEST to 14 for LARGEST, with 12 for MEDIUM or an unreadable
	 * preference.
	 */
	private Font getStepInfoFont()
	{
		IconSize iconSize = IconSize.MEDIUM;
		
		try
		{
			iconSize = IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
		}
		catch (Exception e)
		{
			iconSize = IconSize.MEDIUM;
		}
		
		int aFontSize;
		
		if (iconSize.equals(IconSize.SMALLEST))
		{
			aFontSize = 10;
		}
		else if (iconSize.equals(IconSize.SMALL))
		{
			aFontSize = 11;
		}
		else if (iconSize.equals(IconSize.LARGE))
		{
			aFontSize = 13;
		}
		else if (iconSize.equals(IconSize.LARGEST))
		{
			aFontSize = 14;
		}
		else
		{
			aFontSize = 12;
		}
		
		return new Font("Arial", Font.PLAIN, aFontSize);
	}

	/**
	 * Uses the same precedence as paint: selected hanging protocol first, then current
	 * presentation step, then the generic icon. Without a primary study, icon and tooltip are left
	 * unchanged.
	 */
	public void updateButtonIcon()
	{
		try
		{
			if (itsStudyWindow.getStudyManager().getPrimaryStudyUID() != null)
			{
				HangingProtocolPresentation aCurrentHP = itsStudyWindow.getStudyManager().getSelectedHangingProtocol();
				StudyPresentationStep aCurrentSPStep = itsStudyWindow.getStudyManager().getCurrentStudyPresentationStep();
				StudyPresentationSteps aStudyPresentationList = itsStudyWindow.getStudyManager().getStudyPresentationList(itsStudyWindow.getStudyManager().getPrimaryStudyUID());
				
				// Display Index of HangingProtocol
				if (aCurrentHP != null)
				{
					WidgetUtils.setIconStates(this, itsHangingProtocolIconMap);
					// For protocol "P" at zero-based step 0 of 2 steps this gives "HP: <P> Step 1
					// of 2".
					itsToolTipString = "HP: <" + aCurrentHP.getProtocolName() + "> " + "Step " + (aCurrentHP.getCurrentStep() + 1) + " of " + aCurrentHP.getSteps().size();
					
					int aTotalQuadrantSteps = aCurrentHP.getTotalQuadrantSteps();
					int aTotalsize = aCurrentHP.getSteps().size();
					// Quadrant text is added only when both the current quadrant step and the
					// quadrant total are positive, and the " | " separator only when the protocol
					// has more than one step. For 2 steps and quadrant 1 of 4 the tooltip ends
					// "Step 1 of 2 |  Quadrant 1 of 4".
					if (aCurrentHP.getCurrentQuadrantStep() > 0 && aTotalQuadrantSteps > 0)
					{
						int aDisplayStep = aCurrentHP.getCurrentQuadrantStep();
						if(aTotalsize > 1)
						{
							itsToolTipString = itsToolTipString + " | ";
						}
						itsToolTipString = itsToolTipString  + " Quadrant " + aDisplayStep + " of " + aTotalQuadrantSteps;					
					}
				}
				// Display Index of StudyPresentation Step
				else if (aCurrentSPStep != null)
				{
					WidgetUtils.setIconStates(this, itsStduyPresentationIconMap);
					// A description equal to "Default Description" is treated like no description
					// and left out of the tooltip.
					if (aCurrentSPStep.getDescription() != null && !aCurrentSPStep.getDescription().equals("Default Description"))
					{
						itsToolTipString = "SP: <" + aCurrentSPStep.getDescription() + "> " + aCurrentSPStep.getName() + " of " + aStudyPresentationList.size();
					}
					else
					{
						itsToolTipString = "SP: " + aCurrentSPStep.getName() + " of " + aStudyPresentationList.size();
					}
				}
				// Display Hanging Protocol text with generic icon
				else
				{
					WidgetUtils.setIconStates(this, itsWhiteIconMap);
					itsToolTipString = "Hanging Protocol";
				}
				setToolButtonToolTipText(itsToolTipString);
					
					
			}
				
		}
		catch(Exception theEvent)
		{
			// On any failure the tooltip resets to the generic text, but the icon set is left as
			// it was.
			itsLogger.info("Exception while updating \"HPSPSteps\" button status", theEvent);
			itsToolTipString = "Hanging Protocol";
			setToolButtonToolTipText(itsToolTipString);
		}
	}

}
