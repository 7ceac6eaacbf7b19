/*
 * Holds one flat set of public compile-time String constants, each pairing a Java identifier with
 * the literal text that callers receive in its place. The class has no methods, no instance state
 * and no required call order, so any class can read any constant at any time. Because every field
 * is static, final and set from a literal, the Java compiler copies each value into the classes
 * that reference it, so editing a literal here does not reach an already compiled caller until
 * that caller is recompiled too. The literals follow no single spelling rule: most are lower camel
 * case, some begin with a capital letter, two contain dots, and several do not repeat the words of
 * their identifier.
 */
package com.torvodor.preferences;

/**
 * Declared public and non-final with no explicit constructor, so Java supplies a public
 * no-argument constructor; an instance would carry nothing because every member is static, and the
 * constants are read as PreferenceKey.NAME.
 */
public class PreferenceKey {

    /**
     * Identifier and literal match word for word here, but that does not hold throughout:
     * PRINT_PRIORS_REPORT_LIST below yields "printPriorsList", so code matching on text has to use
     * the literal, not a string rebuilt from the identifier.
     */
    public static final String ENABLE_WINDOW_CLAMPING = "enableWindowClamping";
    public static final String VIEWER_DEFAULTS_TO_DISPLAY_FOV = "viewerDefaultsToDisplayFov";
    public static final String ALLOW_ANY_DICOM_TAG_FOR_ABP = "allowAnyDicomTagForAbp";
    public static final String ENABLE_ALT_CAD_MARKER_ASSOCATION = "enableAltCadMarkerAssociation";
    public static final String PRINT_PRIORS_REPORT_LIST = "printPriorsList";
    public static final String PRIOR_STUDIES_SELECTION = "priorStudiesSelection";
    /**
     * The SITE_ prefix of this identifier does not appear in its literal
     * "cdBurnIncludeCADMarkingsSelection", and USER_INCLUDE_CAD_MARKINGS_IN_BURN_CD further down
     * holds "includeCADMarkingsInBurnCD", so String.equals on the two returns false.
     */
    public static final String SITE_INCLUDE_CAD_MARKINGS_IN_CD_BURN = "cdBurnIncludeCADMarkingsSelection";
    public static final String SITE_CUSTOM_SEARCH_PREFERENCES = "customSearchPreferences";
    public static final String SITE_INCLUDE_OTHER_UNVIEWABLE_INSTANCES_IN_CD_BURN = "cdBurnIncludeOtherUnviewableInstancesSelection";
    public static final String VIEWER_IN_CD_BURN = "cdBurnViewer";
    public static final String USE_JPEG_2000_ENCODING_IN_CD_BURN = "cdBurnUseJPEG2000EncodingSelection";
    public static final String INCLUDE_AU_DICOM_IN_CD_BURN = "cdBurnIncludeAUSelection";
    public static final String INCLUDE_PR_SERIES_IN_CD_BURN = "cdBurnIncludePRSelection";
    public static final String INCLUDE_REG_SERIES_IN_CD_BURN = "cdBurnIncludeRegSelection";
    public static final String CHARACTER_SETS_FOR_CD_BURN = "cdBurnCharacterSets";
    public static final String IGNORE_FIRST_NAME = "ignoreFirstName";
    public static final String IGNORE_MIDDLE_NAME_INITIAL = "ignoreMiddleNameInitial";
    public static final String SEX_O_MATCHES_EITHER = "sexOMatchesEither";
    public static final String ALLOW_SPACE_OR_COMMA_AS_SEPARATOR = "allowSpaceOrCommaAsSeparator";
    /**
     * The user and site thresholds differ only in their first word,
     * "userOutOfMemoryWarningThreshold" against "siteOutOfMemoryWarningThreshold", so they are two
     * separate strings that never compare equal.
     */
    public static final String USER_OUT_OF_MEMORY_WARNING_THRESHOLD = "userOutOfMemoryWarningThreshold";
    public static final String SITE_OUT_OF_MEMORY_WARNING_THRESHOLD = "siteOutOfMemoryWarningThreshold";
    /**
     * The three image state colours share the literal prefix "imageStateColor" and differ only in
     * the ending "OnServer", "OnDisk" or "InMemory".
     */
    public static final String IMAGE_STATE_COLOR_ON_SERVER = "imageStateColorOnServer";
    public static final String IMAGE_STATE_COLOR_ON_DISK = "imageStateColorOnDisk";
    public static final String IMAGE_STATE_COLOR_IN_MEMORY = "imageStateColorInMemory";
    public static final String ALLOW_SAVE_OR_DELETE_KEY_IMAGE_WHEN_STUDY_IS_LOCKED = "allowSaveOrDeleteKeyImageWhenStudyIsLocked";
    public static final String SHOW_CUTLINES_OPTION_IN_MENU = "showCutLinesOptionInMenu";
    public static final String IGNORE_PRIVATE_DICOM_TAGS = "ignorePrivateDicomTags";
    public static final String INCLUDE_PRINT_HEADER = "includeHeaderForPrint";
    public static final String MAX_PRIORS_IN_COMPARISON_MENU = "maxPriorsInComparisonMenu";
    public static final String ENABLE_COLUMN_FILTERING = "enableColumnFiltering";
    /**
     * Despite the word PREFIX in the identifier, the value is just the plain text
     * "lossyCompressionPrefix"; nothing in this class joins it to another string.
     */
    public static final String LOSSY_COMPRESSION_PREFIX = "lossyCompressionPrefix";
    public static final String HIDE_STUDY_WINDOW_WHILE_LOADING_STUDY = "hideStudyWindowWhileLoadingStudy";
    /**
     * "statusSelection" is also the ending of PRIOR_SEARCH_DIMENSION_STATUS_SELECTION's
     * "priorSearchDimensionStatusSelection", so an endsWith("statusSelection") test would accept
     * both while equals accepts only this one.
     */
    public static final String SITE_STATUS_SELECTION = "statusSelection";
    /**
     * "dicomOverLay" is a prefix of the next literal "dicomOverLayModalities", so startsWith on
     * the shorter one accepts both. SHOW_DICOM_OVERLAY's "showDICOMOverlay" differs in case, so a
     * case-sensitive contains("dicomOverLay") on it returns false.
     */
    public static final String DICOM_OVERLAY = "dicomOverLay";

