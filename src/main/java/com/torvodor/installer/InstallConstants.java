package com.torvodor.installer;

/**
 * Fields declared in an interface are implicitly public, static and final, so the mixed modifiers
 * below all make the same kind of constant. Implementing classes such as GenerateIcons use every
 * name unqualified.
 */
public interface InstallConstants
{  

  //The following key constants are used as internal Properties keys to reference
  // a value.

  // Base installable content
  final String PRODUCT_NAME_KEY = "product.name";                                 // Unique identifier of for product.
  final String PRODUCT_COMPONENT_NAME_KEY = "product.component.name";            // Unique identifier of for product component.
  final String PRODUCT_VERSION_KEY = "product.version";                         // The product version
  final String PRODUCT_JAR_FILE_NAME_KEY = "product.jarFileName";                     // The name of the Java archive file to be installed
  final String PRODUCT_JAR_FILE_SIZE_KEY = "product.jarFileSize";                     // The size of the Java archive file to be installed
  final String PRODUCT_INSTALL_BASE_KEY = "product.installBase";		     	// Product installation folder

    //The following key constants are used as Installable content (install.file) prefix
  final String INSTALL_FILE_MKDIR_KEY = "install.file.mkdir";                  // Installable is a directory
  /**
   * Every install.file key starts with "install.file.", so a prefix match on that text selects all
   * of them.
   */
  final String INSTALL_FILE_DELDIR_KEY = "install.file.deldir";                 // Installable is a directory
  final String INSTALL_FILE_COPYFILE_KEY = "install.file.copyfile";                 // Installable is a file
  final String INSTALL_FILE_TARGET_KEY = "install.file.target";                   //String. Directory path for installed file
  final String INSTALL_FILE_PACK_KEY = "install.file.pack";                      // Installed file is compressed
  final String INSTALL_FILE_INSTALL_KEY = "install.file.install";                   //Boolean. if set to false this element will only be downloaded
  final String INSTALL_FILE_FORCESILENTINSTALL_KEY = "install.file.forcesilentinstall";   //Boolean. if set to true this will run the install silently


  // Installable content
  final String INSTALL_SHORTCUT_KEY = "install.shortcut";                      // Installable is an icon, shortcut or shell link
  final String INSTALL_REGISTRY_KEY = "install.registry";                      // Installable is a Windows Registry key
  final String INSTALL_RUN_COMMAND_KEY = "install.runcommand";                   // Installable is to run an installed command

   //The following key constants are used as Installable content (install.file) prefix of type worklist
  final String INSTALL_WORKLIST_KEY = "worklist";
  /**
   * Unlike the keys above, these two are bare words with no "install.file." prefix.
   */
  final String INSTALL_VOICELINK_KEY = "voicelink";

  //Additional infor for installer tell where files are located
  final String NUMBER_OF_FILES = "Number Of files";
  /**
   * These are matched as literal text, so the spacing and case, as in "Number Of files", must stay
   * exactly as written.
   */
  final String HEADER_COMPLETE = "End Of Header";

  // Prefix and suffix of the installation log file name.
  final String LOG_FILENAME_PREF = "TorvodorViewerInstallationLog";
  /**
   * The suffix has no leading dot, so a file name built from these needs one added, e.g.
   * "TorvodorViewerInstallationLog" + "." + "txt".
   */
  final String LOG_FILENAME_SUFF = "txt";  // Event log file suffix

  // Merge files for configuring the JREs mergecom function from ini file
  public static final String MERGE_CONFIG_INI_FILENAME = "merge.ini";
  public static final String MERGECOM_LOG_FILENAME = "merge.log";

  // The following constants identify settings (parameters, properties, system environment) used by the installer.
  /* Java */
  // Which JRE the current Java Virtual machine is using -- this SHOULD be present if we're able to run at all!
  public final String JAVA_HOME_KEY = "java.home";           // The runtime directory where the JRE is installed
  /**
   * These are standard Java system property names, so System.getProperty with them returns the
   * running JVM's values.
   */
  public final String JAVA_EXT_DIRS_KEY = "java.ext.dirs";

/* Windows */
                                                                 
  // Where the installed application's icons will be placed
  public final String WINDOWS_START_PROGRAMS_FOLDER_KEY = "windows.start.programs";

     //User specific location
  public final String USER_HOME_KEY = "user.home";

  // automated installation properties filename
  public final String INSTALL_SETUP_FILENAME = "install.setup";

  // File containing Product specific information like exact Version number and installation file list.
  public final String INSTALL_PROPS_FILENAME = "install.properties";
  /**
   * The worklist and voicelink property files follow the install.properties name with a short tag
   * after "install".
   */
  public final String INSTALL_WL_PROPS_FILENAME = "installworklist.properties";
  public final String INSTALL_VL_PROPS_FILENAME = "installvoicelink.properties";


