/*
 * Defines the privilege names used across the program as string constants, grouped under comment
 * headers by area: system control, server management pages (mp.), viewer (vw.), worklists (wl.),
 * dashboard tabs, direct print (dp.), teaching files, local studies and reconciliation rules
 * (re.). It holds no logic and no state. Each field is a public static final String, so a class
 * can read it as PrivilegeNameConstants.X, or by its bare name if it implements the interface.
 * Each value is a string literal, so the compiler copies it into every class that reads it, and a
 * changed value only reaches those classes once they are recompiled. Field names and values often
 * differ in wording or prefix, so anything that compares privileges has to use the value exactly
 * as written here.
 */
package com.torvodor.util;

/**
 * An interface with no methods, used only to hold constants. Fields declared in an interface are
 * implicitly public, static and final, which the explicit modifiers on each line also state.
 * Implementing it adds no obligations; it only brings the names into scope.
 */
public interface PrivilegeNameConstants 
{


    // System Control Privileges
    public final static String SYSTEM_UNRESTRICTED_ACCESS = "sys.unrestricted.access";
    // MPower Privileges - Home
    public final static String MP_HOME = "mp.home";
    // MPower Privileges - Monitors
    public final static String MP_MONITORS_AUDITOR = "mp.monitors.auditor";
    /**
     * Monitor names share the mp.monitors. prefix and differ only in the last segment. For
     * example, the importer name is mp.monitors.importer.
     */
    public final static String MP_MONITORS_IMPORTER = "mp.monitors.importer";
    public final static String MP_MONITORS_LISTENER = "mp.monitors.listener";
    public final static String MP_MONITORS_SCHEDULER = "mp.monitors.scheduler";
    public final static String MP_MONITORS_ARCHIVER = "mp.monitors.archiver";
    public final static String MP_MONITORS_ECDR = "mp.monitors.ecdr";
    public final static String MP_MONITORS_CNS = "mp.monitors.cns";
    public final static String MP_MONITORS_SENDER = "mp.monitors.sender";
    public final static String MP_MONITORS_WORKLISTSERVER = "mp.monitors.worklistserver";
    // MPower Privileges - Queues
    public final static String MP_QUEUES_DATASTORAGE = "mp.queues.datastorage";
    /**
     * This value ends in the same word as mp.monitors.sender, so only the middle segment tells the
     * queue privilege from the monitor privilege. Matching on the last segment alone would mix
     * them up.
     */
    public final static String MP_QUEUES_SENDER = "mp.queues.sender";
    public final static String MP_QUEUES_ARCHIVE = "mp.queues.archive";
    /**
     * Each *_MODIFY value in the queue group is its base value with ".modify" appended, so
     * mp.queues.archive becomes mp.queues.archive.modify. The base string is therefore a leading
     * substring of its modify partner. A startsWith test on the base would also accept the modify
     * name, while String.equals keeps the two apart.
     */
    public final static String MP_QUEUES_ARCHIVE_MODIFY = "mp.queues.archive.modify";
    public final static String MP_QUEUES_AUTOROUTING = "mp.queues.autorouting";
    public final static String MP_QUEUES_AUTOROUTING_MODIFY = "mp.queues.autorouting.modify";
    public final static String MP_QUEUES_COMMAND = "mp.queues.command";
    public final static String MP_QUEUES_COMMAND_MODIFY = "mp.queues.command.modify";
    public final static String MP_QUEUES_FORWARDING = "mp.queues.forwarding";
    public final static String MP_QUEUES_FORWARDING_MODIFY = "mp.queues.forwarding.modify";
    public final static String MP_QUEUES_HL7OUTBOUNDINTERFACE = "mp.queues.hl7outboundinterface";
    public final static String MP_QUEUES_HL7OUTBOUNDINTERFACE_MODIFY = "mp.queues.hl7outboundinterface.modify";
    public final static String MP_QUEUES_IMAGEIMPORT = "mp.queues.imageimport";
    public final static String MP_QUEUES_IMAGEIMPORT_MODIFY = "mp.queues.imageimport.modify";
    public final static String MP_QUEUES_INSERTFILE = "mp.queues.insertfile";
    public final static String MP_QUEUES_INSERTFILE_MODIFY = "mp.queues.insertfile.modify";
    public final static String MP_QUEUES_TELMEDEXPORT = "mp.queues.telmedexport";
    public final static String MP_QUEUES_TELMEDEXPORT_MODIFY = "mp.queues.telmedexport.modify";
    public final static String MP_QUEUES_TELMEDIMPORT = "mp.queues.telmedimport";
    public final static String MP_QUEUES_TELMEDIMPORT_MODIFY = "mp.queues.telmedimport.modify";
    public final static String MP_QUEUES_DICOMPRINT = "mp.queues.dicomprint";
    public final static String MP_QUEUES_DICOMPRINT_MODIFY = "mp.queues.dicomprint.modify";
    // MPower Privileges - Logs
    public final static String MP_LOGS_STUDYLOG = "mp.logs.studylog";
    public final static String MP_LOGS_ACCESSLOG = "mp.logs.accesslog";
    public final static String MP_LOGS_EVENTLOG = "mp.logs.eventlog";
    public final static String MP_LOGS_PERFORMANCELOG = "mp.logs.performancelog";
    public final static String MP_LOGS_USER_LOGIN_LOGOUT = "mp.logs.user.login.logout";
    public final static String MP_LOGS_USER_MODIFICATIONS = "mp.logs.user.modifications";
    // MPower Privileges - Tools
    public final static String MP_TOOLS_SENDSTUDIES = "mp.tools.sendstudies";
    /**
     * This name nests a capability under a tool, giving four segments:
     * mp.tools.validatestudies.canvalidatestudies. There is no separate three-segment
     * mp.tools.validatestudies name in this interface.
     */
    public final static String MP_TOOLS_VALIDATESTUDIES_CANVALIDATESTUDIES = "mp.tools.validatestudies.canvalidatestudies";
    public final static String MP_TOOLS_PROBLEMSTUDIES = "mp.tools.problemstudies";
    /**
     * The last segment is mixed case (canDeleteJailedImages). String.equals is case-sensitive, so
     * a fully lower-cased form of this string would not match it.
     */
    public final static String MP_TOOLS_PROBLEMSTUDIES_CANDELETEJAILEDIMAGES = "mp.tools.problemstudies.canDeleteJailedImages";
    public final static String MP_TOOLS_PATIENTINFO = "mp.tools.patientinfo";
    public final static String MP_TOOLS_ARCHIVETOOL = "mp.tools.archivetool";
    public final static String MP_TOOLS_ACCESSCONTROL = "mp.tools.accesscontrol";
    public final static String MP_TOOLS_ARCHIVEINFO = "mp.tools.archiveinfo";
    public final static String MP_TOOLS_ARCHIVERECOVERY = "mp.tools.archiverecovery";
    /**
     * Extends the mp.tools.archiveinfo value by one segment, like the queue modify names. The
     * shorter value is again a leading substring of this one.
     */
    public final static String MP_TOOLS_ARCHIVEINFO_TEST = "mp.tools.archiveinfo.test";
    public final static String MP_TOOLS_QC = "mp.tools.qc";
    // MPower Privileges - ecdw
    public final static String MP_ECDW_CREATECDS = "mp.ecdw.createcds";
    public final static String MP_ECDW_MANAGEQUEUE = "mp.ecdw.managequeue";
    /**
     * Follows the queue pattern: the manage-queue value plus ".modify".
     */
    public final static String MP_ECDW_MANAGEQUEUE_MODIFY = "mp.ecdw.managequeue.modify";
    public final static String MP_ECDW_MANAGENETCDWRITERS = "mp.ecdw.managenetcdwriters";
    public final static String MP_ECDW_MANAGEAUTOWRITINGRULES = "mp.ecdw.manageautowritingrules";
    // MPower Privileges - usersgroups
    public final static String MP_USERSGROUPS_USERS = "mp.usersgroups.users";  
    /**
     * Users-and-groups names share the mp.usersgroups. prefix. One more name in this namespace,
     * the worklist association privilege, is declared at the end of the interface rather than
     * here.
     */
    public final static String MP_USERSGROUPS_GROUPS = "mp.usersgroups.groups";
    public final static String MP_USERSGROUPS_SITE = "mp.usersgroups.site";
    public final static String MP_USERSGROUPS_SUPERUSER = "mp.usersgroups.superuser";
    public final static String MP_USERSGROUPS_ADMINUSER = "mp.usersgroups.adminuser";
    public final static String MP_USERSGROUPS_MANAGEPREF = "mp.usersgroups.managepref";
    // MPower Privileges - services
    public final static String MP_SERVICES = "mp.services";
    // MPower Privileges - configuration
    public final static String MP_CONFIGURATION_SERVER_CONFIG = "mp.configuration.serverconfig";
    public final static String MP_CONFIGURATION_IMAGEVOLUMES = "mp.configuration.imagevolumes";
    public final static String MP_CONFIGURATION_COMPRESSIONPREFS = "mp.configuration.compressionprefs";
    public final static String MP_CONFIGURATION_ARCHIVE_CONFIG = "mp.configuration.archiveconfig";
    public final static String MP_CONFIGURATION_PREFERENCES = "mp.configuration.preferences";
    public final static String MP_CONFIGURATION_PROPERTYFILES = "mp.configuration.propertyfiles";
    public final static String MP_CONFIGURATION_AMICASSERVERS = "mp.configuration.amicasservers";
    public final static String MP_CONFIGURATION_DICOMDEVICES = "mp.configuration.dicomdevices";
    public final static String MP_CONFIGURATION_IMPORTDEVICES = "mp.configuration.importdevices";
    /**
     * This field and the next are named as configuration privileges, but their values have only
     * two segments (mp.externalApps, mp.appLinks), with no configuration segment and with mixed
     * case. They therefore share no prefix with the other mp.configuration. names.
     */
    public final static String MP_CONFIGURATION_EXTERNALAPPS = "mp.externalApps";
    public final static String MP_CONFIGURATION_APPLICATIONLINKS = "mp.appLinks";
    public final static String MP_CONFIGURATION_VIEWERXMLINTEGRATION = "mp.configuration.viewerxmlintegration";
    public final static String MP_CONFIGURATION_TRANSFERRULES = "mp.configuration.transferrules";
    public final static String MP_CONFIGURATION_SCHEDULEDBBACKUP = "mp.configuration.scheduledbbackup";
    public final static String MP_CONFIGURATION_MODALITIES = "mp.configuration.modalities";
    public final static String MP_CONFIGURATION_PROCEDURES = "mp.configuration.procedures"; 
    public final static String MP_CONFIGURATION_PROVIDERTYPES = "mp.configuration.providertypes"; 
    public final static String MP_CONFIGURATION_WORKFLOWPRIORITIES = "mp.configuration.workflowpriorities"; 
    public final static String MP_CONFIGURATION_WORKFLOWSTATUSES = "mp.configuration.workflowstatuses"; 
    public final static String MP_CONFIGURATION_LOCATIONS = "mp.configuration.locations"; 
    public final static String MP_CONFIGURATION_PATIENTCLASSES = "mp.configuration.patientclasses";
    public final static String MP_CONFIGURATION_DEFINEWORKLISTS = "mp.configuration.defineworklists";
    /**
     * Uses the singular "defineworklist" before ".block". So mp.configuration.defineworklists from
     * the line above is not a leading substring of this value, even though the field names look
     * nested.
     */
    public final static String MP_CONFIGURATION_DEFINEWORKLIST_BLOCK = "mp.configuration.defineworklist.block";
    public final static String MP_CONFIGURATION_REFRESHRATE = "mp.configuration.refreshrate";
    public final static String MP_CONFIGURATION_LDAPSERVERS = "mp.configuration.ldapservers";
    public final static String MP_CONFIGURATION_DELETIONRULES = "mp.configuration.deletionrules";
    public final static String MP_CONFIGURATION_DICOMPRINTERS = "mp.configuration.dicomprinters";
    public final static String MP_CONFIGURATION_READINGPOOLMAPPINGS = "mp.configuration.readingpoolmappings";
    public final static String MP_CONFIGURATION_HL7ORDERSTATUSMAPPING = "mp.configuration.hl7orderstatusmapping";
    public final static String MP_CONFIGURATION_IPID = "mp.configuration.ipid";
    public final static String MP_CONFIGURATION_FACILITY = "mp.configuration.facility";
    /**
     * The value ends in "extvolume", an abbreviation that differs from the field's EXTERNALVOL
     * wording.
     */
    public final static String MP_CONFIGURATION_EXTERNALVOL = "mp.configuration.extvolume";
    public final static String MP_CONFIGURATION_PRACTICES = "mp.configuration.practices";
    public final static String MP_CONFIGURATION_ORDERERS = "mp.configuration.orderers";


