package com.torvodor.viewer.command.keyimage;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.command.series.DisplayFloatingMultiMprWindow;
import com.torvodor.viewer.command.series.DisplaySingle3dWindow;
import com.torvodor.viewer.command.series.DisplaySingleMprFusionWindow;
import com.torvodor.viewer.command.threed.ThreeDKeyImageAttributeSet;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Command that opens a live 3D view (single, fusion or multiple MPR) of a 3D key image.
 */
public class Open3DKeyImageClone extends KeyImageCommandAdapter
{
	/**
	 * Shared by every instance of this command and used only to report a failure to read the 3D
	 * key image attributes.
	 */
	private static Logger itsLogger = Logger.getLogger(Open3DKeyImageClone.class);
	
	/**
	 * Used in 3D key image MPR display & fusion display
	 */
	private AbstractSeriesWindow itsSelectedSeriesWindow;

	/**
	 * Used in multiple 3D key image display, which keeps a list of rendering parameter nodes.
	 */
	private Node[] itsRenderParamNode = new Node[4];

	/**
	 * Execute the command that will allow the user to create a new copy of
 	 * the key image window.
	 *
	 * @param	theObject (KeyImageWindow) associated with this keyimage.
	 */
	public void execute(Object theObject)
	{
		KeyImageWindow keyImageWindow = findKeyImageWindow(theObject);
		// Kept in a field because both display branches climb from it to the related study window
		// manager.
		itsSelectedSeriesWindow = keyImageWindow.getOwner().getOwner();

		KeyImageManager keyImageManager = keyImageWindow.getKeyImageManager();
		if (keyImageManager != null)
		{
			Image imageModel = keyImageWindow.getImageModel();
			DICOMDataObjectProxy ddo = imageModel.getDICOMObject();
			// A missing or invalid DICOM object ends the command without opening anything or
			// logging.
			if (ddo != null && ddo.isValid())
			{
				try
				{
					// Images without this private string are not 3D key images, so the command
					// silently does nothing for them.
					String privateString = ddo.getPrivateString("TORVODOR0", "AMICAS3DKeyImage");
					if (privateString != null)
					{
						Study aStudy = imageModel.getOwner().getOwner();
						ThreeDKeyImageAttributeSet threeDKeyImageAttributeSet = ThreeDKeyImageAttributeSet.getThreeDKeyImageAttributeSet(privateString, aStudy);
						String[] relatedImagesSOPUID = threeDKeyImageAttributeSet.getRelatedImagesSOPUID();
						List<Image> keyImages = null;
						// With no related SOP UIDs, the clicked image is treated as the only key
						// image.
						if (relatedImagesSOPUID != null && relatedImagesSOPUID.length > 0)
						{
							keyImages = keyImageManager.getRelatedSecondaryCaptureKeyImages(relatedImagesSOPUID);
						} 
						else
						{
							keyImages = new ArrayList<Image>();
							keyImages.add(imageModel);
						}
	
						// Read before the group loop below reuses threeDKeyImageAttributeSet. The
						// group display therefore uses the clicked image's image set, not the last
						// related image's.
						ReadOnlyImageSet imageSet = threeDKeyImageAttributeSet.getImageSet();
						if (!threeDKeyImageAttributeSet.isGroupKeyImage())
						{
							DisplaySingle3dWindow aDisplayFloating3dWindow = null;
							// An overlay image set means the key image was a fusion, so a fusion
							// MPR window replaces the plain 3D window.
							if (threeDKeyImageAttributeSet.getOverlayImageSet() != null)
							{  // fusion with selected volume 3D key image
								aDisplayFloating3dWindow = new DisplaySingleMprFusionWindow();
								aDisplayFloating3dWindow.setOverlayImageSet(threeDKeyImageAttributeSet.getOverlayImageSet());
							} 
							else
							{
								aDisplayFloating3dWindow = new DisplaySingle3dWindow();
							}
	
							aDisplayFloating3dWindow.setInPlace(false);
							aDisplayFloating3dWindow.setRelatedStudyWindowManager(itsSelectedSeriesWindow.getOwner().getOwner().getOwner());
							aDisplayFloating3dWindow.setViewerParametersNode(threeDKeyImageAttributeSet.getRenderParamNode());
							aDisplayFloating3dWindow.setBaseOrientation(threeDKeyImageAttributeSet.getBaseOrientation());
							// render type: 0 for MPR, 512 for 3D
							aDisplayFloating3dWindow.setRenderType(
								(threeDKeyImageAttributeSet.getIsMpr()) ? 0 : 512);
							aDisplayFloating3dWindow.execute(imageSet);
						} 
						else
						{
							// Create a Multiple 3D window
							int noOfKeyImages = keyImages.size();
							// The node array has four slots, so a group must hold at most four key
							// images. Slots beyond the group size keep their earlier contents.
							for (int i = 0; i < noOfKeyImages; i++)
							{
								Image image = keyImages.get(i);
								// Each related image is parsed from its own private string so that
								// every viewport gets its own render parameters.
								privateString = image.getDICOMObject().getPrivateString("TORVODOR0", "AMICAS3DKeyImage");
								threeDKeyImageAttributeSet = ThreeDKeyImageAttributeSet.getThreeDKeyImageAttributeSet(privateString, keyImageManager.getStudy());
								itsRenderParamNode[i] = threeDKeyImageAttributeSet.getRenderParamNode();
							}
	
							DisplayFloatingMultiMprWindow aDisplayFloatingMultiMprWindow = new DisplayFloatingMultiMprWindow();
							aDisplayFloatingMultiMprWindow.setRelatedStudyWindowManager(itsSelectedSeriesWindow.getOwner().getOwner().getOwner());
							aDisplayFloatingMultiMprWindow.setImageSet(imageSet);
							aDisplayFloatingMultiMprWindow.setViewerParametersNodes(itsRenderParamNode);
							// Unlike the single-window branch, this receives the menu source
							// object rather than the image set.
							aDisplayFloatingMultiMprWindow.execute(theObject);
						}
					}
				} catch (DICOMProxyException theException)
				{
					// On failure nothing is displayed; the error is only logged.
					itsLogger.error("Failed to retrieve the 3D key image attribute set ", theException);
				}
			}
		}
	}

	/**
	 * Returns an array of JMenuItems to be added to the context Menu.
	 *
	 * @param theObject object from a menu action
	 * @return JMenuItems menu items to be added to the context Menu
	 */
	public JMenuItem[] getMenuItem(Object theObject)
	{
	    JMenuItem[] menuItem = new JMenuItem[1];
	    menuItem[0] = new JMenuItem("Open Live 3D Key Image");

	    menuItem[0].addActionListener(this.createActionListenerWithSource(theObject));
	    return (menuItem);
	}
}
