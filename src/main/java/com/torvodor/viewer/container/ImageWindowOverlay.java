/*
 * Keeps a PresentationState's set of status icons for one image window in step with the window's
 * current state, and draws those icons. updatePSWithImageOverlays is the main entry point. It
 * walks a fixed sequence of conditions, and for each one it either puts or repositions an icon
 * under its key, or removes that key. A running offset from the right edge grows as icons are
 * shown, so later icons land further left. For mammography-workflow modalities, getIconPosition
 * and getWarningIconPosition use laterality, patient orientation, rotation, flip and a static
 * lookup table to move icons to the left edge or below the text blocks. Fonts come from
 * preferences; the instance registers as a preference listener in its constructor and unregisters
 * only in dispose.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.IWOverlayIcon;
import com.torvodor.renderer.presentation.ImageOrientationUtils;
import com.torvodor.renderer.presentation.MGViewCodeObject;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.ui.WindowModel;
import com.torvodor.viewer.util.AnnotationUtils;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * Registered with the PreferenceManager singleton from construction until dispose, so the listener
 * list holds a reference to every instance that has not been disposed.
 */
public class ImageWindowOverlay implements PreferenceManager.PreferenceChangeListener {
	private static final Logger m_logger = Logger.getLogger( ImageWindowOverlay.class );		

	/**
	 * Cleared by dispose, and that null value is how dispose and finalize tell the instance is
	 * already disposed; nothing that reads this field should run afterwards.
	 */
	private ImageWindow  m_parentimageWindow;			
	/**
	 * Set by setBurnedInIcon; while non-null, each update publishes it under AUTOPAGE_ICON at
	 * (m_icon_x, m_icon_y), and once null the key is removed.
	 */
	private Image m_autoPageIcon = null;
	private int m_icon_x = 0;
	private int m_icon_y = 0;
	protected Font m_imageWindowFont = null;
	protected FontMetrics m_imageWindowFontMetrics = null;
	protected final int  m_overlayPixelBorder = 3;	
	private AbstractSeriesWindow m_abstractSeriesWindow;
	/**
	 * Read by updatePSWithImageOverlays to choose between adding the study-specific warning icon
	 * and removing it.
	 */
	private boolean m_drawWarning = false;
	
//	 Annotation Image. Shared between all ImageOverlay instances
	private static Image m_annotationIcomImage  = LoadImages.getImage("imageoverlay/AnnotationsOverlayT.svgt",IconState.NORMAL, 20).getImage();
	private static Image m_groupIconImage       = LoadImages.getImage("imageoverlay/GroupOverlayT.svgt",IconState.NORMAL, 20).getImage();
	private static Image m_manualLinkIconImage  = LoadImages.getImage("imageoverlay/LinkedOverlayT.svgt",IconState.NORMAL, 20).getImage();
    /**
     * The sharpen, VOI LUT and SLP-not-present images load at 16 pixels and the rest at 20, yet
     * the layout advances the offset by 20 for each shown icon whatever its size.
     */
    private static Image m_sharpenOverlayIconImage = LoadImages.getImage("imageoverlay/SharpenOverlayT.svgt",IconState.NORMAL, 16).getImage();
	private static Image m_globalStackIconImage = LoadImages.getImage("imageoverlay/GlobalStackOverlayT.svgt",IconState.NORMAL, 20).getImage();
	private static Image m_cadoverlayIconImage  = LoadImages.getImage("imageoverlay/CadOverlayT.svgt",IconState.NORMAL, 20).getImage();
	private static Image m_cadoverlaySummaryIconImage = LoadImages.getImage("imageoverlay/CadOverlaySummary.svgt",IconState.NORMAL, 20).getImage();
	private static Image m_6000OverlayIconImage = LoadImages.getImage("imageoverlay/Dicom60000verlayT.svgt",IconState.NORMAL, 20).getImage();
	private static Image m_VOILUTIconImage      = LoadImages.getImage("imageoverlay/LUTOverlayT.svgt",IconState.NORMAL, 16).getImage(); //default to 16 pixels by 16 pixels
	private static Image m_VOILUTInactiveIconImage = LoadImages.getImage("imageoverlay/LUTOverlayInactiveT.svgt",IconState.NORMAL, 16).getImage(); //default to 16 pixels by 16 pixels
	private static Image m_ManualCalibrateIconImage = LoadImages.getImage("imageoverlay/calibrateOverlay.svg",IconState.NORMAL, 20).getImage();	
    private static Image m_cadSLPTagNotPresentIconImage  = LoadImages.getImage("imageoverlay/CadOverlayNSLPT.svgt",IconState.NORMAL, 16).getImage();
    private static Image m_SLPTagNotPresentIconImage     = LoadImages.getImage("imageoverlay/OverlayNSLPT.svgt",IconState.NORMAL, 16).getImage();
    private static Image m_keyImageLinkIconImage  = LoadImages.getImage("imageoverlay/KeyLinkedOverlayT.svgt",IconState.NORMAL, 20).getImage();
	private static Image m_DFOVWarningIconImage = LoadImages.getImage("imageoverlay/DFOVWarningOverlayT.svg",IconState.NORMAL, 20).getImage();
	

