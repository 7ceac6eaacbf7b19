package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.model.SeriesLayout;

/**
 * {@code ModalitySpecificPreferences} instances each relate to a
 * specific modality.
 * This class contains all of the modality specific settings that can
 * be configured.
 * When new modality specific setting are added that need to be stored,
 * new fields should be added to this class.
 */
public class ModalitySpecificPreferences
{
	/** Preference flag indicating that the default series layout configuration of rows and columns is to be used. */
	public static final int SERIES_LAYOUT_DEFAULT = 0;

	/** Preference flag indicating that a custom series layout configuration of rows and columns is to be used for this modality. */
	public static final int SERIES_LAYOUT_CUSTOM = 1;

	/** The series layout flag.  Value/flag can be specified: SERIES_LAYOUT_DEFAULT/DEFAULT, SERIES_LAYOUT_CUSTOM/CUSTOM. */
	private int itsSeriesLayout = SERIES_LAYOUT_DEFAULT;

	/** String containing the number of series which should be displayed as rows.
	 * Only relevant if the series layout is not specified as default. */
	private String itsNumberOfSeriesLayoutRows;

	/** String containing the number of series which should be displayed as columns.
	 *  Only relevant if the series layout is not specified as default. */
	private String itsNumberOfSeriesLayoutColumns;

	/** Preference flag indicating whether annotations are to be displayed in the viewing region. */
	private boolean itsShowAnnotationis = true;

	/** Preference flag indicating whether DICOM overlays are to be displayed in the viewing region. */
	private boolean itsShowDICOMOverlay = true;

	/** Preference flag indicating whether DICOM overlays the 0x6000 group are to be displayed in the viewing region. */
	private boolean itsShow60000Overlay = true;

	/** Preference flag indicating whether cross reference lines are to be displayed in the viewing region. */
	private boolean itsShowCrossReferenceLines = true;

	/** Preference flag indicating whether cine is played automatically. */
	private boolean itsAutoPlayCine = true;

	/** Preference flag indicating that series synchronization is preferred between series. */
	private boolean itsSeriesSynchronization = true;

	/** Preference flag indicating that synchronized series has to be preserved when moving from Series Layout mode to Global Stack mode and vice versa. */
	private boolean itsPreserveWindowLevelGlobalStack = true;

	/** Preference flag to be set if "Intelligent Split Series" to happen. */
	private boolean itsIntelligentSplitSeries = false;

	/** Preference flag indicating whether grid layout should be displayed in the global stack mode. */
	private boolean itsGlobalStack = false;

	/** Preference flag indicating if and how MG Prior series should be scrolled. */
	private boolean itsScrollMGPriors = false;

	/** Preference flag indicating if Prior series by default should be placed at side by side manner or as a separate row. */
	private boolean itsDefaultPriorPosition = false;

	/** Preference flag indicating if slice position line indicator should be displayed. */
	private boolean itsShowSlicePositionIndicator = true;

	/** Preference flag indicating if the ML view orientation  should be used in the line indicator on the CC view. */
	private boolean itsUseMLIndicatorOrientation = true;

	/** Show the thumbnail viewer first instead of the Series Layout First when using the toggle action. */
	private boolean itsShowThumbnailViewerInToggle = false;

	/** Preference flag indicating on which  scrolling direction should be used during Tomo scrolling. */
	private boolean itsIHETomoScrollingDirection = true;

	/** Preference flag indicating if an imported study should be inverted. */
	private boolean itsStudyInvert = false;

	/** Preference flag indicating whether image level manipulation is applied. */
	private boolean itsImageLevelManipulation = false;

	/** Preference flag indicating whether the window range is used. */
	private boolean itsUseWindowRange = false;

	/** The current modality name. */
	private String itsModalityName = "NEW";

	/** Boolean indicating if the modality is part of the default system modalities. */
	private boolean itsSystemModality;

	/** Preference flag indicating whether images should be loading for processing. */
	private boolean itsLoadForProcessingImages = false;