    public static final String DICOM_OVERLAY_MODALITIES = "dicomOverLayModalities";

    public static final String IMAGE_ORIENTATION_PRECISION_LIMIT = "imageOrientationPrecisionLimit";

    public static final String ROI_TOOL_MEASUREMENT = "roiToolMeasurement";

    public static final String DEPTH_DISCREPANCY_THRESHOLD = "depthDiscrepancyThreshold";
    public static final String NIPPLE_DISTANCE_THRESHOLD = "nippleDistanceThreshold";
    public static final String PNL_DISTANCE_THRESHOLD = "pnlDistanceThreshold";
    public static final String DEPTH_CATEGORY_THRESHOLD = "depthCategoryThreshold";
    public static final String CENTRAL_ANGLE_THRESHOLD = "centralAngleThreshold";
    public static final String AXILLARY_TAIL_THRESHOLD = "axillaryTailThreshold";

    public static final String DEFAULT_MIP_ORTHOGONAL_ORIENTATION = "defaultMIPOrthogonalOrientation";
    public static final String DEFAULT_VR_RENDERING_ALGORITHM = "defaultVRRenderingAlgorithm";
    public static final String DEFAULT_THIN_SLICE_INTERPOLATION = "defaultThinSliceInterPolation";
    public static final String DEFAULT_THICK_SLICE_INTERPOLATION = "defaultThickSliceInterPolation";
    public static final String DEFAULT_OBLIQUE_ORIENTATION = "defaultObliqueOrientation";
    public static final String DEFAULT_SLAB_THICKNESS = "defaultSlabThickness";

    /**
     * Both pinned-status literals end in "PinnedStatus" and differ only in their first words,
     * "quickFilters" against "savedWorklist".
     */
    public static final String QUICK_FILTERS_PINNED_STATUS = "quickFiltersPinnedStatus";
    public static final String SAVED_WORKLIST_PINNED_STATUS = "savedWorklistPinnedStatus";
    /**
     * Three modality-list literals live in this class, "defaultModalityList",
     * "querySearchDefaultModalityList" and "preferenceModalityList". The first is contained in the
     * second, so contains("defaultModalityList") matches both.
     */
    public static final String DEFAULT_MODALITY_LIST = "defaultModalityList";
    public static final String DEFAULT_SAVED_WORKLIST = "defaultSavedWorklist";
    public static final String QUERY_SEARCH_MODALITY_LIST = "querySearchDefaultModalityList";
    /**
     * "splitterLocation" starts in lower case, while the QC editor splitter literals at the end of
     * the class contain "SplitterLocation" with a capital S, so a case-sensitive contains on this
     * literal finds neither of them.
     */
    public static final String SPLITTER_LOCATION = "splitterLocation";
    public static final String MOUSE_OVER_WINDOW_ACTIVATION = "mouseOverWindowActivation";
    public static final String MOUSE_OVER_XREF_UPDATE = "mouseOverXRefUpdate";
    /**
     * The two presentation-state literals both end in "WhileRestoringPresentationState", while
     * their identifiers spell the last words as the single token PRESENTATIONSTATE.
     */
    public static final String WARNING_WHILE_RESTORING_PRESENTATIONSTATE = "warningWhileRestoringPresentationState";
    public static final String OVERWRITE_ANNOTATION_WHILE_RESTORING_PRESENTATIONSTATE = "overwriteAnnotationWhileRestoringPresentationState";
    public static final String COMPARISON_SPLITTER_SIZE = "comparisonSplitterSize";
    public static final String UNREAD_STUDY_GROUPING = "unreadStudyGrouping";

    /**
     * The literal starts with a capital E, so "editUserInterfaceModalityList" would be a different
     * string under String.equals.
     */
    public static final String EDIT_USER_INTERFACE_MODALITY_LIST = "EditUserInterfaceModalityList";

    public static final String SCREEN_WIDTH_SMALL_THRESHOLD = "ScreenWidthSmallThreshold";
    public static final String SCREEN_WIDTH_LARGE_THRESHOLD = "ScreenWidthLargeThreshold";
    public static final String OVERLAY_FONT_SIZE_SMALL = "OverlayFontSmallSize";
    public static final String OVERLAY_FONT_SIZE_MEDIUM = "OverlayFontMediumSize";
    public static final String OVERLAY_FONT_SIZE_LARGE = "OverlayFontLargeSize";

    public static final String AUTO_REGISTRATION_ENABLED = "autoRegistrationEnabled";