    // Safety Rules
    public final static String SAFETY_ALLOW_SERIES_LEVEL_COMPARE = "vw.serieslevel.comparison";
    /**
     * The fields in the safety group carry the SAFETY_ prefix, but their values are vw. names and
     * share one string namespace with the viewer privileges below.
     */
    public final static String SAFETY_ALLOW_PRIMARY_STUDY_WINDOW_MOVE = "vw.move.primarystudy.window";
    public final static String SAFETY_ALLOW_ANNOTATION_CHANGES_AFTER_READ = "vw.manage.annotation.after.studyread";
    public final static String SAFETY_ALLOW_ANNOTATION_CHANGES_AFTER_FINAL = "vw.manage.annotation.after.studyfinal";
    public final static String SAFETY_ALLOW_KEY_IMAGE_CHANGES_AFTER_READ = "vw.manage.keyimage.after.studyread";
    public final static String SAFETY_ALLOW_KEY_IMAGE_CHANGES_AFTER_FINAL = "vw.manage.keyimage.after.studyfinal";
    /**
     * Mixed-case value (mustViewAllImages). It must be compared with exactly this capitalization.
     */
    public final static String SAFETY_MUST_VIEW_ALL_IMAGES = "vw.mustViewAllImages";
    
    // Viewer Privileges
    public final static String VW_CANACCESSPATIENTDASHBOARD = "vw.access.patient.dashboard";
    public final static String VW_CANACCESSLOCALSTUDIES = "vw.access.local.studies";
    /**
     * DASHBOARD_* values start with "dashboard." and have no vw. segment.
     */
    public final static String DASHBOARD_QUERY_TAB = "dashboard.querytab";
    public final static String VW_ACCESS_ORDER_VIEWER = "vw.access.order.viewer";
    /**
     * Despite its VW_ prefix, this field holds the dashboard tab value dashboard.reporttab. It is
     * distinct from VW_CAN_VIEW_REPORT further down, which holds vw.can.view.report.
     */
    public final static String VW_ACCESS_REPORT_VIEWER = "dashboard.reporttab";
    public final static String VW_ACCESS_NOTES_VIEWER = "vw.access.notes.viewer";
    public final static String DASHBOARD_ROUTING_TAB = "dashboard.routingtab";
    public final static String DASHBOARD_DICOMQR_TAB = "dashboard.dicomqrtab";
    public final static String DASHBOARD_VERIFY_TAB = "dashboard.verifytab";
    public final static String VW_CANACCESS_ER_WORKPANEL = "vw.access.er.workpanel";
    public final static String VW_CANACCESS_OPERATOR_WORKPANEL = "vw.access.operator.workpanel";
    public final static String VW_CANCREATENOTES = "vw.notes.creation";
    public final static String VW_CANDELETEOTHERSCOMMENTS = "vw.delete.user.notes";