	/** Preference flag indicating Cine Loop should be displayed in the viewing region. */
	private boolean itsCineLoop = true;

	/**
	 * Default constructor.
	 */
	public ModalitySpecificPreferences()
	{
	}

	/**
	 * Return Preference flag indicating whether cine is played automatically.
	 * @return the itsAutoPlayCine - Preference flag indicating automatic cine (true) or not (false).
	 */
	public boolean isAutoPlayCine()
	{
		return itsAutoPlayCine;
	}

	/**
	 * Set Preference flag indicating whether cine is played automatically.
	 * @param theAutoPlayCine the itsAutoPlayCine to set
	 */
	public void setAutoPlayCine(boolean theAutoPlayCine)
	{
		itsAutoPlayCine = theAutoPlayCine;
	}

	/**
	 * Return the number of series which should be displayed as columns in series layout view.
	 * @return the {@code String} column number.<br>
	 */
	public String getNumberOfSeriesLayoutColumns()
	{
		return itsNumberOfSeriesLayoutColumns;
	}

	/**
	 * Set the number of series which should be displayed as columns in series layout view.
	 * @param theColumns the number of columns (series) to display.
	 */
	public void setNumberOfSeriesLayoutColumns(String theColumns)
	{
		// Kept as text and not parsed here.
		itsNumberOfSeriesLayoutColumns = theColumns;
	}

	/**
	 * Return Preference flag to be set if "Intelligent Split Series" to happen.<br>
	 * @return a {@code boolean}. Preference flag indicating if "Intelligent
	 * Split Series" should be occurred.
	 */
	public boolean isIntelligentSplitSeries()
	{
		return itsIntelligentSplitSeries;
	}

	/**
	 * Set Preference flag to be set if "Intelligent Split Series" to happen.<br>
	 * @param theIntelligentSplitSeries The boolean value, true will set the Intelligent
	 * Split Series flag is true
	 */
	public void setIntelligentSplitSeries(boolean theIntelligentSplitSeries)
	{
		itsIntelligentSplitSeries = theIntelligentSplitSeries;
	}

	/**
	 * Return the current modality name.<br>
	 * @return the modality name of the object.
	 */
	public String getModalityName()
	{
		return itsModalityName;
	}

	/**
	 * Set the current modality name.<br>
	 * @param theModality the modality value to set.
	 */
	public void setModalityName(String theModality)
	{
		// The name starts as "NEW" until set. Any value, including null, is stored as given.
		itsModalityName = theModality;
	}

	/**
	 * Return the flag for Series Synchronization when moving from seriesLayout mode to GlobalStack mode and vice versa.<br>
	 * @return a {@code boolean} if "preserveWindowLevelGlobalStack" is true for global stack settings.
	 */
	public boolean isPreserveWindowLevelGlobalStack()
	{
		return itsPreserveWindowLevelGlobalStack;
	}

	/**
	 * sets the flag to enable/disable of Series Synchronization when moving from seriesLayout mode to GlobalStack mode and vice versa.
	 * @param thePreserveWindowLevelGlobalStack flag indicating that the series synchronization settings have to be displayed
	 * in the globalStack Mode.
	 */
	public void setPreserveWindowLevelGlobalStack(boolean thePreserveWindowLevelGlobalStack)
	{
		itsPreserveWindowLevelGlobalStack = thePreserveWindowLevelGlobalStack;
	}

	/**
	 * Return number of series which should be displayed as rows in series layout view.<br>
	 * @return the {@code String} representing the series layout row number.
	 */
	public String getNumberOfSeriesLayoutRows()
	{
		// Returns null when never set, since the field has no initial value; the same holds for
		// the column count.
		return itsNumberOfSeriesLayoutRows;
	}

	/**
	 * Set the number of series which should be displayed as rows in series layout view.
	 * @param theRows the maximum number of rows (series) to be displayed in the Series Layout mode.
	 */
	public void setNumberOfSeriesLayoutRows(String theRows)
	{
		itsNumberOfSeriesLayoutRows = theRows;
	}