    public static final String ICON_SIZE = "iconSize";
    public static final String DOCUMENT_VIEWER_FONT_SIZE = "documentViewerFontSize";
    public static final String DICOM_ATTRIBUTE_VIEWER_FONT_SIZE = "dicomAttributeFontSize";
    public static final String REPORT_FONT_SIZE = "reportFontSize";
    public static final String REPORT_LINE_SPACING = "reportLineSpacing";
    public static final String ANNOTATION_LINE_THICKNESS = "annotationLineThickness";
    public static final String ANNOTATION_SHOW_CURSOR = "annotationShowCursor";
    public static final String ANNOTATION_ALLOW_SMALL_LINES = "annotationAllowSmallLines";
    /**
     * The magnifier, binocular and hotlight tools each pair a size literal with a custom-size
     * literal that inserts "Custom" before the last word, e.g. "hotlightToolSize" and
     * "hotlightToolCustomSize". The hotlight tool repeats the pattern for intensity.
     */
    public static final String MAGNIFY_GLASS_TOOL_SIZE = "magnifyGlassToolSize";
    public static final String MAGNIFY_GLASS_TOOL_CUSTOM_SIZE = "magnifyGlassToolCustomSize";
    public static final String BINOCULAR_TOOL_SIZE = "binocularToolSize";
    public static final String BINOCULAR_TOOL_CUSTOM_SIZE = "binocularToolCustomSize";
    public static final String BINOCULAR_TOOL_TYPE = "binocularToolType";
    public static final String HOTLIGHT_TOOL_SIZE = "hotlightToolSize";
    public static final String HOTLIGHT_TOOL_CUSTOM_SIZE = "hotlightToolCustomSize";
    public static final String HOTLIGHT_TOOL_INTENSITY = "hotlightToolIntensity";
    public static final String HOTLIGHT_TOOL_CUSTOM_INTENSITY = "hotlightToolCustomIntensity";
    public static final String HOTLIGHT_TOOL_TYPE = "hotlightToolType";
    public static final String MASK_TOOL_TYPE = "maskToolType";
    public static final String CIRCLE_TOOL_TYPE = "circleToolType";
    public static final String REGION_ANALYSIS_TOOL_TYPE = "regionAnalysisToolType";
    public static final String WINDOW_COLOR_THEME = "windowColorTheme";
    public static final String APP_TOOLBAR_COLOR = "appToolbarColor";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String WINDOW_BORDER_COLOR = "windowBorderColor";
    public static final String SECONDARY_VIEWER_COLOR_BORDER = "secondaryViewerColorBorder";
    public static final String SECONDARY_VIEWER_GRAY_BORDER = "secondaryViewerGrayBorder";
    public static final String SECONDARY_VIEWER_BORDER_THICKNESS = "secondaryViewerBorderThickness";
    public static final String FULL_SCREEN_VIEWER_BORDER_THICKNESS = "fullScreenViewerBorderThickness";
    /**
     * "showThumbnails" is a prefix of SHOW_THUMBNAILS_FOR_COMPARISON_STUDIES's
     * "showThumbnailsForComparisonStudies", so startsWith on it accepts both while equals accepts
     * one.
     */
    public static final String SHOW_THUMBNAILS = "showThumbnails";
    public static final String SKIP_UPDATE_STATUS_FOR_CLOSE_VIEWER = "skipUpdateStatusForCloseViewer";
    public static final String UPDATE_STATUS_ON_ICA_LAUNCH = "updateStatusOnIcaLaunch";
    public static final String SHOW_PRIORS_WITHOUT_TIMESTAMP_TO_BOTTOM = "showPriorsWithoutTimestampToBottom";
    public static final String APP_TOOLBAR_VISIBLE = "appToolbarVisible";
    /**
     * The literal adds "OnPR" after the identifier's words, so it reads "showPatientSynopsisOnPR",
     * not "showPatientSynopsis".
     */
    public static final String SHOW_PATIENT_SYNOPSIS = "showPatientSynopsisOnPR";
    public static final String THUMBNAIL_TOOLBAR_VISIBLE = "thumbnailToolbarVisible";
    public static final String MAGNIFYGLASS_TYPE = "magnifyGlassType";
    public static final String DELAYED_RIGHT_CLICK_MENU = "delayedRightClickMenu";
    public static final String IGNORE_HORIZONTAL_MOUSE_MOVEMENT_WHEN_PAGING = "ignoreHorizontalMouseMovementWhenPaging";
    public static final String CYCLE_WHEN_PAGING = "cycleWhenPaging";
    public static final String REUSE_SEPARATE_SERIES_WINDOW = "reuseSeparateSeriesWindow";
    public static final String ONLY_EDIT_IN_ANNOTATION_MODE = "onlyEditInAnnotationMode";
    public static final String USE_ABP_MAP_TO_LOAD_RELEVANT_PRIORS = "useAbpMapToLoadRelevantPriors";
    public static final String AUTO_SPLIT_CR_SERIES = "autoSplitCRSeries";
    public static final String AUTO_SPLIT_CT_SERIES = "autoSplitCTSeries";
    public static final String AUTO_SPLIT_MG_SERIES = "autoSplitMGSeries";
    public static final String AUTO_SPLIT_MR_SERIES = "autoSplitMRSeries";
    public static final String AUTO_SPLIT_DX_SERIES = "autoSplitDXSeries";
    public static final String PRESERVE_WINDOW_LEVEL_WITHIN_VIEWPORT = "preserveWindowLevelWithinViewport";
    public static final String OVERRIDE_HP_DICOM_OVERLAY_SETTING = "overrideHPDicomOverlaySetting";
    public static final String SKIM_ON_MIDDLE_MOUSE_DRAG = "skimOnMiddleMouseDrag";
    public static final String SCROLL_MG_PRIORS = "scrollMGPriors";
    public static final String DEFAULT_PRIOR_POSITION = "defaultPriorPosition";
    public static final String CINE_LOOP = "cineLoop";
    public static final String SHOW_SLICE_POSITION_INDICATOR = "showSlicePositionIndicator";
    public static final String USE_WINDOW_RANGE = "useWindowRange";
    public static final String SHOW_CAD_MARKING = "showCADMarking";
    public static final String SHOW_CAD_SUMMARY = "showCADSummary";

    /**
     * The literal "slicePosIndicatorLocation" does not contain the identifier's letters SPI, so
     * searching the literal text for the identifier finds nothing.
     */
    public static final String SPI_LOCATION = "slicePosIndicatorLocation";
    /**
     * This literal starts with a capital U, and IHE_TOMO_SCROLLING_DIRECTION two lines down holds
     * "IHETomoScrolling" without the word Direction.
     */
    public static final String USE_ML_INDICATOR_ORIENTATION = "UseMLIndicatorOrientation";
    public static final String SHOW_THUMBNAIL_VIEWER_IN_TOGGLE = "showThumbnailViewerInToggle";
    public static final String IHE_TOMO_SCROLLING_DIRECTION = "IHETomoScrolling";
    public static final String PREFERENCE_MODALITY_LIST = "preferenceModalityList";
    public static final String AUTO_CINE_MULTIFRAME_IMAGE = "autoCineMultiframeImage";
    public static final String SHOW_ANNOTATIONS = "showAnnotations";
    public static final String SHOW_DICOM_OVERLAY = "showDICOMOverlay";
    public static final String SHOW_6000_OVERLAY = "show6000Overlay";

    public static final String SHOW_CROSS_REFERENCE_LINES = "showCrossReferenceLines";
    /**
     * The literal is matched exactly as written here, "seriesSyncronization", since String.equals
     * compares every character.
     */
    public static final String SERIES_SYNCHRONIZATION = "seriesSyncronization";
    public static final String GLOBAL_STACK_WINDOW = "globalStackWindow";
    public static final String STUDY_INVERT = "studyInvert";
    public static final String AUTO_SERIES_LAYOUT = "autoSeriesLayout";