    /**
     * Fields prefixed VM_, here and further down, still hold values that begin with "vw."; the VM_
     * prefix does not appear in the strings.
     */
    public final static String VM_CANEDITDEMOGRAPHICSINFO = "vw.edit.demographic.data";
    public final static String VM_CANACCESSMULTIPLESERVERS = "vw.access.separate.server";
    public final static String VM_CANCREATEDICOMDIR = "vw.access.dicomdir.cds";
    
    public final static String VW_CANLOCKSTUDY = "vw.canlockstudy";
    public final static String VW_CANVIEWWORKSTATION = "vw.canviewworkstation";
    public final static String VW_CANLOCKALLSTUDIESWITHSAMEACCESSION = "vw.lock.same.exam.studies";
    /**
     * The value spells out a whole phrase (set.status.for.multi.unread.in.one.session), unlike the
     * field name, which speaks of locking.
     */
    public final static String VW_CANLOCKMULTIPLEUNREADSTUDIES = "vw.set.status.for.multi.unread.in.one.session";
  
    public final static String VM_CANASSIGNSTUDY = "vw.canassignstudy";

    public final static String VW_CAN_VIEW_ORDER = "vw.can.view.order";
    public final static String VW_CAN_VIEW_REPORT = "vw.can.view.report";
    /**
     * The prelim report value inserts "prelim" before "report", so vw.can.view.report is not a
     * leading substring of it.
     */
    public final static String VW_CAN_VIEW_REPORT_PRELIM = "vw.can.view.prelim.report";
    public final static String VW_CAN_GRANT_ACCESS = "vw.can.grant.access";