  // Return values from checking the viewer installation. UPTODATE means all
  // the same;
  // OLDER is installed version is older then install file version.
   public static final int UP_TO_DATE                              = 0;  // Same version
   /**
    * The results are even numbers from 0 to 8, not consecutive, so a value such as 1 or 3 matches
    * none of them.
    */
   public static final int NO_PRIOR_INSTALLATION                   = 2;
   public static final int INSTALLED_VERSION_IS_OLDER              = 4;
   public static final int INSTALLED_VERSION_IS_NEWER              = 6;
   public static final int COMPARE_VERSIONS_PARSING_ERROR          = 8;

  // Return version values current installation
  public static final byte NO_VERSION_NEWER = 0;               // No install is the latest version
  /**
   * These three bytes use the same values, 0, 1 and 2, as the *_INSTALLATION_VERSION_CURRENT set
   * below. A byte alone cannot tell which set it came from.
   */
  public static final byte SHARED_VERSION_NEWER = 1;           // Shared version is the latest version
  public static final byte PRIVATE_VERSION_NEWER = 2;          // Private install is the latest version


  // Action states for the progress bar and possibly elsewhere
   final int DISABLED_STATE              = 20;
   /**
    * DISABLED_STATE is an int, but these action states are strings, so compare them with equals,
    * not ==.
    */
   final String DETAILS_STATE_STR         = "Error Details";
   final String QUIT_STATE_STR            = "Do Not Install";
   final String INSTALL_STATE_STR         = "Install";
   final String CANCEL_STATE_STR          = "Cancel";
   final String DONE_STATE_STR            = "Done";
   final String INIT_STATE_STR            = "Initializing...";
   final String REPAIR_STATE_STR          = "Reinstall";

    // Install status states for the progress bar and possibly elsewhere
   final String AMICASUSERID              = "TorvodorUserId";            // User id
   /**
    * These first three are key names with an "Torvodor" prefix, not status words, even though they
    * are grouped with the statuses.
    */
   final String INSTALLATION_PENDING      = "TorvodorInstallationPending";            // Installation Pending
   final String SKIP_VIEWER_INSTALLATION      = "TorvodorUserSkipInstallation";            // Skip installation
   final String CHECKING_FILE             = "Checking";             // Validating whether a file needs to be downloaded
   final String DOWNLOADING_JAR           = "Downloading";          // Downloading the Java archive file
   final String EXTRACTING_FILE           = "Extracting";           // Extracting files from the archive
   final String BACKING_UP_FILE           = "Backing up";           // Backing up a file to be overwritten during the install
   final String COPYING_FILE              = "Copying";              // Copying a new file during the install
   final String INSTALLING_FILE           = "Installing";          // Installing a file
   final String RESTORING_FILE            = "Restoring";            // Undoing the backing up operation (used upon an install failure)
   final String CREATING_DIRECTORY        = "Creating directory";   // Creating a directory during the install
   final String DELETING_DIRECTORY        = "Deleting directory";   // Entire directory tree will be deleted (recursively)
   final String RUNNING_COMMAND           = "Running command";      // Running a cli/command line command
   final String IDLE                      = "";                   // Idle state -- not doing anything




  final String MISSING_FILE              = "Missing File";
  final String NOT_DETECTED              = "Not Detected";

  // Precondition message keys
  final String PRECONDITION_APPLICATION_INSTALLATION_DESCRIPTOR_UNAVAILABLE = "ApplicationInstallationDescriptor unavailable";
  /**
   * One of these keys is a spaced phrase and the rest are joined words. Each is matched exactly as
   * written.
   */
  final String PRECONDITION_CANT_CREATE_INSTALL_DIRECTORY                   = "CantCreateInstallDirectory";
  final String PRECONDITION_CANT_WRITE_INSTALL_DIRECTORY                    = "CantWriteInstallDirectory";
  final String PRECONDITION_CANT_RENAME_INSTALL_DIRECTORY                   = "CantRenameInstallDirectory";

  /**
   * These carry the same values and meanings as the *_VERSION_NEWER bytes above, so keep the two
   * sets in step.
   */
  public static final byte NO_INSTALLATION_VERSION_CURRENT = 0;               // No install is the latest version
  public static final byte SHARED_INSTALLATION_VERSION_CURRENT = 1;           // Shared version is the latest version
  public static final byte PRIVATE_INSTALLATION_VERSION_CURRENT = 2;          // Private install is the latest version


}