    public static final String LOAD_FOR_PROCESSING_IMAGES = "loadForProcessingImages";
    public static final String PRESERVE_VIEWPORT_SETTINGS_ACROSS_GLOBAL_STACK = "preserveViewportSettingsAcrossGlobalStack";
    public static final String AUTOMATICALLY_SAVE_ANNOTATIONS_ON_EXIT = "automaticallySaveAnnotationsOnExit";
    public static final String WARN_ANNOTATIONS_CANNOT_BE_SAVE = "warnAnnotationsCannotBeSaved";
    public static final String AUTOMATICALLY_SAVE_VOICE_CLIP_ON_EXIT = "automaticallySaveVoiceClipOnExit";
    public static final String AUTOMATICALLY_PLAY_VOICE_CLIP_ON_LOAD = "automaticallyPlayVoiceClipOnLoad";

    /**
     * Three worklist literals share the ending "Worklist": "defaultWorklist" here,
     * "defaultTeachingWorklist" for TW_DEFAULT and "rtslDefaultWorklist" for
     * RTSL_DEFAULT_WORKLIST. Only the first two start with "default".
     */
    public static final String RTWL_DEFAULT_LIST = "defaultWorklist";

    public static final String TW_DEFAULT = "defaultTeachingWorklist";
    /**
     * The identifier's words do not appear in its literal "showWorklistOnStartup", so the constant
     * cannot be found by searching the literals for them.
     */
    public static final String TORVODOR_BROWSER_INIT_SHOW_RTWL = "showWorklistOnStartup";
    public static final String SHOW_AVAILABILITY_DIALOG_ON_STARTUP = "showAvailabilityDialogOnStartup";
    public static final String RTSL_ENABLED = "rtslEnabled";
    public static final String RTSL_SEARCH_CRITERIA_VISIBILITY_LIST = "rtslSearchCriteriaVisibilityList";
    public static final String RTSL_DEFAULT_WORKLIST = "rtslDefaultWorklist";
    public static final String SHOW_VIEWED_IMAGES_INDICATOR = "showViewedImagesIndicator";
    public static final String FULL_SCREEN_MODE = "fullScreenMode";
    public static final String SHOW_RECENT_STUDIES_DIALOG = "showRecentStudiesDialog";
    /**
     * The literal starts with a capital R and reads "RecentRouteDestinations", dropping the word
     * Used.
     */
    public static final String RECENTLY_USED_ROUTE_DESTINATIONS = "RecentRouteDestinations";
    public static final String SHOW_ORDER_VIEWER = "showOrderViewer";
    public static final String SHOW_REPORT_VIEWER = "showReportViewer";
    public static final String SHOW_MINI_DASHBOARD = "showMiniDashboard";
    public static final String ER_AUTO_LAUNCH = "erAutoLaunch";
    public static final String ER_AUTO_LAUNCH_STATUSES = "erAutoLaunchStatuses";
    public static final String ER_AUTO_LAUNCH_RULE = "erAutoLaunchRule";
    public static final String SHOW_KEY_IMAGE_MONTAGE = "showKeyImageMontage";
    public static final String SHOW_COMPARISON_KEY_IMAGE_MONTAGE = "showComparisonKeyImageMontage";
    public static final String SHOW_COMPARISON_KEY_IMAGE_MONTAGE_AS_SERIES = "showComparisonKeyImageMontageAsSeries";
    public static final String SHOW_KEY_IMAGE_MONTAGE_WHEN_IMAGE_ADDED = "showKeyImageMontageWhenImageAdded";
    public static final String LOCK_AND_UPDATE_STUDY_STATUS_IN_SECONDARY_VIEWER = "lockAndUpdateStudyStatusInSecondaryViewer";
    /**
     * The literal is shorter than the identifier and ends in "ThirdPatyApp", so matching text must
     * use that exact spelling.
     */
    public static final String ASSOCIATE_ACCESSIONS_WITH_PRIMARY_STUDY_TO_THIRD_PARTY_APPLICATION = "associateAccessionsWithPrimaryStudyToThirdPatyApp";
    public static final String DISPLAY_WARNING_ON_ALL_PRIORS = "displayWarningOnAllPriors";

    public static final String INCLUDE_UNREAD_AS_COMPARISON = "includeUnreadAsComparison";
    public static final String INCLUDE_NEWER_THEN_PRIMARY_AS_COMPARISON = "includeNewerThenPrimaryAsComparison";
    public static final String SHOW_UNVIEWED_IMAGES_AFTER_LAST_HP_STEP_MG_ONLY = "showUnviewedImagesAfterLastHpStepMgOnly";
    public static final String AUTOMATICALLY_APPLY_FOREIGN_PRESENTATION = "automaticallyApplyForeignPresentation";
    public static final String ALLOW_UNREAD_RAPID_REVIEW = "allowUnreadInRapidReview";
    public static final String CONSIDER_ALL_UNVERIFIED_AS_UNREAD = "considerAllUnverifiedAsUnread";
    public static final String PRECACHE_RELEVANT_PRIORS = "precacheRelevantPriors";
    public static final String PRECACHE_UNREAD = "precacheUnread";

    public static final String ADD_ANNOTATED_IMAGES_AS_KEY_IMAGES = "addAnnotatedImagesAsKeyImages";
    public static final String ALLOW_PRIORS_AS_KEY_IMAGES = "allowPriorsAsKeyImages";
    public static final String AUTO_LAYOUT_KEY_IMAGE_WINDOW = "autoLayoutKeyImageWindow";
    public static final String SWAP_KEY_IMAGE_VIEWPORTS_FOR_D_N_D = "swapKeyImageViewportsForDND";
    /**
     * The identifier's words differ from its literal, which shares the prefix "nextStudyBy" with
     * NEXT_STUDY_BY_PRECEDENCE on the next line, so startsWith("nextStudyBy") matches both.
     */
    public static final String RTWL_GET_NEXT_BY_ACUITY = "nextStudyByAcuity";
    public static final String NEXT_STUDY_BY_PRECEDENCE = "nextStudyByPrecedence";