    public final static String VW_CANVIEWWORKLIST = "vw.canviewworklist";
    /**
     * Worklist names use the wl. prefix, although the worklist view privilege on the line above
     * uses vw.
     */
    public final static String WL_MANAGE_ALL_WORKLISTS = "wl.manage.all.worklists";
    public final static String WL_MANAGE_OWN_WORKLISTS = "wl.manage.own.worklists";
    public final static String WL_CANCACHEIMAGES = "wl.cancacheimages";
    public final static String WL_ANY_REGION_ANY_FACILITY = "wl.any.region.any.facility";

    public final static String VW_CANACCESSIMAGEVIEWER = "vw.access.viewer";
    public final static String VW_CANVIEW3D = "vw.canview3D";
    public final static String VW_CANLISTEN = "vw.canlisten";
    public final static String VW_CANRECORD = "vw.canrecord";
    public final static String VW_CANDELETEOWNCOMMENTS = "vw.candeleteowncomments";
    public final static String VW_CANVIEWANNOTATIONS = "vw.view.annotations";
    /**
     * The value vw.spinelabel_1_view pairs by suffix with VW_CANLABEL further down, whose value is
     * vw.spinelabel_2_edit. The two differ in the number as well as the last word.
     */
    public final static String VW_CANVIEWLABEL = "vw.spinelabel_1_view";
    public final static String VW_SAVE_ANNOTATIONS = "vw.saveannotations";
    /**
     * Separate from the value above: vw.saveannotations and vw.saveviewerannotations are two
     * distinct strings.
     */
    public final static String VW_ALLOW_VIEWER_ANNOTATIONS_SAVE = "vw.saveviewerannotations";
    public final static String VW_CANACCESS_MASKING_TOOLS = "vw.enablemaskingtools";
    public final static String VW_CANVIEWKEYIMAGES = "vw.view.keyimages";
    /**
     * Distinct from vw.view.keyimages on the line above. The two fields differ only by KEYIMAGES
     * versus KIMAGE in name, and the values share no prefix beyond "vw.".
     */
    public final static String VW_CANVIEWKIMAGE = "vw.canviewkimage";
    public final static String VW_CAN_ACCESS_USER_PREFS = "vw.access.user.preferences";
    public final static String VW_CAN_ACCESS_CAD = "vw.access.cad.structured.reports";
    public final static String VW_CAN_ACCESS_MG_WORKFLOW = "vw.access.mg.workflow";
    public final static String VW_OVERWRITE_AUTOLOGOUT_TIMEOUT = "vw.overwrite.autologout.timeout";
    public final static String VW_CAN_CUSTOMIZE_UI = "vw.customize.ui";
    public final static String VW_CAN_MACRO_PUBLISH = "vw.macro.publish";
    /**
     * The value is mixed case (vw.dicomPrint). It is a different string from the print queue name
     * mp.queues.dicomprint and from the direct print name dp.printing.
     */
    public final static String VW_CAN_PRINT_TO_DICOM_PRINTERS = "vw.dicomPrint";