	// Annotation Image Overlays For Image Window. Unique for each ImageOverlay instance
	private IWOverlayIcon m_annotationIcon = new IWOverlayIcon(IWOverlayIcon.ANNOTATION_ICON, m_annotationIcomImage, new Point(0,0)); 
	/**
	 * Each instance owns its IWOverlayIcon objects. The update code calls setCoordinate on the
	 * field and puts it only when the key is absent, so it relies on the icon stored under that
	 * key being this same object.
	 */
	private IWOverlayIcon m_groupIcon = new IWOverlayIcon(IWOverlayIcon.GROUP_ICON, m_groupIconImage, new Point(0,0));
	private IWOverlayIcon m_manualLinkIcon = new IWOverlayIcon(IWOverlayIcon.MANUALLINK_ICON, m_manualLinkIconImage, new Point(0,0));		
	private IWOverlayIcon m_sharpenOverlayIcon = new IWOverlayIcon(IWOverlayIcon.SHARPEN_ICON, m_sharpenOverlayIconImage, new Point(0,0));
	private IWOverlayIcon m_globalStackIcon = new IWOverlayIcon(IWOverlayIcon.GLOBALSTACK_ICON, m_globalStackIconImage, new Point(0,0));
	private IWOverlayIcon m_cadSummaryOverlayIcon = new IWOverlayIcon(IWOverlayIcon.CADSUMMARYOVERLAY_ICON, m_cadoverlaySummaryIconImage, new Point(0,0));
	private IWOverlayIcon m_cadOverlayIcon = new IWOverlayIcon(IWOverlayIcon.CADOVERLAY_ICON, m_cadoverlayIconImage, new Point(0,0));
	private IWOverlayIcon m_6000OverlayIcon = new IWOverlayIcon(IWOverlayIcon.DICOM6000OVERLAY_ICON, m_6000OverlayIconImage, new Point(0,0));
	private IWOverlayIcon m_VOILUTOverlayIcon = new IWOverlayIcon(IWOverlayIcon.VOILUTOVERLAY_ICON, m_VOILUTIconImage, new Point(0,0));
	private IWOverlayIcon m_VOILUTInactiveOverlayIcon = new IWOverlayIcon(IWOverlayIcon.VOILUTINACTIVEOVERLAY_ICON, m_VOILUTInactiveIconImage, new Point(0,0));
	private IWOverlayIcon m_ManualCalibrateIcon = new IWOverlayIcon(IWOverlayIcon.MANUALCALIBRATE_ICON, m_ManualCalibrateIconImage, new Point(0,0));
	private IWOverlayIcon m_cadSLPTagNotPresentIcon = new IWOverlayIcon(IWOverlayIcon.CADSLPTAGNOTPRESENT_ICON, m_cadSLPTagNotPresentIconImage, new Point(0,0));
	private IWOverlayIcon m_SLPTagNotPresentIcon = new IWOverlayIcon(IWOverlayIcon.SLPTAGNOTPRESENT_ICON, m_SLPTagNotPresentIconImage, new Point(0,0));
	private IWOverlayIcon m_keyImageLinkIcon = new IWOverlayIcon(IWOverlayIcon.KEY_IMAGE_LINK_ICON, m_keyImageLinkIconImage, new Point(0,0));
	private IWOverlayIcon m_DFOVWarningIcon = new IWOverlayIcon(IWOverlayIcon.DFOV_WARNING_ICON, m_DFOVWarningIconImage, new Point(0,0));
	
	/**
	 * Indexed as [edge][rotation][flip]. getIconPosition uses the posterior-edge value from
	 * ImageOrientationUtils directly as the first index, the rotation mapped to 0..3 for 0, 90,
	 * 180 and 270 degrees as the second, and 1 for a horizontal flip as the third. A value of 1
	 * keeps the icon at width minus offset; 0 moves it to the offset measured from the left edge.
	 */
	private static  int topOverlayIconsPositionLookUp[][][] = new int[4][4][2];
	
	static { 
		
		//Non posterior edge
	    topOverlayIconsPositionLookUp[0][0][0] = 0;
	    topOverlayIconsPositionLookUp[0][0][1] = 0;
	    // Row 0 gives 1 only at 90 degrees unflipped and at 270 degrees flipped; every other
	    // rotation puts icons on the left.
	    topOverlayIconsPositionLookUp[0][1][0] = 1;
	    topOverlayIconsPositionLookUp[0][1][1] = 0;
	    topOverlayIconsPositionLookUp[0][2][0] = 0;
	    topOverlayIconsPositionLookUp[0][2][1] = 0;
	    topOverlayIconsPositionLookUp[0][3][0] = 0;
	    topOverlayIconsPositionLookUp[0][3][1] = 1;

		//When View code besdies Cranioncaudial is present at non posterior edge, put above that
	    topOverlayIconsPositionLookUp[1][0][0] = 0; //When facing Anterior edge, the icon position should be on omitted side
	    topOverlayIconsPositionLookUp[1][0][1] = 0; //When facing Anterior edge, the icon position should be omitted when Flipped       
	    topOverlayIconsPositionLookUp[1][1][0] = 0; //When facing Superior edge, the icon position should be omitted          
	    topOverlayIconsPositionLookUp[1][1][1] = 0; //When facing Superior edge, the icon position should be on omitted side   
	    topOverlayIconsPositionLookUp[1][2][0] = 0; //When facing Right edge, the icon position should be on omitted side      
	    topOverlayIconsPositionLookUp[1][2][1] = 0; //When facing Right edge, the icon position should be omitted when Flipped  
	    topOverlayIconsPositionLookUp[1][3][0] = 0; //When facing Inferior edge, the icon position should be on omitted side    
	    topOverlayIconsPositionLookUp[1][3][1] = 0; //When facing Inferior edge, the icon position should be omitted when Flipped
	                                                                                                                            
		//When View code is present at posterior edge, put above that                                                               
	    topOverlayIconsPositionLookUp[3][0][0] = 1; //When facing Anterior edge, the icon position should be on opposite side     
	    topOverlayIconsPositionLookUp[3][0][1] = 1; //When facing Anterior edge, the icon position should be on opposite when Flipped          
	    topOverlayIconsPositionLookUp[3][1][0] = 0; //When facing Superior edge, the icon position should be omitted                 
	    topOverlayIconsPositionLookUp[3][1][1] = 0; //When facing Superior edge, the icon position should be on omitted side         
	    topOverlayIconsPositionLookUp[3][2][0] = 1; //When facing Right edge, the icon position should be on opposite side           
	    topOverlayIconsPositionLookUp[3][2][1] = 1; //When facing Right edge, the icon position should be on opposite when Flipped    
	    topOverlayIconsPositionLookUp[3][3][0] = 0; //When facing Inferior edge, the icon position should be omitted                 
	    topOverlayIconsPositionLookUp[3][3][1] = 0; //When facing Inferior edge, the icon position should be omitted when Flipped    

		//This is used if no Laterality present
	    topOverlayIconsPositionLookUp[2][0][0] = 0; //When facing Anterior edge, the icon position should be on omitted side
	    topOverlayIconsPositionLookUp[2][0][1] = 0; //When facing Anterior edge, the icon position should be omitted when Flipped       
	    topOverlayIconsPositionLookUp[2][1][0] = 1; //When facing Superior edge, the icon position should be on opposite side         
	    topOverlayIconsPositionLookUp[2][1][1] = 0; //When facing Superior edge, the icon position should be on omitted side   
	    topOverlayIconsPositionLookUp[2][2][0] = 0; //When facing Right edge, the icon position should be on omitted side      
	    topOverlayIconsPositionLookUp[2][2][1] = 0; //When facing Right edge, the icon position should be omitted when Flipped  
	    topOverlayIconsPositionLookUp[2][3][0] = 0; //When facing Inferior edge, the icon position should be on omitted side    
	    topOverlayIconsPositionLookUp[2][3][1] = 1; //When facing Inferior edge, the icon position should be on opposite when Flipped		
	    

//	   0 - non posterior edge 
//	   1 - non posterior edge but view code present there
//	   2 - No Laterality present so disregard
//	   3 - posterior edge

//	   0 -  0 degrees rotation
//	   1 -  90 degrees rotation
//	   2 -  180 degrees rotation
//	   3 -  270 degrees rotation

//	   0 - omitted  
//	   1 - opposite when flipped
	}