    public static final String RENDER_LATERALITY_VIEWCODE_ON_THUMBNAIL_VIEWER = "renderLateralityViewcodeOnThumbnailViewer";
    public static final String RENDER_LATERALITY_VIEWCODE_ON_MAIN_VIEWER_THUMBNAIL = "renderLateralityViewcodeOnMainViewerThumbnail";
    public static final String RENDER_LATERALITY_VIEWCODE_ON_PATIENT_PRIOR_VIEW_THUMBNAIL = "renderLateralityViewcodeOnPatientPriorViewThumbnail";
    public static final String RENDER_IMAGE_COUNT_ON_THUMBNAIL_VIEWER = "renderImageCountOnThumbnailViewer";
    public static final String RENDER_IMAGE_COUNT_ON_MAIN_VIEWER_THUMBNAIL = "renderImageCountOnMainViewerThumbnail";
    public static final String RENDER_IMAGE_COUNT_ON_PATIENT_PRIOR_VIEW_THUMBNAIL = "renderImageCountOnPatientPriorViewThumbnail";
    public static final String SHOW_PRECACHE_INDICATOR_ON_THUMBNAIL_VIEWER = "showPrecacheIndicatorOnThumbnailViewer";
    public static final String SHOW_PRECACHE_INDICATOR_ON_MAIN_VIEWER_THUMBNAIL = "showPrecacheIndicatorOnMainViewerThumbnail";
    public static final String SHOW_PRECACHE_INDICATOR_ON_PATIENT_PRIOR_VIEW_THUMBNAIL = "showPrecacheIndicatorOnPatientPriorViewThumbnail";
    public static final String MAIN_VIEWER_THUMBNAIL_SIZE = "mainViewerThumbnailSize";
    public static final String THUMBNAIL_VIEWER_THUMBNAIL_SIZE = "thumbnailViewerThumbnailSize";
    public static final String PATIENT_PRIOR_VIEW_THUMBNAIL_SIZE = "patientPriorViewThumbnailSize";
    /**
     * All three exit literals end in "OnExit", as do the two automatic save literals above.
     */
    public static final String DELETE_VIEWER_IMAGE_CACHE_ON_EXIT = "deleteViewerImageCacheOnExit";
    public static final String LOG_OFF_WINDOWS_ON_EXIT = "logOffWindowsOnExit";
    public static final String KEEP_VIEWER_RUNNING_ON_EXIT = "keepViewerRunningOnExit";
    public static final String SHOW_PIXEL_COORDINATES_WITH_PROB_ANNOTATION = "showPixelCoordinatesWithProbAnnotation";

    /**
     * Image window text and spine labels each have a name, style and size literal. Annotation text
     * has one name, one style and three sizes whose literals drop the identifier's word LABEL.
     */
    public static final String IMAGE_WINDOW_TEXT_FONT_NAME = "imageWindowTextFontName";
    public static final String IMAGE_WINDOW_TEXT_FONT_STYLE = "imageWindowTextFontStyle";
    public static final String IMAGE_WINDOW_TEXT_FONT_SIZE = "imageWindowTextFontSize";
    public static final String SPINE_LABEL_FONT_NAME = "spineLabelFontName";
    public static final String SPINE_LABEL_FONT_STYLE = "spineLabelFontStyle";
    public static final String SPINE_LABEL_FONT_SIZE = "spineLabelFontSize";
    public static final String ANNOTATION_FONT_NAME = "annotationFontName";
    public static final String ANNOTATION_LABEL_FONT_SIZE_DICOM_PRINT = "annotationFontSizeDicomPrint";
    public static final String ANNOTATION_FONT_STYLE = "annotationFontStyle";
    /**
     * "annotationFontSize" is a prefix of both "annotationFontSizeViewport" and
     * "annotationFontSizeDicomPrint", so only equals, not startsWith, tells the three apart.
     */
    public static final String ANNOTATION_LABEL_FONT_SIZE = "annotationFontSize";
    public static final String ANNOTATION_LABEL_FONT_SIZE_VIEWPORT = "annotationFontSizeViewport";
    public static final String ENABLE_SKIMMING_FOR_VOLUME_NAVIGATION = "enableSkimmingForVolumeNavigation";
    public static final String ENABLE_3D_BCK_LOADING_TOMO = "enable3DBackgroundLoading";
    public static final String IMAGE_LEVEL_MANIPULATION = "imageLevelManipulation";
    public static final String PRECACHING_PRIORITY = "precachingPriority";
    public static final String NORMALIZE_STUDY_DATA = "normalizeStudyData";
    public static final String VOICE_LINK_AUTOMATICALLY_ADD_ADDENDUM = "automaticallyAddAddendumInVoiceLink";
    public static final String VOICE_LINK_AUTOMATICALLY_UPDATE_NON_FINAL_REPORT = "automaticallyUpdateNonFinalReportInVoiceLink";
    public static final String VOICE_LINK_AUTOMATICALLY_HIDE = "voiceLinkAutoHide";
    public static final String VOICE_LINK_AUTOMATICALLY_LAUNCH = "voiceLinkAutoLaunch";
    public static final String VOICE_LINK_CLOSE_ON_SAVE = "voiceLinkCloseOnSave";
    public static final String VOICE_LINK_OPEN_NEXT_STUDY_ON_SAVE = "voiceLinkOpenNextStudyOnSave";
    public static final String VOICE_LINK_CLOSE_ON_APPROVE = "voiceLinkCloseOnApprove";
    public static final String VOICE_LINK_OPEN_NEXT_STUDY_ON_APPROVE = "voiceLinkOpenNextStudyOnApprove";
    public static final String VOICE_LINK_CLOSE_ON_SIGN = "voiceLinkCloseOnSign";
    public static final String VOICE_LINK_OPEN_NEXT_STUDY_ON_SIGN = "voiceLinkOpenNextStudyOnSign";
    public static final String VOICE_LINK_CLOSE_ON_SEND_TO_EDITOR = "voiceLinkCloseOnSendToEditor";
    public static final String VOICE_LINK_OPEN_NEXT_STUDY_ON_SEND_TO_EDITOR = "voiceLinkOpenNextStudyOnSendToEditor";
    /**
     * The four linking literals share the prefix "linking"; the first holds a tolerance and the
     * other three start with "linkingUse".
     */
    public static final String LINKING_ANGULAR_TOLERANCE = "linkingAngularTolerance";
    public static final String LINKING_USE_VIEW_MODIFIER_CODE = "linkingUseViewModifierCode";
    public static final String LINKING_USE_PRESENTATION_INTENT_TYPE = "linkingUsePresentationIntentType";
    public static final String LINKING_USE_BODY_PART_EXAMINED = "linkingUseBodyPartExamined";
    /**
     * The first two local study literals share "localStudy" and end in "DefaultDirectory" or
     * "SavedDirectory", while the third starts with "localOpen" instead.
     */
    public static final String LOCAL_STUDY_DEFAULT_DIRECTORY = "localStudyDefaultDirectory";
    public static final String LOCAL_STUDY_SAVED_DIRECTORY = "localStudySavedDirectory";
    public static final String LOCAL_OPEN_DICOMDIR_DIRECTORY = "localOpenDicomDirectory";
    public static final String OSC_QUERY_PAGE_SIZE = "oscQueryPageSize";
    public static final String OSC_QUERY_PAGE_STUDYSEARCHCRITERIAVISIBILITYLIST = "queryPageStudyCriteriaVisibilityList";
    public static final String OSC_QUERY_PAGE_COLUMN_ORDER_AND_VISIBILITY_LIST = "queryPageColumnOrderAndVisibilityList";
    public static final String USER_INCLUDE_CAD_MARKINGS_IN_BURN_CD = "includeCADMarkingsInBurnCD";
    public static final String INCLUDE_OTHER_UNVIEWABLE_INSTANCES_IN_BURN_CD = "includeOtherUnviewableInstancesInBurnCD";
    /**
     * Both study export literals start with a capital S, unlike most literals in this class.
     */
    public static final String STUDY_EXPORT_USE_JPEG_2000_ENCODING = "StudyExportUseJPEG2000Encoding";
    public static final String STUDY_EXPORT_SELECT_PRIORS = "StudyExportSelectPriors";
    /**
     * The instant-message literals start with a lower-case i and a capital M, "iM".
     * IM_CLIENT_CHAT_WINDOW_ON_TOP drops "Client" from its literal, and
     * IM_CLIENT_SHOW_PREFERENCE_IN_TRAY holds only "iMMessagesInTray".
     */
    public static final String IM_CLIENT_ALWAYS_ON_TOP = "iMClientAlwaysOnTop";
    public static final String IM_IDLE_TIMEOUT = "iMIdleTimeOut";
    public static final String IM_CLIENT_CHAT_WINDOW_ON_TOP = "iMChatWindowAlwaysOnTop";
    public static final String IM_CLIENT_AUTOMATICALLY_LAUNCH = "iMClientAutomaticallyLaunch";
    public static final String IM_CLIENT_SHOW_PREFERENCE_IN_TRAY = "iMMessagesInTray";
    public static final String OSC_QUERY_PAGE_COLUMN_WIDTH_PREFERENCE = "queryPageColumnWidthPreference";
    public static final String RECENT_STUDIES_PAGE_SIZE = "recentStudiesPageSize";
    public static final String RECENTLY_VIEWED_PAGE_COMMANDENABLELIST = "recentStudiesPageCommandEnableList";
    public static final String RECENTLY_VIEWED_PAGE_COMMANDVISIBILITYLIST = "recentStudiesPageCommandVisibilityList";