	/**
	 * Return the series layout flag.
	 * The value should be one of the flags specified for this class DEFAULT, CUSTOM.
	 * @return the series layout flag.
	 */
	public int getSeriesLayout()
	{
		// May hold a value other than the two flags, because setSeriesLayout stores whatever it
		// receives.
		return itsSeriesLayout;
	}


	/**
	 * Set the series layout flag.
	 * The value should be one of the flags specified for this class DEFAULT, CUSTOM.
	 * @param theSeriesLayout the series layout flag.
	 * Values/flags SERIES_LAYOUT_DEFAULT/DEFAULT, SERIES_LAYOUT_CUSTOM/CUSTOM.
	 */
	public void setSeriesLayout(int theSeriesLayout)
	{
		// There is no range check. Values other than SERIES_LAYOUT_DEFAULT and
		// SERIES_LAYOUT_CUSTOM are stored unchanged.
		itsSeriesLayout = theSeriesLayout;
	}

	/**
	 * Return Preference flag indicating that series synchronization is preferred between series.<br>
	 * The values/flags YES/true, NO/false.
	 * @return a {@code boolean} indicating explicitly whether the series
	 * synchronization needs to be done or not.
	 */
	public boolean isSeriesSynchronization()
	{
		return itsSeriesSynchronization;
	}

	/**
	 * Set Preference flag indicating that series synchronization is preferred between series.
	 * The values/flags YES/true, NO/false.
	 * @param theSeriesSynchronization a <code>boolean</code> indicating if the series synchronization should be preferred.<br>
	 * The values/flags YES/true, NO/false.
	 */
	public void setSeriesSynchronization(boolean theSeriesSynchronization)
	{
		itsSeriesSynchronization = theSeriesSynchronization;
	}



	/**
	 * Return Preference flag indicating whether overlays the 0x6000 group are to be displayed in the viewing region.<br>
	 * The values/flags YES/true, NO/false.
	 * @return a {@code boolean} in which the overlays in the 0x6000 group will displayed or not.
	 */
	public boolean isShow60000Overlay()
	{
		// The field starts true for every modality. getDefaultModalityPreference, however, gives
		// false for "show6000Overlay" with CR, CT, MR, NM, PT, US and MG. A new instance does not
		// reflect those per-modality defaults until the setters are called.
		return itsShow60000Overlay;
	}

	/**
	 * Set Preference flag indicating whether overlays the 0x6000 group are to be displayed in the viewing region.<br>
	 * The values/flags YES/true, NO/false.
	 * @param theShow6000Overlay Preference flag indicating whether overlays the 0x6000 group are to be displayed in the viewing region.<br>
	 * The values/flags YES/true, NO/false. Set this value to <code>false</code> to hide the overlays in the 0x6000 group.
	 */
	public void setShow60000Overlay(boolean theShow6000Overlay)
	{
		itsShow60000Overlay = theShow6000Overlay;
	}

	/**
	 * Return Preference flag indicating whether annotations are to be displayed in the viewing region.
	 * @return a {@code boolean} <code>true</code> if annotations are to be displayed, <code>false</code> otherwise.
	 * @see ModalitySpecificPreferences#setShowAnnotations(boolean)
	 */
	public boolean isShowAnnotations()
	{
		return itsShowAnnotationis;
	}

	/**
	 * Set Preference flag indicating whether annotations are to be displayed in the viewing region.
	 * @param theShowAnnotations Preference flag indicating whether annotations are to be displayed in the viewing region.  Set to true if annotations should be displayed.
	 */
	public void setShowAnnotations(boolean theShowAnnotations)
	{
		itsShowAnnotationis = theShowAnnotations;
	}

	/**
	 * Return Preference flag indicating whether Cine Loop are to be displayed in the viewing region.
	 * @return a <code>boolean</code> indicating whether Cine Loop
	 * should be displayed or not.
	 */
	public boolean isCineLoop()
	{
		return itsCineLoop;
	}

