package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.ReaderLocation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 * Dialog to allow the user to edit the name and description of a reader location.
 */
public class ReaderLocationEditDialog extends SynthDialog
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(ReaderLocationEditDialog.class);
  private final ReaderLocation readerLocation;
  private final JPanel mainPanel;
  private final RoundedTextField nameField;
  private final RoundedTextField descriptionField;
  private final JButton saveButton;
  private final JButton cancelButton;
  private boolean save;

  /**
   * Constructor for the reader location edit dialog.
   *
   * @param parent the parent frame for the dialog
   * @param readerLocation the reader location to edit, may be new
   * @param isReaderLocationNew whether or not the reader location is new
   * @throws Exception if the dialog cannot be created
   */
  private ReaderLocationEditDialog(JFrame parent, ReaderLocation readerLocation,
                                   boolean isReaderLocationNew)
    throws Exception
  {
    // The title is the location's own name unless it is new. The location must not be null,
    // because its name and description are read below in either case.
    super(parent, isReaderLocationNew ? "New Reader Location" : readerLocation.getName());

    this.readerLocation = readerLocation;
    mainPanel = new JPanel(new BorderLayout());
    nameField =
      new RoundedTextField(new FixedLengthSimpleDocument(64), readerLocation.getName(), 20);
    descriptionField =
      new RoundedTextField(new FixedLengthSimpleDocument(64), readerLocation.getDescription(), 20);
    saveButton = WidgetFactory.getInstance().getJButton("Save");
    cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
    // This runs after every final field is assigned, because it wires listeners to the buttons and
    // places the fields in the layout.
    initGui(isReaderLocationNew);

    // Stays false unless Save passes validation, so Cancel or closing the window reports no save.
    save = false;
  }

  /**
   * Initialize the dialog.
   *
   * @param isReaderLocationNew whether or not the reader location is new
   */
  private void initGui(boolean isReaderLocationNew)
  {
    // add action listeners
    saveButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        saveButtonPressed();
      }
    });
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelButtonPressed();
      }
    });

    // set up the edit panel
    JPanel editPanel = new JPanel(new GridBagLayout());
    editPanel.add(new JLabel("Name"), getGridConstraints(true, 0, 0));
    // A new location gets an editable name field. An existing one shows its name as a label, but
    // nameField still holds that name from the constructor, so Save writes the same name back.
    if (isReaderLocationNew)
    {
      // Preselected so typing replaces the prefilled text.
      nameField.selectAll();
      editPanel.add(nameField, getGridConstraints(false, 1, 0));
    }
    else
    {
      descriptionField.selectAll();
      editPanel.add(new JLabel(readerLocation.getName()), getGridConstraints(false, 1, 0));
    }
    editPanel.add(new JLabel("Description"), getGridConstraints(true, 0, 1));
    editPanel.add(descriptionField, getGridConstraints(false, 1, 1));
    JScrollPane editScrollPane = new JScrollPane(editPanel);
    editScrollPane.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
    editScrollPane.setBorder(BorderFactory.createEtchedBorder());
    mainPanel.add(editScrollPane, BorderLayout.CENTER);

    // set up the button panel
    JPanel buttonPanel = new JPanel(new FlowLayout());
    buttonPanel.add(saveButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JPanel buttonContainerPanel = new JPanel(new BorderLayout());
    buttonContainerPanel.add(buttonPanel, BorderLayout.LINE_END);
    mainPanel.add(buttonContainerPanel, BorderLayout.PAGE_END);

    // add main panel to the frame
    add(mainPanel);

    // Enter triggers Save, so the empty-name check applies to it too.
    getRootPane().setDefaultButton(saveButton);
  }

  /**
   * Retrieve a GridBagConstraints for the specified x and y coordinates.
   *
   * @param fill whether or not this component will fill the cell it is in
   * @param x the x-coordinate of the constraints
   * @param y the y-coordinate of the constraints
   *
   * @return the GridBagConstraints
   */
  private GridBagConstraints getGridConstraints(boolean fill, int x, int y)
  {
    GridBagConstraints c = new GridBagConstraints();
    if (fill)
    {
      c.fill = GridBagConstraints.HORIZONTAL;
      // The label column fills its cell with 95 extra pixels of internal width. The value column
      // keeps its preferred width.
      c.ipadx = 95;
    }
    c.gridx = x;
    c.gridy = y;
    c.insets = new Insets(5, 8, 5, 10);
    // Every cell has weight 1, so both columns share any extra width.
    c.weightx = 1;
    c.anchor = GridBagConstraints.LINE_START;

    return c;
  }

  /**
   * React to the Save button being pressed, ensuring that the dialog contains a
   * valid name before saving.
   */
  private void saveButtonPressed()
  {
    if (StringUtils.isNullOrEmpty(nameField.getText()))
    {
      JOptionPane
          .showMessageDialog(this, "Must enter a Name for the reader location.",
                             "Missing Name", JOptionPane.ERROR_MESSAGE, null);
    }
    else
    {
      // The location is changed in place only here. Cancel leaves it untouched.
      save = true;
      readerLocation.setName(nameField.getText());
      readerLocation.setDescription(descriptionField.getText());
      // The dialog is hidden, not disposed, and showDialog reads save as soon as setVisible(true)
      // returns.
      setVisible(false);
    }
  }

  /**
   * React to the Cancel button being pressed by closing the dialog.
   */
  private void cancelButtonPressed()
  {
    setVisible(false);
  }

  /**
   * Show the reader location edit dialog so that the user may edit the reader location name and description.
   *
   * @param parent the parent frame for the dialog
   * @param readerLocation the reader location to edit, may be new
   * @param isReaderLocationNew whether or not the reader location is new
   *
   * @return whether or not to save the edited reader location
   */

  public static boolean showDialog(JFrame parent, ReaderLocation readerLocation, boolean isReaderLocationNew)
  {
    boolean save = false;

    try
    {
      ReaderLocationEditDialog dialog = new ReaderLocationEditDialog(parent, readerLocation, isReaderLocationNew);
      LookAndFeelManager.setSynthLookAndFeel();
      dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      dialog.pack();
      // The position is computed from the packed size, before the fixed 500 x 200 size below
      // replaces it.
      dialog.setLocationRelativeTo(parent);
      dialog.setSize(new Dimension(500, 200));
      dialog.setVisible(true);
      save = dialog.save;
    }
    catch (Exception e)
    {
      // Any failure to build or show the dialog is logged and reported, and false is returned.
      logger.error("Failed to create reader location edit dialog", e);

      JOptionPane
          .showMessageDialog(parent, "Could not open dialog.", "Could not open dialog",
                             JOptionPane.ERROR_MESSAGE, null);
    }
    return save;
  }
}