    public static final String RECENTLY_VIEWED_PAGE_COMMANDLIST = "recentStudiesPageCommandList";
    public static final String TOOLTIP_DISMISS_DELAY = "tooltipDismissDelay";
    /**
     * Six of these seven literals end in "ForDICOMDir". This one is "includeAUDICOMDir", without
     * "For", so an endsWith("ForDICOMDir") test skips it.
     */
    public static final String DICOM_DIR_INCLUDE_AU = "includeAUDICOMDir";
    public static final String DICOM_DIR_INCLUDE_REPORTS = "includeReportsForDICOMDir";
    public static final String DICOM_DIR_INCLUDE_KEY_IMAGES = "includeKeyImagesForDICOMDir";
    public static final String DICOM_DIR_INCLUDE_ANNOTATIONS = "includeAnnotationsForDICOMDir";
    public static final String DICOM_DIR_INCLUDE_REG_OBJECTS = "includeRegObjectsForDICOMDir";
    public static final String DICOM_DIR_INCLUDE_VIEWER_ON_DISC = "includeViewerOnDiscForDICOMDir";
    public static final String DICOM_DIR_INCLUDE_AUTO_LAUNCH = "includeAutoLaunchForDICOMDir";
    /**
     * The literal keeps only the last words of its identifier, "wallToWallAlignment".
     */
    public static final String LOAD_MG_WITH_WALL_TO_WALL_ALIGNMENT = "wallToWallAlignment";
    public static final String SHOW_STATUS_AS_CHECK_BOX = "showStatusAsCheckBox";
    public static final String SHOW_BASIC_RIGHT_CLICK_MENU = "showBasicRightClickMenu";
    public static final String SHOW_ONLY_LATEST_REPORT_FOR_STUDY = "showOnlyLatestReportForStudy";
    public static final String RENDER_ANNOTATIONS_IN_GRAYSCALE_MODE = "renderAnnotationsInGrayscaleMode";

    /**
     * The three CD viewer literals start with "its" and differ only in "CommandList",
     * "CommandVisibilityList" and "CommandEnableList". The same three endings appear on the recent
     * studies literals above.
     */
    public static final String CD_VIEWER_QUERY_PAGE_COMMAND_LIST = "itsCDViewerQueryPageCommandList";
    public static final String CD_VIEWER_QUERY_PAGE_COMMAND_VISIBILITY_LIST = "itsCDViewerQueryPageCommandVisibilityList";
    public static final String CD_VIEWER_QUERY_PAGE_COMMAND_ENABLE_LIST = "itsCDViewerQueryPageCommandEnableList";