	/**
	 * Set Preference flag indicating whether Cine Loop are to be displayed in the viewing region.
	 * @param theCineLoop Preference flag indicating whether Cine Loop are to be displayed in the viewing region.
	 */
	public void setCineLoop(boolean theCineLoop)
	{
		itsCineLoop = theCineLoop;
	}

	/**
	 * Return Preference flag indicating whether cross reference lines are to be displayed in the viewing region.
	 * @return a <code>boolean</code> indicating whether cross
	 * reference lines should be displayed or not.
	 */
	public boolean isShowCrossReferenceLines()
	{
		return itsShowCrossReferenceLines;
	}

	/**
	 * Set Preference flag indicating whether cross reference lines are to be displayed in the viewing region.<br>
	 * @param theShowCrossReferenceLines set value to true if cross reference lines should be displayed.
	 * Set to <code>false</code> to disable the cross reference lines.
	 */
	public void setShowCrossReferenceLines(boolean theShowCrossReferenceLines)
	{
		itsShowCrossReferenceLines = theShowCrossReferenceLines;
	}

	/**
	 * Return Preference flag indicating whether DICOM overlays are to be displayed in the viewing region.
	 * @return a <code>boolean</code> indicating whether DICOM
	 * overlays are to be displayed in the viewing region or not.
	 */
	public boolean isShowDICOMOverlay()
	{
		return itsShowDICOMOverlay;
	}

	/**
	 * Set Preference flag indicating whether DICOM overlays are to be displayed in the viewing region.
	 * Set value to <code>true</code> to enable the DICOM overlays to be shown.<br>
	 * @param theShowDICOMOverlay set value to <code>true</code>
	 * if DICOM overlays should be visible in the viewing region.
	 */
	public void setShowDICOMOverlay(boolean theShowDICOMOverlay)
	{
		itsShowDICOMOverlay = theShowDICOMOverlay;
	}

	/**
	 * Return Boolean indicating if the modality is part of the default system modalities.<br>
	 * @return a <code>boolean</code> indicating whether this
	 * modality is part of the default system modalities.
	 */
	public boolean isSystemModality()
	{
		// Starts false until set.
		return itsSystemModality;
	}

	/**
	 * Set Boolean indicating if the modality is part of the default system modalities.<br>
	 * @param theSystemModality set value to <code>true</code> if the modality is part of the default system modalities.<br>
	 * Set to <code>false</code> to note that the modality is part of the custom modalities.
	 */
	public void setSystemModality(boolean theSystemModality)
	{
		itsSystemModality = theSystemModality;
	}

	/**
	 * Return Preference flag indicating whether grid layout should be displayed in the global stack mode.
	 * @return a {@code boolean} indicating if grid layout should be displayed in the global stack mode
	 */
	public boolean isGlobalStack()
	{
		return itsGlobalStack;
	}

	/**
	 * Set Preference flag indicating whether grid layout should be displayed in the global stack mode.
	 * @param theGlobalStack a {@code boolean} indicating if grid layout should be displayed in the global stack mode
	 */
	public void setGlobalStack(boolean theGlobalStack)
	{
		itsGlobalStack = theGlobalStack;
	}

	/**
	 * Return the global preference setting for scrolling Mammo prior study.
	 * @return a {@code boolean} indicating if MG prior series should be right or left synchronise.
	 */
	public boolean isScrollMGPriors()
	{
		return itsScrollMGPriors;
	}

	/**
	 * Set the global preference setting for scrolling Mammo prior study.<br>
	 * Indicates if MG Prior series should be right or left synchronized.<br>
	 * @param theScrollMGPriors <code>true</code> if MG prior series should
	 * scroll left and right.
	 */
	public void setScrollMGPriors(boolean theScrollMGPriors)
	{
		itsScrollMGPriors = theScrollMGPriors;
	}