	/**
	 * Fonts are built before the instance registers as a listener, so the font fields are set
	 * before any preference callback can arrive.
	 */
	public ImageWindowOverlay(ImageWindow imageWindow,  AbstractSeriesWindow seriesWindow) {
		m_parentimageWindow = imageWindow;
		m_abstractSeriesWindow = seriesWindow;
		
		loadFonts();
		PreferenceManager.getInstance().addPreferenceChangeListener(this);
	}


	/**
	 * The null check makes a second call a no-op. Callers must invoke this method to leave the
	 * PreferenceManager listener list.
	 */
	public void dispose() {
		if (m_parentimageWindow != null ) {
			PreferenceManager.getInstance().removePreferenceChangeListener(this);
			m_parentimageWindow = null;
		}
	}


	@Override
	public void finalize() throws Throwable {
		if (m_parentimageWindow != null ) {
			m_logger.warn("finalize called prior to dispose() being called, design pattern not followed, possible resource leak");
			dispose();
		}
		super.finalize();
	}

	/**
	 * Builds the font from the name, style and size preferences, with a plain style and size 11 as
	 * defaults, and derives the metrics from the default Toolkit.
	 */
	private void loadFonts() {
		PreferenceManager aPref = PreferenceManager.getInstance();
		m_imageWindowFont = new Font(aPref.getPreference("imageWindowTextFontName", "MS Sans Serif"), aPref.getPreferenceAsInt("imageWindowTextFontStyle", Font.PLAIN), aPref.getPreferenceAsInt("imageWindowTextFontSize", 11));
		m_imageWindowFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(m_imageWindowFont);
	}
	
	
	/************************************************************
	 * preferenceChanged
	 * Called when a preference changes
	 * Rebuild font if font or size changes
	 * Repaint overlay changes need to be made
	 *
	 * @params String key is the preference that has changed.
	 */
	@Override
	public void preferenceChanged(String key){
		// An off-thread call is only logged; the method still goes on to reload fonts and repaint.
		if (!SwingUtilities.isEventDispatchThread()) {
			m_logger.warn("preferenceChanged: not in Swing/AWT Event Thread");
		}

		// Only a name or size key rebuilds the fonts and repaints; a change to
		// imageWindowTextFontStyle alone is not handled here.
		if (key.equals("imageWindowTextFontName") || key.equals("imageWindowTextFontSize")) {
			loadFonts();
			m_parentimageWindow.repaint();	
		}
	}
	
	
	/**
	 * Only stores the flag; it takes effect on the next updatePSWithImageOverlays call.
	 */
	public void setWarningIndicator(boolean warning){
		m_drawWarning = warning;
	}
	
	/**
	 * A selected window gets a 1-pixel border in the windowBorderColor preference, mid gray
	 * (128,128,128) by default. An unselected window gets a 1-pixel black border.
	 */
	public void setSelected(boolean selectedState){
		if(selectedState){
			Color borderColor=PreferenceManager.getInstance().getPreferenceAsColor("windowBorderColor",new Color(128,128,128));
			m_parentimageWindow.setBorder(new LineBorder(borderColor,1));
		}
		else{
			m_parentimageWindow.setBorder(new LineBorder(new Color(0,0,0),1));
		}
	}
	

	/**
	 * Coordinates are absolute window positions that are copied into the AUTOPAGE icon on the next
	 * update; a null image makes that update remove the icon.
	 */
	public void setBurnedInIcon(Image theImage, int x, int y) {
		m_autoPageIcon = theImage;
		m_icon_x = x;
		m_icon_y = y;
	}
	
	/**
	 * Paints a 50x50 transparent image: a triangle filling the whole image, a smaller light
	 * triangle inside it, and then the given icon. Gray colour themes, or a grayscale monitor,
	 * give the outer triangle dark gray (96,96,96); otherwise it is red (200,20,20).
	 */
	private Image createWarningOverlay(ImageIcon theImageIcon)
	{
		String colorTheme;
		int imageWidth = 50;
		int imageHeight = 50;
		BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		
		Graphics g = bufferedImage.getGraphics();

		int nW = imageWidth;
		int nH = imageHeight;
		int nX = nW / 2;
		int nY = 0;

 		int[] ap_x = new int[3];
		int[] ap_y = new int[3];

		colorTheme = PreferenceManager.getInstance().getPreference("windowColorTheme", "MultiColor");
		if (colorTheme.equals("GrayPattern")
			|| colorTheme.equals("TwoToneGray")
			|| colorTheme.equals("MultiGray")
			|| ViewerApplication.systemHasGrayscaleMonitor()) 
		{
			g.setColor(new Color(96, 96, 96));
		} 
		else 
		{
			g.setColor(new Color(200, 20, 20));
		}
		ap_x[0] = 0;
		ap_y[0] = nH;
		ap_x[1] = nW;
		ap_y[1] = nH;
		ap_x[2] = nW / 2;
		ap_y[2] = 0;
		g.fillPolygon(ap_x, ap_y, 3);

		nX = 25;
		nY = 15;
		nW = 14;
		nH = 28;
		g.setColor(new Color(236, 233, 216));
		// The inner triangle has its apex at (25,15) and a base from 25-14 to 25+14 at y 15+28,
		// that is vertices (11,43), (39,43) and (25,15).
		ap_x[0] = nX - nW;
		ap_y[0] = nY + nH;
		ap_x[1] = nX + nW;
		ap_y[1] = nY + nH;
		ap_x[2] = nX;
		ap_y[2] = nY;
		g.fillPolygon(ap_x, ap_y, 3);

		ImageIcon warningImageIcon = theImageIcon;

		if (warningImageIcon != null) {
			// Centred horizontally from y 25 down: a 16-pixel-wide icon starts at x 25-8 = 17.
			// With a null icon, only the two triangles are drawn.
			drawImage( g, warningImageIcon.getImage(), 25 - warningImageIcon.getIconWidth() / 2, 25);
		}

		return bufferedImage;
	}

	/**
	 * Draws the image at its own reported width and height, with no image observer.
	 */
	private void drawImage( Graphics g, Image img, int x, int y )
	{
		g.drawImage( img, x, y, img.getWidth( null ), img.getHeight( null ), null );
	}
	