    /**
     * The MF and non-MF frame rate literals end in "ForMF" or "ForNonMF". The last five characters
     * of "…ForNonMF" are "NonMF", so endsWith("ForMF") matches only the MF ones.
     */
    public static final String CINE_MAXIMUM_FRAME_RATE = "cineMaximumFrameRate";
    public static final String CINE_INITIAL_FRAME_RATE = "cineInitialFrameRate";
    public static final String DEFAULT_CINE_FRAME_RATE_FOR_MF = "defaultCineFrameRateForMF";
    public static final String DEFAULT_CINE_FRAME_RATE_FOR_NON_MF = "defaultCineFrameRateForNonMF";
    public static final String DEFAULT_CINE_UPPER_FRAME_RATE_FOR_MF = "defaultCineUpperFrameRateForMF";
    public static final String DEFAULT_CINE_UPPER_FRAME_RATE_FOR_NON_MF = "defaultCineUpperFrameRateForNonMF";
    public static final String CINE_RABBIT_MODE = "cineRabbitMode";
    public static final String SERIES_LAYOUT_COLUMNS = "seriesLayoutColumns";
    public static final String SERIES_LAYOUT_ROWS = "seriesLayoutRows";
    public static final String DEFAULT_SLICE_THICKNESS_BOUNDARY = "defaultSliceThicknessBoundary";
    /**
     * The literal "assignMouseButtonActions" shares none of the identifier's leading words, and
     * MOUSE_KEY_ACTIONS_PREFERENCE further down holds the separate string "mouseAction".
     */
    public static final String USE_ADVANCED_MOUSE_KEY_ACTIONS = "assignMouseButtonActions";
    /**
     * These two identifiers have no underscores, but their literals are ordinary lower camel case
     * starting with "thirdPartyApps".
     */
    public static final String THIRDPARTYAPPSDISABLED = "thirdPartyAppsDisabled";
    public static final String THIRDPARTYAPPSINNONAUTOSYNC = "thirdPartyAppsInNonAutoSync";
    /**
     * The three patient record literals share the prefix "patientRecord", and the two prior-order
     * literals after them share "orderPriors".
     */
    public static final String PATIENT_RECORD_VIEW_TYPE = "patientRecordViewType";
    public static final String PATIENT_RECORD_SORT_COLUMN = "patientRecordSortColumn";
    public static final String PATIENT_RECORD_SORT_ORDER = "patientRecordSortOrder";
    public static final String ORDER_PRIORS_CHRONOLOGICALLY = "orderPriorsChronologically";
    public static final String ORDER_PRIORS_BY_RELEVANCE = "orderPriorsByRelevance";

    /**
     * The open-next literal of this close/open pair starts with a capital O while its close
     * partner starts in lower case; the next two literals use lower case for both.
     */
    public static final String CLOSE_STUDY_ON_EPIC_STUDY_CLOSE_EVENT = "closeStudyOnEpicStudyCloseEvent";
    public static final String OPEN_NEXT_STUDY_ON_EPIC_STUDY_CLOSE_EVENT = "OpenNextStudyOnEpicStudyCloseEvent";
    public static final String CLOSE_STUDY_WHEN_DICTATED_FROM_PS360 = "closeStudyWhenDictatedFromPS360";
    public static final String OPEN_NEXT_STUDY_WHEN_DICTATED_FROM_PS360 = "openNextStudyWhenDictatedFromPS360";
    /**
     * "mouseInteractionOperateOnClick" is a prefix of "mouseInteractionOperateOnClickDrag", so
     * only equals tells these two apart.
     */
    public static final String MOUSE_INTERACTION_OPERATE_ON_CLICK = "mouseInteractionOperateOnClick";
    public static final String MOUSE_INTERACTION_OPERATE_ON_CLICK_DRAG = "mouseInteractionOperateOnClickDrag";

    public static final String PET_SUV_MEAS = "petSUVMeasurements";
    public static final String DICTATION_RESPONSE_EVENT = "dictationResponseEventList";
    public static final String OSC_IMPORT_LOCAL_STUDY_WIZARD = "importLocalStudyWizard";
    public static final String AUTO_TRACK_ACTIVE_STUDY = "autoTrackActiveStudy";

    public static final String STUDY_SWITCH_EVENT_DURING_STUDY_OPEN = "studySwitchEventDuringStudyOpen";
    public static final String UPDATE_ORDER_AND_REPORT = "updateOrderReport";
    public static final String SAVE_ORDER_PANEL_STATUS = "OrderPanelStatus";

    public static final String ORDER_PANEL_SCROLLABLE_SELECTION = "orderPanelItemsScrollableSelection";
    public static final String SAVE_ALLERGY_PANEL_STATUS = "AllergyPanelStatus";
    public static final String SAVE_COMMENT_PANEL_STATUS = "CommentPanelStatus";
    public static final String SAVE_QUESTIONAIRE_PANEL_STATUS = "QuestionairePanelStatus";
    public static final String SAVE_DIAGNOSTIC_PANEL_STATUS = "DiagnosticPanelStatus";
    /**
     * The four comment-area literals use the plural "Comments", while SAVE_COMMENT_PANEL_STATUS
     * holds the singular "CommentPanelStatus".
     */
    public static final String SAVE_COMMENTS_FLAG_AREA = "CommentsFlagArea";
    public static final String SAVE_COMMENT_TIME_AREA = "CommentsTimeArea";
    public static final String SAVE_COMMENT_AUTHOR_AREA = "CommentsAuthorArea";
    public static final String SAVE_COMMENT_TEXT_AREA = "CommentsTextArea";
    /**
     * The three import wizard literals start with "importWizard"; the last one ends in
     * "CheckboxChecked" although its identifier ends only in CHECKED.
     */
    public static final String IMPORT_WIZARD_MRN_PREFIX_CHECKBOX_CHECKED = "importWizardMRNPrefixCheckboxChecked";
    public static final String IMPORT_WIZARD_ACCESSION_PREFIX_CHECKBOX_CHECKED = "importWizardAccessionPrefixCheckboxChecked";
    public static final String IMPORT_WIZARD_ENSURE_UNIQUE_ACCESSION_CHECKED = "importWizardEnsureUniqueAccessionCheckboxChecked";

    /**
     * The identifier says PREFERENCES but the literal is "mouseMode", and the next literal is
     * "mouseAction", not a form of MOUSE_KEY_ACTIONS_PREFERENCE.
     */
    public static final String MOUSE_PREFERENCES = "mouseMode";
    public static final String MOUSE_KEY_ACTIONS_PREFERENCE = "mouseAction";

    public static final String WORKLIST_PREFERENCES = "worklistPreferences";
    public static final String USER_KEYBOARD_SHORTCUTS = "userKeyboardShortCuts";

    public static final String SERIES_LAYOUT_PREFERENCES = "seriesLayoutPreferences";
    public static final String WINDOW_LEVEL_PREFERENCES = "windowLevelPreferences";
    public static final String SPINE_LABEL_PREFERENCES = "spineLabelPreferences";

    public static final String LAUNCH_VITREA = "launchVitrea";