	/**
	 * Return Preference flag indicating if Prior series by default should be placed at side by side manner or as a separate row
	 * @return a {@code boolean} indicating if Prior series by default should be placed at side by side manner or as a separate row.
	 */
	public boolean isDefaultPriorPosition()
	{
		return itsDefaultPriorPosition;
	}

	/**
	 * Set Preference flag indicating if Prior series by default should be placed at side by side manner or as a separate row
	 * @param theDefaultPriorPosition {@code boolean} indicating if Prior series by default should be placed at side by side
	 * manner or as a separate row.
	 */
	public void setDefaultPriorPosition(boolean theDefaultPriorPosition)
	{
		itsDefaultPriorPosition = theDefaultPriorPosition;
	}

	/**
	 * Return Preference flag indicating if slice position line indicator should be displayed
	 * @return a {@code boolean} indicating if slice position line indicator should be displayed.
	 */
	public boolean isShowSlicePositionIndicator()
	{
		return itsShowSlicePositionIndicator;
	}

	/**
	 * Return Preference flag indicating if the ML view orientation should be to show the line indicator on the CC view.
	 * @return {@code boolean} indicating if the ML view orientation should be to show the line indicator.
	 */
	public boolean isUseMLIndicatorOrientation()
	{
		return itsUseMLIndicatorOrientation;
	}

	/**
	 * Return Preference flag indicating the Tomo Scrolling Direction during series layout
	 * @return a {@code boolean} indicating the scrolling direction for Tomo MG instances.
	 */
	public boolean isIHETomoScrollingDirection()
	{
		return itsIHETomoScrollingDirection;
	}

	/**
	 * Set Preference flag indicating if slice position line indicator should be displayed
	 * @param theShowSlicePositionIndicator Preference flag indicating if slice position line indicator should be displayed.
	 */
	public void setShowSlicePositionIndicator(boolean theShowSlicePositionIndicator)
	{
		itsShowSlicePositionIndicator = theShowSlicePositionIndicator;
	}

	/**
	 * Set Preference flag indicating if the ML view indicator should be used in the line indicator on the CC view.
	 * @param theUseMLIndicatorOrientation Preference flag indicating if the ML view orientation should be to show the line indicator.
	 */
	public void setUseMLIndicatorOrientation(boolean theUseMLIndicatorOrientation)
	{
		itsUseMLIndicatorOrientation = theUseMLIndicatorOrientation;
	}

	/**
	 * Set Preference flag indicating on which direction should be used during Tomo scrolling.<br>
	 * @param theIHETomoScrollingDirection the scrolling direction flag for Tomo scrolling.
	 */
	public void setIHETomoScrollingDirection(boolean theIHETomoScrollingDirection)
	{
		itsIHETomoScrollingDirection = theIHETomoScrollingDirection;
	}

	/**
	 * Preference flag indicating if the thumbnail viewer window should be shown when using the toggle action instead of the SeriesLayout command.
	 *
	 * @param theShowThumbnailViewerInToggle the state of the preference where the thumbnail viewer should be shown first instead of the SeriesLayout when using the toggle action.
	 */
	public void setShowThumbnailViewerInToggle(boolean theShowThumbnailViewerInToggle)
	{
		itsShowThumbnailViewerInToggle = theShowThumbnailViewerInToggle;
	}

	/**
	 * Return the preference flag indicating if the thumbnail viewer window should be shown when using the toggle action instead of the SeriesLayout command.
	 *
	 * @return the state of the preference where the thumbnail viewer should be shown first instead of the SeriesLayout when using the toggle action.
	 */
	public boolean isShowThumbnailViewerInToggle()
	{
		return itsShowThumbnailViewerInToggle;
	}

	/**
	 * Return Preference flag indicating whether the window range is used<br>
	 * @return a <code>boolean</code> indicating whether the window range is used.
	 */
	public boolean isUseWindowRange()
	{
		return itsUseWindowRange;
	}

	/**
	 * Set Preference flag indicating whether the window range is used<br>
	 * @param theUseWindowRange set value to <code>true</code> if
	 * the window range should be used.
	 */
	public void setUseWindowRange(boolean theUseWindowRange)
	{
		itsUseWindowRange = theUseWindowRange;
	}

