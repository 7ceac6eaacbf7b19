/*
 * Lets the user view and edit the SUV parameters of the PT series shown in a series window, and
 * sends changed patient demographics to the study's server. isAvailable and getSeries both look
 * for a PT image set, and both check a fusion window's base before its overlay. execute wraps a
 * SUVParameterPanel in a modal dialog whose property listener validates input before the dialog
 * may close with Save Changes. After the blocking show, execute compares the panel's input
 * parameters with the edited ones. Only when the demographics differ does it submit an update,
 * refresh the cached study demographics and series SUV values, and redraw the DICOM overlay.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.study.model.SUVParameters;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SUVParameterPanel;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Container;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class SUVParametersTool extends AbstractSeriesWindowCommandAdapter
{
    private static Logger itsLogger = Logger.getLogger ( SUVParametersTool.class );

    /**
     * Holds the one menu item, built lazily; getMenuItem returns this same array on every call.
     */
    private JMenuItem[] itsMenuItem = new JMenuItem[1];


    @Override
    public boolean isAvailable ( Object theSource )
    {
        AbstractSeriesWindow aSeriesWindow = findAbstractSeriesWindow(theSource);

        // A fusion window qualifies when either layer is PT, whichever of base or overlay that is.
        if (aSeriesWindow instanceof SeriesMprFusionWindow) 
        {
            SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow) aSeriesWindow;
            return StudyUtils.isModalityPT(aFusionWindow.getImageSetBase()) ||
                   StudyUtils.isModalityPT(aFusionWindow.getImageSetOverlay());
        }
        else if (aSeriesWindow != null)
        {
            return StudyUtils.isModalityPT(aSeriesWindow.getImageSet());
        }

        // A source that resolves to no series window never enables the command.
        return false;
    }

    /**
     * Execute the command.
     */
    @Override
    public void execute ( Object theSource )
    {
        AbstractSeriesWindow aSeriesWindow = findAbstractSeriesWindow(theSource);
        if (aSeriesWindow == null)
        {
            return;
        }

        Series              aSeries;
        final SUVParameterPanel aParamPanel;
        try
        {
            // getSeries returns null when no PT image set is found, and the dereference on the
            // next line then ends in the catch below, which shows the error dialog and stops.
            aSeries = getSeries(aSeriesWindow);
            SUVParameters aSUVParams = aSeries.getSUVParameters();

            // Builds a heading such as "Series: S3  " followed by the description, for series
            // number 3.
            String aTitle = "Series: S" + aSeries.getSeriesNumber() + "  " + aSeries.getSeriesDescription();
            aParamPanel = new SUVParameterPanel(aSUVParams, aTitle);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(aSeriesWindow,
                                          "Could not create SUV dialog for this series.",
                                          "Error", JOptionPane.ERROR_MESSAGE);
            itsLogger.warn( "Could not create SUV parameter panel.", ex);
            return;
        }

        // Walks up the parent chain to the enclosing Frame so the modal dialog has an owner; if
        // none is found the owner is null and setLocationRelativeTo centres the dialog on the
        // screen.
        Container aFrame = aSeriesWindow.getParent();
        while ( (aFrame != null) && !(aFrame instanceof Frame) )
        {
            aFrame = aFrame.getParent();
        }
        final JDialog dialog = new JDialog ( (Frame)aFrame, "SUV Parameters", true );

        String anOkText = "Save Changes";
        String aCancelText = "Dismiss";
        // The two custom buttons replace the usual OK/Cancel labels, and Dismiss is the initially
        // selected option.
        final JOptionPane optionPane = new JOptionPane(
                                            new Object[]{ aParamPanel },
                                            JOptionPane.PLAIN_MESSAGE,
                                            JOptionPane.OK_CANCEL_OPTION,
                                            null,
                                            new Object[] {anOkText, aCancelText},
                                            aCancelText );
        dialog.setContentPane ( optionPane );

        optionPane.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop = e.getPropertyName();
                // Reacts only to value changes of this pane while the dialog is showing; the null
                // check skips events that carry no choice.
                if (   dialog.isVisible ()
                   && (e.getSource () == optionPane)
                   && (prop.equals(JOptionPane.VALUE_PROPERTY))
                   && (e.getNewValue () != null)
                   )
                {
                    // This literal must match anOkText, because the pane reports the chosen
                    // button's text as its value.
                    if ( "Save Changes".equals(e.getNewValue()) )
                    {
                        StringBuilder aParamErrors = new StringBuilder();
                        // Validation writes any problems into aParamErrors, so an empty buffer
                        // means the input is acceptable.
                        aParamPanel.getParametersFromUI(aParamErrors);

                        if ( aParamErrors.toString().length() > 0 )
                        {
                            // Resetting the value keeps the dialog open and lets another click on
                            // Save Changes fire a fresh event, because a property change only
                            // fires when the value differs; the reset itself arrives as
                            // UNINITIALIZED_VALUE and the branch below ignores it.
                            optionPane.setValue( JOptionPane.UNINITIALIZED_VALUE );
                            JOptionPane.showMessageDialog(dialog,
                                "Please correct the following errors: \n\n" + aParamErrors.toString(),
                                "Invalid Parameters",
                                JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }

                        // Hiding the modal dialog releases the blocked setVisible(true) call in
                        // execute.
                        dialog.setVisible(false);
                    }
                    else if (!e.getNewValue().equals(JOptionPane.UNINITIALIZED_VALUE))
                    {
                        // Any other real choice, such as Dismiss, closes the dialog without
                        // validation.
                        dialog.setVisible(false);
                    }
                }
            }
        });

        // Show the dialog (this call blocks) and then get the results...
        dialog.pack();
        dialog.setLocationRelativeTo(aFrame);
        // Blocks until the listener hides the dialog; the pane's value then holds the chosen
        // button text.
        dialog.setVisible(true);

        // Anything other than Save Changes skips saving and goes straight to dispose.
        if ("Save Changes".equals(optionPane.getValue()))
        {
            SUVParameters anInputParams = aParamPanel.getInputParams();
            // Re-reads the edited values, which already passed validation in the listener before
            // the dialog could close with Save Changes.
            SUVParameters anUiParams    = aParamPanel.getParametersFromUI(null);

            // Only a difference in demographics triggers a server update; otherwise the user is
            // told there was nothing to save.
            if ( !anInputParams.hasSameDemographicsAs(anUiParams) )
            {
                try
                {
                    // The server URL comes from the locator of this series' own study, so the
                    // request goes to the server that holds it.
                    String aServerURL = aSeriesWindow.getStudyManager().getStudyLocator(aSeries.getStudyInstanceUID()).getServerURL();
                    PDEServiceClient aServiceClient = WebServiceClientCache.getInstance().getPDEServiceClient( aServerURL );
                    aServiceClient.submitSUVUpdateRequest(aSeries.getStudyInstanceUID(), anUiParams.getGender(), anUiParams.getHeight(), anUiParams.getWeight() );
                }
                catch (Exception ex)
                {
                    JOptionPane.showMessageDialog(aFrame,
                                                  "Failed to update SUV parameters.",
                                                  "Error", JOptionPane.ERROR_MESSAGE);
                    itsLogger.error( "Error updating SUV parameters.", ex);
                    // Returning here leaves the local study and SUV values untouched, so they are
                    // changed only after a submit that raised no exception.
                    return;
                }

                // Update the local cache of demographic info.
                Study aStudy = aSeries.getOwner();
                aStudy.setPatientSex(anUiParams.getGender());
                aStudy.setPatientWeight( anUiParams.getWeight() );
                aStudy.setPatientSize( anUiParams.getHeight() );
                // Clears the series' stored SUV values, which depended on the previous
                // demographics.
                aSeries.resetSUVValues();

                // Force the overlay to update.
                StudyWindow aStudyWindow = aSeriesWindow.getOwner().getOwner();
                // The overlay is set visible again only when it is already shown, so a hidden
                // overlay stays hidden while a shown one is redrawn with the new values.
                if ( aStudyWindow.isDICOMOverlayVisible() )
                {
                    aStudyWindow.setDICOMOverlayVisible( true );
                }
            }
            else
            {
                JOptionPane.showMessageDialog(aFrame, "There were no changes to save.",
                                              "Save ignored",
                                              JOptionPane.INFORMATION_MESSAGE );
            }
        }

        dialog.dispose();
    }

    @Override
    public JMenuItem[] getMenuItem ( Object theSource )
    {
        // The item is built once, and its listener keeps the source given on that first call.
        if ( itsMenuItem[0] == null )
        {
            itsMenuItem[0] = new JMenuItem( "SUV Parameters..." );
            itsMenuItem[0].addActionListener( createActionListenerWithSource( theSource ) );
            itsMenuItem[0].setEnabled(true);
        }
        return itsMenuItem;
    }




    /**
     * Finds the PT image set, preferring a fusion window's base over its overlay, and returns the
     * series that owns the first image in that set, or null when no set is PT.
     */
    private Series getSeries(AbstractSeriesWindow theSeriesWindow)
    {
        ReadOnlyImageSet aPetImageSet = null;

        if (theSeriesWindow instanceof SeriesMprFusionWindow)
        {
            SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow)theSeriesWindow;
            if (StudyUtils.isModalityPT(aFusionWindow.getImageSetBase()))
            {
                aPetImageSet = aFusionWindow.getImageSetBase();
            }
            else if (StudyUtils.isModalityPT(aFusionWindow.getImageSetOverlay()))
            {
                aPetImageSet = aFusionWindow.getImageSetOverlay();
            }
        }
        else if (theSeriesWindow != null)
        {
            aPetImageSet = theSeriesWindow.getImageSet();
        }

        return (aPetImageSet == null) ? null : aPetImageSet.getImageSetElement(0).getImage().getOwner();
    }

}