    /**
     * These literals use "ToolBar" with a capital B, while APP_TOOLBAR_VISIBLE and
     * APP_TOOLBAR_COLOR hold "appToolbarVisible" and "appToolbarColor" with a lower-case b, so
     * "appToolBarItems" and "appToolbarColor" share no common "appToolBar" prefix.
     */
    public static final String GENERAL_TOOLBAR = "generalToolBarItems";
    public static final String APP_TOOLBAR = "appToolBarItems";
    public static final String APP_MOUSE_MODE_TOOLBAR = "appMouseModeToolBarItems";
    public static final String APP_TITLE_TOOLBAR = "appTitleToolBarItems";
    public static final String STUDY_TOOLBAR = "studyToolBarItems";
    public static final String SERIES_TOOLBAR = "seriesToolBarItems";

    public static final String THUMBNAILVIEWER_SERIES_LAYOUT_TOOLBAR = "thumbnailViewerSeriesLayoutToolBarItems";

    public static final String THREED_TOOLBAR = "threedToolBarItems";

    public static final String APP_TOOLBAR_2D_WINDOW = "appToolBar2DWindow";
    public static final String APP_TOOLBAR_3D_WINDOW = "appToolBar3DWindow";
    public static final String APP_TOOLBAR_THUMBNAIL_WINDOW = "appToolBarThumbnailWindow";
    public static final String APP_TOOLBAR_QC_WINDOW = "appToolBarQCWindow";
    public static final String STUDY_TOOLBAR_2D_WINDOW = "studyToolBar2DWindow";
    public static final String SERIES_TOOLBAR_2D_WINDOW = "seriesToolBar2DWindow";
    public static final String SERIES_TOOLBAR_3D_SINGLE_MPR_WINDOW = "seriesToolBar3DSingleMPRWindow";
    public static final String SERIES_TOOLBAR_3D_GROUPED_MPR_WINDOW = "seriesToolBar3DGroupedMPRWindow";
    public static final String SERIES_TOOLBAR_3D_SINGLE_MIP_WINDOW = "seriesToolBar3DSingleMIPWindow";
    public static final String SERIES_TOOLBAR_3D_GROUPED_MIP_WINDOW = "seriesToolBar3DGroupedMIPWindow";
    public static final String SERIES_TOOLBAR_3D_FLOATABLE_WINDOW = "seriesToolBar3DFloatableWindow";
    public static final String SERIES_TOOLBAR_3D_FUSION_WINDOW = "seriesToolBar3DFusionWindow";
    public static final String SERIES_TOOLBAR_KEYIMAGE_WINDOW = "seriesToolBarKeyImageWindow";
    public static final String IMAGE_TOOLBAR_BREAST_LANDMARK_WINDOW = "imageToolBarBreastLandMarkWindow";

    /**
     * These are the only literals in the class with dots, and both start with "vs.appearance.".
     */
    public static final String VS_APPEARANCE_SCHEME = "vs.appearance.scheme";

    public static final String VS_APPEARANCE_SIZE = "vs.appearance.size";

    /**
     * The two worklist colour literals share the prefix "worklist" and end in "BaseColor" or
     * "OwnColor".
     */
    public static final String WORKLIST_BASE_COLOR = "worklistBaseColor";
    public static final String WORKLIST_OWN_COLOR = "worklistOwnColor";

    /**
     * Unlike the rest, these literals do not spell out their identifiers: four share the prefix
     * "qc" followed by two capitals, and the fifth is the all-capital "DEFAULT". The modifier
     * order "final static" means the same as "static final".
     */
    public final static String TYPE_QC_STUDYTABLE = "qcST";
    public final static String TYPE_QC_SERIESTABLE = "qcSE";
    public final static String TYPE_QC_IMAGETABLE = "qcIM";
    public final static String TYPE_QC_PATIENTTABLE = "qcPA";
    public final static String TYPE_QC_DEFAULT_MODALITY = "DEFAULT";

    /**
     * The three node-expanded literals start with "rtsl" and end in "NodeExpanded", sharing that
     * prefix with RTSL_ENABLED and the other rtsl literals above.
     */
    public final static String RTSL_WORKLIST_NODE_EXPANDED = "rtslWorklistNodeExpanded";
    public final static String RTSL_SAVED_SEARCH_NODE_EXPANDED = "rtslSavedSearchNodeExpanded";
    public final static String RTSL_BRIEFCASE_NODE_EXPANDED = "rtslBriefcaseNodeExpanded";
    public static final String SHOW_THUMBNAILS_FOR_COMPARISON_STUDIES = "showThumbnailsForComparisonStudies";
    public static final String MAXIMUM_NUMBER_OF_COMPARISON_STUDY_THUMBNAILS_TO_DISPLAY = "maximumNumberofComparisonStudyThumbnailsToDisplay";
    public static final String APP_TOOLBAR_LOCATION = "appToolbarLocation";
    public static final String VIEWER_THUMBNAIL_LOCATION = "viewerThumbnailLocation";
    /**
     * The literal starts with a capital D, unlike the lower camel case literals around it.
     */
    public static final String DICOM_DIR_COLLAPSABLE_PANEL = "DicomDirCollapsablePanel";
    public static final String DO_NOT_SHOW_KEYIMAGE_DESCRIP_DIALOG_ALWAYS = "doNotShowKeyImageDescriptionDialogAlways";
    public static final String PRIOR_SEARCH_DIMENSION_STATUS_SELECTION = "priorSearchDimensionStatusSelection";

    /**
     * The literal is all lower case, "primaryexamlaunch", so a camel-case spelling of the same
     * words would not be equal under String.equals.
     */
    public static final String PRIMARY_EXAM_LAUNCH = "primaryexamlaunch";
    public static final String ENABLE_MARKTATION_TOOL = "enableMarktationTool";
    public static final String PRECACHED_RELEVANT_PRIORS_LIMIT = "precachedRelevantPriorsLimit";
    public static final String CONSIDER_FOR_AUTO_ASSIGNMENT = "considerForAutoAssignment";
    public static final String SHOW_UNREAD_THUMBNAILS_FIRST = "showUnreadThumbnailsFirst";
    /**
     * The two QC editor splitter literals differ only in "Horizontal" against "Vertical", and both
     * end in the same "SplitterLocation" that SPLITTER_LOCATION's "splitterLocation" holds in
     * lower case.
     */
    public static final String QCEDITOR_HORIZONTAL_SPLITTER_LOCATION = "qcEditorHorizontalSplitterLocation";
    public static final String QCEDITOR_VERTICAL_SPLITTER_LOCATION = "qcEditorVerticalSplitterLocation";
}