	/**
	 * Return Preference flag indicating whether Imported Study should be inverted<br>
	 * @return a <code>boolean</code> indicating whether before
	 * disaplying the image it has to be inverted or not.
	 */
	public boolean isStudyInvert()
	{
		return itsStudyInvert;
	}

	/**
	 * Set Preference flag indicating whether Imported Study should be inverted<br>
	 * Set value to <code>true</code> to enable the study to get inverted.<br>
	 * @param theStudyInvert set value to <code>true</code> if
	 * an imported study should be inverted.
	 */
	public void setStudyInvert(boolean theStudyInvert)
	{
		itsStudyInvert = theStudyInvert;
	}

	/**
	 * Return Preference flag indicating whether image level manipulation is applied. <br>
	 * @return a <code>boolean</code> indicating whether before
	 * disaplying the image level manipulation shall be applied
	 */
	public boolean isImageLevelManipulation()
	{
		return itsImageLevelManipulation;
	}

	/**
	 * Set Preference flag indicating whether image level manipulation is applied.<br>
	 * Set value to <code>true</code> to enable images levels to be set.<br>
	 * @param theImageLevelManipulation set value to <code>true</code> if
	 * images shall be manipulated
	 */
	public void setImageLevelManipulation(boolean theImageLevelManipulation)
	{
		itsImageLevelManipulation = theImageLevelManipulation;
	}

	/**
	 * Return Preference flag indicating whether all images should be loaded and processed on the service. <br>
	 * @return a <code>boolean</code> indicating whether all images should be loaded and processed on service.
	 */
	public boolean isLoadForProcessingImages()
	{
		return itsLoadForProcessingImages;
	}

	/**
	 * Set Preference flag indicating whether all images should be loaded and processed on the service.<br>
	 * @param theLoadForProcessingImages set value to <code>true</code> to have the images loaded and processed on the service.
	 */
	public void setLoadForProcessingImages(boolean theLoadForProcessingImages)
	{
		itsLoadForProcessingImages = theLoadForProcessingImages;
	}