    // Hanging Protocol Privileges
    public final static String VW_CANVIEWHANGINGPROTOCOL = "vw.canviewhangingprotocol";
    public final static String VW_CANCREATEHANGINGPROTOCOL = "vw.create.hanging.protocols";
    /**
     * The share value begins with the whole view value vw.canviewhangingprotocol, followed by
     * "_share_sort_after_view". The view string is therefore a leading substring of the share
     * string, and only exact comparison separates them.
     */
    public final static String VW_CANSHAREHANGINGPROTOCOL = "vw.canviewhangingprotocol_share_sort_after_view";
    public final static String VW_CAN_MANAGE_SHARED_HANGING_PROTOCOLS = "vw.can_manage_shared_hanging_protocols";

    public final static String VW_CANVIEWSTUDYPRESENTATION = "vw.access.study.presentation";
    /**
     * The save field holds vw.canviewstudypresentation, while the view field above holds
     * vw.access.study.presentation. The words in the values do not line up with the field names,
     * so check the value, not the name, before reusing or changing either.
     */
    public final static String VW_CANSAVESTUDYPRESENTATION = "vw.canviewstudypresentation";
    public final static String VW_CANVIEWFOREIGNPRESENTATION = "vw.canviewforeignpresentation";
    
    //Anatomical Body Part Rule Privileges
    public final static String VM_CAN_VIEW_ABP_RULES = "vw.view.anatomical.bodypart.rules";
    public final static String VM_CAN_MANAGE_ABP_RULES = "vw.manage.anatomical.bodypart.rules";
    public final static String VM_CAN_MANAGE_ABP_MAP = "vw.manage.anatomical.bodypart.map";