	/**
	 * Returns an 8x8 transparent image holding an upward triangle with vertices (0,8), (8,8) and
	 * (4,0) in the given colour. The key-image and selected-image markers use it.
	 */
	public Image createIndicatorImage(Color color)
	{
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		
		Graphics g = image.getGraphics();

		if (!SwingUtilities.isEventDispatchThread()) {
			m_logger.warn("createIndicatorImage: not in Swing/AWT Event Thread");
		}

		int nW = 8;
		int nH = 8;		

 		int[] ap_x = new int[3];
		int[] ap_y = new int[3];

		g.setColor(color);
		ap_x[0] = 0;
		ap_y[0] = nH;
		ap_x[1] = nW;
		ap_y[1] = nH;
		ap_x[2] = nW / 2;
		ap_y[2] = 0;
		g.fillPolygon(ap_x, ap_y, 3);

		return image;
	}


	/**
	 * Rebuilds the icon set on every call: each section either puts or repositions its icon, or
	 * removes its key, so a condition that has cleared leaves no stale icon. currentOffset is the
	 * distance from the right edge. It starts at the image-number text width plus 30 and grows by
	 * 20 for most shown icons; with 50-pixel text in a 400-wide window, the first plainly placed
	 * icon sits at x 320 and the next at 300.
	 */
	public void updatePSWithImageOverlays(PresentationState psObject,
										  ImageWindow iw) {

		// Returns without changing anything when either argument is null or the state has no
		// DICOMOverlay for iw, because the layout needs that overlay's font.
		if(iw == null || psObject == null || psObject.getDICOMOverlay(iw) == null) {
			return;
		}
		//
		// -- this section updates the burned in page icon overlay... 
		if (m_autoPageIcon != null) {
			// An AUTOPAGE icon that already exists keeps its stored image; only its coordinate is
			// replaced, and only when it differs from the current one.
			IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.AUTOPAGE_ICON);
			if (overlayIcon == null) {
				IWOverlayIcon autoPageIcon = new IWOverlayIcon(IWOverlayIcon.AUTOPAGE_ICON, m_autoPageIcon, new Point(m_icon_x, m_icon_y));
				psObject.putIWOverlayIcon(IWOverlayIcon.AUTOPAGE_ICON, autoPageIcon);
			} else {
				Point coordinate = overlayIcon.getCoordinate();
				if (coordinate == null || coordinate.x != m_icon_x || coordinate.y != m_icon_y) {
					overlayIcon.setCoordinate(new Point(m_icon_x, m_icon_y));
				}
			}			
		} else {
			psObject.removeIWOverlayIcon(IWOverlayIcon.AUTOPAGE_ICON);
		}
		//  ... end of burn in section
		
		
		DICOMOverlay aOverlay = psObject.getDICOMOverlay(iw);			
		FontMetrics aFontMetrics  = iw.getFontMetrics( aOverlay.getFont() );		
		// The width is measured in the overlay's own font, so the offset follows the size of the
		// image-number text actually drawn.
		Dimension dimension = AnnotationUtils.getTextBounds( aFontMetrics, aFontMetrics.getFont().getSize(), iw.getImageNumberText() );
		//Measure image number text width
		int currentOffset = (int)dimension.getWidth() + 30;
				
		// 35 pixels are reserved for the warning and 10 more are added after it. If the icon
		// already exists, the net shift is 45; if it is created through getWarningIconPosition,
		// the 35 is taken back and the net shift is 10.
		if(m_drawWarning){
			//if so z position of the warning icon
			currentOffset += 35;
			if (psObject.getIWOverlayIcon(IWOverlayIcon.WARNING_ICON) == null){
				
				// The study is reached through the parent window's image model, not through iw.
				// With no WindowModel for it, the method returns at once, so none of the later
				// icons are updated on that call.
				Study m_study = m_parentimageWindow.getImageModel().getOwner().getOwner();
				WindowModel aWindowModel = iw.getStudyManager().getWindowModel(m_study.getStudyInstanceUID());
				
				if(aWindowModel == null)
				{
					return;
				}
				// The key is WARNING_ICON plus the single character just before the first '.' in
				// the study icon string, which gives each study its own key. The string must
				// contain a dot at index 1 or later for substring to succeed.
				int anIndex = aWindowModel.getStudyIconString().indexOf(".");
				String anIndexStr = aWindowModel.getStudyIconString().substring(anIndex-1,anIndex);
				
				String aWarningIconWithIndex = IWOverlayIcon.WARNING_ICON+ anIndexStr;
				//Position of the warning icon
				int aWarningIconXPosition = iw.getWidth()- currentOffset;
				int aWarningIconYPosition = 5;
				
				Image warningImage = this.createWarningOverlay(aWindowModel.getWarningIcon());					
				
				if (iw != null) {
					// Passed on as theYOffset; getWarningIconPosition adds it below a non-empty
					// upper-right text block in its non-edge cases.
					int anYOffset = 35; 
					
					com.torvodor.study.model.Image  aImageModel = iw.getImageModel();
					
					if(aImageModel!=null){
							Series series = aImageModel.getOwner(); 
					
							if(series!=null)
							{
								int [] aWarningIconPosition = this.getWarningIconPosition(series, aImageModel, psObject, 
																							aOverlay, currentOffset, iw,
																							warningImage.getHeight(null),
																							anYOffset, aWarningIconXPosition, aWarningIconYPosition);
								
								aWarningIconXPosition = aWarningIconPosition[0];
								aWarningIconYPosition = aWarningIconPosition[1];
								currentOffset -= 35;
							}	
					}	
				}
				
				
				// The icon is created and positioned only when its key is absent, so a warning
				// icon that already exists keeps the position it had when it was created.
				IWOverlayIcon warningIcon = new  IWOverlayIcon(aWarningIconWithIndex,
						warningImage, 
						new Point(aWarningIconXPosition,aWarningIconYPosition));
				psObject.putIWOverlayIcon(aWarningIconWithIndex, warningIcon);
				
			}
			currentOffset += 10;
		}
		else{
			// Same key derivation as above, so the removal targets this study's warning icon; with
			// no WindowModel, nothing is removed.
			Study m_study = m_parentimageWindow.getImageModel().getOwner().getOwner();
			WindowModel aWindowModel = iw.getStudyManager().getWindowModel(m_study.getStudyInstanceUID());
			if(aWindowModel != null)
			{
				int anIndex = aWindowModel.getStudyIconString().indexOf(".");
				String anIndexStr = aWindowModel.getStudyIconString().substring(anIndex-1,anIndex);
				String aWarningIconWithIndex = IWOverlayIcon.WARNING_ICON+ anIndexStr;
				psObject.removeIWOverlayIcon(aWarningIconWithIndex);
			}
		}

		
		