	/**
	 * Return the default global user preference for the specified key and modality.
	 *
	 * @param thePrefKey the key for the user preference.
	 * @param theModality the specified modality.
	 * @return the default user preference, {@code false} for unknown keys.
	 */
	public static boolean getDefaultModalityPreference(final String thePrefKey, final String theModality)
	{
		// The result starts false. Any key not listed below, a null key, and branches that assign
		// nothing for a given modality therefore all return false.
		boolean result = false;
		// Keys match exactly and are case-sensitive. They are used as spelled here, for example
		// "seriesSyncronization" and "UseMLIndicatorOrientation"; any other spelling returns
		// false.
		if ("showAnnotations".equals(thePrefKey))
		{
			result = true;  //By default show Annotations for all modlaities.
		}
		else if ("show6000Overlay".equals(thePrefKey))
		{
			// Modality matching is case-sensitive, and a null modality never matches, so both take
			// the else branch. For example, "CT" gives false, while "DX", "ct" and null give true.
			if ("CR".equals(theModality) || "CT".equals(theModality) || "MR".equals(theModality) || "NM".equals(theModality) || "PT".equals(theModality) || "US".equals(theModality) || "MG".equals(theModality))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		//DICOM Overlay is shown by default with all modalities.
		else if ("showDICOMOverlay".equals(thePrefKey))
		{
			result = true;
		}
		else if ("showCrossReferenceLines".equals(thePrefKey))
		{
			// This list and the one for "seriesSyncronization" name the same five modalities. They
			// are kept separately, so changing one leaves the other as it is.
			if ("US".equals(theModality) || "NM".equals(theModality) || "MG".equals(theModality)  || "CR".equals(theModality) || "PT".equals(theModality))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else if ("autoCineMultiframeImage".equals(thePrefKey))
		{
			if ("MG".equals(theModality) || "CR".equals(theModality)  || "CT".equals(theModality) || "MR".equals(theModality))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else if ("seriesSyncronization".equals(thePrefKey))
		{
			if ("US".equals(theModality) || "NM".equals(theModality) || "MG".equals(theModality) || "CR".equals(theModality) || "PT".equals(theModality))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else if ("preserveViewportSettingsAcrossGlobalStack".equals(thePrefKey))
		{
			// Only NM and PT are off here. The same pair is the only one turned on for
			// "useWindowRange".
			if ("NM".equals(theModality) || "PT".equals(theModality))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else if ("studyInvert".equals(thePrefKey))
		{
			// "studyInvert", "scrollMGPriors", "defaultPriorPosition" and "autoSeriesLayout"
			// return false for every modality. Their branches give the same result as an unknown
			// key.
			result = false;
		}
		else if ("globalStackWindow".equals(thePrefKey))
		{
			if ("CR".equals(theModality))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else if ("scrollMGPriors".equals(thePrefKey))
		{
			result = false;
		}
		else if ("defaultPriorPosition".equals(thePrefKey))
		{
			result = false;
		}
		else if ("useWindowRange".equals(thePrefKey))
		{
			if ("NM".equals(theModality) || "PT".equals(theModality))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else if ("imageLevelManipulation".equals(thePrefKey))
		{
			// There is no else branch. Modalities other than CR, MG and DX keep the initial false.
			if ("CR".equals(theModality) || "MG".equals(theModality) || "DX".equals(theModality))
			{
				result = true;
			}
		}
		else if ("autoSeriesLayout".equals(thePrefKey))
		{
			result = false;
		}
		else if ("showSlicePositionIndicator".equals(thePrefKey))
		{
			// Only "MG" returns true here, as it does for "UseMLIndicatorOrientation" and
			// "IHETomoScrolling". Every other modality keeps false.
			if ("MG".equals(theModality))
			{
				result = true;
			}
		}
		else if ("UseMLIndicatorOrientation".equals(thePrefKey))
		{
			if ("MG".equals(theModality))
			{
				result = true;
			}
		}
		else if ("showThumbnailViewerInToggle".equals(thePrefKey))
		{
			// This is the reverse of the MG-only keys: every modality except MG, including null,
			// gives true.
			if ("MG".equals(theModality))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else if ("IHETomoScrolling".equals(thePrefKey))
		{
			if ("MG".equals(theModality))
			{
				result = true;
			}
		}
		else if ("cineLoop".equals(thePrefKey))
		{
			result = true;  //By default show Cine Loop for all modlaities.
		}
		return result;
	}

	/**
	 * Return the default user preference for the specified series layout of specified modality.
	 *
	 * @param theModality the specified modality.
	 * @return the default series layout, 1 x 2 for unknown modalities.
	 */
	public static SeriesLayout getDefaultModalitySeriesLayout(final String theModality)
	{
		// A new SeriesLayout is made on each call, so a caller may change the returned one without
		// affecting later results. Unlisted modalities, null, or a different case such as "mr" get
		// 1, 2.
		SeriesLayout layout = new SeriesLayout(1, 2);
		if ("MR".equals(theModality))
		{
			layout = new SeriesLayout(2, 4);
		}
		else if ("CT".equals(theModality))
		{
			layout = new SeriesLayout(2, 2);
		}
		else if ("CR".equals(theModality))
		{
			// CR, US and NM use the same 1, 2 values as the fallback. Removing these branches
			// would not change their result.
			layout = new SeriesLayout(1, 2);
		}
		else if ("US".equals(theModality))
		{
			layout = new SeriesLayout(1, 2);
		}
		else if ("NM".equals(theModality))
		{
			layout = new SeriesLayout(1, 2);
		}
		else if ("MG".equals(theModality))
		{
			// Example: "MG" gives 1, 4, while "MR" gives 2, 4.
			layout = new SeriesLayout(1, 4);
		}
		return layout;
	}
}