    // RGVL Privileges
    public final static String VW_CANAUTOCACHE = "vw.canautocache";
    public final static String VW_CANVIEWLOSSLESS = "vw.canviewlossless";
    public final static String VW_CANACCESSLOSSY = "vw.canaccesslossy";
    public final static String VW_CANVIEWLOSSLESSBYDEFAULT = "vw.canviewlosslessbydefault";
    /**
     * Contains uppercase "MG" and a hyphen. It shares only the "vw.canallow" prefix with the next
     * value, which has no "MG".
     */
    public final static String VW_CANALLOWMGPRECACHING = "vw.canallowMGpre-cachingofpriors";
    public final static String VW_CANALLOWPRECACHING = "vw.canallowpre-cachingofpriors";
    public final static String VW_CANUSEVIEWERXMLINTEGRATION = "vw.canuseviewerxmlintegration";
    public final static String VW_CANUSEVOICELINK = "vw.canusevoicelink";
    public final static String VW_CANUSEORTHOLINK = "vw.canuseortholink";
    public final static String VW_CANACCESSSTATDX = "vw.access.statdx";
    public final static String VW_CAN_LAUNCH_PATIENT_SYNOPSIS="vw.canlaunchpatientsynopsis";
    public final static String VW_CAN_LAUNCH_TERARECON = "vw.canlaunchterarecon";

    //Compact Viewer Privileges
    public final static String VW_CAN_ACCESS_WATCH_PAGES = "watch.access";

    //Management Page Privileges
    public final static String VW_CAN_ACCESS_MGMT_PAGES="vw.access.mgmt.pages";

    /**
     * This and the next two lines sit under the management-page header but are separate vw.
     * values, not extensions of vw.access.mgmt.pages.
     */
    public final static String VW_CANDELETEIMAGEFROMSTUDY="vw.candeleteimagefromstudy";
    public final static String VW_MANAGE_DICOMOVERLAY_PREFS = "vw.manage.dicomoverlay.preferences";
    public final static String VW_MANAGE_WORKSTATION_PREFS = "vw.manage.workstation.preferences";
    