		//
		// -- this section updates the annotations overlay... 
		if (m_abstractSeriesWindow.getOwner().getOwner().isAnnotationsVisible() == false) {
			if (psObject.getAnnotations(true) != null && psObject.getAnnotations( true ).length > 0 ) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.ANNOTATION_ICON);
				m_annotationIcon.setCoordinate(getIconPosition(psObject, m_parentimageWindow, currentOffset, 0));
				if (overlayIcon == null) {
					psObject.putIWOverlayIcon(IWOverlayIcon.ANNOTATION_ICON, m_annotationIcon);				
				} 
				currentOffset += 20;
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.ANNOTATION_ICON);
			}
			
		} else {
			psObject.removeIWOverlayIcon(IWOverlayIcon.ANNOTATION_ICON);			
		}
		// ... end of annotations layer section			
			
		if(iw instanceof KeyImageWindow ) {
			KeyImageWindow kiw  = (KeyImageWindow)iw;
			KeyImageSetElement  aKeyImageSetElement = kiw.getKeyImageSetElement();
			if(aKeyImageSetElement.isKeyImageAutoGenerated()) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.KEY_IMAGE_LINK_ICON);
				m_keyImageLinkIcon.setCoordinate(new Point(iw.getWidth()-currentOffset, 20));
				if (overlayIcon == null) {
					psObject.putIWOverlayIcon(IWOverlayIcon.KEY_IMAGE_LINK_ICON, m_keyImageLinkIcon);
				}
				currentOffset += 20;
				
			}
			else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.KEY_IMAGE_LINK_ICON);
			}
			
		}else {        //In case this is not  a keyimagewindow(recycled later on to be non keyimagewindow) makes sure icon is removed
			psObject.removeIWOverlayIcon(IWOverlayIcon.KEY_IMAGE_LINK_ICON);
		}
			
		
		
		// Every icon below applies only when the series window is a Series2DWindow. For other
		// series windows, these keys are neither added nor removed by this method.
		if (m_abstractSeriesWindow != null && m_abstractSeriesWindow instanceof Series2DWindow) {
			Series2DWindow seriesWindow = (Series2DWindow)m_abstractSeriesWindow;
			
			//If displayed image has been marked as  key image let its status icon shown('if it is a key Image, let a key icon showing);
			updateKeyImageIcon(this.m_parentimageWindow, psObject);
			updateSelectedImageIcon(this.m_parentimageWindow, psObject);
			
			//Always update the position as it might have changed
			updateDFOVImageIconPosition(this.m_parentimageWindow, psObject);
			
			// -- this section updates the grouping overlay icon... 
			if (seriesWindow.isGrouped()) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.GROUP_ICON);
				m_groupIcon.setCoordinate(new Point(iw.getWidth()-currentOffset, 0));			
				if (overlayIcon == null) {			
					psObject.putIWOverlayIcon(IWOverlayIcon.GROUP_ICON, m_groupIcon);
				} 
				currentOffset += 20;
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.GROUP_ICON);
			}
			// ... end of grouping overlay icon section

			
			// -- this section updates the manual linking overlay icon... 
			if (seriesWindow.isManuallyLinked()) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.MANUALLINK_ICON);
				m_manualLinkIcon.setCoordinate(new Point(iw.getWidth()-currentOffset, 0));		
				if (overlayIcon == null) {							
					psObject.putIWOverlayIcon(IWOverlayIcon.MANUALLINK_ICON, m_manualLinkIcon);
				} 
				currentOffset += 20;
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.MANUALLINK_ICON);
			}
			// ...end of manual linking overlay icon section			


			// -- this section updates the sharpening overlay icon... 
			if (this.m_parentimageWindow.getPresentationState().getSharpenAmount()>0) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.SHARPEN_ICON);
				m_sharpenOverlayIcon.setCoordinate(new Point(iw.getWidth()-currentOffset, 0));		
				if (overlayIcon == null) {							
					psObject.putIWOverlayIcon(IWOverlayIcon.SHARPEN_ICON, m_sharpenOverlayIcon);
				}
				currentOffset += 20;
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.SHARPEN_ICON);				
			}
			// ...end of sharpening overlay icon section			

			// -- this section updates the global stack overlay icon... 
			if (seriesWindow.isGlobalStack()) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.GLOBALSTACK_ICON);
				Point aCoordinate = getIconPosition(psObject, m_parentimageWindow,currentOffset, 0);
				m_globalStackIcon.setCoordinate(aCoordinate);		
				if (overlayIcon == null) {							
					psObject.putIWOverlayIcon(IWOverlayIcon.GLOBALSTACK_ICON, m_globalStackIcon);
				} 
				currentOffset += 20;
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.GLOBALSTACK_ICON);
			}
			// ... end of global stack overlay icon section
			
			//Retrieve the state of display Summary so we can control the summary and overlay icons
			Boolean aShowCADSummary = PreferenceManager.getInstance().getPreferenceAsBoolean("showCADSummary", true);
			
			// When CAD marks are available but hidden, one icon is shown and the offset advances:
			// the SLP-not-present CAD variant if spatial locations are not preserved, otherwise
			// the plain CAD icon. When the marks are visible, an icon appears only in the
			// not-preserved case, and the plain CAD icon is removed.
			if(m_parentimageWindow.isCADMarkerAvailble()) {
				
				if(!(m_parentimageWindow.isCADMarkingsVisible())) 
				{
					if(!(m_parentimageWindow.isSpatialLocationsPreserved())) {
						psObject.removeIWOverlayIcon(IWOverlayIcon.SLPTAGNOTPRESENT_ICON);
						IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.CADSLPTAGNOTPRESENT_ICON);
						Point aCoordinate = getIconPosition(psObject, m_parentimageWindow,currentOffset, 0);
						m_cadSLPTagNotPresentIcon.setCoordinate(aCoordinate);		
						if (overlayIcon == null) {							
							psObject.putIWOverlayIcon(IWOverlayIcon.CADSLPTAGNOTPRESENT_ICON, m_cadSLPTagNotPresentIcon);
						}
					}
					else {
						IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.CADOVERLAY_ICON);
						Point aCoordinate = getIconPosition(psObject, m_parentimageWindow,currentOffset, 0);
						m_cadOverlayIcon.setCoordinate(aCoordinate);		
						if (overlayIcon == null) {							
							psObject.putIWOverlayIcon(IWOverlayIcon.CADOVERLAY_ICON, m_cadOverlayIcon);
						}
					}
					currentOffset += 20;
					
				}		
				else {
					if(!(m_parentimageWindow.isSpatialLocationsPreserved())) {
						psObject.removeIWOverlayIcon(IWOverlayIcon.CADSLPTAGNOTPRESENT_ICON);
						IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.SLPTAGNOTPRESENT_ICON);
						Point aCoordinate = getIconPosition(psObject, m_parentimageWindow,currentOffset, 0);
						m_SLPTagNotPresentIcon.setCoordinate(aCoordinate);		
						if (overlayIcon == null) {							
							psObject.putIWOverlayIcon(IWOverlayIcon.SLPTAGNOTPRESENT_ICON, m_SLPTagNotPresentIcon);
						} 
						currentOffset += 20;
					}		
					else {
						psObject.removeIWOverlayIcon(IWOverlayIcon.CADOVERLAY_ICON);
					}
				}
				
				// The summary icon sits at y offset 5. It is shown only while the markings are
				// visible and showCADSummary is false.
				if (m_parentimageWindow.isCADMarkingsVisible() && !aShowCADSummary) {
									   
					//Now process the summary icon
					IWOverlayIcon overlaySummaryIcon = psObject.getIWOverlayIcon(IWOverlayIcon.CADSUMMARYOVERLAY_ICON);
					Point aCoordinate = getIconPosition(psObject, m_parentimageWindow,currentOffset, 5);
					m_cadSummaryOverlayIcon.setCoordinate(aCoordinate);
					if (overlaySummaryIcon == null) {
						psObject.putIWOverlayIcon(IWOverlayIcon.CADSUMMARYOVERLAY_ICON, m_cadSummaryOverlayIcon);
					}     																
					currentOffset += 20;	
				}
				else {
					psObject.removeIWOverlayIcon(IWOverlayIcon.CADSUMMARYOVERLAY_ICON);
				}
				
			}
			else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.SLPTAGNOTPRESENT_ICON);
				psObject.removeIWOverlayIcon(IWOverlayIcon.CADSLPTAGNOTPRESENT_ICON);			
				psObject.removeIWOverlayIcon(IWOverlayIcon.CADOVERLAY_ICON);				
			}
			
			
			// The DICOM 6000 icon is shown when that overlay exists but is not currently visible.
			if (m_parentimageWindow.is6000OverlayAvailable() && !m_parentimageWindow.getPresentationState().isDICOM6000OverlayVisible()) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.DICOM6000OVERLAY_ICON);
				m_6000OverlayIcon.setCoordinate(new Point(iw.getWidth()-currentOffset, 0));
				if (overlayIcon == null) {							
					psObject.putIWOverlayIcon(IWOverlayIcon.DICOM6000OVERLAY_ICON, m_6000OverlayIcon);
				} 
				currentOffset += 20;
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.DICOM6000OVERLAY_ICON);
			}


			// The position is computed once. A VOI LUT selection of 0 or more shows the active
			// icon, and a negative selection shows the inactive one; each branch removes the other
			// key, so only one of the two is present at a time.
			if (m_parentimageWindow.isVOILUTAvailable()) {													
			
				Point aCoordinate = getIconPosition(psObject, m_parentimageWindow,currentOffset, 5);
				if (psObject.getVOILUTSelection() >= 0) {
					psObject.removeIWOverlayIcon(IWOverlayIcon.VOILUTINACTIVEOVERLAY_ICON);   				
					IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.VOILUTOVERLAY_ICON);
					m_VOILUTOverlayIcon.setCoordinate(aCoordinate);		
					if (overlayIcon == null) {							
						psObject.putIWOverlayIcon(IWOverlayIcon.VOILUTOVERLAY_ICON, m_VOILUTOverlayIcon);
					}    		     										
				}
				else{        			
					psObject.removeIWOverlayIcon(IWOverlayIcon.VOILUTOVERLAY_ICON);
					IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.VOILUTINACTIVEOVERLAY_ICON);
					m_VOILUTInactiveOverlayIcon.setCoordinate(aCoordinate);		
					if (overlayIcon == null) {							
						psObject.putIWOverlayIcon(IWOverlayIcon.VOILUTINACTIVEOVERLAY_ICON, m_VOILUTInactiveOverlayIcon);
					}
				}		       			
				currentOffset += 20;				
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.VOILUTOVERLAY_ICON);
				psObject.removeIWOverlayIcon(IWOverlayIcon.VOILUTINACTIVEOVERLAY_ICON);
			}
			
			
			if (m_parentimageWindow.getPresentationState().hasManualCalibration()) {
				IWOverlayIcon overlayIcon = psObject.getIWOverlayIcon(IWOverlayIcon.MANUALCALIBRATE_ICON);
				// The calibration icon drops to y 15 while the 6000 overlay is visible, and sits
				// at y 0 otherwise.
				m_ManualCalibrateIcon.setCoordinate(new Point(iw.getWidth() - currentOffset, m_parentimageWindow.getPresentationState().isDICOM6000OverlayVisible() ? 15: 0));		
				if (overlayIcon == null) {							
					psObject.putIWOverlayIcon(IWOverlayIcon.MANUALCALIBRATE_ICON, m_ManualCalibrateIcon);
				}
				currentOffset += 20;				
			} else {
				psObject.removeIWOverlayIcon(IWOverlayIcon.MANUALCALIBRATE_ICON);
			}			
		}		
	}
	
	/**
	 * Membership is checked by image and frame number through the key image manager of the series
	 * window's owner's owner. The orange 8x8 marker is created once and afterwards only
	 * repositioned. Outside the mammography workflow, in a 400-wide window, it lands at (390,5).
	 */
	public void updateKeyImageIcon(ImageWindow theImageWindow, PresentationState thePSObject) {
		if(theImageWindow.getSeriesWindow().getOwner().getOwner().getKeyImageManager().isKeyImage(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber())) {
			IWOverlayIcon anImageIcon = thePSObject.getIWOverlayIcon(IWOverlayIcon.KEYIMAGEPOPUP_ICON);
			Point aCoordinate = getIconPosition(thePSObject, theImageWindow, 10, 5);
			if (anImageIcon == null) {			
				IWOverlayIcon keyImagePopup = new IWOverlayIcon(IWOverlayIcon.KEYIMAGEPOPUP_ICON, createIndicatorImage(new Color(232, 102, 44)), aCoordinate); 
				thePSObject.putIWOverlayIcon(IWOverlayIcon.KEYIMAGEPOPUP_ICON, keyImagePopup);			
			}
			else
				anImageIcon.setCoordinate(aCoordinate);
		}
		else {
			thePSObject.removeIWOverlayIcon(IWOverlayIcon.KEYIMAGEPOPUP_ICON);
		}
		
		
	}

	/**
	 * Same pattern as updateKeyImageIcon, but membership comes from the series window's selected
	 * image manager, the marker is sky blue, and it sits 20 from the right, e.g. (380,5) in a
	 * 400-wide window.
	 */
	public void updateSelectedImageIcon(ImageWindow theImageWindow, PresentationState thePSObject) {
		if(theImageWindow.getSeriesWindow().getSelectedImageManager().isSelectedImage(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber())) {
			IWOverlayIcon anImageIcon = thePSObject.getIWOverlayIcon(IWOverlayIcon.SELECTEDIMAGE_ICON);
			Point aCoordinate = getIconPosition(thePSObject, theImageWindow, 20, 5);
			if (anImageIcon == null) {			
				IWOverlayIcon selectedImagePopup = new IWOverlayIcon(IWOverlayIcon.SELECTEDIMAGE_ICON, createIndicatorImage(new Color(0, 191, 255)), aCoordinate); 
				thePSObject.putIWOverlayIcon(IWOverlayIcon.SELECTEDIMAGE_ICON, selectedImagePopup);			
			}
			else
				anImageIcon.setCoordinate(aCoordinate);
		}
		else {
			thePSObject.removeIWOverlayIcon(IWOverlayIcon.SELECTEDIMAGE_ICON);
		}		
	}	
	
	/**
	 * addIcon true stores this instance's DFOV icon 40 from the right at y 0, or moves the icon
	 * already stored under that key; false removes the key.
	 */
	public void updateDFOVImageIcon(ImageWindow theImageWindow, PresentationState thePSObject, boolean addIcon) {
		if(addIcon) {
			IWOverlayIcon anImageIcon = thePSObject.getIWOverlayIcon(IWOverlayIcon.DFOV_WARNING_ICON);
			Point aCoordinate = getIconPosition(thePSObject, theImageWindow, 40, 0);
			if (anImageIcon == null) {			
				m_DFOVWarningIcon.setCoordinate(aCoordinate);
				thePSObject.putIWOverlayIcon(IWOverlayIcon.DFOV_WARNING_ICON, m_DFOVWarningIcon);			
			}
			else
				anImageIcon.setCoordinate(aCoordinate);
		}
		else {
			thePSObject.removeIWOverlayIcon(IWOverlayIcon.DFOV_WARNING_ICON);
		}		
	}
	
	/**
	 * Never adds the icon; it only keeps an existing DFOV icon aligned with the current size,
	 * rotation and flip.
	 */
	public void updateDFOVImageIconPosition(ImageWindow theImageWindow, PresentationState thePSObject) {
			IWOverlayIcon anImageIcon = thePSObject.getIWOverlayIcon(IWOverlayIcon.DFOV_WARNING_ICON);
			if (anImageIcon != null) {			
				Point aCoordinate = getIconPosition(thePSObject, theImageWindow, 40, 0);
				anImageIcon.setCoordinate(aCoordinate);
			}
	}
	
		
	/**
	 * Returns {x, y} for the warning icon. Each text block's height is count*fontSize +
	 * count*(fontSize/10), using integer division, so 4 lines at size 12 give 48 + 4 = 52. For
	 * mammography-workflow modalities, the posterior edge chooses between placing the icon above a
	 * lower block and placing it below the upper-right block; other modalities keep the given x
	 * and change only y.
	 */
	private int[] getWarningIconPosition(Series theSeries, 
											 com.torvodor.study.model.Image theImageModel, 
											 PresentationState thePsObject, 
											 DICOMOverlay theOverlay,
											 int theCurrentOffset,
											 ImageWindow theImageWindow,
											 int warningImageHeight,
											 int theYOffset,
											 int theWarningIconXPosition,
											 int theWarningIconYPosition){
		

		
		String modality = theSeries.getModality();
		int indent = 10;
		
		if (MammoUtils.isMGWorkflowSupported(modality)) {

			int aFrameNumber = theImageWindow.getImageFrameNumber();
			String laterality  = theImageModel.getLaterality(aFrameNumber);
			String patientOrientation = theImageModel.getPatientOrientation(aFrameNumber);
			// Stays -1 when laterality is null, which sends the layout to the final else branch.
			int anEdge =  -1;                  
			int windowOffset = 60;
			MGViewCodeObject aViewCode = theOverlay.getMGViewCodeAndLocation(thePsObject.getRotation(), 
																			   thePsObject.isFlipHorizontal(),
																			   theImageModel, aFrameNumber); 
			int aViewCodeOffset = 0;
			
			if(laterality != null){			
				anEdge = ImageOrientationUtils.getPatientPosteriorEdgeOnScreen(laterality, 
																			patientOrientation, 
																			thePsObject.getRotation(), 
																			thePsObject.isFlipHorizontal());
			}
			
			
		//Posterior edge on screen is 3 or 0: place above the lower right overlay
		if((anEdge == 3 || anEdge == 0)){
				theWarningIconXPosition = theImageWindow.getWidth() - theCurrentOffset;
				theWarningIconYPosition = theImageWindow.getHeight();	
				int aLowerOverLaySize = (theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.LOWERRIGHT) * theOverlay.getFontSize() + 
						theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.LOWERRIGHT)*(theOverlay.getFontSize()/indent));
				
				theWarningIconYPosition = theWarningIconYPosition - aLowerOverLaySize -
						warningImageHeight - (windowOffset+theOverlay.getFontSize());
			}		
			else if(anEdge == 1){
				// Edge 1 uses the same formula against the lower-left block and pins x to 5.
				theWarningIconXPosition = 5;
				theWarningIconYPosition = theImageWindow.getHeight();
				int aLowerOverLaySize = (theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.LOWERLEFT) * theOverlay.getFontSize() + 
						theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.LOWERLEFT)*(theOverlay.getFontSize()/indent));
				theWarningIconYPosition = theWarningIconYPosition - aLowerOverLaySize -
						warningImageHeight - (windowOffset+theOverlay.getFontSize());
			}
			else if(anEdge == 2){
				theWarningIconXPosition = theImageWindow.getWidth() - theCurrentOffset;
				int aLowerOverLaySize = (theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERRIGHT) * theOverlay.getFontSize() + 
						theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERRIGHT)*(theOverlay.getFontSize()/indent));
				// Includes one extra line beyond the upper-left count.
				int aUpperOverLaySize = ((theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERLEFT)+1) * theOverlay.getFontSize() + 
						theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERLEFT)*(theOverlay.getFontSize()/indent));
				
				// With an empty upper-right block and the view code at position [1,4] or [1,2],
				// the icon is pushed below the view code: by fontSize + 10 when that measure is 0,
				// otherwise by the upper-left height.
				if(aLowerOverLaySize == 0 && 
						aViewCode != null && aViewCode.getViewCodePosition()[0] == 1 && (aViewCode.getViewCodePosition()[1] == 4 
						|| aViewCode.getViewCodePosition()[1] == 2 )){
					
					if(aUpperOverLaySize == 0){
						aViewCodeOffset  = theOverlay.getFontSize() + 10;
					}
					else{
						aViewCodeOffset = aUpperOverLaySize;
					}	
				}
				// An empty upper-right block gives y 20 plus the view-code shift. Otherwise the
				// icon goes below the block, e.g. 52 + (60 + 12) + 50 = 174.
				theWarningIconYPosition = aLowerOverLaySize == 0 ? 20 + aViewCodeOffset : aLowerOverLaySize + 
						(windowOffset+theOverlay.getFontSize()) + warningImageHeight;
			}
			else {
				// Here the variable called aUpperOverLaySize measures the lower-right block, and
				// only view-code position [1,4] triggers the shift.
				int aLowerOverLaySize = (theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERRIGHT) * theOverlay.getFontSize() + 
						theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERRIGHT) * (theOverlay.getFontSize()/indent));
				
				int aUpperOverLaySize = (theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.LOWERRIGHT) * theOverlay.getFontSize() + 
						theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.LOWERRIGHT) * (theOverlay.getFontSize()/indent));
				
				if(aLowerOverLaySize == 0 && aViewCode != null && aViewCode.getViewCodePosition()[0] == 1 && aViewCode.getViewCodePosition()[1] == 4){
					
					if(aUpperOverLaySize == 0){
						aViewCodeOffset  = theOverlay.getFontSize() + 10;
					}
					else{
						aViewCodeOffset = aUpperOverLaySize;
					}	
					
				}
				// Without text in the upper right, y is 18 plus any view-code shift; otherwise it
				// is the block height plus theYOffset, 35 from the caller.
				theWarningIconYPosition = aLowerOverLaySize == 0 ?  18 + aViewCodeOffset: aLowerOverLaySize + theYOffset;
			}
			
		}	
		
		else{
            // Non-mammography case: 3 lines at size 11 give 33 + 3 = 36, so y = 36 + 35 = 71. An
            // empty block gives y 18.
            int anOverLaySize = (theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERRIGHT) * theOverlay.getFontSize() + 
                                 theOverlay.getCount(DICOMOverlay.DicomOverlayLocations.UPPERRIGHT) * (theOverlay.getFontSize()/indent));
            theWarningIconYPosition = anOverLaySize == 0 ? 18 : anOverLaySize + theYOffset;
		}
		
		int [] aWarningIconPosition = new int[2];
		aWarningIconPosition[0] = theWarningIconXPosition; 
		aWarningIconPosition[1] = theWarningIconYPosition;
		
		return aWarningIconPosition;
	}

	/**
	 * With no window, or no series, the result stays (0,0) or (width - xOffset, yOffset). For
	 * mammography-workflow modalities, y gains 20 and x comes from the lookup table; with no
	 * laterality, x is always xOffset from the left.
	 */
	private Point getIconPosition(PresentationState thePsObject, ImageWindow theImageWindow, int theXOffset, int theYOffset){
		Point aPoint = new Point();
		
		com.torvodor.study.model.Image  aImageModel = null;
		Series aSeries = null;
		
		if(theImageWindow != null){
			aPoint.x = theImageWindow.getWidth() - theXOffset;
			aPoint.y = theYOffset;
			aImageModel = theImageWindow.getImageModel();
			if(aImageModel!=null){
				aSeries = aImageModel.getOwner();
			}
		}		

		if(aSeries != null){
			String modality = aSeries.getModality();		
			if (MammoUtils.isMGWorkflowSupported(modality)) {

				int aFrameNumber = theImageWindow.getImageFrameNumber();
				String laterality  = aImageModel.getLaterality(aFrameNumber);
				if(laterality != null){
					String patientOrientation = aImageModel.getPatientOrientation(aFrameNumber);
					int anEdge = ImageOrientationUtils.getPatientPosteriorEdgeOnScreen(laterality,
							patientOrientation, 
							thePsObject.getRotation(), 
							thePsObject.isFlipHorizontal());		 
					//topOverlayIconsPositionLookUp[anEdge][rotation][flip]
					int rotationAngle = thePsObject.getRotation();
					boolean isFlippedHorizontally = thePsObject.isFlipHorizontal();
					
					// Any angle other than 0, 90 or 180 maps to index 3. The table has edge
					// indexes 0 to 3 only, so anEdge must fall in that range.
					int rotationLookUpIndex = rotationAngle == 0? 0: rotationAngle == 90 ? 
							1: rotationAngle == 180 ? 2: 3;
					int flipLookUpIndex = isFlippedHorizontally ? 1: 0;
					
					int topOverlayPostion = topOverlayIconsPositionLookUp[anEdge][rotationLookUpIndex][flipLookUpIndex];

					// The lookup is written at warn level, but only while debug logging is
					// enabled.
					if (m_logger.isDebugEnabled()) {
						m_logger.warn( "TopOverlayIconsPositionLookUp[" + anEdge + "][" + rotationLookUpIndex + "][" + flipLookUpIndex + "] = " + topOverlayPostion); 
					}

					// For example, edge 3 at 90 degrees unflipped reads [3][1][0] = 0, so xOffset
					// 60 gives (60, yOffset + 20).
					if(topOverlayPostion == 1){	
						aPoint.x = theImageWindow.getWidth() - theXOffset;
					}
					else {
						aPoint.x = theXOffset;
					}
				}
				else{
					aPoint.x = theXOffset;
				}
				aPoint.y = theYOffset + 20;
			}
		}
	
		return aPoint;
	}
	
	
	public void renderIWOverlay(ImageWindow imageWindow, Graphics g) {
		//nothing to do overlays are always drawn on top of window
	}
	
	/**
	 * Draws the icon image at its stored coordinate and natural size; an icon with no image or no
	 * coordinate is skipped.
	 */
	public void renderIWOverlayIcon(IWOverlayIcon iwOverlayIcon, Graphics g) {
		if(iwOverlayIcon != null){
			Point coordinate = iwOverlayIcon.getCoordinate();
			ImageIcon icon = iwOverlayIcon.getIcon();
			if (icon != null && coordinate != null) {
				g.drawImage( icon.getImage(), coordinate.x, coordinate.y, null );
			}
		}
	}
	
	
}
