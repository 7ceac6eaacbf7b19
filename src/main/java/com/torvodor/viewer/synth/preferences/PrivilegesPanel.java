/*
 * Shows and edits which privileges a template grants, as one checkbox panel per privilege
 * subcategory, and sends the checked set through the inherited service client. The constructor
 * indexes the template's current privileges by id, then builds one inner PrivilegeSettingsPanel
 * per subcategory, and each of those panels starts its boxes checked when their id is in that
 * index. Several ids appear on two or three panels, and action listeners copy a click onto the
 * twin boxes so they stay equal. savePreferences clears the shared modified list, has each panel
 * append a DTO for every checked box in subcategory order, and passes that list with the numeric
 * template id to the service. The template index, the modified list and the panel map are state
 * shared by the outer class and every inner panel.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.pacs.services.PrivilegeDto;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Privilege settings of a template, grouped by subcategory.
 */
public class PrivilegesPanel extends GeneralPrefsPanel
{
	/**
	 * A fixed serialVersionUID stops Java serialization from deriving one from the class shape, so
	 * compatible edits to this class do not by themselves change the serialized version.
	 */
	private static final long serialVersionUID = -8662045125104513642L;

	/**
	 * Each name serves three roles: an entry of PRIVILEGE_SUBCATEGORIES, the key of its panel in
	 * mPreferencesList, and part of several checkbox labels. Because the listeners and
	 * savePreferences look panels up through these constants, renaming one keeps the three roles
	 * consistent. A literal copy of the text elsewhere would not follow the rename.
	 */
	private final static String PRIVILEGE = "Privilege";
	/**
	 * Index 1 in PRIVILEGE_SUBCATEGORIES, so its panel is the first one built and its id is the
	 * first that savePreferences can add to the list.
	 */
	private final static String HOME = "Home";
	private final static String MONITORS = "Monitors";
	/**
	 * Embedded in the labels of the Queues access boxes but not in the modify-box labels, which
	 * spell out each queue name as literal text.
	 */
	private final static String QUEUES = "Queues";
	private final static String LOGS = "Logs";
	/**
	 * Embedded in most Tools labels; the archive-testing, jailed-image and validation boxes spell
	 * out their own text and do not include it.
	 */
	private final static String TOOLS = "Tools";
	/**
	 * Contains spaces. As a map key and a list entry it is compared with equals, so the spaces are
	 * part of every match.
	 */
	private final static String ENTERPRISE_CD_WRITER = "Enterprise CD Writer";
	/**
	 * No label on its panel embeds this value; it serves only as a list entry, a map key and a
	 * branch test in the constructor and in savePrefs.
	 */
	private final static String USERS_AND_GROUPS = "Users and Groups";
	/**
	 * Embedded in the single Services label and matched by both the constructor branch and the
	 * savePrefs branch.
	 */
	private final static String SERVICES = "Services";
	/**
	 * The Config labels spell out "Configuration" in full and do not embed this shorter value.
	 */
	private final static String CONFIG = "Config";
	/**
	 * Also returned by getManageAccess, and looked up in mPreferencesList by the Safety and
	 * Patient Record View listeners to reach the preliminary-report and grant-access twins.
	 */
	private final static String MANAGE_ACCESS = "Manage Access";
	/**
	 * Looked up by listeners on the Manage Access, Patient Record View and Image Viewer panels, so
	 * those clicks need a Safety panel under this key.
	 */
	private final static String SAFETY = "Safety";
	/**
	 * The most linked key: listeners on Manage Access, Safety, Exam Status Access, Worklists and
	 * Management all look up the Patient Record View panel through it.
	 */
	private final static String PATIENT_RECORD_VIEW = "Patient Record View";
	/**
	 * Key looked up by the workflow-status listener on Patient Record View.
	 */
	private final static String EXAM_STATUS_ACCESS = "Exam Status Access";
	/**
	 * Key looked up by the worklist-access listener on Patient Record View.
	 */
	private final static String WORKLISTS = "Worklists";
	/**
	 * Key looked up by the four after-read and after-final listeners on the Safety panel.
	 */
	private final static String IMAGE_VIEWER = "Image Viewer";
	/**
	 * The slash is ordinary text here; as a key the whole string is compared, so nothing splits on
	 * it.
	 */
	private final static String HANGING_PROTOCOLS = "Hanging Protocols/StudyPresentation";
	private final static String RULES = "Rules";
	private final static String PERFORMANCE = "Performance";
	private final static String INTEGRATION = "Integration";
	/**
	 * Key looked up by the management-pages listener on Patient Record View.
	 */
	private final static String MANAGEMENT = "Management";
	private final static String TEACHING = "Teaching";
	private final static String LOCAL_STUDIES = "Local Studies";
	/**
	 * The last entry, index 23, so its panel is the last one built and the last one
	 * savePreferences visits.
	 */
	private final static String ADVANCED_WORKFLOW = "Advanced Workflow";

	/**
	 * The order here is the order in which panels are built and saved, and so the order of ids in
	 * the list sent to the service. Entry zero is the category itself and both loops skip it, so
	 * new subcategories belong after it. Each new one also needs matching branches in the
	 * PrivilegeSettingsPanel constructor and in savePrefs, or its panel stays empty. The capacity
	 * of 22 is only a starting size; the list holds 24 entries and grows as needed. The list is
	 * public and mutable, and inserting or removing entries after panels exist shifts the indexes
	 * savePreferences reads.
	 */
	public final static List<String> PRIVILEGE_SUBCATEGORIES = new ArrayList<String>(22);
	/**
	 * Runs once when the class is initialised, before any constructor can run, so the list is
	 * complete by the time the first PrivilegesPanel walks it.
	 */
	static
	{
		// Index 0. It has no branch in either the PrivilegeSettingsPanel constructor or savePrefs,
		// so even a panel built for it would stay empty and add nothing.
		PRIVILEGE_SUBCATEGORIES.add(PRIVILEGE);
		PRIVILEGE_SUBCATEGORIES.add(HOME);
		PRIVILEGE_SUBCATEGORIES.add(MONITORS);
		PRIVILEGE_SUBCATEGORIES.add(QUEUES);
		PRIVILEGE_SUBCATEGORIES.add(LOGS);
		PRIVILEGE_SUBCATEGORIES.add(TOOLS);
		PRIVILEGE_SUBCATEGORIES.add(ENTERPRISE_CD_WRITER);
		PRIVILEGE_SUBCATEGORIES.add(USERS_AND_GROUPS);
		PRIVILEGE_SUBCATEGORIES.add(SERVICES);
		PRIVILEGE_SUBCATEGORIES.add(CONFIG);
		PRIVILEGE_SUBCATEGORIES.add(MANAGE_ACCESS);
		PRIVILEGE_SUBCATEGORIES.add(SAFETY);
		PRIVILEGE_SUBCATEGORIES.add(PATIENT_RECORD_VIEW);
		PRIVILEGE_SUBCATEGORIES.add(EXAM_STATUS_ACCESS);
		PRIVILEGE_SUBCATEGORIES.add(WORKLISTS);
		PRIVILEGE_SUBCATEGORIES.add(IMAGE_VIEWER);
		PRIVILEGE_SUBCATEGORIES.add(HANGING_PROTOCOLS);
		PRIVILEGE_SUBCATEGORIES.add(RULES);
		PRIVILEGE_SUBCATEGORIES.add(PERFORMANCE);
		PRIVILEGE_SUBCATEGORIES.add(INTEGRATION);
		PRIVILEGE_SUBCATEGORIES.add(MANAGEMENT);
		PRIVILEGE_SUBCATEGORIES.add(TEACHING);
		PRIVILEGE_SUBCATEGORIES.add(LOCAL_STUDIES);
		PRIVILEGE_SUBCATEGORIES.add(ADVANCED_WORKFLOW);
	}
	
	/**
	 * The template's current privileges keyed by id, filled once in the constructor and read only
	 * to set each checkbox's starting state.
	 */
	private HashMap<String, PrivilegeDto> mTemplateSettings = null;
	/**
	 * Receives one PrivilegeDto per checked box during savePreferences; this list is what goes to
	 * the service.
	 */
	private List<PrivilegeDto> mModifiedSettings = null;
	
	/**
	 * Parsed from the identifier string; only a positive value leads to a service call.
	 */
	private Integer mTemplateId;
	
	/**
	 * Builds one PrivilegeSettingsPanel per subcategory from the template's current privileges.
	 * current must hold PrivilegeDto objects or be null, and theIdentifier must parse as an
	 * integer.
	 */
	public PrivilegesPanel(ImageViewerContentPane theOwner, List<Object> current, String theIdentifier)
	{
		
		// Set before the panels and checkboxes below are created, because a Swing component takes
		// its UI delegate from the look and feel that is current when it is constructed.
		LookAndFeelManager.setSynthLookAndFeel();
		
		// Sets the AWT component name, which Swing does not display; it tags this panel for code
		// that finds components by name.
		setName("jPanel_PrivilegesPanel");
		
		// Must run before the panels are built below, because every PrivilegeSettingsPanel
		// constructor reads mTemplateSettings to set the starting state of its checkboxes.
		initTemplateSettings(current);
		// Created empty here; the inner panels reach it through the outer field at save time, and
		// savePreferences clears it before each round of appends.
		mModifiedSettings = new ArrayList<PrivilegeDto>();
		// Throws NumberFormatException when theIdentifier is not a decimal integer; by then the
		// template map is already built. The parsed value decides in savePreferences whether
		// anything is sent.
		mTemplateId = Integer.parseInt(theIdentifier);

		// The first pass reads index 1, HOME; the 23rd and last pass reads index 23,
		// ADVANCED_WORKFLOW, after which anIndex is 24 and the loop stops.
		int anIndex = 1;
		// Reused on every pass; after the put, each new panel is held by mPreferencesList, not by
		// these locals.
		String subCategory = null;
		PrivilegeSettingsPanel aPanel = null;
		
		// Starts at index one because entry zero, PRIVILEGE, names the whole category and gets no
		// panel of its own. With the 24 entries above, this builds 23 panels, each keyed in
		// mPreferencesList by its subcategory string.
		while(anIndex < PRIVILEGE_SUBCATEGORIES.size())
		{
			// Read by index, so panels are created in list order and each one registers its
			// listeners before the next panel exists.
			subCategory = PRIVILEGE_SUBCATEGORIES.get(anIndex);
			// Each constructor reads mTemplateSettings, filled above by initTemplateSettings, and
			// creates only the boxes of this subcategory.
			aPanel = new PrivilegeSettingsPanel(subCategory);
			// Subcategory names are distinct, so each key gets exactly one panel. A repeated name
			// would replace the earlier panel and break the count that savePreferences relies on.
			this.mPreferencesList.put(subCategory , aPanel);
			++anIndex;
		}

		// Bold and two points larger than the title's current font, keeping the same font family;
		// for example, 12 pt becomes 14 pt bold.
		mCategoryTitle.setFont(new Font(mCategoryTitle.getFont().getFontName(), Font.BOLD, mCategoryTitle.getFont().getSize()+2));
		// 10 pixels of padding on all four sides of the title.
		mCategoryTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// Set on this outer panel after the sub-panels exist; so far the sub-panels are only
		// stored in mPreferencesList, not added to this panel here.
		this.setLayout(new GridBagLayout());
		// Passes HOME, the first subcategory that has a panel.
		setPanel(HOME);
  
		// Repeats the first call so the Synth look and feel is the current one when the
		// constructor returns.
		LookAndFeelManager.setSynthLookAndFeel();

	}
		
	/**
	 * Gathers the checked privileges of every panel and sends them for this template. Returns
	 * false only when the service call throws.
	 */
	@Override
	public boolean savePreferences()
	{
		// Clearing first keeps a save from sending ids left from an earlier call; without it, each
		// further save of an unchanged form would add every checked id once more.
		mModifiedSettings.clear();
		// Walks the subcategory list in step with the panels built in the constructor. With 23
		// panels in mPreferencesList, i runs from 1 to 23 and reads entries 1 to 23 of the
		// 24-entry list, skipping PRIVILEGE at index 0. The pairing holds only while
		// mPreferencesList contains exactly those panels: one extra entry pushes get(i) past the
		// end of PRIVILEGE_SUBCATEGORIES.
		for(int i = 1; i <= mPreferencesList.size(); i++)
		{
			// For example, i = 1 gives HOME and i = 23 gives ADVANCED_WORKFLOW, the same keys the
			// constructor stored its panels under.
			String panelType = PRIVILEGE_SUBCATEGORIES.get(i);
			// The cast holds because the constructor puts a PrivilegeSettingsPanel under each of
			// these keys.
			PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel)mPreferencesList.get(panelType );
			// Each panel appends the ids of its checked boxes to mModifiedSettings, and unchecked
			// boxes add nothing, so the list sent below holds only granted privileges. A privilege
			// id in the template that has no checkbox in any panel is never added, so it is absent
			// from what gets sent.
			currPanel.savePrefs(panelType);
		}

		// A template id of zero or less skips the service call and still reports success, even
		// though the panels have already filled mModifiedSettings. The constructor always assigns
		// mModifiedSettings, so after construction the null test always passes.
		if( mTemplateId > 0 && mModifiedSettings != null )
		{
			// Reached with the list just filled. For example, a template id of 7 with only the
			// Home box checked sends 7 and a one-element list whose DTO carries the id "mp.home".
			try
			{
				// The list can hold the same id more than once. Mirrored boxes in different panels
				// map to one id, and each panel adds it when checked. For example, a checked
				// preliminary-reports box adds "vw.can.view.prelim.report" three times: once each
				// from Manage Access, Safety and Patient Record View. If nothing is checked, an
				// empty list is sent.
				itsUserMgmtServiceClient.setTemplatePrivileges(mTemplateId, mModifiedSettings);
			}
			catch (Exception anException)
			{
				// Any exception from the service call, checked or unchecked, becomes false and the
				// exception itself is discarded, so the caller learns nothing of the cause. The
				// entries already appended to mModifiedSettings stay there.
				return false;
			}
		}
		