    //QC Operation privileges
    public final static String VW_QC_OPERATION="vw.qc.basic";
    /**
     * The QC values use "basic" and "advanced" rather than the OPERATION and TAGEDIT words in the
     * field names.
     */
    public final static String VW_QC_TAGEDIT="vw.qc.advanced";
    public final static String VW_QC_EDIT_PATIENTDEMOGRAPHIC="vw.qc.editpatientdemographicdata";
    public final static String VW_QC_MERGEMOVESPLIT="vw.qc.mergemovesplitoperation";
    public final static String VW_QC_MERGE_OPERATION_BETWEEN_PATIENTS = "vw.qc.mergeoperationsbetweenpatients";
    public final static String VW_QC_MOVE_OPERATION_BETWEEN_PATIENTS = "vw.qc.moveoperationsbetweenpatients";


    // Direct Print
    public final static String DP_PRINTING = "dp.printing";
    /**
     * Direct print names use the dp. prefix, apart from the viewer and queue print names.
     */
    public final static String DP_MANAGEMENT = "dp.management";
    public final static String DP_CONFIGURATION = "dp.configuration";

    // Teaching Files
    public final static String TEACHING_GLOBAL = "teaching.global"; // if all privs are granted at the highest possible level successfully
    public final static String TEACHING_MANAGEMENT = "teaching.management"; // can access the management portion page
    public final static String TEACHING_NEWTAGS = "teaching.newtags"; // allow adding new tags to keywords
    public final static String TEACHING_CREATEFOLDERS = "teaching.createfolders"; // allow creating or moving folders


    // Viewer Modules
    public final static String VW_CANADDIMAGETOSTUDY = "vw.canaddimagetostudy";

    // CVR
    public final static String VW_CANVIEWCVR = "vw.canviewCVR";
    // Cancer Response Assessment
    public final static String VW_CANVIEWTARGET = "vw.canviewTarget";

    /**
     * Holds vw.spinelabel_2_edit, the second of the two spinelabel values. The first,
     * vw.spinelabel_1_view, is VW_CANVIEWLABEL.
     */
    public final static String VW_CANLABEL = "vw.spinelabel_2_edit";

    // Local Study Privileges
    public final static String MP_CANIMPORTSTUDY = "local.study.importStudies";

    // Reconciliation Engine
    public final static String RE_CANMANAGERULES = "re.managerules";
    /**
     * Reconciliation rule values use the re. prefix and differ only in the verb (managerules,
     * exportrules, importrules).
     */
    public final static String RE_CANEXPORTRULES = "re.exportrules";
    public final static String RE_CANIMPORTRULES = "re.importrules";
    /**
     * Declared under the reconciliation header, but its value is a vw. name.
     */
    public final static String VW_HIDEPATIENTSTUDYSERIESINFO = "vw.hidepatientstudyseriesinfo";

    // Quicklist filter
    public final static String VW_CANVIEW_QUICKFILTERS="vw.canviewquickfilters";
    // Access to series of studies
    public final static String VW_CANACCESS_SERIES_STUDIES="vw.accessotherseriesstudies";
    
    //Edit HL7 Attribute
    public static final String VW_CANUPDATEHL7ATTRIBUTE="vw.canupdateHL7attributes";
    
    //User Activity Log
    public static final String MP_CAN_ACCESS_ACTIVITY_LOG = "mp.logs.accessactivitylog";
    
    // View Dashboard
    public final static String VW_CANVIEW_DASHBOARD="vw.canviewdashboard";
    /**
     * The field name has no area prefix, but its value sits in the mp.configuration. namespace
     * with the configuration names above.
     */
    public final static String ADVANCED_WORKFLOW_MANAGEMENT="mp.configuration.advancedworkflowmanagement";

    /**
     * Three segments under mp., with no group segment such as configuration or usersgroups.
     */
    public final static String MP_MANAGE_PASSWORDS="mp.manage.passwords";
    /**
     * The value belongs to the mp.usersgroups. namespace of the users-and-groups section above,
     * though it is declared here.
     */
    public final static String MP_USERSGROUPS_WORKLISTASSOCIATION="mp.usersgroups.worklistassociation";
}
