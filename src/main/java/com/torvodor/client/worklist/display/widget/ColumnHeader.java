/*
 * Builds a fixed-size table column header. A sortable header button sits beside a sort-icon label
 * on top. When filtering is enabled, the row below holds either a text filter field or, for the
 * "Actions" column, a hidden Clear Filter button. The header button and the clear button share the
 * caller's ActionListener, while the filter field reports typing through the caller's
 * DocumentListener. Sort state lives in ColumnHeaderButtonModel, and the icon panel reads that
 * model through the outer header's button to choose its gradient, with colours taken from
 * UIManager defaults under WD.* keys.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.widget.GradientButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentListener;

public class ColumnHeader extends JPanel {
	private static final long serialVersionUID = -3374452784495618303L;
	private ColumnHeaderButton columnHeaderButton;
	/**
	 * Null unless filtering is on and the column is not "Actions"; getTextField can therefore
	 * return null.
	 */
	private ColumnHeaderFilter columnHeaderFilter;
	private ColumnHeaderPanel columnHeaderPanel;
	/**
	 * Created only for the "Actions" column with filtering on; otherwise it stays null, and
	 * setActionPanelVisible then does nothing.
	 */
	private JPanel itsActionButtonPanel;
	private int itsWidth;
	/**
	 * Width by height, or width by twice the height when filtering is on; the three size getters
	 * return it, so layouts cannot stretch or shrink the header.
	 */
	private Dimension fSize;
	private String itsColumnName;
	
	private Boolean itsEnableColumnFilter;
	
	public static String CLEAR_FILTER = "Clear Filter";

	public ColumnHeader(String columnName, String text, int columnIndex, int width, int height,
			ImageIcon icon, ImageIcon rollOverIcon, boolean isToggle,
			ActionListener actionListener, DocumentListener documentListener, Boolean enableColumnFilter) {

		if(!StringUtils.isNullOrEmpty(text) && text.indexOf("Custom") > -1)
		{
			itsEnableColumnFilter = enableColumnFilter;
		}
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 0) );
		
		// enableColumnFilter must not be null, because the following if unboxes it. With filtering
		// on, the height is doubled to make room for the row below, e.g. width 120 and height 20
		// give a 120 by 40 header.
		itsEnableColumnFilter = enableColumnFilter;
		//Add space to this to make room for the filter.
		if(itsEnableColumnFilter)
			fSize = new Dimension(width, height * 2);
		else 
			fSize = new Dimension(width, height);
		
		itsColumnName = columnName;
		itsWidth = width;
		// The button exists before columnHeaderPanel is assigned, so setLabelIcon's null check
		// covers calls made in between.
		columnHeaderButton = new ColumnHeaderButton(columnName, text, columnIndex,
				width, height, icon, rollOverIcon, isToggle);
		columnHeaderPanel = new ColumnHeaderPanel(columnHeaderButton);
		
		columnHeaderButton.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		// This same listener also receives clicks from the Clear Filter button when this is the
		// "Actions" column.
		columnHeaderButton.addActionListener(actionListener);
		
		add(columnHeaderPanel);
		//If there is a need to add a column filter
		if(itsEnableColumnFilter){
			
			//add space for the action column filter
			if( "Actions".equalsIgnoreCase(columnName) ){
				// Captured for the anonymous panel, so its gradient covers exactly one header row
				// of this width and height rather than the panel's own size.
				final int aColumnWidth = width;
				final int aColumnHeight = height;
				
				JPanel aActionColumnPanel = new JPanel(){
					
					private static final long serialVersionUID = 722720226744896993L;

					public void paintComponent(Graphics theGraphics) {
						paintActionComponent(theGraphics,aColumnWidth,aColumnHeight);
					}
					
				};
				
				//clear filter button
				GridBagLayout aButtonGridBagLayout = new GridBagLayout();
				aButtonGridBagLayout.rowWeights = new double[] { 0.1 };
				aButtonGridBagLayout.rowHeights = new int[] { 1 };
				// Column 0 has no weight and column 1 takes the spare width; the clear button goes
				// into column 1 with a 5-pixel left inset.
				aButtonGridBagLayout.columnWeights = new double[] { 0, 0.1 };
				aButtonGridBagLayout.columnWidths = new int[] { 1 };
						
				itsActionButtonPanel = WidgetFactory.getInstance().getJPanel();
				
				JButton aClearFilterButton = getClearFiltertButton();
				aClearFilterButton.addActionListener(actionListener);
						
				itsActionButtonPanel.setLayout(aButtonGridBagLayout);
				itsActionButtonPanel.add(aClearFilterButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.WEST, new Insets(0, 5, 0, 0), 0, 0));
				// Hidden until setActionPanelVisible(true) is called.
				itsActionButtonPanel.setVisible(false);
				
				//Container Panel
				GridBagLayout aGridBagLayout = new GridBagLayout();
				aGridBagLayout.rowWeights = new double[] { 0.1 };
				aGridBagLayout.rowHeights = new int[] { 1 };
				aGridBagLayout.columnWeights = new double[] { 0.1 };
				aGridBagLayout.columnWidths = new int[] { 1 };
				aActionColumnPanel.setLayout(aGridBagLayout);
				aActionColumnPanel.setName("ColumnHeader_"+columnName);
				aActionColumnPanel.add(itsActionButtonPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				
				add(aActionColumnPanel,BorderLayout.CENTER);
			}else{
				// The field is ten pixels taller than the header row and gets a 7-pixel empty
				// border at the bottom.
				columnHeaderFilter = new ColumnHeaderFilter(columnName, columnIndex,
						width, height+10);
				columnHeaderFilter.setAlignmentX(JComponent.CENTER_ALIGNMENT);
				columnHeaderFilter.setBorder( BorderFactory.createEmptyBorder(0, 0, 7, 0) );
				//don't worry about adding an action listener but the text listener has to be 
				// as this makes the magic happen.
				columnHeaderFilter.getDocument().addDocumentListener(documentListener);
				
				add(columnHeaderFilter);
			}
			
		}
	}
	/**
	 * Same as the main constructor with isToggle true, so the button gets a
	 * ColumnHeaderButtonModel.
	 */
	public ColumnHeader(String columnName, String text, int columnIndex, int width, int height,
			ImageIcon icon, ImageIcon rollOverIcon, ActionListener actionListener, DocumentListener documentListener, Boolean enableColumnFilter) {
		this(columnName, text, columnIndex, width, height, icon, rollOverIcon, true, actionListener, documentListener, enableColumnFilter);
	}
	public ColumnHeader(String columnName, int columnIndex, int width, int height, 
			ImageIcon icon, ImageIcon rollOverIcon, ActionListener actionListener, DocumentListener documentListener, Boolean enableColumnFilter) {
		// Passes empty text, so the button shows no caption.
		this(columnName, "", columnIndex, width, height, icon, rollOverIcon, true, actionListener, documentListener, enableColumnFilter);
	}

	/**
	 * Runs when the header joins a displayed hierarchy; it pins the stored minimum, preferred and
	 * maximum sizes to fSize to match what the overridden getters return.
	 */
	public void addNotify() {

		super.addNotify();

		// Fix the widget to the specified size
		setMinimumSize(fSize);
		setPreferredSize(fSize);
		setMaximumSize(fSize);

	}

	/**
	 * Ignores any size set by callers and always answers fSize.
	 */
	public Dimension getMaximumSize() {

		return (fSize);

	}

	public Dimension getMinimumSize() {

		return (fSize);

	}

	public Dimension getPreferredSize() {

		return (fSize);

	}

	public String getColumnName() {
		return itsColumnName;
	}

	/**
	 * Manage the way this button looks.
	 */
	public void paintComponent(Graphics g) {
		// Paints the button and, when present, the filter field straight into this panel's
		// graphics at its origin; the superclass is not called, so this method paints no
		// background of its own.
		columnHeaderButton.paintComponent(g);
		if( null != columnHeaderFilter)
			columnHeaderFilter.paintComponent(g);

	}

	public ColumnHeaderButton getButton() {
		return columnHeaderButton;
	}
	
	public ColumnHeaderFilter getTextField() {
		return columnHeaderFilter;
	}
	
	public void setActionPanelVisible(boolean canVisibile){
		if(itsActionButtonPanel!=null){
			itsActionButtonPanel.setVisible(canVisibile);
		}
	}

	public int getTotalWidth() {
		return itsWidth;
	}

	/**
	 * Inner class, so setLabelIcon can reach the enclosing header's columnHeaderPanel.
	 */
	public class ColumnHeaderButton extends JButton {
		private static final long serialVersionUID = -3912710634960714258L;
		
		private Color fOffColor;
		private Color fOnColor;
		private Dimension fSize;
		private int fColumnIndex;
		private String itsColumnName;

		public ColumnHeaderButton(String columnName, String text, int columnIndex, int width, int height,
				ImageIcon icon, ImageIcon rollOverIcon, boolean isToggle) {

			super(text, icon);

			super.setMargin(new Insets(4, 0, 0, 0));

			fColumnIndex = columnIndex;
			// getColumnName returns this display text, while setName below uses columnName.
			itsColumnName = text;
			setContentAreaFilled(false);

			// Clear the border and show no focus
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setHorizontalAlignment(SwingConstants.LEFT);
			setRolloverIcon(rollOverIcon);
			setSelectedIcon(rollOverIcon);
			setForeground(Color.black);

			// Determine if we're using a toggle button, or a model
			if (isToggle == true) {
				// Without this model, isSortAscending and setSelected(boolean, boolean) throw
				// ClassCastException, and paintComponent always starts from the off colour.
				setModel(new ColumnHeaderButtonModel());
			}

			// Pull the font out
			String resource = "WD.font.columnheader";
			resource = UIManager.getDefaults().getString(resource);
			setFont(Font.decode(resource));

			// Pull the off color out
			resource = "WD.color.columnheader.off";
			resource = UIManager.getDefaults().getString(resource);
			// Color.decode throws when the key is missing (null) or not a number, so both colour
			// keys must be present in the UI defaults.
			fOffColor = Color.decode(resource);

			// Pull the on color out
			resource = "WD.color.columnheader.on";
			resource = UIManager.getDefaults().getString(resource);
			fOnColor = Color.decode(resource);

			// Pull the text color out
			resource = "WD.color.dark.background";
			resource = UIManager.getDefaults().getString(resource);
			resource = "WD.font..color.columnheader";
			resource = UIManager.getDefaults().getString(resource);
			// Only a present key replaces the black foreground set earlier.
			if (resource != null)
				setForeground(Color.decode(resource));

			// Set the default size
			fSize = new Dimension(width, height);
			
			setName(columnName);
			
			setToolTipText( StringUtils.isNullOrEmpty(text)?columnName:text );

		}

		public ColumnHeaderButton(int columnIndex, int width, int height,
				ImageIcon icon, ImageIcon rollOverIcon) {
			this("", "", columnIndex, width, height, icon, rollOverIcon, true);
		}

		public void addNotify() {

			super.addNotify();

			// Fix the widget to the specified size
			setMinimumSize(fSize);
			setPreferredSize(fSize);
			setMaximumSize(fSize);

		}

		public Dimension getMaximumSize() {

			return (fSize);

		}

		public Dimension getMinimumSize() {

			return (fSize);

		}

		public Dimension getPreferredSize() {

			return (fSize);

		}
		
		public String getColumnName() {
			return itsColumnName;
		}

		/**
		 * Manage the way this button looks.
		 */
		public void paintComponent(Graphics g) {

			// Pull out the graphics object
			Graphics2D g2 = (Graphics2D) g;

			// Draw with antialiasing
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Paint the button
			Color bg = fOffColor;

			ButtonModel bm = getModel();
			// Only the custom model carries selection for painting; any other model keeps the off
			// colour.
			if (bm instanceof ColumnHeaderButtonModel) {
				ColumnHeaderButtonModel chbm = (ColumnHeaderButtonModel) getModel();
				if (chbm.isSelected()) {
					bg = fOnColor;
				}else {
					bg = fOffColor;
				}
			}

			
			// When selected, the gradient runs from the on colour to the on colour, which is flat.
			// When not selected, it runs from off at the top to on at the bottom, repeating past
			// the height because it is cyclic. The paint is set before the superclass draws the
			// icon and text.
			GradientPaint p = new GradientPaint(0, 0, bg, 0, this.getHeight(), fOnColor, true);
			g2.setPaint(p);

			// Paint the text
			super.paintComponent(g);

		}

		public final int getColumnIndex() {
			return fColumnIndex;
		}

		public boolean isSortAscending() {
			// Requires isToggle true at construction; otherwise the cast fails.
			return ((ColumnHeaderButtonModel) getModel()).isSortAscending();
		}
		
		public void setLabelIcon(ImageIcon theIcon){
			if(columnHeaderPanel!=null){
				// A 3-pixel left gap appears only while an icon is set, so passing null removes
				// both the icon and the gap.
				Border aBorder = BorderFactory.createEmptyBorder(0,theIcon==null?0:3,0,0);
				columnHeaderPanel .setBorder(aBorder);
				columnHeaderPanel .getLabel().setIcon(theIcon);
			}
		}

		/**
		 * Sets the selected state together with the sort direction.
		 * 
		 * @param b
		 * @param ascending
		 */
		public void setSelected(boolean b, boolean ascending) {
			((ColumnHeaderButtonModel) getModel()).setSelected(b, ascending);
		}

	}

	/**
	 * Static, so it holds no header reference; it keeps the sort direction alongside the toggle
	 * selection.
	 */
	public static class ColumnHeaderButtonModel extends
			JToggleButton.ToggleButtonModel {
		private static final long serialVersionUID = 1L;
		/** the value of the variable will be toggled whenever required */
		private boolean fSortAscending = true;

		public void setSelected(boolean b) {
			// Every call flips the direction, even when b equals the current state. Starting from
			// true, one call leaves false and a second leaves true.
			fSortAscending = !fSortAscending;
			super.setSelected(b);
		}

		/**
		 * Sets the selected state together with the sort direction.
		 * 
		 * @param b
		 * @param ascending
		 */
		public void setSelected(boolean b, boolean ascending) {
			fSortAscending = ascending;

			// Calls the superclass directly, so the explicit direction is kept instead of being
			// flipped by the one-argument override.
			super.setSelected(b);
		}

		public final boolean isSortAscending() {
			return fSortAscending;
		}

	}
	
	/**
	 * Static, so it uses no header state: a transparent text field that paints its own gradient
	 * behind the typed text.
	 */
	public static class ColumnHeaderFilter extends JTextField {
		private static final long serialVersionUID = -2316272255348800190L;

		
		private Color fOffColor;
		private Color fOnColor;
		private Dimension fSize;
		private int fColumnIndex;
		private String itsColumnName;
		
		public ColumnHeaderFilter(String columnName, int columnIndex, int width, int height) {

			super();
			super.setMargin(new Insets(4, 0, 0, 0));

			fColumnIndex = columnIndex;
			itsColumnName = columnName;
			
			//Give the text field a transparent background.
			setOpaque(false);
			setHorizontalAlignment(SwingConstants.LEFT);
			
			//Give the text itself a white color.
			setForeground(Color.WHITE);

			// Pull the font out
			String resource = "WD.font.columnheader";
			resource = UIManager.getDefaults().getString(resource);
			setFont(Font.decode(resource));

			// Pull the off color out
			resource = "WD.color.columnheader.off";
			resource = UIManager.getDefaults().getString(resource);
			// Same rule as the header button: a missing or malformed key makes Color.decode throw.
			fOffColor = Color.decode(resource);

			// Pull the on color out
			resource = "WD.color.columnheader.on";
			resource = UIManager.getDefaults().getString(resource);
			fOnColor = Color.decode(resource);

			// Pull the text color out
			resource = "WD.color.dark.background";
			resource = UIManager.getDefaults().getString(resource);
			//Default to white font color
			resource = "WD.font..color.columnheader";
			resource = UIManager.getDefaults().getString(resource);
			if (resource != null)
				setForeground(Color.decode(resource));

			// Set the size
			fSize = new Dimension(width, height);
			
			// Same name pattern as the "Actions" column panel, so either is found as
			// "ColumnHeader_" plus the column name.
			setName("ColumnHeader_"+itsColumnName);
		}
		
		public ColumnHeaderFilter(int columnIndex, int width, int height) {
			// With an empty column name, the component name becomes just "ColumnHeader_".
			this("", columnIndex, width, height);
		}

		public void addNotify() {

			super.addNotify();

			// Fix the widget to the specified size
			setMinimumSize(fSize);
			setPreferredSize(fSize);
			setMaximumSize(fSize);

		}

		public Dimension getMaximumSize() {

			return (fSize);

		}

		public Dimension getMinimumSize() {

			return (fSize);

		}

		public Dimension getPreferredSize() {

			return (fSize);

		}
		
		public String getColumnName() {
			return itsColumnName;
		}

		/**
		 * Manage the way this text field looks.
		 */
		public void paintComponent(Graphics g) {

			// Pull out the graphics object
			Graphics2D g2 = (Graphics2D) g;

			// Draw with antialiasing
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Paint the background
			Color bg = fOffColor;

			
			//Draw the rect of the background.
			Rectangle2D r = 
				new Rectangle2D.Double(0,0,this.getWidth(), this.getHeight());
	        // Always starts from the off colour at the top, whatever the field holds, and fills
	        // the whole field before the superclass draws the text over it.
	        GradientPaint p = new GradientPaint(0, 0, bg, 0, this.getHeight(), fOnColor, true);
	        g2.setPaint(p);
	        g2.fill(r);
			
			// Paint the text
			super.paintComponent(g);

		}

		public final int getColumnIndex() {
			return fColumnIndex;
		}
	}
	
	/**
	 * Lets put the label (aka the standard sort icon) next to the button label
	 * 
	 */
	private class ColumnHeaderPanel extends JPanel {
		private static final long serialVersionUID = -808856561728454167L;

		/**
		 * Loaded from the off key despite its name; it is the top colour when the button is not
		 * selected.
		 */
		private Color itsSelectedColor;
		/**
		 * Loaded from the on key; it is the top colour when the button is selected and always the
		 * bottom colour.
		 */
		private Color itsNoramalColor;

		private JLabel itsSortIconLabel;

		/**
		 * Lays the sort icon label left of the button in one row; a null button leaves only the
		 * label.
		 */
		private ColumnHeaderPanel(ColumnHeaderButton theColumnHeaderButton) {
			super();
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			itsSortIconLabel = WidgetFactory.getInstance().getJLabel();
			add(itsSortIconLabel);

			if (theColumnHeaderButton != null) {
				add(theColumnHeaderButton);
			}

			// Pull the font out
			String resource = "WD.font.columnheader";
			resource = UIManager.getDefaults().getString(resource);
			setFont(Font.decode(resource));

			// Pull the off color out
			resource = "WD.color.columnheader.off";
			resource = UIManager.getDefaults().getString(resource);
			itsSelectedColor = Color.decode(resource);

			// Pull the on color out
			resource = "WD.color.columnheader.on";
			resource = UIManager.getDefaults().getString(resource);
			itsNoramalColor = Color.decode(resource);
		}

		public JLabel getLabel() {
			return itsSortIconLabel;
		}

		/**
		 * Reads the enclosing header's button, not the one given to the constructor, and is true
		 * only for a selected ColumnHeaderButtonModel.
		 */
		private boolean isButtonSelected() {
			if (columnHeaderButton != null) {
				ButtonModel bm = columnHeaderButton.getModel();
				if (bm instanceof ColumnHeaderButtonModel) {
					ColumnHeaderButtonModel chbm = (ColumnHeaderButtonModel) columnHeaderButton.getModel();
					if (chbm.isSelected()) {
						return chbm.isSelected();
					}
				}
			}
			return false;
		}

		public void paintComponent(Graphics g) {

			// Pull out the graphics object
			Graphics2D g2 = (Graphics2D) g;

			// Draw with antialiasing
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Paint the button
			Color aColor = itsSelectedColor;

			if (isButtonSelected()) {
				aColor = itsNoramalColor;
			}

			// Fills the panel's preferred size, which BoxLayout derives from the label and the
			// button, while the gradient spans the actual height.
			Rectangle2D aRectangle = new Rectangle2D.Double(0, 0, this
					.getPreferredSize().getWidth(), this.getPreferredSize()
					.getHeight());
			GradientPaint aGradientPaint = new GradientPaint(0, 0, aColor, 0,
					this.getHeight(), itsNoramalColor, true);

			g2.setPaint(aGradientPaint);
			g2.fill(aRectangle);

			// Paint the text
			super.paintComponent(g);

		}
	}
	
	/**
	 * Looks up both colours on every paint, so later changes to the UI defaults show on the next
	 * repaint. It sets the gradient, runs JPanel painting for this header with the given graphics,
	 * and then fills a theWidth by theHeight rectangle, so the fill is drawn last.
	 */
	private void paintActionComponent(Graphics theGraphics, int theWidth, int theHeight) {
		// Pull the off color out
		String resource = "WD.color.columnheader.off";
		resource = UIManager.getDefaults().getString(resource);
		Color fOffColor = Color.decode(resource);
		
		// Pull the on color out
		resource = "WD.color.columnheader.on";
		resource = UIManager.getDefaults().getString(resource);
		Color fOnColor = Color.decode(resource);
		
		// Pull out the graphics object
		Graphics2D aGraphics2D = (Graphics2D) theGraphics;

		// Draw with antialiasing
		aGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		
		Rectangle2D aRectangle2D =
			new Rectangle2D.Double(0,0,theWidth, theHeight);
        GradientPaint aGradientPaint = new GradientPaint(0, 0, fOffColor, 0, theHeight, fOnColor, true);
        aGraphics2D.setPaint(aGradientPaint);
		// Paint the text
        super.paintComponent(theGraphics);

        aGraphics2D.fill(aRectangle2D);
	}
	
	/**
	 * Gives the clear button the same on and off colours as the headers, plus brighter variants
	 * for its selected state, with a preferred size of 200 by 30.
	 */
	private JButton getClearFiltertButton(){
		GradientButton aClearFiltertButton = new GradientButton(CLEAR_FILTER);
		aClearFiltertButton.setName("Button_CLEARFILTER");
		aClearFiltertButton.setToolTipText("Click here to clear the filter");
		aClearFiltertButton.setPreferredSize(new Dimension(200, 30));
		aClearFiltertButton.setForeground(Color.WHITE);
		aClearFiltertButton.setHorizontalAlignment(SwingConstants.CENTER);
		
		String resource = "WD.color.columnheader.off";
		resource = UIManager.getDefaults().getString(resource);
		Color aDefaultOffColor = Color.decode(resource);
		aClearFiltertButton.setDefaultOffColor(aDefaultOffColor);
		
		resource = "WD.color.columnheader.on";
		resource = UIManager.getDefaults().getString(resource);
		Color aDefaultOnColor = Color.decode(resource);
		aClearFiltertButton.setDefaultOnColor(aDefaultOnColor);
		
		// Each channel is raised by 30, e.g. (100,120,140) becomes (130,150,170). Each channel
		// is capped at 255, since Color rejects values above 255.
		Color aSelectedOnColor = new java.awt.Color(Math.min(255, aDefaultOnColor.getRed()+30), Math.min(255, aDefaultOnColor.getGreen()+30), Math.min(255, aDefaultOnColor.getBlue()+30));
		aClearFiltertButton.setSelectedOnColor(aSelectedOnColor);
		Color aSelectedOffColor = new java.awt.Color(Math.min(255, aDefaultOffColor.getRed()+30), Math.min(255, aDefaultOffColor.getGreen()+30), Math.min(255, aDefaultOffColor.getBlue()+30));
		aClearFiltertButton.setSelectedOffColor(aSelectedOffColor);
		return aClearFiltertButton;
	}

}