		// Returned after a successful call and also when the call was skipped; an identifier of
		// "-3" parses to -3, fails the id test and lands here without contacting the service.
		return true;
	}
	
	/**
	 * Returns the Manage Access name, which is also that panel's key in mPreferencesList and its
	 * entry in PRIVILEGE_SUBCATEGORIES.
	 */
	public static String getManageAccess(){
		// Static, so callers can get the Manage Access key without holding a PrivilegesPanel
		// instance.
		return MANAGE_ACCESS;
	}
	
	/**
	 * Indexes the template's privileges by id. Only the presence of a key is read afterwards; the
	 * DTO objects themselves are never read again. A null list gives an empty map, so every box
	 * starts unchecked. When two entries share an id, the later one replaces the earlier, which
	 * changes nothing because only presence counts.
	 */
	private void initTemplateSettings(List<Object> settings)
	{
		// A fresh map on every call, so entries from an earlier list never carry over.
		mTemplateSettings = new HashMap<String, PrivilegeDto>();
		
		if( settings != null )
		{
			// Indexed access bounded by size(); an empty list runs no iterations and leaves the
			// map empty, the same as null.
			for(int i = 0; i < settings.size(); i++)
			{
				// Every element must be a PrivilegeDto. Any other type throws ClassCastException
				// and aborts construction of the whole panel.
				PrivilegeDto privDto = (PrivilegeDto)settings.get(i);
				// getId supplies the key each checkbox tests with containsKey. A null id is a
				// legal HashMap key but equals no checkbox id, so it checks nothing.
				mTemplateSettings.put(privDto.getId(), privDto);
			}
		}
	}
	
	/**
	 * One panel per subcategory. Only the checkboxes of the subcategory passed to the constructor
	 * are created; every other field stays null. It is an inner class so that it can read the
	 * outer template map, append to the outer modified list, and reach sibling panels through
	 * mPreferencesList.
	 */
	public class PrivilegeSettingsPanel extends JPanel
	{
		/**
		 * An inner-class instance keeps a reference to its enclosing PrivilegesPanel, so
		 * serializing one of these panels also serializes that outer object.
		 */
		private static final long serialVersionUID = -7785661687848894834L;
		
		/**
		 * Created only by the Home branch; null on every other panel.
		 */
		private JCheckBox mCbHome;
		/**
		 * The nine Monitors boxes, created only on the Monitors panel and read back only by its
		 * savePrefs branch.
		 */
		private JCheckBox mCbMonArchiver;
		private JCheckBox mCbMonAuditor;
		private JCheckBox mCbMonECDR;
		private JCheckBox mCbMonImporter;
		private JCheckBox mCbMonListener;
		private JCheckBox mCbMonScheduler;
		private JCheckBox mCbMonCNS;
		private JCheckBox mCbMonSender;
		private JCheckBox mCbMonWorklistServer;
		
		/**
		 * Queue boxes are declared in access and modify pairs; the last two have no modify
		 * partner.
		 */
		private JCheckBox mCbQArchive;
		private JCheckBox mCbQArchMod;
		private JCheckBox mCbQAutoRouting;
		private JCheckBox mCbQAutoRouteMod;
		private JCheckBox mCbQCommand;
		private JCheckBox mCbQCommandMod;
		private JCheckBox mCbQForwarding;
		private JCheckBox mCbQForwardMod;
		private JCheckBox mCbQHL7;
		private JCheckBox mCbQHl7Mod;
		private JCheckBox mCbQImgImport;
		private JCheckBox mCbQImgImpMod;
		private JCheckBox mCbQInsert;
		private JCheckBox mCbQInsertMod;
		private JCheckBox mCbQTelmedExp;
		private JCheckBox mCbQTelmedExpMod;
		private JCheckBox mCbQTelmedImp;
		private JCheckBox mCbQTelmedImpMod;
		private JCheckBox mCbQDicomPrint;
		private JCheckBox mCbQDicomPrintMod;
		private JCheckBox mCbQDataStorage;
		private JCheckBox mCbQSender;
		
		/**
		 * Log boxes, created only on the Logs panel.
		 */
		private JCheckBox mCbAccessLog;
		private JCheckBox mCbEventLog;
		private JCheckBox mCbPerfLog;
		private JCheckBox mCbStudyLog;
		private JCheckBox mCbLoginLog;
		private JCheckBox mCbModLog;
		private JCheckBox mCbActivityLog;
		
		/**
		 * Tools boxes. mCbArchiveInfoTest and mCbDelJailed narrow an access box declared above
		 * them but are stored under ids of their own.
		 */
		private JCheckBox mCbAccessControl;
		private JCheckBox mCbArchiveTools;
		private JCheckBox mCbArchiveInfo;
		private JCheckBox mCbArchiveInfoTest;
		private JCheckBox mCbPatientInfo;
		private JCheckBox mCbProbStudy;
		private JCheckBox mCbDelJailed;
		private JCheckBox mCbSendStudies;
		private JCheckBox mCbInvalidStudy;
		private JCheckBox mCbQC;
		private JCheckBox mCbArchiveRecovery;
		
		/**
		 * Enterprise CD Writer boxes, whose ids use an "mp.ecdw." prefix.
		 */
		private JCheckBox mCbEcdrCreateCd;
		private JCheckBox mCbEcdrCdQueue;
		private JCheckBox mCbEcdrCdQueueMod;
		private JCheckBox mCbEcdrCdWriter;
		private JCheckBox mCbEcdrCdAutoWrite;
		
		/**
		 * Users and Groups boxes, all under "mp.usersgroups." ids.
		 */
		private JCheckBox mCbUsers;
		private JCheckBox mCbGroups;
		private JCheckBox mCbSite;
		private JCheckBox mCbSuperUsers;
		private JCheckBox mCbAdminUsers;
		private JCheckBox mCbWrkLstAssoc;
		private JCheckBox mCbManagePrefs;
		
		/**
		 * The only box on the Services panel.
		 */
		private JCheckBox mCbServices;

		/**
		 * Config boxes; mCbManagePasswords, at the end of this group, is also created by the
		 * Config branch.
		 */
		private JCheckBox mCbCfgMPServer;
		private JCheckBox mCbCfgAppLinks;
		private JCheckBox mCbCfgArchive;
		private JCheckBox mCbCfgCompress;
		private JCheckBox mCbCfgDevices;
		private JCheckBox mCbCfgExtApp;
		private JCheckBox mCbCfgImgVol;
		private JCheckBox mCbCfgImpDevices;
		private JCheckBox mCbCfgPatLoc;
		private JCheckBox mCbCfgModalities;
		private JCheckBox mCbCfgPatClass;
		private JCheckBox mCbCfgPrefs;
		private JCheckBox mCbCfgProcedures;
		private JCheckBox mCbCfgPropFiles;
		private JCheckBox mCbCfgProviderTypes;
		private JCheckBox mCbCfgRefresh;
		private JCheckBox mCbCfgSchedule;
		private JCheckBox mCbCfgServer;
		private JCheckBox mCbCfgTransfer;
		private JCheckBox mCbCfgPriorities;
		private JCheckBox mCbCfgStatuses;
		private JCheckBox mCbCfgViewerXml;
		private JCheckBox mCbCfgLdap;
		private JCheckBox mCbCfgDeletion;
		private JCheckBox mCbCfgPrinters;
		private JCheckBox mCbCfgReadingPool;
		private JCheckBox mCbCfgHL7Status;
		private JCheckBox mCbCfgIpid;
		private JCheckBox mCbCfgFacility;
		private JCheckBox mCbCfgExternalVol;
		private JCheckBox mCbCfgPractices;
		private JCheckBox mCbCfgOrderers;
		private JCheckBox mCbManagePasswords;
		
		/**
		 * Manage Access boxes; mCbExamAccess and mCbPreliminaryReports are set from other panels'
		 * listeners as well as by their own clicks.
		 */
		private JCheckBox mCbOrderInfo;
		private JCheckBox mCbFinalReports;
		private JCheckBox mCbExamAccess;
		private JCheckBox mCbPreliminaryReports;
		
		/**
		 * Safety boxes; mCbPrelimReports and the four mCbMod fields are the Safety side of
		 * cross-panel twins.
		 */
		private JCheckBox mCbSeriesCompare;
		private JCheckBox mCbMoveWindow;
		private JCheckBox mCbWarnImgNotViewed;
		/**
		 * Private, yet listeners on other panels set it through currPanel.mCbPrelimReports; Java
		 * lets the enclosing class and all its inner classes reach each other's private members.
		 */
		private JCheckBox mCbPrelimReports;
		private JCheckBox mCbModAnnStudyRead;
		private JCheckBox mCbModAnnStudyFinal;
		private JCheckBox mCbModKeyImgStudyRead;
		private JCheckBox mCbModKeyImgStudyFinal;
		
		/**
		 * Patient Record View boxes; mCbLocalStudy belongs to this panel, not to the Local Studies
		 * panel, and stores "vw.access.local.studies".
		 */
		private JCheckBox mCbPatRecord;
		private JCheckBox mCbLocalStudy;
		private JCheckBox mCbQueryViewer;
		private JCheckBox mCbOrderViewer;
		private JCheckBox mCbReportViewer;
		private JCheckBox mCbNotesViewer;
		private JCheckBox mCbRouteStudies;
		private JCheckBox mCbQR;
		private JCheckBox mCbTechPanel;
		private JCheckBox mCbGrantExamAccess;
		private JCheckBox mCbERPanel;
		private JCheckBox mCbOpPanel;
		private JCheckBox mCbCreateNotes;
		private JCheckBox mCbDeleteNotes;
		private JCheckBox mCbAccessToMgmtPages;
		private JCheckBox mCbCreateCds;
		/**
		 * Third of the preliminary-report boxes; the Manage Access and Safety listeners set it
		 * directly through this field.
		 */
		private JCheckBox mCbPrelimPatientReports;
		/**
		 * Twin of mCbChangeStatus on Exam Status Access; both store "vw.canviewworkstation".
		 */
		private JCheckBox mCbChangeWorkFlowStatus;
		/**
		 * Twin of mCbAccessWrklst on Worklists; both store "vw.canviewworklist".
		 */
		private JCheckBox mCbAccessToWorkList;	
		
		/**
		 * Exam Status Access boxes.
		 */
		private JCheckBox mCbLockStudy;
		private JCheckBox mCbChangeStatus;
		private JCheckBox mCbGroupExam;
		private JCheckBox mCbMultUpdate;
		private JCheckBox mCbAllExams;
		private JCheckBox mCbAssignExams;
		private JCheckBox mCbModifyHL7Attribute;

		/**
		 * Worklists boxes; mCbAccessWrklst is also set by the Patient Record View listener.
		 */
		private JCheckBox mCbAccessWrklst;
		private JCheckBox mCbViewAllWrklsts;
		private JCheckBox mCbViewOwnWrklst;
		private JCheckBox mCbCacheImgs;
		private JCheckBox mCbCreateAnyWrklst;
		private JCheckBox mCbCfgWrkLst;
		private JCheckBox mCbCfgWrkLstBlk;
		private JCheckBox mCbQuickFilters;
		private JCheckBox mCbDashboard;
		
		/**
		 * Image Viewer boxes; the four mCbModify...After fields are the Image Viewer side of the
		 * Safety twins.
		 */
		private JCheckBox mCbImgViewer;
		private JCheckBox mCb3dViewer;
		private JCheckBox mCbUseVoiceClips;
		private JCheckBox mCbRecVoiceClips;
		private JCheckBox mCbDeleteOwnComments;
		private JCheckBox mCbViewAnn;
		private JCheckBox mCbViewSpineLbl;
		private JCheckBox mCbManageAnn;
		private JCheckBox mCbViewKeyImg;
		private JCheckBox mCbSetKeyImg;
		private JCheckBox mCbSetAutologout;
		private JCheckBox mCbCustomizeUI;
		private JCheckBox mCbPrint;
		private JCheckBox mCbAccessLossyImages;
		private JCheckBox mCbHideAccessPatientInfo;
		private JCheckBox mCbAccessSeriesStudies;
		private JCheckBox mCbAccessMaskingTool;
		private JCheckBox mCbAccessMGWorkflow;
		private JCheckBox mCbAccessMacroPublish;
		private JCheckBox mCbAccessEditSpineLabel;
		private JCheckBox mCbCanAddImageToStudy;
		private JCheckBox mCbCanViewTarget;
		private JCheckBox mCbModifyAnnotationAfterRead;
		private JCheckBox mCbModifyAnnotationsAfterFinal;
		private JCheckBox mCbModifyKeyImgesAfterRead;
		private JCheckBox mCbModifyKeyImgesAfterFinal;
		private JCheckBox mCbSaveViewerAnnotations;
		
		/**
		 * Hanging Protocols and study presentation boxes.
		 */
		private JCheckBox mCbHp;
		private JCheckBox mCbHpCreate;
		private JCheckBox mCbHpShare;
		private JCheckBox mCbHpManage;
		private JCheckBox mCbStudyPres;
		private JCheckBox mCbSetStudyPres;
		private JCheckBox mCbBodyPartRules;
		private JCheckBox mCbManageBodyPartRules;
		private JCheckBox mCbManageBodyPartMap;
		private JCheckBox mCbApplyPresentationState;
		
		/**
		 * Performance boxes; mCbLosslessImgs and mCbDefaultLossless store independent ids.
		 */
		private JCheckBox mCbAutoBkgrdCaching;
		private JCheckBox mCbLosslessImgs;		
		private JCheckBox mCbDefaultLossless;
		private JCheckBox mCbPrecacheMgPriors;
		private JCheckBox mCbPrecacheRequest;
		
		private JCheckBox mCbManageRules;
		private JCheckBox mCbExportRules;
		private JCheckBox mCbImportRules;
		
		private JCheckBox mCbViewerXmlInt;
		private JCheckBox mCbOrthoLink;
		private JCheckBox mCbVoiceLink;
		private JCheckBox mCbLaunchPatientSynopsis;
		private JCheckBox mCbLaunchTerarecon;
		
		/**
		 * Management boxes. mCbMgmtPages is the twin of mCbAccessToMgmtPages, and the its-prefixed
		 * fields below are created in the same Management branch as the mCb ones.
		 */
		private JCheckBox mCbMgmtPages;
		private JCheckBox mCbDelFromStudy;
		private JCheckBox mCbSitePrefs;
		private JCheckBox mCbWorkstationPrefs;		
		private JCheckBox itsQCBasicPrefs ;
		private JCheckBox itsQCMergeMovePrefs;
		private JCheckBox itsQCMergeBetweenPatientsPrefs;
		private JCheckBox itsQCMoveBetweenPatients;
		private JCheckBox itsAccessWatch;
	    private JCheckBox itsAccessQcTagEdit;
	    private JCheckBox itsAllowAccessToPatientEdit;
		private JCheckBox mCbEditData;
		
		/**
		 * Teaching boxes; mCbImportLocal at the end of this group is created by the Local Studies
		 * branch instead.
		 */
		private JCheckBox mCbTeaching;
		private JCheckBox mCbTags;
		private JCheckBox mCbTagMetadata;
		private JCheckBox mCbCreateTeachWrklst;
		private JCheckBox mCbImportLocal;

		/**
		 * The single Advanced Workflow box.
		 */
		private JCheckBox mCbCfgAWManagement;		
		
		/**
		 * A subcategory with no branch below yields an empty panel, and savePrefs adds nothing for
		 * it. Each box starts checked exactly when its id is a key in mTemplateSettings, so boxes
		 * that share an id across panels start in the same state.
		 */
		public PrivilegeSettingsPanel(final String subcategory)
		{
			// Checkboxes are appended in creation order, and updatePanel receives them in that
			// order.
			final  ArrayList<Component> compList  = new ArrayList<Component>();
			// Uses GridBagLayout; the boxes gathered in compList go to this inner panel through
			// updatePanel rather than to the PrivilegeSettingsPanel itself.
			final JPanel settingsPanel = new JPanel(new GridBagLayout());
			
			
			// Called before any checkbox below is constructed, so each box takes its UI delegate
			// from the Synth look and feel.
			LookAndFeelManager.setSynthLookAndFeel();

			// Added to this JPanel's default FlowLayout while still empty; the branches below fill
			// compList first, and it is handed to updatePanel together with this panel at the end.
			add(settingsPanel);
			
			// Each branch compares with equals against a constant; a subcategory string differing
			// in case or spacing matches none and falls through to the empty case.
			if( subcategory.equals(HOME))
			{
				// With HOME equal to "Home", the label reads "Allow access to Home section".
				mCbHome = new JCheckBox("Allow access to " + HOME + " section");
				// The id checked here and the id added in savePrefs must be the same string. A
				// mismatch shows a granted privilege as unchecked and leaves it out of the list
				// sent on the next save. Matching is exact and case-sensitive.
				mCbHome.setSelected(mTemplateSettings.containsKey("mp.home"));
				// compList order is the order updatePanel receives; appending after setSelected
				// means the box arrives with its starting state already set.
				compList.add(mCbHome);
			}
			else if( subcategory.equals(MONITORS))
			{
				// Nine independent section ids under "mp.monitors.". The labels embed the MONITORS
				// constant, so renaming the constant changes this text too.
				mCbMonArchiver = new JCheckBox("Allow access to " + MONITORS + " - Archiver section");
				// No Monitors box has a listener, so a click changes only that one box.
				mCbMonArchiver.setSelected(mTemplateSettings.containsKey("mp.monitors.archiver"));
				compList.add(mCbMonArchiver);
				
				mCbMonAuditor = new JCheckBox("Allow access to " + MONITORS + " - Auditor section");
				mCbMonAuditor.setSelected(mTemplateSettings.containsKey("mp.monitors.auditor"));
				compList.add(mCbMonAuditor);
				
				mCbMonECDR = new JCheckBox("Allow access to " + MONITORS + " - ECDR Manager section");
				mCbMonECDR.setSelected(mTemplateSettings.containsKey("mp.monitors.ecdr"));
				compList.add(mCbMonECDR);
				
				mCbMonImporter = new JCheckBox("Allow access to " + MONITORS + " - Importer section");
				mCbMonImporter.setSelected(mTemplateSettings.containsKey("mp.monitors.importer"));
				compList.add(mCbMonImporter);
				
				mCbMonListener = new JCheckBox("Allow access to " + MONITORS + " - Listener section");
				mCbMonListener.setSelected(mTemplateSettings.containsKey("mp.monitors.listener"));
				compList.add(mCbMonListener);
				
				mCbMonScheduler = new JCheckBox("Allow access to " + MONITORS + " - Scheduler section");
				mCbMonScheduler.setSelected(mTemplateSettings.containsKey("mp.monitors.scheduler"));
				compList.add(mCbMonScheduler);

				mCbMonCNS = new JCheckBox("Allow access to " + MONITORS + " - Client Notification Server section");
				mCbMonCNS.setSelected(mTemplateSettings.containsKey("mp.monitors.cns"));
				compList.add(mCbMonCNS);
				
				mCbMonSender = new JCheckBox("Allow access to " + MONITORS + " - Sender section");
				mCbMonSender.setSelected(mTemplateSettings.containsKey("mp.monitors.sender"));
				compList.add(mCbMonSender);
				
				mCbMonWorklistServer = new JCheckBox("Allow access to " + MONITORS + " - Worklist Server section");
				mCbMonWorklistServer.setSelected(mTemplateSettings.containsKey("mp.monitors.worklistserver"));
				compList.add(mCbMonWorklistServer);
				
			}
			else if( subcategory.equals(QUEUES) )
			{
				// Each queue has an access id and a separate ".modify" id. The two boxes are
				// independent: checking modify neither requires nor sets access, and each is saved
				// on its own.
				mCbQArchive = new JCheckBox("Allow access to " + QUEUES + " - Archive section");
				// With QUEUES equal to "Queues", this label reads "Allow access to Queues -
				// Archive section".
				mCbQArchive.setSelected(mTemplateSettings.containsKey("mp.queues.archive"));
				compList.add(mCbQArchive);
				
				// The queue name is literal text here, not a constant, so renaming QUEUES leaves
				// every modify label unchanged.
				mCbQArchMod = new JCheckBox("Allow modification of jobs in " + "Archive" + " queue");
				mCbQArchMod.setSelected(mTemplateSettings.containsKey("mp.queues.archive.modify"));
				compList.add(mCbQArchMod);
				
				mCbQAutoRouting = new JCheckBox("Allow access to " + QUEUES + " - Auto-Routing section");
				mCbQAutoRouting.setSelected(mTemplateSettings.containsKey("mp.queues.autorouting"));
				compList.add(mCbQAutoRouting);
				
				mCbQAutoRouteMod = new JCheckBox("Allow modification of jobs in " + "Auto-Routing" + " queue");
				mCbQAutoRouteMod.setSelected(mTemplateSettings.containsKey("mp.queues.autorouting.modify"));
				compList.add(mCbQAutoRouteMod);
				
				mCbQCommand = new JCheckBox("Allow access to " + QUEUES + " - Command section");
				mCbQCommand.setSelected(mTemplateSettings.containsKey("mp.queues.command"));
				compList.add(mCbQCommand);
				
				mCbQCommandMod = new JCheckBox("Allow modification of jobs in " + "Command" + " queue");
				mCbQCommandMod.setSelected(mTemplateSettings.containsKey("mp.queues.command.modify"));
				compList.add(mCbQCommandMod);
				
				mCbQForwarding = new JCheckBox("Allow access to " + QUEUES + " - Forwarding section");
				mCbQForwarding.setSelected(mTemplateSettings.containsKey("mp.queues.forwarding"));
				compList.add(mCbQForwarding);
				
				mCbQForwardMod = new JCheckBox("Allow modification of jobs in " + "Forwarding" + " queue");
				mCbQForwardMod.setSelected(mTemplateSettings.containsKey("mp.queues.forwarding.modify"));
				compList.add(mCbQForwardMod);
				
				mCbQHL7 = new JCheckBox("Allow access to " + QUEUES + " - HL7 Outbound Interface section");
				// The id drops the spaces and capitals of the label:
				// "mp.queues.hl7outboundinterface".
				mCbQHL7.setSelected(mTemplateSettings.containsKey("mp.queues.hl7outboundinterface"));
				compList.add(mCbQHL7);
				
				mCbQHl7Mod = new JCheckBox("Allow modification of jobs in " + "HL7 Outbound Interface" + " queue");
				mCbQHl7Mod.setSelected(mTemplateSettings.containsKey("mp.queues.hl7outboundinterface.modify"));
				compList.add(mCbQHl7Mod);
				
				// This label capitalises "Section", unlike its neighbours; labels are display text
				// only and play no part in matching.
				mCbQImgImport = new JCheckBox("Allow access to " + QUEUES + " - Image Import Section");
				mCbQImgImport.setSelected(mTemplateSettings.containsKey("mp.queues.imageimport"));
				compList.add(mCbQImgImport);
				
				mCbQImgImpMod = new JCheckBox("Allow modification of jobs in " + "Image Import" + " queue");
				mCbQImgImpMod.setSelected(mTemplateSettings.containsKey("mp.queues.imageimport.modify"));
				compList.add(mCbQImgImpMod);
				
				mCbQInsert = new JCheckBox("Allow access to " + QUEUES + " - Insert File section");
				// Insert File maps to the id "mp.queues.insertfile".
				mCbQInsert.setSelected(mTemplateSettings.containsKey("mp.queues.insertfile"));
				compList.add(mCbQInsert);
				
				mCbQInsertMod = new JCheckBox("Allow modification of jobs in " + "Insert File" + " queue");
				mCbQInsertMod.setSelected(mTemplateSettings.containsKey("mp.queues.insertfile.modify"));
				compList.add(mCbQInsertMod);
				
				mCbQTelmedExp = new JCheckBox("Allow access to " + QUEUES + " - Telmed Export section");
				mCbQTelmedExp.setSelected(mTemplateSettings.containsKey("mp.queues.telmedexport"));
				compList.add(mCbQTelmedExp);
				
				mCbQTelmedExpMod = new JCheckBox("Allow modification of jobs in " + "Telmed Export" + " queue");
				mCbQTelmedExpMod.setSelected(mTemplateSettings.containsKey("mp.queues.telmedexport.modify"));
				compList.add(mCbQTelmedExpMod);
				
				mCbQTelmedImp = new JCheckBox("Allow access to " + QUEUES + " - Telmed Import section");
				mCbQTelmedImp.setSelected(mTemplateSettings.containsKey("mp.queues.telmedimport"));
				compList.add(mCbQTelmedImp);
				
				mCbQTelmedImpMod = new JCheckBox("Allow modification of jobs in " + "Telmed Import" + " queue");
				mCbQTelmedImpMod.setSelected(mTemplateSettings.containsKey("mp.queues.telmedimport.modify"));
				compList.add(mCbQTelmedImpMod);
				
				mCbQDicomPrint = new JCheckBox("Allow access to " + QUEUES + " - DICOM Print section");
				mCbQDicomPrint.setSelected(mTemplateSettings.containsKey("mp.queues.dicomprint"));
				compList.add(mCbQDicomPrint);
				
				mCbQDicomPrintMod = new JCheckBox("Allow modification of jobs in " + "DICOM Print" + " queue");
				mCbQDicomPrintMod.setSelected(mTemplateSettings.containsKey("mp.queues.dicomprint.modify"));
				compList.add(mCbQDicomPrintMod);
				
				// These two ids have no ".modify" companion.
				mCbQDataStorage = new JCheckBox("Allow management of items in DataStorage");
				mCbQDataStorage.setSelected(mTemplateSettings.containsKey("mp.queues.datastorage"));
				compList.add(mCbQDataStorage);
				
				mCbQSender = new JCheckBox("Allow management of jobs in Sender Job queue");
				// The id "mp.queues.sender" is a different key from the Monitors id
				// "mp.monitors.sender"; each box is read and saved separately.
				mCbQSender.setSelected(mTemplateSettings.containsKey("mp.queues.sender"));
				compList.add(mCbQSender);
			}
			else if( subcategory.equals(LOGS))
			{
				// Log section ids under "mp.logs.". Every label except the last embeds the LOGS
				// constant.
				mCbAccessLog = new JCheckBox("Allow access to " + LOGS + " - Access Log section");
				mCbAccessLog.setSelected(mTemplateSettings.containsKey("mp.logs.accesslog"));
				compList.add(mCbAccessLog);
				
				mCbEventLog = new JCheckBox("Allow access to " + LOGS + " - Event Log section");
				mCbEventLog.setSelected(mTemplateSettings.containsKey("mp.logs.eventlog"));
				compList.add(mCbEventLog);
				
				mCbPerfLog = new JCheckBox("Allow access to " + LOGS + " - Performance Log section");
				mCbPerfLog.setSelected(mTemplateSettings.containsKey("mp.logs.performancelog"));
				compList.add(mCbPerfLog);
				
				mCbStudyLog = new JCheckBox("Allow access to " + LOGS + " - Study Log section");
				mCbStudyLog.setSelected(mTemplateSettings.containsKey("mp.logs.studylog"));
				compList.add(mCbStudyLog);
				
				mCbLoginLog = new JCheckBox("Allow access to " + LOGS + " - User Login / Logout section");
				// Dots separate the words in "mp.logs.user.login.logout", while the earlier log
				// ids run their words together.
				mCbLoginLog.setSelected(mTemplateSettings.containsKey("mp.logs.user.login.logout"));
				compList.add(mCbLoginLog);
				
				mCbModLog = new JCheckBox("Allow access to " + LOGS + " - User Modifications section");
				mCbModLog.setSelected(mTemplateSettings.containsKey("mp.logs.user.modifications"));
				compList.add(mCbModLog);
				
				mCbActivityLog = new JCheckBox("Allow access to Activity Log");
				// The id ends in "accessactivitylog", a different key from "mp.logs.accesslog"
				// above; both can be granted at once.
				mCbActivityLog.setSelected(mTemplateSettings.containsKey("mp.logs.accessactivitylog"));
				compList.add(mCbActivityLog);
			}
			else if( subcategory.equals(TOOLS))
			{
				// One id covers both parts the label describes; nothing else is stored for the
				// Dashboard part.
				mCbAccessControl = new JCheckBox("Allow access to " +  TOOLS + " - Access Control section (also allows user to modify access controls from Dashboard Verify tab)");
				mCbAccessControl.setSelected(mTemplateSettings.containsKey("mp.tools.accesscontrol"));
				compList.add(mCbAccessControl);

				mCbArchiveTools = new JCheckBox("Allow access to " +  TOOLS + " - Archive Tools section");
				// The id is "mp.tools.archivetool" in the singular while the label says Archive
				// Tools; only the id takes part in matching.
				mCbArchiveTools.setSelected(mTemplateSettings.containsKey("mp.tools.archivetool"));
				compList.add(mCbArchiveTools);

				mCbArchiveInfo = new JCheckBox("Allow access to " +  TOOLS + " - Archive Info section");
				mCbArchiveInfo.setSelected(mTemplateSettings.containsKey("mp.tools.archiveinfo"));
				compList.add(mCbArchiveInfo);

				// Independent of the Archive Info box above. Testing can be granted without
				// section access, and the reverse.
				mCbArchiveInfoTest = new JCheckBox("Allow testing of study archive");
				mCbArchiveInfoTest.setSelected(mTemplateSettings.containsKey("mp.tools.archiveinfo.test"));
				compList.add(mCbArchiveInfoTest);

				mCbPatientInfo = new JCheckBox("Allow access to " +  TOOLS + " - Patient Info section");
				mCbPatientInfo.setSelected(mTemplateSettings.containsKey("mp.tools.patientinfo"));
				compList.add(mCbPatientInfo);

				mCbProbStudy = new JCheckBox("Allow access to " +  TOOLS + " - Problem Studies section");
				mCbProbStudy.setSelected(mTemplateSettings.containsKey("mp.tools.problemstudies"));
				compList.add(mCbProbStudy);

				// This id contains capitals. Keys are compared case-sensitively, so savePrefs must
				// use the same capitalisation.
				mCbDelJailed = new JCheckBox("Allow deleting jailed images from the problem studies tool");
				mCbDelJailed.setSelected(mTemplateSettings.containsKey("mp.tools.problemstudies.canDeleteJailedImages"));
				compList.add(mCbDelJailed);
				
				mCbSendStudies = new JCheckBox("Allow access to " +  TOOLS + " - Send Studies section");
				mCbSendStudies.setSelected(mTemplateSettings.containsKey("mp.tools.sendstudies"));
				compList.add(mCbSendStudies);
				
				mCbInvalidStudy = new JCheckBox("Allow validation of invalid studies");
				// The id "mp.tools.validatestudies.canvalidatestudies" sits under its own
				// "validatestudies" level, not under the problem-studies id.
				mCbInvalidStudy.setSelected(mTemplateSettings.containsKey("mp.tools.validatestudies.canvalidatestudies"));
				compList.add(mCbInvalidStudy);
				
				mCbQC = new JCheckBox("Allow access to " +  TOOLS + " - Quality Control");
				// The label omits the word section; the id is the short "mp.tools.qc".
				mCbQC.setSelected(mTemplateSettings.containsKey("mp.tools.qc"));
				compList.add(mCbQC);
				
				mCbArchiveRecovery = new JCheckBox("Allow access to " +  TOOLS + " - Disaster recovery section");
				// The label says Disaster recovery while the id says "archiverecovery".
				mCbArchiveRecovery.setSelected(mTemplateSettings.containsKey("mp.tools.archiverecovery"));
				compList.add(mCbArchiveRecovery);
			}
			else if( subcategory.equals(ENTERPRISE_CD_WRITER))
			{
				// These ids use the "mp.ecdw." prefix, which differs from the field names; only
				// the id string matters for matching.
				mCbEcdrCreateCd = new JCheckBox("Allow access to " +  ENTERPRISE_CD_WRITER + " - Create CDs Manually section");
				mCbEcdrCreateCd.setSelected(mTemplateSettings.containsKey("mp.ecdw.createcds"));
				compList.add(mCbEcdrCreateCd);

				mCbEcdrCdQueue = new JCheckBox("Allow access to " +  ENTERPRISE_CD_WRITER + " - CD Queue section");
				// The CD Queue label corresponds to "mp.ecdw.managequeue", whose ".modify" form is
				// the next box.
				mCbEcdrCdQueue.setSelected(mTemplateSettings.containsKey("mp.ecdw.managequeue"));
				compList.add(mCbEcdrCdQueue);
				
				mCbEcdrCdQueueMod = new JCheckBox("Allow modification of CD queue jobs");
				mCbEcdrCdQueueMod.setSelected(mTemplateSettings.containsKey("mp.ecdw.managequeue.modify"));
				compList.add(mCbEcdrCdQueueMod);
				
				mCbEcdrCdWriter = new JCheckBox("Allow access to " +  ENTERPRISE_CD_WRITER + " - CD Writers section");
				// The CD Writers section is stored as "mp.ecdw.managenetcdwriters".
				mCbEcdrCdWriter.setSelected(mTemplateSettings.containsKey("mp.ecdw.managenetcdwriters"));
				compList.add(mCbEcdrCdWriter);
				
				mCbEcdrCdAutoWrite = new JCheckBox("Allow access to " +  ENTERPRISE_CD_WRITER + " - Auto Writing Rules section");
				mCbEcdrCdAutoWrite.setSelected(mTemplateSettings.containsKey("mp.ecdw.manageautowritingrules"));
				compList.add(mCbEcdrCdAutoWrite);
			}
			else if( subcategory.equals(USERS_AND_GROUPS))
			{
				// The seven ids under "mp.usersgroups." are independent; the superuser and admin
				// boxes are not tied to the Users box.
				mCbUsers = new JCheckBox("Allow access to Users, Groups & Site - Users section");
				mCbUsers.setSelected(mTemplateSettings.containsKey("mp.usersgroups.users"));
				compList.add(mCbUsers);
				
				mCbGroups = new JCheckBox("Allow access to Users, Groups & Site - Groups section");
				mCbGroups.setSelected(mTemplateSettings.containsKey("mp.usersgroups.groups"));
				compList.add(mCbGroups);
				
				mCbSite = new JCheckBox("Allow access to Users, Groups & Site - Site section");
				mCbSite.setSelected(mTemplateSettings.containsKey("mp.usersgroups.site"));
				compList.add(mCbSite);
				
				mCbSuperUsers = new JCheckBox("Allow access to superusers");
				mCbSuperUsers.setSelected(mTemplateSettings.containsKey("mp.usersgroups.superuser"));
				compList.add(mCbSuperUsers);
				
				mCbAdminUsers = new JCheckBox("Allow access to site administrator users");
				mCbAdminUsers.setSelected(mTemplateSettings.containsKey("mp.usersgroups.adminuser"));
				compList.add(mCbAdminUsers);
				
				mCbWrkLstAssoc = new JCheckBox("Allow access to group worklist association");
				mCbWrkLstAssoc.setSelected(mTemplateSettings.containsKey("mp.usersgroups.worklistassociation"));
				compList.add(mCbWrkLstAssoc);
				
				mCbManagePrefs = new JCheckBox("Allow user to manage user preferences");
				// The id ends in "managepref" without a final s; savePrefs uses the same spelling.
				mCbManagePrefs.setSelected(mTemplateSettings.containsKey("mp.usersgroups.managepref"));
				compList.add(mCbManagePrefs);
			}
			else if( subcategory.equals(SERVICES))
			{
				// A single id covers the whole Services section.
				mCbServices = new JCheckBox("Allow access to " +  SERVICES + " section");
				mCbServices.setSelected(mTemplateSettings.containsKey("mp.services"));
				compList.add(mCbServices);
			}
			else if( subcategory.equals(CONFIG))
			{
				// The id wording differs from the label; the id must stay exactly as written to
				// match the template list and savePrefs.
				mCbCfgMPServer = new JCheckBox("Allow access to Configuration - Merge PACS Servers section");
				mCbCfgMPServer.setSelected(mTemplateSettings.containsKey("mp.configuration.amicasservers"));
				compList.add(mCbCfgMPServer);
				
				mCbCfgAppLinks = new JCheckBox("Allow access to Configuration - Application Links section and creation of links to External Applications");
				// This id and the External Applications id lack the "mp.configuration." prefix of
				// their neighbours, yet they are shown and saved with the Config group.
				mCbCfgAppLinks.setSelected(mTemplateSettings.containsKey("mp.appLinks"));
				compList.add(mCbCfgAppLinks);
			
				mCbCfgArchive = new JCheckBox("Allow access to Configuration - Archive Config section");
				mCbCfgArchive.setSelected(mTemplateSettings.containsKey("mp.configuration.archiveconfig"));
				compList.add(mCbCfgArchive);
				
				mCbCfgCompress = new JCheckBox("Allow access to Configuration - Compression Prefs section");
				mCbCfgCompress.setSelected(mTemplateSettings.containsKey("mp.configuration.compressionprefs"));
				compList.add(mCbCfgCompress);
				
				mCbCfgDevices = new JCheckBox("Allow access to Configuration - DICOM Devices section");
				mCbCfgDevices.setSelected(mTemplateSettings.containsKey("mp.configuration.dicomdevices"));
				compList.add(mCbCfgDevices);
				
				mCbCfgExtApp = new JCheckBox("Allow access to Configuration - External Applications section");
				mCbCfgExtApp.setSelected(mTemplateSettings.containsKey("mp.externalApps"));
				compList.add(mCbCfgExtApp);
				
				mCbCfgImgVol = new JCheckBox("Allow access to Configuration - Image Volumes section");
				mCbCfgImgVol.setSelected(mTemplateSettings.containsKey("mp.configuration.imagevolumes"));
				compList.add(mCbCfgImgVol);
				
				mCbCfgImpDevices = new JCheckBox("Allow access to Configuration - Import Devices section");
				mCbCfgImpDevices.setSelected(mTemplateSettings.containsKey("mp.configuration.importdevices"));
				compList.add(mCbCfgImpDevices);
				
				mCbCfgPatLoc = new JCheckBox("Allow access to Configuration - Patient Location section");
				mCbCfgPatLoc.setSelected(mTemplateSettings.containsKey("mp.configuration.locations"));
				// Patient Location maps to "mp.configuration.locations".
				compList.add(mCbCfgPatLoc);
				
				mCbCfgModalities = new JCheckBox("Allow access to Configuration - Modality Dictionary section");
				mCbCfgModalities.setSelected(mTemplateSettings.containsKey("mp.configuration.modalities"));
				compList.add(mCbCfgModalities);
				
				mCbCfgPatClass = new JCheckBox("Allow access to Configuration - Patient Class Dictionary section");
				mCbCfgPatClass.setSelected(mTemplateSettings.containsKey("mp.configuration.patientclasses"));
				compList.add(mCbCfgPatClass);
				
				mCbCfgPrefs = new JCheckBox("Allow access to Configuration - Preferences section");
				mCbCfgPrefs.setSelected(mTemplateSettings.containsKey("mp.configuration.preferences"));
				compList.add(mCbCfgPrefs);
				
				mCbCfgProcedures = new JCheckBox("Allow access to Configuration - Procedure Dictionary section");
				mCbCfgProcedures.setSelected(mTemplateSettings.containsKey("mp.configuration.procedures"));
				compList.add(mCbCfgProcedures);
				
				mCbCfgPropFiles = new JCheckBox("Allow access to Configuration - Property Files section");
				mCbCfgPropFiles.setSelected(mTemplateSettings.containsKey("mp.configuration.propertyfiles"));
				compList.add(mCbCfgPropFiles);
				
				mCbCfgProviderTypes = new JCheckBox("Allow access to Configuration - Provider Type Dictionary section");
				mCbCfgProviderTypes.setSelected(mTemplateSettings.containsKey("mp.configuration.providertypes"));
				compList.add(mCbCfgProviderTypes);
				
				mCbCfgRefresh = new JCheckBox("Allow access to Configuration - Refresh Rate section");
				mCbCfgRefresh.setSelected(mTemplateSettings.containsKey("mp.configuration.refreshrate"));
				compList.add(mCbCfgRefresh);
				
				mCbCfgSchedule = new JCheckBox("Allow access to Configuration - Schedule DB Backup section");
				mCbCfgSchedule.setSelected(mTemplateSettings.containsKey("mp.configuration.scheduledbbackup"));
				// Schedule DB Backup maps to "mp.configuration.scheduledbbackup".
				compList.add(mCbCfgSchedule);
				
				mCbCfgServer = new JCheckBox("Allow access to Configuration - Server Config section");
				mCbCfgServer.setSelected(mTemplateSettings.containsKey("mp.configuration.serverconfig"));
				compList.add(mCbCfgServer);
				
				mCbCfgTransfer = new JCheckBox("Allow access to Configuration - Transfer Rules section");
				mCbCfgTransfer.setSelected(mTemplateSettings.containsKey("mp.configuration.transferrules"));
				compList.add(mCbCfgTransfer);
				
				mCbCfgPriorities = new JCheckBox("Allow access to Configuration - Workflow Priorities section");
				mCbCfgPriorities.setSelected(mTemplateSettings.containsKey("mp.configuration.workflowpriorities"));
				compList.add(mCbCfgPriorities);
				
				mCbCfgStatuses = new JCheckBox("Allow access to Configuration - Workflow Statuses section");
				mCbCfgStatuses.setSelected(mTemplateSettings.containsKey("mp.configuration.workflowstatuses"));
				compList.add(mCbCfgStatuses);
				
				mCbCfgViewerXml = new JCheckBox("Allow access to Configuration - Viewer XML Integration section");
				mCbCfgViewerXml.setSelected(mTemplateSettings.containsKey("mp.configuration.viewerxmlintegration"));
				compList.add(mCbCfgViewerXml);
				
				mCbCfgLdap = new JCheckBox("Allow access to Configuration - LDAP Servers section");
				mCbCfgLdap.setSelected(mTemplateSettings.containsKey("mp.configuration.ldapservers"));
				compList.add(mCbCfgLdap);
				
				mCbCfgDeletion= new JCheckBox("Allow access to Configuration - Deletion Rules section");
				mCbCfgDeletion.setSelected(mTemplateSettings.containsKey("mp.configuration.deletionrules"));
				compList.add(mCbCfgDeletion);
				
				mCbCfgPrinters = new JCheckBox("Allow access to Configuration - DICOM Printers section");
				mCbCfgPrinters.setSelected(mTemplateSettings.containsKey("mp.configuration.dicomprinters"));
				compList.add(mCbCfgPrinters);
				
				mCbCfgReadingPool = new JCheckBox("Allow access to Specialty Mappings Configuration");
				// The label says Specialty Mappings while the id uses "readingpoolmappings".
				mCbCfgReadingPool.setSelected(mTemplateSettings.containsKey("mp.configuration.readingpoolmappings"));
				compList.add(mCbCfgReadingPool);
				
				mCbCfgHL7Status = new JCheckBox("Allow access to HL7 Order Status Mapping Configuration");
				mCbCfgHL7Status.setSelected(mTemplateSettings.containsKey("mp.configuration.hl7orderstatusmapping"));
				compList.add(mCbCfgHL7Status);
						
				mCbCfgIpid = new JCheckBox("Allow access to IPID Configuration");
				mCbCfgIpid.setSelected(mTemplateSettings.containsKey("mp.configuration.ipid"));
				compList.add(mCbCfgIpid);
				
				mCbCfgFacility = new JCheckBox("Allow access to Facility Configuration");
				mCbCfgFacility.setSelected(mTemplateSettings.containsKey("mp.configuration.facility"));
				compList.add(mCbCfgFacility);
				
				mCbCfgExternalVol = new JCheckBox("Allow access to Configuration - External Volume section");
				// External Volume maps to "mp.configuration.extvolume".
				mCbCfgExternalVol.setSelected(mTemplateSettings.containsKey("mp.configuration.extvolume"));
				compList.add(mCbCfgExternalVol);
								
				mCbCfgPractices = new JCheckBox("Allow access to Practice Configuration");
				mCbCfgPractices.setSelected(mTemplateSettings.containsKey("mp.configuration.practices"));
				compList.add(mCbCfgPractices);
				

				mCbCfgOrderers = new JCheckBox("Allow access to Orderer/Provider Preferences");
				// Orderer/Provider Preferences maps to "mp.configuration.orderers".
				mCbCfgOrderers.setSelected(mTemplateSettings.containsKey("mp.configuration.orderers"));
				compList.add(mCbCfgOrderers);


				// Shown under Config but stored under an "mp.manage." id.
				mCbManagePasswords = new JCheckBox("Allow access to Manage Passwords");
				mCbManagePasswords.setSelected(mTemplateSettings.containsKey("mp.manage.passwords"));
				compList.add(mCbManagePasswords);
			}
			else if( subcategory.equals(MANAGE_ACCESS))
			{
				// Two of these four boxes have twins on other panels, and their listeners keep
				// each twin in the same state.
				mCbOrderInfo = new JCheckBox("Allow access to order information");
				// No twin: the order id is set and saved from this panel alone.
				mCbOrderInfo.setSelected(mTemplateSettings.containsKey("vw.can.view.order"));
				compList.add(mCbOrderInfo);

				mCbFinalReports = new JCheckBox("Allow access to final reports");
				// No twin either; final reports appear on this panel alone, unlike preliminary
				// reports.
				mCbFinalReports.setSelected(mTemplateSettings.containsKey("vw.can.view.report"));
				compList.add(mCbFinalReports);

				mCbPreliminaryReports = new JCheckBox("Allow access to preliminary reports");
				mCbPreliminaryReports.setSelected(mTemplateSettings.containsKey("vw.can.view.prelim.report"));
				compList.add(mCbPreliminaryReports);
				// Keeps the three preliminary-report boxes (here, under Safety, and under Patient
				// Record View) in one state, because all three store "vw.can.view.prelim.report".
				// setSelected does not fire ActionListeners, so updating the other two does not
				// echo back into this handler. The sibling panels are looked up when the click
				// happens, not when this listener is created. By then the outer constructor has
				// built every panel in one pass, even those that come later in the list.
				mCbPreliminaryReports.addActionListener(new ActionListener(){
					// Runs on the Swing event thread after a click, so the twins are already
					// updated before any later save reads them.
					public void actionPerformed(ActionEvent e){
						// Looked up by key at click time, so it reaches whichever panel
						// mPreferencesList holds under SAFETY at that moment.
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(SAFETY);
						// Assumes a Safety panel exists in mPreferencesList; without one, this
						// line throws NullPointerException on the click.
						currPanel.mCbPrelimReports.setSelected(mCbPreliminaryReports.isSelected());
						
						// Second lookup, for the Patient Record View twin. For example, unchecking
						// here leaves all three preliminary boxes unchecked, so none of the three
						// savePrefs branches adds the id.
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(PATIENT_RECORD_VIEW);
						currentPanel.mCbPrelimPatientReports.setSelected(mCbPreliminaryReports.isSelected());
					}
				});

				mCbExamAccess = new JCheckBox("Allow granting exam access to others");
				// Starts from the same key as the Patient Record View grant box, so the two agree
				// before any click.
				mCbExamAccess.setSelected(mTemplateSettings.containsKey("vw.can.grant.access"));
				compList.add(mCbExamAccess);

				// Mirrors this box onto the grant box under Patient Record View, since both store
				// "vw.can.grant.access". The handler there mirrors back when that box is clicked.
				mCbExamAccess.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Sets the grant box on Patient Record View; a click on that box runs its
						// own listener, which points back here.
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(PATIENT_RECORD_VIEW);
						currPanel.mCbGrantExamAccess.setSelected(mCbExamAccess.isSelected());
					}
				});
			}
			else if( subcategory.equals(SAFETY))
			{
				// The last five boxes here each have a twin on another panel, bound by listeners.
				mCbSeriesCompare = new JCheckBox("Allow series-level comparison");
				// No twin: series comparison is stored from this panel alone.
				mCbSeriesCompare.setSelected(mTemplateSettings.containsKey("vw.serieslevel.comparison"));
				compList.add(mCbSeriesCompare);

				mCbMoveWindow = new JCheckBox("Allow moving primary study window");
				mCbMoveWindow.setSelected(mTemplateSettings.containsKey("vw.move.primarystudy.window"));
				compList.add(mCbMoveWindow);

				mCbWarnImgNotViewed = new JCheckBox("Warn user when images are not viewed prior to setting of status");
				// The id "vw.mustViewAllImages" has capitals, so a lower-case key from the
				// template would not check this box.
				mCbWarnImgNotViewed.setSelected(mTemplateSettings.containsKey("vw.mustViewAllImages"));
				compList.add(mCbWarnImgNotViewed);

				mCbPrelimReports = new JCheckBox("Allow access to preliminary reports");
				// Set from the same key as the Manage Access and Patient Record View boxes, so all
				// three start equal.
				mCbPrelimReports.setSelected(mTemplateSettings.containsKey("vw.can.view.prelim.report"));
				compList.add(mCbPrelimReports);
				// The same three-way sync as under Manage Access, started from the Safety box.
				mCbPrelimReports.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Both twins take this box's new state; for example, a click that checks
						// it leaves all three preliminary boxes checked.
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(MANAGE_ACCESS);
						currPanel.mCbPreliminaryReports.setSelected(mCbPrelimReports.isSelected());
						
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(PATIENT_RECORD_VIEW);
						currentPanel.mCbPrelimPatientReports.setSelected(mCbPrelimReports.isSelected());
					}
				});

				mCbModAnnStudyRead = new JCheckBox("Allow user to add, edit, or delete annotations after study is read");
				// Starts from the same key as mCbModifyAnnotationAfterRead on Image Viewer, so the
				// pair agrees before any click.
				mCbModAnnStudyRead.setSelected(mTemplateSettings.containsKey("vw.manage.annotation.after.studyread"));
				compList.add(mCbModAnnStudyRead);
				// Keeps this box and the Image Viewer box for
				// "vw.manage.annotation.after.studyread" in one state. The Image Viewer box
				// mirrors back to this one.
				mCbModAnnStudyRead.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Needs an Image Viewer panel in mPreferencesList at click time; otherwise
						// currPanel is null and the next line throws.
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(IMAGE_VIEWER);
						currPanel.mCbModifyAnnotationAfterRead.setSelected(mCbModAnnStudyRead.isSelected());
					}
				});

				mCbModAnnStudyFinal = new JCheckBox("Allow user to add, edit, or delete annotations after Study is final");
				mCbModAnnStudyFinal.setSelected(mTemplateSettings.containsKey("vw.manage.annotation.after.studyfinal"));
				compList.add(mCbModAnnStudyFinal);
				// Paired with the Image Viewer box for "vw.manage.annotation.after.studyfinal"; a
				// click on either side sets the other.
				mCbModAnnStudyFinal.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(IMAGE_VIEWER);
						currPanel.mCbModifyAnnotationsAfterFinal.setSelected(mCbModAnnStudyFinal.isSelected());
					}
				});

				mCbModKeyImgStudyRead = new JCheckBox("Allow user to add, edit, or delete key images after study is read");
				mCbModKeyImgStudyRead.setSelected(mTemplateSettings.containsKey("vw.manage.keyimage.after.studyread"));
				compList.add(mCbModKeyImgStudyRead);
				// Paired with the Image Viewer box for "vw.manage.keyimage.after.studyread"; a
				// click on either side sets the other.
				mCbModKeyImgStudyRead.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Sets the key-image after-read twin; the after-final pair below stores a
						// different id and is not touched here.
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(IMAGE_VIEWER);
						currPanel.mCbModifyKeyImgesAfterRead.setSelected(mCbModKeyImgStudyRead.isSelected());
					}
				});

				mCbModKeyImgStudyFinal = new JCheckBox("Allow user to add, edit, or delete key images after study is final");
				mCbModKeyImgStudyFinal.setSelected(mTemplateSettings.containsKey("vw.manage.keyimage.after.studyfinal"));
				compList.add(mCbModKeyImgStudyFinal);
				// Paired with the Image Viewer box for "vw.manage.keyimage.after.studyfinal"; a
				// click on either side sets the other.
				mCbModKeyImgStudyFinal.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(IMAGE_VIEWER);
						currPanel.mCbModifyKeyImgesAfterFinal.setSelected(mCbModKeyImgStudyFinal.isSelected());
					}
				});
				
			}
			else if( subcategory.equals(PATIENT_RECORD_VIEW))
			{
				// Patient Record View shares five ids with other panels: worklist access,
				// preliminary reports, exam access, workflow status and management pages. Each of
				// those boxes has a listener that keeps its twin in step.
				mCbPatRecord = new JCheckBox("Allow access to Patient Record");
				// The label says Patient Record while the id is "vw.access.patient.dashboard".
				mCbPatRecord.setSelected(mTemplateSettings.containsKey("vw.access.patient.dashboard"));
				compList.add(mCbPatRecord);

				mCbLocalStudy = new JCheckBox("Allow access to Local Studies");
				// Not tied to the Local Studies panel, whose import box stores a different id.
				mCbLocalStudy.setSelected(mTemplateSettings.containsKey("vw.access.local.studies"));
				compList.add(mCbLocalStudy);

				mCbAccessToWorkList = new JCheckBox("Allow access to worklist");
				// Starts from the same key as mCbAccessWrklst on Worklists, so the pair agrees
				// before any click.
				mCbAccessToWorkList.setSelected(mTemplateSettings.containsKey("vw.canviewworklist"));
				compList.add(mCbAccessToWorkList);
				// Mirrors onto the access box under Worklists; both store "vw.canviewworklist".
				mCbAccessToWorkList.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Fetches Worklists at click time, even though that panel is built after
						// this one in the list.
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(WORKLISTS);
						currentPanel.mCbAccessWrklst.setSelected(mCbAccessToWorkList.isSelected());
					}
				});

				mCbQueryViewer = new JCheckBox("Allow access to Query Viewer");
				// Several ids on this panel use a "dashboard." prefix; the prefix need not match
				// the panel.
				mCbQueryViewer.setSelected(mTemplateSettings.containsKey("dashboard.querytab"));
				compList.add(mCbQueryViewer);

				mCbOrderViewer = new JCheckBox("Allow access to Order Viewer");
				mCbOrderViewer.setSelected(mTemplateSettings.containsKey("vw.access.order.viewer"));
				compList.add(mCbOrderViewer);

				mCbReportViewer = new JCheckBox("Allow access to Report Viewer");
				// "dashboard.reporttab" grants the Report Viewer, while the Order Viewer above
				// uses a "vw." id.
				mCbReportViewer.setSelected(mTemplateSettings.containsKey("dashboard.reporttab"));
				compList.add(mCbReportViewer);

				mCbPrelimPatientReports = new JCheckBox("Allow access to preliminary reports");
				mCbPrelimPatientReports.setSelected(mTemplateSettings.containsKey("vw.can.view.prelim.report"));
				compList.add(mCbPrelimPatientReports);
				// The third member of the preliminary-report trio; it updates the Safety and
				// Manage Access boxes.
				mCbPrelimPatientReports.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Sets Safety first, then Manage Access, the reverse of the Manage Access
						// listener; either order leaves the same end state.
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(SAFETY);
						currentPanel.mCbPrelimReports.setSelected(mCbPrelimPatientReports.isSelected());
						
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(MANAGE_ACCESS);
						currPanel.mCbPreliminaryReports.setSelected(mCbPrelimPatientReports.isSelected());
					}
				});

				mCbNotesViewer = new JCheckBox("Allow access to Notes Viewer");
				mCbNotesViewer.setSelected(mTemplateSettings.containsKey("vw.access.notes.viewer"));
				compList.add(mCbNotesViewer);

				mCbRouteStudies = new JCheckBox("Allow access to Route Studies");
				// Route Studies maps to "dashboard.routingtab".
				mCbRouteStudies.setSelected(mTemplateSettings.containsKey("dashboard.routingtab"));
				compList.add(mCbRouteStudies);

				mCbQR = new JCheckBox("Allow access to DICOM Q/R");
				mCbQR.setSelected(mTemplateSettings.containsKey("dashboard.dicomqrtab"));
				compList.add(mCbQR);

				mCbTechPanel = new JCheckBox("Allow access to Technologist Work Panel");
				// Technologist Work Panel maps to "dashboard.verifytab".
				mCbTechPanel.setSelected(mTemplateSettings.containsKey("dashboard.verifytab"));
				compList.add(mCbTechPanel);

				mCbGrantExamAccess = new JCheckBox("Allow granting exam access to others");
				// Same key as mCbExamAccess on Manage Access, so both start equal.
				mCbGrantExamAccess.setSelected(mTemplateSettings.containsKey("vw.can.grant.access"));
				compList.add(mCbGrantExamAccess);
				// Mirrors back to the grant box under Manage Access; both store
				// "vw.can.grant.access".
				mCbGrantExamAccess.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(MANAGE_ACCESS);
						currPanel.mCbExamAccess.setSelected(mCbGrantExamAccess.isSelected());
					}
				});

				mCbERPanel = new JCheckBox("Allow access to ER Work Panel");
				mCbERPanel.setSelected(mTemplateSettings.containsKey("vw.access.er.workpanel"));
				compList.add(mCbERPanel);

				mCbOpPanel = new JCheckBox("Allow access to Operator Work Panel");
				mCbOpPanel.setSelected(mTemplateSettings.containsKey("vw.access.operator.workpanel"));
				compList.add(mCbOpPanel);

				mCbCreateNotes = new JCheckBox("Allow creation of notes");
				mCbCreateNotes.setSelected(mTemplateSettings.containsKey("vw.notes.creation"));
				compList.add(mCbCreateNotes);

				mCbDeleteNotes = new JCheckBox("Allow all users to delete both text comments and audio comments");
				// "vw.delete.user.notes" is a different key from "vw.candeleteowncomments" on
				// Image Viewer; each has its own box and is saved separately.
				mCbDeleteNotes.setSelected(mTemplateSettings.containsKey("vw.delete.user.notes"));
				compList.add(mCbDeleteNotes);
				
				mCbChangeWorkFlowStatus = new JCheckBox("Allow changing workflow status");
				mCbChangeWorkFlowStatus.setSelected(mTemplateSettings.containsKey("vw.canviewworkstation"));
				compList.add(mCbChangeWorkFlowStatus);
				// Paired with the status box under Exam Status Access. Both store
				// "vw.canviewworkstation", whose wording differs from the label; keep the id as
				// written, because it must match the ids in the template list.
				mCbChangeWorkFlowStatus.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Exam Status Access comes later in the list than this panel, yet it
						// exists by the time a click runs this.
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(EXAM_STATUS_ACCESS);
						currentPanel.mCbChangeStatus.setSelected(mCbChangeWorkFlowStatus.isSelected());
					}
				});

				mCbAccessToMgmtPages = new JCheckBox("Allow user access to Management Pages");
				mCbAccessToMgmtPages.setSelected(mTemplateSettings.containsKey("vw.access.mgmt.pages"));
				compList.add(mCbAccessToMgmtPages);
				// Paired with the box under Management; both store "vw.access.mgmt.pages".
				mCbAccessToMgmtPages.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(MANAGEMENT);
						currentPanel.mCbMgmtPages.setSelected(mCbAccessToMgmtPages.isSelected());
					}
				});

				mCbCreateCds = new JCheckBox("Allow user to create DICOM CD/DVDs");
				// Last box on this panel, but savePrefs adds its id before the shared ids rather
				// than last.
				mCbCreateCds.setSelected(mTemplateSettings.containsKey("vw.access.dicomdir.cds"));
				compList.add(mCbCreateCds);
			}
			else if( subcategory.equals(EXAM_STATUS_ACCESS))
			{
				// The workflow-status box here is the twin of the one under Patient Record View.
				mCbLockStudy = new JCheckBox("Allow user to lock the study while reading it");
				// "vw.canlockstudy" is independent of the group-and-lock box below.
				mCbLockStudy.setSelected(mTemplateSettings.containsKey("vw.canlockstudy"));
				compList.add(mCbLockStudy);
				
				mCbChangeStatus = new JCheckBox("Allow changing workflow status");
				// Same key as the Patient Record View status box, so both start equal.
				mCbChangeStatus.setSelected(mTemplateSettings.containsKey("vw.canviewworkstation"));
				compList.add(mCbChangeStatus);
				// Mirrors back to Patient Record View, so the two "vw.canviewworkstation" boxes
				// stay equal.
				mCbChangeStatus.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(PATIENT_RECORD_VIEW);
						currentPanel.mCbChangeWorkFlowStatus.setSelected(mCbChangeStatus.isSelected());
					}
				});

				mCbGroupExam = new JCheckBox("Group and lock all studies belonging to same exam together");
				mCbGroupExam.setSelected(mTemplateSettings.containsKey("vw.lock.same.exam.studies"));
				compList.add(mCbGroupExam);

				mCbMultUpdate = new JCheckBox("Allow users to lock and set status of multiple unread studies in one session");
				mCbMultUpdate.setSelected(mTemplateSettings.containsKey("vw.set.status.for.multi.unread.in.one.session"));
				compList.add(mCbMultUpdate);

				mCbAllExams = new JCheckBox("Allow access to all exams in the system");
				// Sets a component name, which is not shown. Seven boxes in this class carry one:
				// this box, the three worklist boxes, the lossy and lossless boxes and the patient
				// synopsis box.
				mCbAllExams.setName("checkBox_accessAllExams");
				// Stored under a "sys." id, not a "vw." one.
				mCbAllExams.setSelected(mTemplateSettings.containsKey("sys.unrestricted.access"));
				compList.add(mCbAllExams);

				mCbAssignExams = new JCheckBox("Allow User to assign Exams");
				mCbAssignExams.setSelected(mTemplateSettings.containsKey("vw.canassignstudy"));
				compList.add(mCbAssignExams);

				mCbModifyHL7Attribute = new JCheckBox("Allow user to update HL7 attributes");
				// The capitals in "vw.canupdateHL7attributes" are part of the key.
				mCbModifyHL7Attribute.setSelected(mTemplateSettings.containsKey("vw.canupdateHL7attributes"));
				compList.add(mCbModifyHL7Attribute);
			}
			else if( subcategory.equals(WORKLISTS))
			{
				// The first box is the twin of the worklist box under Patient Record View.
				mCbAccessWrklst = new JCheckBox("Allow access to worklist");
				mCbAccessWrklst.setName("checkBox_accessToWorklist");
				mCbAccessWrklst.setSelected(mTemplateSettings.containsKey("vw.canviewworklist"));
				compList.add(mCbAccessWrklst);
				// Mirrors back to Patient Record View, so the two "vw.canviewworklist" boxes stay
				// equal.
				mCbAccessWrklst.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(PATIENT_RECORD_VIEW);
						currentPanel.mCbAccessToWorkList.setSelected(mCbAccessWrklst.isSelected());
					}
				});

				// The all and own worklist boxes are independent; nothing here prevents checking
				// both.
				mCbViewAllWrklsts = new JCheckBox("Allow user to view all worklists");
				mCbViewAllWrklsts.setName("checkBox_ViewAllWorklists");
				// The all-worklists and own-worklists ids both use the "wl.manage." prefix.
				mCbViewAllWrklsts.setSelected(mTemplateSettings.containsKey("wl.manage.all.worklists"));
				compList.add(mCbViewAllWrklsts);

				mCbViewOwnWrklst = new JCheckBox("Allow user to view own worklists only");
				mCbViewOwnWrklst.setName("checkBox_ViewOwnWorklists");
				mCbViewOwnWrklst.setSelected(mTemplateSettings.containsKey("wl.manage.own.worklists"));
				compList.add(mCbViewOwnWrklst);

				mCbCacheImgs = new JCheckBox("Allow worklist to download/cache images for viewer");
				mCbCacheImgs.setSelected(mTemplateSettings.containsKey("wl.cancacheimages"));
				compList.add(mCbCacheImgs);

				mCbCreateAnyWrklst = new JCheckBox("Allow creation of worklists that include any region or facility");
				// "wl.any.region.any.facility" is set and saved from this panel alone.
				mCbCreateAnyWrklst.setSelected(mTemplateSettings.containsKey("wl.any.region.any.facility"));
				compList.add(mCbCreateAnyWrklst);

				mCbCfgWrkLst = new JCheckBox("Allow access to worklist definition");
				// The two worklist-definition ids carry the "mp.configuration." prefix even though
				// they appear under Worklists.
				mCbCfgWrkLst.setSelected(mTemplateSettings.containsKey("mp.configuration.defineworklists"));
				compList.add(mCbCfgWrkLst);

				mCbCfgWrkLstBlk = new JCheckBox("Allow access to worklist block definition");
				mCbCfgWrkLstBlk.setSelected(mTemplateSettings.containsKey("mp.configuration.defineworklist.block"));
				compList.add(mCbCfgWrkLstBlk);

				mCbQuickFilters = new JCheckBox("Allow access to Quick Filters");
				mCbQuickFilters.setSelected(mTemplateSettings.containsKey("vw.canviewquickfilters"));
				compList.add(mCbQuickFilters);

				mCbDashboard = new JCheckBox("Allow access to Dashboard");
				// This dashboard id is a "vw." key, separate from the "dashboard." tab ids on
				// Patient Record View.
				mCbDashboard.setSelected(mTemplateSettings.containsKey("vw.canviewdashboard"));
				compList.add(mCbDashboard);
			}
			else if( subcategory.equals(IMAGE_VIEWER))
			{
				// The four after-read and after-final boxes below are twins of the Safety boxes.
				mCbImgViewer = new JCheckBox("Allow access to Image Viewer");
				mCbImgViewer.setSelected(mTemplateSettings.containsKey("vw.access.viewer"));
				compList.add(mCbImgViewer);

				mCb3dViewer = new JCheckBox("Allow access to 3D Viewer");
				// The capital D in "vw.canview3D" is part of the key.
				mCb3dViewer.setSelected(mTemplateSettings.containsKey("vw.canview3D"));
				compList.add(mCb3dViewer);

				mCbUseVoiceClips = new JCheckBox("Allow user to listen to Voice Clips");
				mCbUseVoiceClips.setSelected(mTemplateSettings.containsKey("vw.canlisten"));
				compList.add(mCbUseVoiceClips);

				mCbRecVoiceClips = new JCheckBox("Allow user to record Voice Clips");
				mCbRecVoiceClips.setSelected(mTemplateSettings.containsKey("vw.canrecord"));
				compList.add(mCbRecVoiceClips);

				mCbDeleteOwnComments = new JCheckBox("Allow deleting of text and audio comment");
				mCbDeleteOwnComments.setSelected(mTemplateSettings.containsKey("vw.candeleteowncomments"));
				compList.add(mCbDeleteOwnComments);

				mCbViewAnn = new JCheckBox("Allow user to view annotations");
				mCbViewAnn.setSelected(mTemplateSettings.containsKey("vw.view.annotations"));
				compList.add(mCbViewAnn);

				mCbViewSpineLbl = new JCheckBox("Allow user to view Spine Labels");
				// The underscores and digit in "vw.spinelabel_1_view" are part of the key; the
				// edit box uses "vw.spinelabel_2_edit".
				mCbViewSpineLbl.setSelected(mTemplateSettings.containsKey("vw.spinelabel_1_view"));
				compList.add(mCbViewSpineLbl);

				mCbManageAnn = new JCheckBox("Allow user to add, edit, or delete annotations");
				// The label speaks of adding, editing or deleting annotations; the id is
				// "vw.saveannotations".
				mCbManageAnn.setSelected(mTemplateSettings.containsKey("vw.saveannotations"));
				compList.add(mCbManageAnn);

				mCbModifyAnnotationAfterRead = new JCheckBox("Allow user to add, edit, or delete annotations after study is read");
				mCbModifyAnnotationAfterRead.setSelected(mTemplateSettings.containsKey("vw.manage.annotation.after.studyread"));
				compList.add(mCbModifyAnnotationAfterRead);
				// Mirrors back to Safety for "vw.manage.annotation.after.studyread".
				mCbModifyAnnotationAfterRead.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Sets the Safety twin; a click on that box runs the Safety listener,
						// which points back here.
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(SAFETY);
						currPanel.mCbModAnnStudyRead.setSelected(mCbModifyAnnotationAfterRead.isSelected());
					}
				});

				mCbModifyAnnotationsAfterFinal = new JCheckBox("Allow user to add, edit, or delete annotations after Study is final");
				mCbModifyAnnotationsAfterFinal.setSelected(mTemplateSettings.containsKey("vw.manage.annotation.after.studyfinal"));
				compList.add(mCbModifyAnnotationsAfterFinal);
				// Mirrors back to Safety for "vw.manage.annotation.after.studyfinal".
				mCbModifyAnnotationsAfterFinal.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(SAFETY);
						currPanel.mCbModAnnStudyFinal.setSelected(mCbModifyAnnotationsAfterFinal.isSelected());
					}
				});

				mCbViewKeyImg = new JCheckBox("Allow user to view key images");
				mCbViewKeyImg.setSelected(mTemplateSettings.containsKey("vw.view.keyimages"));
				compList.add(mCbViewKeyImg);

				mCbSetKeyImg = new JCheckBox("Allow setting of Key Images");
				// "vw.canviewkimage" is the set-key-images id, a different key from
				// "vw.view.keyimages" above.
				mCbSetKeyImg.setSelected(mTemplateSettings.containsKey("vw.canviewkimage"));
				compList.add(mCbSetKeyImg);

				mCbModifyKeyImgesAfterRead = new JCheckBox("Allow user to add, edit, or delete key images after study is read");
				mCbModifyKeyImgesAfterRead.setSelected(mTemplateSettings.containsKey("vw.manage.keyimage.after.studyread"));
				compList.add(mCbModifyKeyImgesAfterRead);
				// Mirrors back to Safety for "vw.manage.keyimage.after.studyread".
				mCbModifyKeyImgesAfterRead.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(SAFETY);
						currPanel.mCbModKeyImgStudyRead.setSelected(mCbModifyKeyImgesAfterRead.isSelected());
					}
				});

				mCbModifyKeyImgesAfterFinal = new JCheckBox("Allow user to add, edit, or delete key images after study is final");
				mCbModifyKeyImgesAfterFinal.setSelected(mTemplateSettings.containsKey("vw.manage.keyimage.after.studyfinal"));
				compList.add(mCbModifyKeyImgesAfterFinal);
				// Mirrors back to Safety for "vw.manage.keyimage.after.studyfinal".
				mCbModifyKeyImgesAfterFinal.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currPanel = (PrivilegeSettingsPanel) mPreferencesList.get(SAFETY);
						currPanel.mCbModKeyImgStudyFinal.setSelected(mCbModifyKeyImgesAfterFinal.isSelected());
					}
				});

				mCbSetAutologout = new JCheckBox("Allow user to overwrite autologout timeout");
				mCbSetAutologout.setSelected(mTemplateSettings.containsKey("vw.overwrite.autologout.timeout"));
				compList.add(mCbSetAutologout);

				mCbCustomizeUI = new JCheckBox("Allow user to customize the user interface");
				mCbCustomizeUI.setSelected(mTemplateSettings.containsKey("vw.customize.ui"));
				compList.add(mCbCustomizeUI);

				mCbPrint = new JCheckBox("Allow user to print to DICOM printers");
				// The capital P in "vw.dicomPrint" is part of the key.
				mCbPrint.setSelected(mTemplateSettings.containsKey("vw.dicomPrint"));
				compList.add(mCbPrint);
				
				mCbAccessLossyImages = new JCheckBox("Allow access to lossy images");
				mCbAccessLossyImages.setName("checkBox_accessToLossyImages");
				mCbAccessLossyImages.setSelected(mTemplateSettings.containsKey("vw.canaccesslossy"));
				compList.add(mCbAccessLossyImages);

				mCbHideAccessPatientInfo = new JCheckBox("Hide patient/study/series information");
				mCbHideAccessPatientInfo.setSelected(mTemplateSettings.containsKey("vw.hidepatientstudyseriesinfo"));
				compList.add(mCbHideAccessPatientInfo);


				mCbAccessSeriesStudies = new JCheckBox("Allow user to access other series/studies");
				mCbAccessSeriesStudies.setSelected(mTemplateSettings.containsKey("vw.accessotherseriesstudies"));
				compList.add(mCbAccessSeriesStudies);

				mCbAccessMaskingTool = new JCheckBox("Allow access to QC special tools");
				// The label names QC special tools while the id is "vw.enablemaskingtools".
				mCbAccessMaskingTool.setSelected(mTemplateSettings.containsKey("vw.enablemaskingtools"));
				compList.add(mCbAccessMaskingTool);

				mCbAccessMGWorkflow = new JCheckBox("Allow access to MG workflow");
				mCbAccessMGWorkflow.setSelected(mTemplateSettings.containsKey("vw.access.mg.workflow"));
				compList.add(mCbAccessMGWorkflow);

				mCbAccessMacroPublish = new JCheckBox("Allow user to publish a macro");
				mCbAccessMacroPublish.setSelected(mTemplateSettings.containsKey("vw.macro.publish"));
				compList.add(mCbAccessMacroPublish);

				mCbAccessEditSpineLabel = new JCheckBox("Allow user to add, edit, or delete Spine Labels");
				mCbAccessEditSpineLabel.setSelected(mTemplateSettings.containsKey("vw.spinelabel_2_edit"));
				compList.add(mCbAccessEditSpineLabel);

				mCbCanAddImageToStudy = new JCheckBox("Allow user to add an image to a study");
				mCbCanAddImageToStudy.setSelected(mTemplateSettings.containsKey("vw.canaddimagetostudy"));
				compList.add(mCbCanAddImageToStudy);

				mCbCanViewTarget = new JCheckBox("Allow access to 3D Targeted Review");
				// The capital T in "vw.canviewTarget" is part of the key.
				mCbCanViewTarget.setSelected(mTemplateSettings.containsKey("vw.canviewTarget"));
				compList.add(mCbCanViewTarget);
				
				mCbSaveViewerAnnotations = new JCheckBox("Allow Viewer Annotations to be saved using Button");
				// Last box in this panel's display order, and also the last id its savePrefs
				// branch adds.
				mCbSaveViewerAnnotations.setSelected(mTemplateSettings.containsKey("vw.saveviewerannotations"));
				compList.add(mCbSaveViewerAnnotations);
			}
			else if( subcategory.equals(HANGING_PROTOCOLS))
			{
				// These ids are independent of each other; creating or sharing is not tied to the
				// access box.
				mCbHp = new JCheckBox("Allow access to Hanging Protocols");
				mCbHp.setSelected(mTemplateSettings.containsKey("vw.canviewhangingprotocol"));
				compList.add(mCbHp);

				mCbHpCreate = new JCheckBox("Allow user to create hanging protocols");
				mCbHpCreate.setSelected(mTemplateSettings.containsKey("vw.create.hanging.protocols"));
				compList.add(mCbHpCreate);

				mCbHpShare = new JCheckBox("Allow sharing of Hanging Protocols");
				// The long id "vw.canviewhangingprotocol_share_sort_after_view" begins with the
				// access id but is matched as a separate key, so access and sharing are granted
				// apart.
				mCbHpShare.setSelected(mTemplateSettings.containsKey("vw.canviewhangingprotocol_share_sort_after_view"));
				compList.add(mCbHpShare);

				mCbHpManage = new JCheckBox("Allow user to manage all Hanging Protocols");
				mCbHpManage.setSelected(mTemplateSettings.containsKey("vw.can_manage_shared_hanging_protocols"));
				compList.add(mCbHpManage);

				mCbStudyPres = new JCheckBox("Allow access to study presentation");
				mCbStudyPres.setSelected(mTemplateSettings.containsKey("vw.access.study.presentation"));
				compList.add(mCbStudyPres);

				mCbSetStudyPres = new JCheckBox("Allow setting of Study Presentations");
				// Setting study presentations maps to "vw.canviewstudypresentation", while access
				// uses "vw.access.study.presentation".
				mCbSetStudyPres.setSelected(mTemplateSettings.containsKey("vw.canviewstudypresentation"));
				compList.add(mCbSetStudyPres);

				mCbBodyPartRules = new JCheckBox("Allow access to viewing of anatomical body part rules");
				mCbBodyPartRules.setSelected(mTemplateSettings.containsKey("vw.view.anatomical.bodypart.rules"));
				compList.add(mCbBodyPartRules);

				mCbManageBodyPartRules = new JCheckBox("Allow user to manage anatomical body part rules");
				mCbManageBodyPartRules.setSelected(mTemplateSettings.containsKey("vw.manage.anatomical.bodypart.rules"));
				compList.add(mCbManageBodyPartRules);


				mCbManageBodyPartMap = new JCheckBox("Allow user to manage anatomical body part map");
				mCbManageBodyPartMap.setSelected(mTemplateSettings.containsKey("vw.manage.anatomical.bodypart.map"));
				compList.add(mCbManageBodyPartMap);

				mCbApplyPresentationState = new JCheckBox("Allow user to apply presentation states");
				// Applying presentation states maps to "vw.canviewforeignpresentation".
				mCbApplyPresentationState.setSelected(mTemplateSettings.containsKey("vw.canviewforeignpresentation"));
				compList.add(mCbApplyPresentationState);
			}
			else if( subcategory.equals(RULES))
			{
				// Rule ids use the "re." prefix.
				mCbManageRules = new JCheckBox("Allow user to manage rules");
				mCbManageRules.setSelected(mTemplateSettings.containsKey("re.managerules"));
				compList.add(mCbManageRules);

				mCbExportRules = new JCheckBox("Allow user to export rules");
				mCbExportRules.setSelected(mTemplateSettings.containsKey("re.exportrules"));
				compList.add(mCbExportRules);

				mCbImportRules = new JCheckBox("Allow user to import rules");
				mCbImportRules.setSelected(mTemplateSettings.containsKey("re.importrules"));
				compList.add(mCbImportRules);
			}
			else if( subcategory.equals(PERFORMANCE))
			{
				// The lossless-by-default box is independent of the lossless access box.
				mCbAutoBkgrdCaching = new JCheckBox("Allow auto background caching");
				// Auto background caching maps to "vw.canautocache".
				mCbAutoBkgrdCaching.setSelected(mTemplateSettings.containsKey("vw.canautocache"));
				compList.add(mCbAutoBkgrdCaching);
				
				mCbLosslessImgs = new JCheckBox("Allow access to Lossless Images");
				mCbLosslessImgs.setName("checkBox_accessToLosslessImages");
				mCbLosslessImgs.setSelected(mTemplateSettings.containsKey("vw.canviewlossless"));
				compList.add(mCbLosslessImgs);
				
				mCbDefaultLossless = new JCheckBox("Allow access to Lossless Images by default");
				mCbDefaultLossless.setSelected(mTemplateSettings.containsKey("vw.canviewlosslessbydefault"));
				compList.add(mCbDefaultLossless);
				
				mCbPrecacheMgPriors = new JCheckBox("Allow MG Pre-caching of Priors");
				// This id contains a hyphen and capitals; it must be reproduced exactly in
				// savePrefs.
				mCbPrecacheMgPriors.setSelected(mTemplateSettings.containsKey("vw.canallowMGpre-cachingofpriors"));
				compList.add(mCbPrecacheMgPriors);
				
				mCbPrecacheRequest = new JCheckBox("Allow pre-caching of priors for XML and URL pre-caching requests");
				// Differs from the id above only by the missing "MG"; the two are separate keys.
				mCbPrecacheRequest.setSelected(mTemplateSettings.containsKey("vw.canallowpre-cachingofpriors"));
				compList.add(mCbPrecacheRequest);
			}
			else if( subcategory.equals(INTEGRATION))
			{
				// Integration ids are independent "vw.can..." flags.
				mCbViewerXmlInt = new JCheckBox("Allow user to use the Viewer XML Integration");
				mCbViewerXmlInt.setSelected(mTemplateSettings.containsKey("vw.canuseviewerxmlintegration"));
				compList.add(mCbViewerXmlInt);
				
				mCbOrthoLink= new JCheckBox("Allow user to use OrthoLink");
				mCbOrthoLink.setSelected(mTemplateSettings.containsKey("vw.canuseortholink"));
				compList.add(mCbOrthoLink);
				
				mCbVoiceLink = new JCheckBox("Allow access to VoiceLink");
				mCbVoiceLink.setSelected(mTemplateSettings.containsKey("vw.canusevoicelink"));
				compList.add(mCbVoiceLink);
				
				mCbLaunchPatientSynopsis = new JCheckBox("Allow user to launch Patient Synopsis");
				mCbLaunchPatientSynopsis.setName("checkBox_LaunchPatientSynopsis");
				mCbLaunchPatientSynopsis.setSelected(mTemplateSettings.containsKey("vw.canlaunchpatientsynopsis"));
				compList.add(mCbLaunchPatientSynopsis);

				mCbLaunchTerarecon = new JCheckBox("Allow user to launch TeraRecon");
				mCbLaunchTerarecon.setSelected(mTemplateSettings.containsKey("vw.canlaunchterarecon"));
				compList.add(mCbLaunchTerarecon);				
				
			}
			else if( subcategory.equals(MANAGEMENT))
			{
				// The first box is the twin of the management-pages box under Patient Record View.
				// The remaining ids, including the "vw.qc." and "watch." ones, are independent.
				mCbMgmtPages = new JCheckBox("Allow user access to Management Pages");
				mCbMgmtPages.setSelected(mTemplateSettings.containsKey("vw.access.mgmt.pages"));
				compList.add(mCbMgmtPages);
				// Mirrors back to Patient Record View, so the two "vw.access.mgmt.pages" boxes
				// stay equal.
				mCbMgmtPages.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						PrivilegeSettingsPanel currentPanel = (PrivilegeSettingsPanel) mPreferencesList.get(PATIENT_RECORD_VIEW);
						currentPanel.mCbAccessToMgmtPages.setSelected(mCbMgmtPages.isSelected());
					}
				});

				mCbDelFromStudy = new JCheckBox("Allow user to perform QC Delete operations");
				// QC Delete operations map to "vw.candeleteimagefromstudy".
				mCbDelFromStudy.setSelected(mTemplateSettings.containsKey("vw.candeleteimagefromstudy"));
				compList.add(mCbDelFromStudy);
				
				mCbSitePrefs = new JCheckBox("Allow user to manage site preferences");
				// Site preferences map to "vw.manage.dicomoverlay.preferences".
				mCbSitePrefs.setSelected(mTemplateSettings.containsKey("vw.manage.dicomoverlay.preferences"));
				compList.add(mCbSitePrefs);
				
				mCbWorkstationPrefs = new JCheckBox("Allow user to edit Workstation Preferences");
				mCbWorkstationPrefs.setSelected(mTemplateSettings.containsKey("vw.manage.workstation.preferences"));
				compList.add(mCbWorkstationPrefs);
				
				itsQCBasicPrefs = new JCheckBox("Allow user to access QC Editor and perform basic QC operations");
				// The "vw.qc." boxes are independent: merge or move rights are stored without
				// requiring the basic QC box.
				itsQCBasicPrefs.setSelected(mTemplateSettings.containsKey("vw.qc.basic"));
				compList.add(itsQCBasicPrefs);
				
				itsQCMergeMovePrefs  = new JCheckBox("Allow user to perform QC Merge, Move, and Split Operations");
				itsQCMergeMovePrefs.setSelected(mTemplateSettings.containsKey("vw.qc.mergemovesplitoperation"));
				compList.add(itsQCMergeMovePrefs);
				
				itsQCMergeBetweenPatientsPrefs  = new JCheckBox("Allow user to perform QC Merge Operations between patients");
				itsQCMergeBetweenPatientsPrefs.setSelected(mTemplateSettings.containsKey("vw.qc.mergeoperationsbetweenpatients"));
				compList.add(itsQCMergeBetweenPatientsPrefs);

				itsQCMoveBetweenPatients  = new JCheckBox("Allow user to perform QC Move Operations between patients");
				itsQCMoveBetweenPatients.setSelected(mTemplateSettings.containsKey("vw.qc.moveoperationsbetweenpatients"));
				compList.add(itsQCMoveBetweenPatients);
				
				itsAccessWatch  = new JCheckBox("Allow full access to watch");
				itsAccessWatch.setSelected(mTemplateSettings.containsKey("watch.access"));
				compList.add(itsAccessWatch);
				
				itsAccessQcTagEdit  = new JCheckBox("Allow access to Advanced QC Tag Editing");
				itsAccessQcTagEdit.setSelected(mTemplateSettings.containsKey("vw.qc.advanced"));
				compList.add(itsAccessQcTagEdit);
				
				itsAllowAccessToPatientEdit  = new JCheckBox("Allow editing of patient demographic data");
				// Patient demographic editing is "vw.qc.editpatientdemographicdata"; the study
				// demographic box below uses "vw.edit.demographic.data".
				itsAllowAccessToPatientEdit.setSelected(mTemplateSettings.containsKey("vw.qc.editpatientdemographicdata"));
				compList.add(itsAllowAccessToPatientEdit);

				mCbEditData = new JCheckBox("Allow editing of study demographic data");
				mCbEditData.setSelected(mTemplateSettings.containsKey("vw.edit.demographic.data"));
				compList.add(mCbEditData);
			}
			else if( subcategory.equals(TEACHING))
			{
				// Teaching ids use the "teaching." prefix.
				mCbTeaching = new JCheckBox("Allow user access to teaching file tools");
				mCbTeaching.setSelected(mTemplateSettings.containsKey("teaching.global"));
				compList.add(mCbTeaching);

				mCbTags = new JCheckBox("Allow user to manage tags");
				// Managing tags maps to "teaching.management".
				mCbTags.setSelected(mTemplateSettings.containsKey("teaching.management"));
				compList.add(mCbTags);

				mCbTagMetadata = new JCheckBox("Allow user to add tag metadata");
				mCbTagMetadata.setSelected(mTemplateSettings.containsKey("teaching.newtags"));
				compList.add(mCbTagMetadata);

				mCbCreateTeachWrklst = new JCheckBox("Allow user to create teaching worklists");
				// Teaching worklists map to "teaching.createfolders".
				mCbCreateTeachWrklst.setSelected(mTemplateSettings.containsKey("teaching.createfolders"));
				compList.add(mCbCreateTeachWrklst);
			}
			else if( subcategory.equals(LOCAL_STUDIES))
			{
				// The only id under the "local.study." prefix, and it contains capitals.
				mCbImportLocal = new JCheckBox("Allow user to import local studies");
				mCbImportLocal.setSelected(mTemplateSettings.containsKey("local.study.importStudies"));
				compList.add(mCbImportLocal);
			}
			else if( subcategory.equals(ADVANCED_WORKFLOW))
			{
				// A single id for the whole Advanced Workflow subcategory.
				mCbCfgAWManagement = new JCheckBox("Allow access to Advanced Workflow Configuration");
				mCbCfgAWManagement.setSelected(mTemplateSettings.containsKey("mp.configuration.advancedworkflowmanagement"));
				compList.add(mCbCfgAWManagement);
			}
			// Any subcategory, including one with no branch, reaches this call; an unmatched one
			// passes an empty list.
			updatePanel(settingsPanel,compList);
			// Repeats the call from the start of this constructor once every box exists.
			LookAndFeelManager.setSynthLookAndFeel();
		}
		
		/**
		 * Must be called with the same subcategory the panel was built with. Every other branch
		 * touches checkboxes this panel never created and throws NullPointerException. The method
		 * only appends to the outer mModifiedSettings and never removes anything. An unknown
		 * panelType adds nothing.
		 */
		public void savePrefs(String panelType)
		{
			// The branch tests use the same constants as the constructor, so one string picks the
			// matching block in both.
			if( panelType.equals(HOME))
			{
				// When checked, the list gains one DTO with the id "mp.home"; when unchecked, this
				// panel adds nothing.
				if( mCbHome.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.home"));
				}
			}
			else if( panelType.equals(MONITORS))
			{
				// Each branch here must list the same ids as the matching constructor branch; an
				// id present only there would show its state but never be saved.
				if( mCbMonArchiver.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.archiver"));
				}
				
				if( mCbMonAuditor.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.auditor"));
				}
				
				if( mCbMonECDR.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.ecdr"));
				}
				
				if( mCbMonImporter.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.importer"));
				}
				
				if( mCbMonListener.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.listener"));
				}
				
				if( mCbMonScheduler.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.scheduler"));
				}
				
				if( mCbMonCNS.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.cns"));
				}
				
				if( mCbMonSender.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.sender"));
				}
				
				if( mCbMonWorklistServer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.monitors.worklistserver"));
				}
			}
			else if( panelType.equals(QUEUES))
			{					
				// Access and ".modify" ids are added independently, so either can be sent without
				// the other.
				if( mCbQArchive.isSelected() )
				{
					// For example, Archive access checked and Archive modify unchecked sends only
					// "mp.queues.archive".
					mModifiedSettings.add(createPrivilegeDto("mp.queues.archive"));
				}
				
				if( mCbQArchMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.archive.modify"));
				}
				
				if( mCbQAutoRouting.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.autorouting"));
				}
				
				if( mCbQAutoRouteMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.autorouting.modify"));
				}
				
				if( mCbQCommand.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.command"));
				}
				
				if( mCbQCommandMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.command.modify"));
				}
				
				if( mCbQForwarding.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.forwarding"));
				}
				
				if( mCbQForwardMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.forwarding.modify"));
				}
				
				if( mCbQHL7.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.hl7outboundinterface"));
				}
				
				if( mCbQHl7Mod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.hl7outboundinterface.modify"));
				}
				
				if( mCbQImgImport.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.imageimport"));
				}
				
				if( mCbQImgImpMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.imageimport.modify"));
				}
				
				if( mCbQInsert.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.insertfile"));
				}
				
				if( mCbQInsertMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.insertfile.modify"));
				}
				
				if( mCbQTelmedExp.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.telmedexport"));
				}
				
				if( mCbQTelmedExpMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.telmedexport.modify"));
				}
				
				if( mCbQTelmedImp.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.telmedimport"));
				}
				
				if( mCbQTelmedImpMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.telmedimport.modify"));
				}
				
				if( mCbQDicomPrint.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.dicomprint"));
				}
				
				if( mCbQDicomPrintMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.dicomprint.modify"));
				}
				
				// DataStorage and Sender have no modify id, so each adds at most one entry.
				if( mCbQDataStorage.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.datastorage"));
				}
				
				if( mCbQSender.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.queues.sender"));
				}
			}
			else if( panelType.equals(LOGS))
			{
				// Log ids are added in display order.
				if( mCbAccessLog.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.logs.accesslog"));
				}
				
				if( mCbEventLog.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.logs.eventlog"));
				}
				
				if( mCbPerfLog.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.logs.performancelog"));
				}
				
				if( mCbStudyLog.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.logs.studylog"));
				}
				
				if( mCbLoginLog.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.logs.user.login.logout"));
				}
				
				if( mCbModLog.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.logs.user.modifications"));
				}
				
				if( mCbActivityLog.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.logs.accessactivitylog"));
				}
			}
			else if( panelType.equals(TOOLS))
			{
				// Tools ids are added in display order; the jailed-image id keeps its capitals.
				if( mCbAccessControl.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.accesscontrol"));
				}
				
				if( mCbArchiveTools.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.archivetool"));
				}
				
				if( mCbArchiveInfo.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.archiveinfo"));
				}
				
				if( mCbArchiveInfoTest.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.archiveinfo.test"));
				}
				
				if( mCbPatientInfo.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.patientinfo"));
				}
				
				if( mCbProbStudy.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.problemstudies"));
				}
				
				if( mCbDelJailed.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.problemstudies.canDeleteJailedImages"));
				}
				
				if( mCbSendStudies.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.sendstudies"));
				}
				
				if( mCbInvalidStudy.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.validatestudies.canvalidatestudies"));
				}
				
				if( mCbQC.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.qc"));
				}
				
				if( mCbArchiveRecovery.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.tools.archiverecovery"));
				}
			}
			else if( panelType.equals(ENTERPRISE_CD_WRITER))
			{
				if( mCbEcdrCreateCd.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.ecdw.createcds"));
				}
				
				if( mCbEcdrCdQueue.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.ecdw.managequeue"));
				}
				
				if( mCbEcdrCdQueueMod.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.ecdw.managequeue.modify"));
				}
				
				if( mCbEcdrCdWriter.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.ecdw.managenetcdwriters"));
				}
				
				if( mCbEcdrCdAutoWrite.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.ecdw.manageautowritingrules"));
				}
			}
			else if( panelType.equals(USERS_AND_GROUPS))
			{
				// Users and Groups ids are added in display order.
				if( mCbUsers.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.usersgroups.users"));
				}
				
				if( mCbGroups.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.usersgroups.groups"));
				}
				
				if( mCbSite.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.usersgroups.site"));
				}
				
				if( mCbSuperUsers.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.usersgroups.superuser"));
				}
				
				if( mCbAdminUsers.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.usersgroups.adminuser"));
				}
				
				if( mCbWrkLstAssoc.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.usersgroups.worklistassociation"));
				}
				
				if( mCbManagePrefs.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.usersgroups.managepref"));
				}
			}
			else if( panelType.equals(SERVICES))
			{
				// A single id; with the box unchecked this panel adds nothing.
				if( mCbServices.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.services"));
				}
			}
			else if( panelType.equals(CONFIG))
			{
				if( mCbCfgMPServer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.amicasservers"));
				}
				
				// Added in the Config branch although the id lacks the "mp.configuration." prefix.
				if( mCbCfgAppLinks.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.appLinks"));
				}
			
				if( mCbCfgArchive.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.archiveconfig"));
				}
				
				if( mCbCfgCompress.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.compressionprefs"));
				}
				
				if( mCbCfgDevices.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.dicomdevices"));
				}
				
				if( mCbCfgExtApp.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.externalApps"));
				}
				
				if( mCbCfgImgVol.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.imagevolumes"));
				}
				
				if( mCbCfgImpDevices.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.importdevices"));
				}
				
				if( mCbCfgPatLoc.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.locations"));
				}
				
				if( mCbCfgModalities.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.modalities"));
				}
				
				if( mCbCfgPatClass.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.patientclasses"));
				}
				
				if( mCbCfgPrefs.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.preferences"));
				}
				
				if( mCbCfgProcedures.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.procedures"));
				}
				
				if( mCbCfgPropFiles.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.propertyfiles"));
				}
				
				if( mCbCfgProviderTypes.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.providertypes"));
				}
				
				if( mCbCfgRefresh.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.refreshrate"));
				}
				
				if( mCbCfgSchedule.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.scheduledbbackup"));
				}
				
				if( mCbCfgServer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.serverconfig"));
				}
				
				if( mCbCfgTransfer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.transferrules"));
				}
				
				if( mCbCfgPriorities.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.workflowpriorities"));
				}
				
				if( mCbCfgStatuses.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.workflowstatuses"));
				}
				
				if( mCbCfgViewerXml.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.viewerxmlintegration"));
				}
				
				if( mCbCfgLdap.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.ldapservers"));
				}
				
				if( mCbCfgDeletion.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.deletionrules"));
				}
				
				if( mCbCfgPrinters.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.dicomprinters"));
				}
				
				if( mCbCfgReadingPool.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.readingpoolmappings"));
				}
				
				if( mCbCfgHL7Status.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.hl7orderstatusmapping"));
				}
				
				if( mCbCfgIpid.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.ipid"));
				}
				
				if( mCbCfgFacility.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.facility"));
				}
				
				if( mCbCfgExternalVol.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.extvolume"));
				}
				
				if( mCbCfgPractices.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.practices"));
				}
				
				if( mCbCfgOrderers.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.orderers"));
				}

				// The passwords id is saved with the Config ids because its box lives on the
				// Config panel.
				if( mCbManagePasswords.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.manage.passwords"));
				}
			}
			else if( panelType.equals(MANAGE_ACCESS))
			{
				// The save order differs from display: exam access is added before preliminary
				// reports, though it is shown after them.
				if( mCbOrderInfo.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can.view.order"));
				}
				
				if( mCbFinalReports.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can.view.report"));
				}
				
				// Patient Record View adds the same id, so this one can appear twice.
				if( mCbExamAccess.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can.grant.access"));
				}
				
				// Manage Access, Safety and Patient Record View each add this id when their box is
				// checked, which puts it in the list up to three times.
				if( mCbPreliminaryReports.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can.view.prelim.report"));
				}
			}
			else if( panelType.equals(SAFETY))
			{
				if( mCbSeriesCompare.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.serieslevel.comparison"));
				}
				
				if( mCbMoveWindow.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.move.primarystudy.window"));
				}
				
				// Saved with the same capitals it was read with, "vw.mustViewAllImages".
				if( mCbWarnImgNotViewed.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.mustViewAllImages"));
				}
				
				// The second of three sources of "vw.can.view.prelim.report".
				if( mCbPrelimReports.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can.view.prelim.report"));
				}
				
				// These four ids are also added from the Image Viewer panel when checked.
				if( mCbModAnnStudyRead.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.annotation.after.studyread"));
				}
				
				if( mCbModAnnStudyFinal.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.annotation.after.studyfinal"));
				}
				
				if( mCbModKeyImgStudyRead.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.keyimage.after.studyread"));
				}
				
				if( mCbModKeyImgStudyFinal.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.keyimage.after.studyfinal"));
				}
			}
			else if( panelType.equals(PATIENT_RECORD_VIEW))
			{
				// Not in display order: the preliminary-report, workflow, management-page and
				// worklist ids are added last, after the CD id, although worklist access is shown
				// third.
				if( mCbPatRecord.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.patient.dashboard"));
				}
				
				if( mCbLocalStudy.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.local.studies"));
				}
				
				if( mCbQueryViewer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("dashboard.querytab"));
				}
				
				if( mCbOrderViewer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.order.viewer"));
				}
				
				if( mCbReportViewer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("dashboard.reporttab"));
				}
				
				if( mCbNotesViewer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.notes.viewer"));
				}
				
				if( mCbRouteStudies.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("dashboard.routingtab"));
				}
				
				if( mCbQR.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("dashboard.dicomqrtab"));
				}
				
				if( mCbTechPanel.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("dashboard.verifytab"));
				}
				
				// The second source of "vw.can.grant.access"; Manage Access adds it too.
				if( mCbGrantExamAccess.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can.grant.access"));
				}
				
				if( mCbERPanel.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.er.workpanel"));
				}
				
				if( mCbOpPanel.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.operator.workpanel"));
				}
				
				if( mCbCreateNotes.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.notes.creation"));
				}
				
				if( mCbDeleteNotes.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.delete.user.notes"));
				}
				
				if( mCbCreateCds.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.dicomdir.cds"));
				}
				
				// The third source of "vw.can.view.prelim.report".
				if( mCbPrelimPatientReports.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can.view.prelim.report"));
				}
				
				// Exam Status Access adds the same id when its twin box is checked.
				if( mCbChangeWorkFlowStatus.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewworkstation"));
				}
				
				// Management adds the same id from its twin box.
				if( mCbAccessToMgmtPages.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.mgmt.pages"));
				}
				
				// Worklists adds the same id from its twin box.
				if( mCbAccessToWorkList.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewworklist"));
				}
			}
			else if( panelType.equals(EXAM_STATUS_ACCESS))
			{
				// Exam Status ids are added in display order.
				if( mCbLockStudy.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canlockstudy"));
				}
				
				// The second source of "vw.canviewworkstation".
				if( mCbChangeStatus.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewworkstation"));
				}
				
				if( mCbGroupExam.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.lock.same.exam.studies"));
				}
				
				if( mCbMultUpdate.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.set.status.for.multi.unread.in.one.session"));
				}
				
				// When checked, this adds the "sys.unrestricted.access" id.
				if( mCbAllExams.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("sys.unrestricted.access"));
				}
				
				if( mCbAssignExams.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canassignstudy"));
				}
				
				if( mCbModifyHL7Attribute.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canupdateHL7attributes"));
				}
			}
			else if( panelType.equals(WORKLISTS))
			{
				// The second source of "vw.canviewworklist".
				if( mCbAccessWrklst.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewworklist"));
				}
				
				// The all and own worklist ids can both be sent; this method does not choose
				// between them.
				if( mCbViewAllWrklsts.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("wl.manage.all.worklists"));
				}
				
				if( mCbViewOwnWrklst.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("wl.manage.own.worklists"));
				}
				
				if( mCbCacheImgs.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("wl.cancacheimages"));
				}
				
				if( mCbCreateAnyWrklst.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("wl.any.region.any.facility"));
				}
				
				if( mCbCfgWrkLst.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.defineworklists"));
				}
				
				if( mCbCfgWrkLstBlk.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.defineworklist.block"));
				}
				
				if( mCbQuickFilters.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewquickfilters"));
				}
				
				if( mCbDashboard.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewdashboard"));
				}
			}
			else if( panelType.equals(IMAGE_VIEWER))
			{
				// The four shared after-read and after-final ids are added near the end, after the
				// target-review id, though they are shown earlier on the panel.
				if( mCbImgViewer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.viewer"));
				}
				
				if( mCb3dViewer.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canview3D"));
				}
				
				if( mCbUseVoiceClips.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canlisten"));
				}
				
				if( mCbRecVoiceClips.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canrecord"));
				}
				
				if( mCbDeleteOwnComments.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.candeleteowncomments"));
				}
				
				if( mCbViewAnn.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.view.annotations"));
				}
				
				if( mCbViewSpineLbl.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.spinelabel_1_view"));
				}
				
				if( mCbManageAnn.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.saveannotations"));
				}
				
				if( mCbManageAnn.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.saveannotations"));
				}
				
				if( mCbViewKeyImg.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.view.keyimages"));
				}
				
				if( mCbSetKeyImg.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewkimage"));
				}
				
				if( mCbSetAutologout.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.overwrite.autologout.timeout"));
				}
				
				if( mCbCustomizeUI.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.customize.ui"));
				}
				
				if( mCbPrint.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.dicomPrint"));
				}
				
				if( mCbAccessLossyImages.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canaccesslossy"));
				}
				
				if( mCbHideAccessPatientInfo.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.hidepatientstudyseriesinfo"));
				}
				
				if( mCbAccessSeriesStudies.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.accessotherseriesstudies"));
				}
				
				if( mCbAccessMaskingTool.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.enablemaskingtools"));
				}
				
				if( mCbAccessMGWorkflow.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.mg.workflow"));
				}
				
				if( mCbAccessMacroPublish.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.macro.publish"));
				}
				
				if( mCbAccessEditSpineLabel.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.spinelabel_2_edit"));
				}
				
				if( mCbCanAddImageToStudy.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canaddimagetostudy"));
				}

				if( mCbCanViewTarget.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewTarget"));
				}								
				
				// The Safety panel adds the same four ids when its twin boxes are checked.
				if( mCbModifyAnnotationAfterRead.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.annotation.after.studyread"));
				}
				
				if( mCbModifyAnnotationsAfterFinal.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.annotation.after.studyfinal"));
				}
				
				if( mCbModifyKeyImgesAfterRead.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.keyimage.after.studyread"));
				}
				
				if( mCbModifyKeyImgesAfterFinal.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.keyimage.after.studyfinal"));
				}
				
				if( mCbSaveViewerAnnotations.isSelected())
				{
					mModifiedSettings.add(createPrivilegeDto("vw.saveviewerannotations"));
				}
			}
			else if( panelType.equals(HANGING_PROTOCOLS))
			{
				// Hanging Protocols ids are added in display order.
				if( mCbHp.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewhangingprotocol"));
				}
				
				if( mCbHpCreate.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.create.hanging.protocols"));
				}
				
				if( mCbHpShare.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewhangingprotocol_share_sort_after_view"));
				}
				
				if( mCbHpManage.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.can_manage_shared_hanging_protocols"));
				}
				
				if( mCbStudyPres.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.study.presentation"));
				}
				
				if( mCbSetStudyPres.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewstudypresentation"));
				}

				if( mCbBodyPartRules.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.view.anatomical.bodypart.rules"));
				}
				
				if( mCbManageBodyPartRules.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.anatomical.bodypart.rules"));
				}
				
				if( mCbManageBodyPartMap.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.anatomical.bodypart.map"));
				}
				
				if( mCbApplyPresentationState.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewforeignpresentation"));
				}
			}
			else if( panelType.equals(RULES))
			{
				if( mCbManageRules.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("re.managerules"));
				}
				
				if( mCbExportRules.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("re.exportrules"));
				}
				
				if( mCbImportRules.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("re.importrules"));
				}
			}
			else if( panelType.equals(PERFORMANCE))
			{
				// Performance ids are added in display order.
				if( mCbAutoBkgrdCaching.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canautocache"));
				}
				
				if( mCbLosslessImgs.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewlossless"));
				}
				
				if( mCbDefaultLossless.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canviewlosslessbydefault"));
				}
				
				if( mCbPrecacheMgPriors.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canallowMGpre-cachingofpriors"));
				}
				
				if( mCbPrecacheRequest.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canallowpre-cachingofpriors"));
				}
			}
			else if( panelType.equals(INTEGRATION))
			{
				if( mCbViewerXmlInt.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canuseviewerxmlintegration"));
				}
				
				if( mCbOrthoLink.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canuseortholink"));
				}
				
				if( mCbVoiceLink.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canusevoicelink"));
				}
				
				if( mCbLaunchPatientSynopsis.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canlaunchpatientsynopsis"));
				}
				
				if( mCbLaunchTerarecon.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.canlaunchterarecon"));
				}
			}
			else if( panelType.equals(MANAGEMENT))
			{
				// The second source of "vw.access.mgmt.pages".
				if( mCbMgmtPages.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.access.mgmt.pages"));
				}
				
				// Management adds its shared id first, then the rest in display order.
				if( mCbDelFromStudy.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.candeleteimagefromstudy"));
				}
				
				if( mCbSitePrefs.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.dicomoverlay.preferences"));
				}
				
				if( mCbWorkstationPrefs.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.manage.workstation.preferences"));
				}
				
				if( itsQCBasicPrefs.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.qc.basic"));
				}
				
				if( itsQCMergeMovePrefs.isSelected())
				{
					mModifiedSettings.add(createPrivilegeDto("vw.qc.mergemovesplitoperation"));
				}
				
				if(itsQCMergeBetweenPatientsPrefs.isSelected())
				{
					mModifiedSettings.add(createPrivilegeDto("vw.qc.mergeoperationsbetweenpatients"));
				}

				if(itsQCMoveBetweenPatients.isSelected())
				{
					mModifiedSettings.add(createPrivilegeDto("vw.qc.moveoperationsbetweenpatients"));
				}
				
				if(itsAccessWatch.isSelected())
				{
					mModifiedSettings.add(createPrivilegeDto("watch.access"));
				}
				
				if(itsAccessQcTagEdit.isSelected())
				{
					mModifiedSettings.add(createPrivilegeDto("vw.qc.advanced"));
				}
				
				if(itsAllowAccessToPatientEdit.isSelected())
				{
					mModifiedSettings.add(createPrivilegeDto("vw.qc.editpatientdemographicdata"));
				}

				if( mCbEditData.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("vw.edit.demographic.data"));
				}
			}
			else if( panelType.equals(TEACHING))
			{
				// Teaching ids are added in display order.
				if( mCbTeaching.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("teaching.global"));
				}
				
				if( mCbTags.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("teaching.management"));
				}
				
				if( mCbTagMetadata.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("teaching.newtags"));
				}
				
				if( mCbCreateTeachWrklst.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("teaching.createfolders"));
				}
			}
			else if( panelType.equals(LOCAL_STUDIES))
			{
				// At most one entry from the Local Studies panel.
				if( mCbImportLocal.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("local.study.importStudies"));
				}
			}
			else if( panelType.equals(ADVANCED_WORKFLOW))
			{
				// At most one entry from the Advanced Workflow panel; this last branch matches the
				// last list entry.
				if( mCbCfgAWManagement.isSelected() )
				{
					mModifiedSettings.add(createPrivilegeDto("mp.configuration.advancedworkflowmanagement"));
				}
			}
		}
		
		/**
		 * Only the id is filled in; every other PrivilegeDto field keeps its default.
		 */
		private PrivilegeDto createPrivilegeDto(String key)
		{
			// A new object per call, so an id that reaches the list twice arrives as two distinct
			// DTOs, not one shared instance.
			PrivilegeDto aPrivilegeDto = new PrivilegeDto();
			aPrivilegeDto.setId(key);
			return aPrivilegeDto;
		}
	}
}
