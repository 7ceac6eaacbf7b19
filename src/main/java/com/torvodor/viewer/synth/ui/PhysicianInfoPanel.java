/*
 * Shows contact details for an exam's physicians, grouped by physician type, and for its
 * radiologist. setPhysicianInfo buckets the physicians by type and fills the type combo. Selecting
 * a type fills the name combo from that bucket, and selecting a name fills the read-only phone and
 * fax fields, so the two listeners chain through the combos' item events. The radiologist section
 * shows a formatted name, phones and an online status with a red or green ball. A print button
 * delegates to an optional PrintController, and getPhysiscianInfoInHtml builds an HTML summary by
 * walking labels, combos and fields nested inside scroll panes.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.Radiologist;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.radstream.Physician;
import com.torvodor.viewer.synth.ui.radstream.RadStreamPhysicianInfo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;

public class PhysicianInfoPanel extends GridBagLayoutPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the bucket for the currently selected type, or null when that type has no entries. The
	 * name listener indexes into it by the name combo's selected index, so the two must stay in
	 * step.
	 */
	private List<Physician> physicianList;

	/**
	 * Maps each physician type to the physicians of that type in arrival order; it is rebuilt on
	 * each setPhysicianInfo call.
	 */
	private HashMap<String, List<Physician>> physicians = new HashMap<String, List<Physician>>();

	private JLabel lblPhysician = new JLabel("Physician: ");

	private JComboBox<String> cboPhysician = new JComboBox<String>();

	private JLabel lblName = new JLabel("Name: ");

	private JComboBox<String> cboName = new JComboBox<String>();

	private JLabel lblPhone = new JLabel("Phone: ");

	/**
	 * These output fields start with two spaces of text and are overwritten only by the name
	 * listener or by setPhysicianInfo.
	 */
	private JTextField txtPhoneField = new JTextField("  ");

	private JLabel lblFax = new JLabel("Fax: ");

	private JTextField txtFaxField = new JTextField("  ");

	private JLabel lblRadiologist = new JLabel("Radiologist: ");

	private JLabel lblRadiologistName = new JLabel("Name: ");

	private JTextField txtRadiologistNameField = new JTextField("  ");

	private JLabel lblHomePhone = new JLabel("Home Phone: ");

	private JTextField txtHomePhoneField = new JTextField("  ");
	
	private JLabel lblRadPhone = new JLabel("Phone: ");
	
	private JTextField txtRadPhoneField = new JTextField("  ");
	
	/**
	 * Shown when the radiologist reports no status. It is matched case-insensitively to choose the
	 * red icon, and matched exactly to recognise the status label in the HTML export.
	 */
	private static final String OFFLINE         = "Offline";
	
    private JLabel lblOnlineOffline = new JLabel(OFFLINE);
    
    private JLabel lblOnlineOfflineIndicator = new JLabel();
    
    /**
     * The icons are static, so they are loaded once and shared by every panel.
     */
    private static final Icon itsGreenIcon  = LoadImages.getImage("worklist/green-ball.gif");
	private static final Icon itsRedIcon   = LoadImages.getImage("worklist/red-ball.gif");
	private JButton btnPrint;
	
	private PrintController itsPrintController;
	
	public PhysicianInfoPanel(PrintController thePrintController) {
		super(11, 2);
		this.itsPrintController = thePrintController;
		// Each label is anchored EAST and its value WEST, so every label sits right against its
		// value.
		this.putComponentAt(0, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, lblPhysician);
		this.putComponentAt(0, 1, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.WEST, cboPhysician);
		this.putComponentAt(1, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, lblName);
		this.putComponentAt(1, 1, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.WEST, cboName);
		this.putComponentAt(2, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, lblPhone);
		this.putComponentAt(2, 1, 1, 1, 1.0f, 0.0f,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				txtPhoneField);
		// Phone and fax are display-only; only the name listener writes them.
		this.txtPhoneField.setEditable(false);
		this.putComponentAt(3, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, lblFax);
		this.putComponentAt(3, 1, 1, 1, 1.0f, 0.0f,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				txtFaxField);
		this.txtFaxField.setEditable(false);
		this.putComponentAt(5, 0, 2, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.WEST, this.lblRadiologist);
		this.putComponentAt(6, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, this.lblRadiologistName);
		this.putComponentAt(6, 1, 1, 1, 1.0f, 0.0f,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				this.txtRadiologistNameField);
		this.txtRadiologistNameField.setEditable(false);
		
		this.putComponentAt(7, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, this.lblRadPhone);
		this.putComponentAt(7, 1, 1, 1, 1.0f, 0.0f,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				this.txtRadPhoneField);
		this.txtRadPhoneField.setEditable(false);
		
		// The status row puts the coloured ball where the other rows have a label, and the status
		// text where they have a value.
		this.putComponentAt(8, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, this.lblOnlineOfflineIndicator);
		this.putComponentAt(8, 1, 1, 1, 1.0f, 0.0f,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				this.lblOnlineOffline);
		
		
		this.putComponentAt(9, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.NONE,
				GridBagConstraints.EAST, this.lblHomePhone);
		this.putComponentAt(9, 1, 1, 1, 1.0f, 0.0f,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				this.txtHomePhoneField);
		this.txtHomePhoneField.setEditable(false);
		
		ImageIcon aPrintIcon = ImageLoader.getImageIcon("print_button.png");
		btnPrint = new JButton(aPrintIcon);
    	btnPrint = new JButton(aPrintIcon);
    	btnPrint.setToolTipText("Print");
		btnPrint.setCursor(Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ));
		btnPrint.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	// The controller may be null, in which case the button does nothing.
	        	if (itsPrintController != null) {
	        		itsPrintController.doPrint();
	        	}
	        }
	    });
		
		putComponentAt(10, 0, 1, 0, 1.f, 0.f,     
		                  GridBagConstraints.NONE, GridBagConstraints.NORTHEAST, btnPrint);     

		// addItem on the emptied name combo selects the first name and fires the name listener.
		// physicianList is assigned before the names are added, so phone and fax immediately show
		// the first physician of the chosen type.
		this.cboPhysician.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent theEvent) {
				if (theEvent.getStateChange() == ItemEvent.SELECTED) {
					String aSelectedPhysicianType = (String) cboPhysician
							.getSelectedItem();
					if (aSelectedPhysicianType != null) {
						cboName.removeAllItems();
						physicianList = physicians.get(aSelectedPhysicianType);
						// A type with no bucket, or an empty one, shows a single "Not Available"
						// name. The name listener then fails its size check and clears phone and
						// fax, and physicianList is nulled afterwards.
						if (physicianList == null || physicianList.size() <= 0) {
							cboName.addItem("Not Available");
							physicianList = null;
						} else {
							for (int i = 0; i < physicianList.size(); i++) {
								cboName.addItem(physicianList.get(i).getName());
							}
						}
					}
				}
			}
		});
		// The selected name is found by position, which works because the loop above adds names in
		// physicianList order.
		this.cboName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent theEvent) {
				if (theEvent.getStateChange() == ItemEvent.SELECTED) {
					int selectedIndex = cboName.getSelectedIndex();
					if (physicianList != null
							&& physicianList.size() > selectedIndex) {
						txtPhoneField.setText(physicianList.get(selectedIndex)
								.getPhone());
						txtFaxField.setText(physicianList.get(selectedIndex)
								.getFax());
					} else {
						txtPhoneField.setText("");
						txtFaxField.setText("");
					}
				}
			}
		});
	}

	/**
	 * Either argument may be null; that section then keeps whatever it showed before.
	 */
	public void setPhysicianInfo(RadStreamPhysicianInfo physicianInfo, Radiologist radiologist) {
		if (physicianInfo != null) {
			List<Physician> allPhysicians = physicianInfo.getPhysicians();
			// Clearing first keeps types from an earlier call from lingering. The types list
			// records each type once, in first-seen order: physicians of types A, B, A give
			// buckets A=[1st,3rd] and B=[2nd], and the combo shows A, B.
			physicians.clear();
			ArrayList<String> types = new ArrayList<String>();
			if (allPhysicians == null || allPhysicians.isEmpty()) {
				types.add("Not Available");
			} else {
				for (Physician physician : allPhysicians) {
					if (physicians.containsKey(physician.getType())) {
						List<Physician> aList =	physicians.get(physician.getType());
						aList.add(physician);
					} else {
						List<Physician> list = new ArrayList<Physician>();
						physicians.put(physician.getType(), list);
						list.add(physician);
						types.add(physician.getType());
						
					}
				}
			}

			// The first addItem selects that type, which fires the type listener, so the name,
			// phone and fax fields fill for the first type without user action.
			cboPhysician.removeAllItems();
			for (String type : types) {
				cboPhysician.addItem(type);
			}
		}
		
		// The name becomes "last,first", or whichever part is non-empty, or an empty string: last
		// L with first F gives "L,F", and first F alone gives "F".
		if (radiologist != null) {
			StringBuilder aNameBuilder = null;
			if (!StringUtils.isNullOrEmpty(radiologist.getLastName())) {
				aNameBuilder = new StringBuilder();
				aNameBuilder.append(radiologist.getLastName());
			}
			if (!StringUtils.isNullOrEmpty(radiologist.getFirstName())) {
				if (aNameBuilder == null) {
					aNameBuilder = new StringBuilder();
				}
				if (!StringUtils.isNullOrEmpty(radiologist.getLastName())) {
					aNameBuilder.append(",");
				}
				aNameBuilder.append(radiologist.getFirstName());
			}
			this.txtRadiologistNameField.setText(aNameBuilder == null ? "" : aNameBuilder.toString());
			
			// Both phone values are shown exactly as returned by the radiologist object.
			this.txtHomePhoneField.setText(radiologist.getHomePhone());
			
			this.txtRadPhoneField.setText(radiologist.getWorkPhone());
			
			// A missing status falls back to Offline; any other status, compared
			// case-insensitively with Offline, gets the green ball.
			String aStatus = radiologist.getOnlineStatus();
			if (StringUtils.isNullOrEmpty(aStatus)) {
				aStatus = OFFLINE;
			}
			lblOnlineOffline.setText(aStatus);
			if (OFFLINE.equalsIgnoreCase(aStatus)) {
				lblOnlineOfflineIndicator.setIcon(itsRedIcon);
			} else {
				lblOnlineOfflineIndicator.setIcon(itsGreenIcon);
			}
		}
		
	}

	 /**
	  * Walks the direct children that are JScrollPanes, then the JPanels in each viewport, then
	  * their labels, combos and text fields in order. Labels are appended without a break, so each
	  * label shares a line with the value that follows it.
	  */
	 public String getPhysiscianInfoInHtml() {
         
       StringBuilder physicianInfo=new StringBuilder();
       physicianInfo.append("<b>Contact Info</b>").append("<br>");


         Component[] components=getComponents();

         for(Component components1:components) {

             if(components1 instanceof JScrollPane) {           

                 JViewport viewport=((JScrollPane)components1).getViewport();

                 Component[] listOfPhysicianInfo=viewport.getComponents();

                 for(Component physicianInfoComponent:listOfPhysicianInfo) {


                       // Each viewport child is cast to JPanel; any other kind of view throws
                       // ClassCastException.
                       Component[] componentArray= ((JPanel)physicianInfoComponent).getComponents();
                       for(Component physicianInfoValues:componentArray){
                           if(physicianInfoValues instanceof JLabel) {
                               String physician=((JLabel)physicianInfoValues).getText();
                               // The radiologist heading gets a line of its own.
                               if(physician.equals(lblRadiologist.getText())) {
                                 physicianInfo.append(physician).append("<br>");
                               }
                               else if(physician.equals(OFFLINE) || physician.equals("Online")) {
                                   String offlineColor = "#01DF3A";
                                   if(physician.equals(OFFLINE)) {
                                       offlineColor = "#FF0000";
                                   }
                                 physicianInfo.append("<table width='60px'><tr><td bgcolor='"+offlineColor+"'></td><td >")
                                 .append(": ")
                                 .append(lblOnlineOffline.getText())
                                 .append("</td></tr></table>").append("<br>");
                               }
                               else
                               physicianInfo.append(physician);
                           }

                           else if(physicianInfoValues instanceof JComboBox)
                           {                             
                               // With no selection the item is null, and StringBuilder appends it
                               // as the text "null".
                               physicianInfo.append(((JComboBox)physicianInfoValues).getSelectedItem()).append("<br>");
                           }                           
                           if(physicianInfoValues instanceof JTextField)
                           {
                               physicianInfo.append(((JTextField)physicianInfoValues).getText()).append("<br>");
                           }
                                            
                    }
                     
                 }
             }
         }
         return physicianInfo.toString();
     }
	 
	 /**
	  * Callback used by the print button; the host decides what gets printed.
	  */
	 public interface PrintController {
			void doPrint();
		}

}
