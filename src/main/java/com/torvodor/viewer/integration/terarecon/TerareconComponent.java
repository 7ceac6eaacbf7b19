/*
 * Embeds an external viewer's native window inside an AWT Canvas that a study window displays. The
 * viewer process is launched with a dispatch XML file listing the study and series, first inside a
 * canvas borrowed from the content pane (the parking spot). Polling tasks and hierarchy events
 * then move its window into this component's own canvas once that canvas is showing, and back to a
 * fresh parking spot if the canvas stops showing. Host settings such as window level, invert,
 * overlay visibility, mouse mode and study context become Command objects, queued until a viewer
 * window is found and it reports its data fully loaded. Messages from the native side are replayed
 * on the Swing event dispatch thread and update cached state or the host's mouse mode.
 */
package com.torvodor.viewer.integration.terarecon;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.client.authentication.AuthenticationDialog;
import com.torvodor.event.TorvodorEvent;
import com.torvodor.event.Event;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.preferences.model.MouseActionPreference;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MouseModeManager;
import com.torvodor.viewer.command.study.CloseStudyWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowThirdPartyComponent;
import com.torvodor.viewer.service.ViewerApplication;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class TerareconComponent implements StudyWindowThirdPartyComponent {

    /**
     * Realm name passed to the authentication dialog and to AuthManager when credentials are
     * saved.
     */
    private static final String TERARECON = "TeraRecon";
    private static final org.apache.log4j.Logger logger = Logger.getLogger(TerareconComponent.class);

    /**
     * Shared by every instance: parking canvases whose viewer could not be found when stopped,
     * each mapped to the System.nanoTime() at which it was recorded. Any instance's cleanup
     * retries them. Access is guarded by synchronizing on the map itself.
     */
    private static final Map<Canvas, Long> deadParkingSpots = new HashMap<Canvas, Long>();
    /**
     * Host mouse-mode names mapped to the native mode command. Several names share a mode, for
     * example both zoom names select ZOOM_MODE. The same command objects are queued by every
     * instance, which works because MouseModeCommand holds only its mode.
     */
    private static final Map<String, Command> pacsMouseModeToCommand = new HashMap<String, Command>(5);
    /**
     * Translates the mode named in an OnManipulatorType message into the host's mouse-mode name,
     * the reverse of pacsMouseModeToCommand.
     */
    private static final Map<String, String> terareconMouseModeToPacs = new HashMap<String, String>(4);
    /**
     * Maps the name of the action assigned to the left mouse button in preferences to a host
     * mouse-mode name. Used only when the assignMouseButtonActions preference is true.
     */
    private static final Map<String, String> viewerCommandsForMouseModes = new HashMap<String, String>(4);
    /**
     * Thirty seconds expressed in nanoseconds (30,000,000,000), compared against differences of
     * System.nanoTime() readings.
     */
    private static final long MAX_RECOVER_VALUE = TimeUnit.NANOSECONDS.convert(30, TimeUnit.SECONDS);

    /**
     * One JVM-wide shutdown hook, created lazily by the first viewer launch under the class lock.
     */
    private static Thread shutdownHookThread = null;

    /**
     * Mouse mode chosen when the viewer was started. It is sent again when the mode manager
     * reports a RESTORED event.
     */
    private String currentTerareconMouseMode = null;

    static {
        pacsMouseModeToCommand.put("mouseModeWindowLevel", new MouseModeCommand(MouseModeCommand.WINDOW_MODE));

        // The 2D "no tool" mode falls back to window/level in the embedded viewer.
        pacsMouseModeToCommand.put("noMouseToolModeFor2D", new MouseModeCommand(MouseModeCommand.WINDOW_MODE));

        pacsMouseModeToCommand.put("mouseModeZoom", new MouseModeCommand(MouseModeCommand.ZOOM_MODE));
        pacsMouseModeToCommand.put("mouseModeZoomPan", new MouseModeCommand(MouseModeCommand.ZOOM_MODE));

        pacsMouseModeToCommand.put("mouseModePage", new MouseModeCommand(MouseModeCommand.SLICE_MODE));

        pacsMouseModeToCommand.put("mouseModePan", new MouseModeCommand(MouseModeCommand.PAN_MODE));

        terareconMouseModeToPacs.put("WL", "mouseModeWindowLevel");
        terareconMouseModeToPacs.put("Zoom", "mouseModeZoom");
        terareconMouseModeToPacs.put("Slice", "mouseModePage");
        terareconMouseModeToPacs.put("Pan", "mouseModePan");

        viewerCommandsForMouseModes.put("IMAGE_WINDOW_LEVEL", "mouseModeWindowLevel");
        viewerCommandsForMouseModes.put("IMAGE_ZOOM", "mouseModeZoom");
        viewerCommandsForMouseModes.put("IMAGE_PAN_ZOOM_COMBO", "mouseModeZoomPan");
        viewerCommandsForMouseModes.put("ASERIES_PAGE_UP", "mouseModePage");
        viewerCommandsForMouseModes.put("IMAGE_PAN", "mouseModePan");

    }

    /**
     * run returns false when no native viewer window handle is available. executePendingCommands
     * removes the command either way, so a false result is logged and not retried.
     */
    private interface Command {
        boolean run(long terareconHwnd);
    }

    /**
     * A static class because it reads no component state. The other commands are inner classes
     * that read or write the component's fields.
     */
    private static class MouseModeCommand implements Command {
        /**
         * These codes go to the native setMouseMode call unchanged.
         */
        private static final int WINDOW_MODE = 0;
        private static final int ZOOM_MODE = 1;
        private static final int SLICE_MODE = 2;
        private static final int PAN_MODE = 3;

        private int mouseMode;

        public MouseModeCommand(int mouseMode) {
            this.mouseMode = mouseMode;
        }

        @Override
        public boolean run(long terareconHwnd){
            boolean result = false;
            // A handle of zero means no viewer window was found. Such a handle is rejected here
            // and nothing is sent.
            if (terareconHwnd > 0) {
                TerareconComponentNative.setMouseMode(terareconHwnd, mouseMode);
                result = true;
            }
            return result;
        }

        @Override
        public String toString() {
            return "MouseModeCommand: Set mouse mode to " + String.valueOf(mouseMode);
        }

    }

    /**
     * Changes only the native overlay. The component's show* fields are not touched by this
     * command.
     */
    private class VisibilityCommand implements Command {
        /**
         * Item codes passed unchanged to the native setVisibility call.
         */
        private static final int ANNOTATION = 0;
        private static final int ORIENTATION = 1;
        private static final int SCALE = 2;
        private static final int CROSSHAIR = 3;
        private static final int PATIENT_INFO = 4;
        private static final int MASK_OVERLAY = 5;

        private int visibleItem;
        private boolean show;

        public VisibilityCommand(int visibleItem, boolean show) {
            this.visibleItem = visibleItem;
            this.show = show;
        }

        @Override
        public boolean run(long terareconHwnd){
            boolean result = false;
            if (terareconHwnd > 0) {
                TerareconComponentNative.setVisibility(terareconHwnd, visibleItem, show);
                result = true;
            }
            return result;
        }

        @Override
        public String toString() {
            return "VisibilityCommand: " + (show ? "Showing" : "Hiding") + " item " + String.valueOf(visibleItem) + ".";
        }

    }

    /**
     * Sends a native invert only when the requested value differs from the cached inverted flag.
     * That flag is kept current by OnWLInverted messages.
     */
    private class InvertCommand implements Command {
        private boolean invert;

        public InvertCommand(boolean invert) {
            this.invert = invert;
        }

        @Override
        public boolean run(long terareconHwnd){
            boolean result = false;
            if (terareconHwnd > 0) {
                // When the value already matches, nothing is sent, but the command still reports
                // success so it is not logged as a failure.
                if (invert != inverted) {
                    TerareconComponentNative.setInvert(terareconHwnd, invert);
                }
                result = true;
            }
            return result;
        }

        @Override
        public String toString() {
            return "WindowLevelCommand: " + (invert ? "inverting" : "uninverting") + " image.";
        }

    }

    /**
     * The cached windowWidth and windowCenter fields are not changed here. They change only when
     * the viewer echoes an OnWLChanged message.
     */
    private class WindowLevelCommand implements Command {
        private int width;
        private int center;

        public WindowLevelCommand(int width, int center) {
            this.width = width;
            this.center = center;
        }

        @Override
        public boolean run(long terareconHwnd){
            boolean result = false;
            if (terareconHwnd > 0) {
                TerareconComponentNative.setWindowLevel(terareconHwnd, width, center);
                result = true;
            }
            return result;
        }

        @Override
        public String toString() {
            return "WindowLevelCommand: width of " + String.valueOf(width) + ", center of " + String.valueOf(center) + ".";
        }

    }

    /**
     * Switches a running viewer to a different study and series set without restarting its
     * process. setStudySeries uses it once data has fully loaded.
     */
    private class ContextCommand implements Command {
        private Study study;
        private List<Series> serieses;

        public ContextCommand(Study study, List<Series> serieses) {
            this.study = study;
            this.serieses = serieses;
        }

        @Override
        public boolean run(long terareconHwnd) {
            boolean result = false;
            if (terareconHwnd > 0) {
                // The component's fields are replaced first because writeXmlForTerarecon reads
                // study and serieses from the component, not from this command.
                TerareconComponent.this.study = this.study;
                TerareconComponent.this.serieses = this.serieses;
                // A failed write returns null or empty, so no context is sent and run returns
                // false.
                String xmlFile = TerareconComponent.this.writeXmlForTerarecon();
                if (!StringUtils.isNullOrEmpty(xmlFile)) {
                    // While parked, the viewer's parent window is the parking spot, otherwise it
                    // is the canvas. The handle and size passed to the viewer come from that
                    // parent.
                    Component parent = TerareconComponent.this.parkingSpot == null ? canvas : parkingSpot;
                    long parentHwnd = TerareconComponentNative.getHwnd(parent);
                    int width = parent.getWidth();
                    int height = parent.getHeight();
                    // Reuses the launch argument line and replaces each occurrence of "-em" with
                    // "-OneInstance" before sending it to the viewer that is already running.
                    String context = getContext(parentHwnd, width, height, xmlFile).replace("-em", "-OneInstance");
                    TerareconComponentNative.setContext(terareconHwnd, context);
                    result = true;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // Joins the series UIDs with ", " for the debug text, for example "1.2, 1.3".
            StringBuilder seriesStr = new StringBuilder();
            for (Series series : serieses) {
                if (seriesStr.length() > 0) {
                    seriesStr.append(", ");
                }
                seriesStr.append(series.getSeriesInstanceUID());
            }
            return "ContextCommand: study is " + study.getStudyInstanceUID() + ", series: " + seriesStr.toString() + ".";
        }

    }

    /**
     * parkingSpotlock guards checkParkingSpotTask and startupTasklock guards checkStartupTask.
     * Both fields are written on the event dispatch thread and from tasks on the scheduler thread.
     */
    private final Object parkingSpotlock = new Object();
    private final Object startupTasklock = new Object();
    /**
     * Commands waiting for a loaded viewer, run in the order they were added. stopTerarecon clears
     * the list.
     */
    private final List<Command> pendingCommands = new ArrayList<Command>(4);
    private final ImageViewerContentPane contentPane;
    private Study study;
    private List<Series> serieses;
    private String module;
    private Set<String> modules;
    /**
     * Start at 1 and hold whatever the last parsable OnWLChanged message reported.
     */
    private Integer windowCenter;
    private Integer windowWidth;
    private boolean inverted;
    private boolean showAnnotations;
    private boolean showCrosshairs;
    private boolean showMaskOverlays;
    private boolean showOrientations;
    private boolean showPatientInfo;
    private boolean showScales;
    /**
     * Set by dispose after cleanup. Listeners and polling tasks check it so that late events do
     * nothing.
     */
    private boolean disposed;
    /**
     * The component handed to the study window. The viewer window is reparented into it once it is
     * showing.
     */
    private final Canvas canvas;
    /**
     * Non-null while the viewer lives in, or is waiting to start in, a borrowed canvas. Null once
     * the viewer has moved into canvas.
     */
    private Canvas parkingSpot;
    /**
     * Set by an OnFullDataLoadedInfo message and cleared by stopTerarecon. It gates both the
     * command flush and mouse-mode changes coming from the viewer.
     */
    private boolean dataFullyLoaded;
    /**
     * A single thread runs both polling tasks, each of which hands its work to the event dispatch
     * thread. cleanup shuts it down.
     */
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> checkParkingSpotTask;
    private ScheduledFuture<?> checkStartupTask;
    private HierarchyListener hierarchyListener;
    private ComponentListener componentListener;
    private MouseModeManager.MouseModeChangeListener mouseModeChangeListener;
    private TerareconComponentNative.TerareconListener terareconListener;

    /**
     * Validates configuration, thread and inputs before any state is set, so a bad call leaves no
     * listeners registered.
     */
    public TerareconComponent(final ImageViewerContentPane contentPane, final Study study, final List<Series> serieses, String module) {
        // We must have a terarecon configuration.
        TerareconConfigurations.getInstance().validateTerareconConfiguration();


        validateThread();
        validateStudySeries(study, serieses);

        if (logger.isDebugEnabled()) {
            StringBuilder seriesStr = new StringBuilder();
            for (Series series : serieses) {
                if (seriesStr.length() > 0) {
                    seriesStr.append(", ");
                }
                seriesStr.append(series.getSeriesInstanceUID());
            }
            logger.debug("TerareconComponent instantiated with study: " + study.getStudyInstanceUID() + ", series: "
                    + seriesStr.toString() + ", module: " + module + ".");
        }

        this.contentPane = contentPane;
        this.study = study;
        this.serieses = serieses;
        // this.serieses must be assigned first, because getDefaultModule reads its first element.
        this.module = StringUtils.isNullOrEmpty(module) ? getDefaultModule() : module;
        this.modules = new HashSet<String>();
        this.windowCenter = 1;
        this.windowWidth = 1;
        this.inverted = false;
        this.showAnnotations = true;
        this.showCrosshairs = true;
        this.showMaskOverlays = true;
        this.showOrientations = true;
        this.showPatientInfo = true;
        this.showScales = true;
        this.disposed = false;
        this.canvas = new Canvas();
        this.parkingSpot = null;
        this.dataFullyLoaded = false;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.checkParkingSpotTask = null;
        this.checkStartupTask = null;

        // A hierarchy change (the canvas being added, removed, shown or hidden) triggers
        // updateLocation. That method moves the viewer between the parking spot and the canvas.
        hierarchyListener = new HierarchyListener() {

            @Override
            @SuppressWarnings("synthetic-access")
            public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
                if (!disposed) {
                    logger.debug("hierarchyChanged invoked.");
                    updateLocation();
                } else {
                    logger.debug("hierarchyChanged ignored.");
                }
            }

        };

        // Keeps the embedded window sized to the canvas. resizeTerarecon ignores the event when
        // the viewer is not inside the canvas.
        componentListener = new ComponentAdapter() {

            @Override
            @SuppressWarnings("synthetic-access")
            public void componentResized(ComponentEvent componentEvent) {
                if (!disposed) {
                    logger.debug("componentResized invoked.");
                    resizeTerarecon();
                } else {
                    logger.debug("componentResized ignored.");
                }
            }

        };

        // UPDATED passes the new mode and RESTORED replays the startup mode. Any other event
        // leaves the mode null, and looking up null in the command map finds nothing, so no
        // command is queued.
        mouseModeChangeListener = new MouseModeManager.MouseModeChangeListener() {

            @Override
            @SuppressWarnings("synthetic-access")
            public void mouseModeChanged(String theMouseMode, String event) {
                String mousemode = null;
                if ("UPDATED".equals(event)) {
                    mousemode = theMouseMode;
                }
                if ("RESTORED".equals(event)) {
                    mousemode = currentTerareconMouseMode;
                }

                if (!disposed) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("mouseModeChanged invoked with " + theMouseMode + ".");
                    }
                    // setMouseMode calls validateThread, so this listener throws
                    // IllegalStateException if it fires off the event dispatch thread.
                    setMouseMode(mousemode);
                } else {
                    logger.debug("mouseModeChanged ignored.");
                }
            }

        };

        terareconListener = null;

        canvas.addHierarchyListener(hierarchyListener);
        canvas.addComponentListener(componentListener);
        contentPane.getStudyWindowManager().addMouseModeChangeListener(mouseModeChangeListener);

        // On a cancelled login the constructor returns with nothing launched. The object still
        // exists and can be started later through setStudySeries.
        if (!authenticateTerarecon()) {
            return;
        }

        startTerarecon();
    }

    /**
     * Shows the login dialog only when the stored user name or password is missing. When both are
     * present it returns true without prompting.
     */
    private boolean authenticateTerarecon() {

        if ((StringUtils.isNullOrEmpty(TerareconConfigurations.getInstance().getUserName()))
                || (StringUtils.isNullOrEmpty(TerareconConfigurations.getInstance().getPassword()))) {
            AuthenticationDialog ap = new AuthenticationDialog(null, TerareconConfigurations.getInstance()
                    .getTerareconAuthData(), false, TERARECON);

            // The result is read right after setVisible returns, so the dialog must be closed by
            // then.
            ap.setVisible(true);

            AuthData authData = ap.getAuthData();

            boolean submitted = ap.isSubmitted();

            if (submitted) {
                // The Boolean is null-checked before unboxing. Credentials are saved to the server
                // only when saving is allowed and both the user name and the password are
                // non-empty.
                if ((authData.isUserSaveAllowed() != null) && (authData.isUserSaveAllowed())
                        && (authData.getUserName() != null) && (!authData.getUserName().isEmpty())
                        && (authData.getPassword() != null) && (!authData.getPassword().isEmpty())) {
                    authData.setCanSaveAuthInfo("Y");
                    AuthManager.saveAuthData(ViewerApplication.getServerRootURL(), authData, TERARECON);
                }
                // A submitted login is stored in the configuration even when it is not saved to
                // the server. getContext reads it from there.
                TerareconConfigurations.getInstance().setTerareconAuthData(authData);
            } else {
                logger.info("User has cancelled the login");
                // A cancelled login leaves the viewer stopped, and callers must not start it. The
                // scheduler and listeners stay for a later setStudySeries; dispose releases them.
            }
            return submitted;
        } else {
            return true;
        }

    }

    @Override
    protected void finalize() throws Throwable {
        // We should have already called dispose, but just in case we
        // didn't lets do it now for safety's sake.
        if (!disposed) {
            cleanup();
        }
        super.finalize();
    }

    public String getModule() {
        return module;
    }

    /**
     * Read-only view of workflow names collected from OnWorkflowChanged messages. The set only
     * grows and is never cleared.
     */
    public Set<String> getModules() {
        return Collections.unmodifiableSet(modules);
    }

    public Integer getWindowCenter() {
        return windowCenter;
    }

    public Integer getWindowWidth() {
        return windowWidth;
    }

    /**
     * Queues the change. getWindowWidth and getWindowCenter keep their old values until the viewer
     * reports OnWLChanged.
     */
    public void setWindow(int width, int center) {
        executeCommand(new WindowLevelCommand(width, center));
    }

    public boolean getInvert() {
        return inverted;
    }

    public void setInvert(boolean inverted) {
        executeCommand(new InvertCommand(inverted));
    }

    public boolean getShowAnnotations() {
        return showAnnotations;
    }

    public void setShowAnnotations(boolean showAnnotations) {
        executeCommand(new VisibilityCommand(VisibilityCommand.ANNOTATION, showAnnotations));
    }

    public boolean getShowCrosshairs() {
        return showCrosshairs;
    }

    public void setShowCrosshairs(boolean showCrosshairs) {
        executeCommand(new VisibilityCommand(VisibilityCommand.CROSSHAIR, showCrosshairs));
    }

    public boolean getShowMaskOverlays() {
        return showMaskOverlays;
    }

    public void setShowMaskOverlays(boolean showMaskOverlays) {
        executeCommand(new VisibilityCommand(VisibilityCommand.MASK_OVERLAY, showMaskOverlays));
    }

    public boolean getShowOrientations() {
        return showOrientations;
    }

    public void setShowOrientations(boolean showOrientations) {
        executeCommand(new VisibilityCommand(VisibilityCommand.ORIENTATION, showOrientations));
    }

    public boolean getShowPatientInfo() {
        return showPatientInfo;
    }

    public void setShowPatientInfo(boolean showPatientInfo) {
        executeCommand(new VisibilityCommand(VisibilityCommand.PATIENT_INFO, showPatientInfo));
    }

    public boolean getShowScales() {
        return showScales;
    }

    public void setShowScales(boolean showScales) {
        executeCommand(new VisibilityCommand(VisibilityCommand.SCALE, showScales));
    }

    /**
     * A null name, or one not in pacsMouseModeToCommand, is ignored.
     */
    private void setMouseMode(String mouseMode) {
        validateThread();

        final Command command = pacsMouseModeToCommand.get(mouseMode);
        if (command != null) {
            executeCommand(command);
        }
    }

    /**
     * Picks a module from the first series' modality, ignoring case. CT gives VolBrowse, MR gives
     * General and PT gives PET. NM, a null modality and anything else give "New", because
     * equalsIgnoreCase(null) is false.
     */
    private String getDefaultModule() {
        String module = "New";
        if ("CT".equalsIgnoreCase(serieses.get(0).getModality())) {
            module = "VolBrowse";
        } else if ("MR".equalsIgnoreCase(serieses.get(0).getModality())) {
            module = "General";
        } else if ("PT".equalsIgnoreCase(serieses.get(0).getModality())) {
            module = "PET";
        } else if ("NM".equalsIgnoreCase(serieses.get(0).getModality())) {
            module = "New";
        }

        return module;
    }

    private void validateThread() {
        // Make sure we are being called by the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Must be called from UI thread.");
        }
    }

    /**
     * Requires a non-null study with a non-empty UID and a non-empty series list. Each series
     * needs a non-empty UID and the same study UID as the study. The first rule broken throws
     * IllegalArgumentException.
     */
    private void validateStudySeries(Study study, List<Series> serieses) {
        if ((study == null) || (serieses == null) || (serieses.isEmpty())) {
            throw new IllegalArgumentException("Non-null study and series required.");
        }
        if (StringUtils.isNullOrEmpty(study.getStudyInstanceUID())) {
            throw new IllegalArgumentException("Non-null, non-empty study instance uid required.");
        }
        for (Series series : serieses) {
            if (StringUtils.isNullOrEmpty(series.getSeriesInstanceUID())) {
                throw new IllegalArgumentException("Non-null, non-empty series instance uids required.");
            }
            if (!series.getStudyInstanceUID().equals(study.getStudyInstanceUID())) {
                throw new IllegalArgumentException("Study Instance UID of each series must match that of study.");
            }
        }
    }

    /**
     * Realized means contentPane is an ancestor of canvas and canvas is showing. Either missing
     * gives false.
     */
    private boolean canvasRealized() {
        boolean realized = true;
        // Make sure our ancestor chain contains the contentPane.
        boolean contentPaneFound = false;
        // Walks up the parent chain from canvas. It stops at the top-level component or as soon as
        // contentPane is found.
        for (Component c = canvas; !contentPaneFound && (c.getParent() != null); c = c.getParent()) {
            if (c.getParent() == contentPane) {
                contentPaneFound = true;
            }
        }
        // If no contentPane in ancestor chain then we are not realized.
        if (!contentPaneFound) {
            realized = false;
        } else {
            // If not showing, we are not realized.
            if (!canvas.isShowing()) {
                realized = false;
            }
        }

        return realized;
    }

    /**
     * Reserves a parking canvas and launches at once if its native handle exists. A handle of zero
     * means the canvas has no native window yet, so it polls instead. Either way the starting
     * mouse mode is then queued.
     */
    private void startTerarecon() {
        parkingSpot = contentPane.reserveParkedCanvas();
        long hwnd = TerareconComponentNative.getHwnd(parkingSpot);
        if (hwnd == 0) {
            logger.info("Parking spot is not yet realized, checking periodically...");
            scheduleCheckParkingSpotTask();
        } else {
            startTerareconInParkingSpot(hwnd);
        }

        String mouseMode = null;
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("assignMouseButtonActions", false)) {
            // With button assignment on, the starting mode comes from the action bound to the left
            // button in the "2D" mouse preference. Otherwise it comes from the current mode of the
            // first mouse mode set.
            MouseActionPreference mouseModeTools = PreferenceManager.getInstance().getMouseActionPreference("2D");

            Map<MouseActionItem.MouseKey, MouseActionItem> mouseEvents = mouseModeTools.getMouseActionsMap();

            // An action name missing from viewerCommandsForMouseModes yields null, and no mode
            // command is queued.
            mouseMode = viewerCommandsForMouseModes.get(mouseEvents.get(MouseActionItem.MouseKey.LEFT).getName());
        } else {
            mouseMode = contentPane.getStudyWindowManager().getMouseModeManager().GetMouseModeSet(0).getCurrentMouseMode().getName();
        }
        currentTerareconMouseMode = mouseMode;

        // Only queued here, because dataFullyLoaded is false until the newly launched viewer
        // reports its data loaded.
        setMouseMode(mouseMode);

    }

    /**
     * Polls every 3 seconds after a 5-second delay. Each check runs on the event dispatch thread
     * through invokeAndWait. Once the parking spot has a native handle, the viewer is launched and
     * the task cancels itself.
     */
    private void scheduleCheckParkingSpotTask() {
        synchronized (parkingSpotlock) {
            // Assigning the future while holding the lock means the check, which takes the same
            // lock before reading the field, always sees the assigned future.
            checkParkingSpotTask = scheduler.scheduleAtFixedRate(() -> {

                Runnable runnable = () -> {

                    if (!disposed) {
                        long hwnd = TerareconComponentNative.getHwnd(parkingSpot);
                        if (hwnd == 0) {
                            logger.info("Parking spot still not realized.");
                        } else {
                            synchronized (parkingSpotlock) {
                                // A null future means stopTerarecon has already cancelled polling,
                                // so nothing is launched. It also stops a check that is already
                                // queued from launching a second viewer.
                                if (checkParkingSpotTask != null) {
                                    startTerareconInParkingSpot(hwnd);
                                    checkParkingSpotTask.cancel(true);
                                    checkParkingSpotTask = null;
                                }

                            }
                        }
                    }

                };
                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();

                } else {
                    try {
                        // invokeAndWait blocks the scheduler thread until the check has run. A
                        // slow dispatch thread therefore delays later polls instead of stacking
                        // them.
                        SwingUtilities.invokeAndWait(runnable);
                    } catch (Exception exception) {
                        logger.error("Error Occurred while invoke the thread : ", exception);
                    }

                }

            }, 5, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Launches the viewer with the parking spot's handle and size. If the XML cannot be written,
     * nothing is launched and no startup polling is scheduled.
     */
    private void startTerareconInParkingSpot(long hwnd) {
        // We must first subscribe to events since the terarecon viewer may
        // generate them during startup, and we don't want to miss messages.
        startListeningToTerarecon(parkingSpot);
        String xmlFile = writeXmlForTerarecon();
        if (!StringUtils.isNullOrEmpty(xmlFile)) {
            executeTerarecon(xmlFile, hwnd, parkingSpot.getWidth(), parkingSpot.getHeight());
            // Installed once per JVM, however many viewers are launched.
            addShutdownHook();
            /*
             * Pending commands (window level, invert, visibilities, mouse mode, etc.) are held
             * until the viewer reports that its data is fully loaded, and are flushed then.
             */
            scheduleCheckStartupTask();
        }
    }

    // Escapes a value for use inside a double-quoted XML attribute.
    private static String xmlAttr(Object value) {
        // "&" must be replaced first, or the entities added by the later replacements would be
        // escaped again. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null value
        // becomes the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Writes the dispatch XML to a new temporary file and returns its absolute path, or null if
     * any exception occurs. Each call creates another file. The files are removed only when the
     * JVM exits.
     */
    private String writeXmlForTerarecon() {

        String filename = null;
        PrintWriter writer = null;

        try {
            File xmlTempFile = Files.createTempFile("terarecon", ".xml").toFile();
            xmlTempFile.deleteOnExit();
            filename = xmlTempFile.getAbsolutePath();

            // One timestamp is read and used for both CreatedTime elements, so the two always
            // match.
            LocalDateTime now = LocalDateTime.now();
            // Bias is the whole hours of the local offset, so "-05:00" is written as "-05" and UTC
            // (whose offset reads "Z") as "+00".
            String aBias = String.format("%+03d", ZoneOffset.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 3600);

            // Writes UTF-8, matching nothing else in the file; the XML declaration is absent, so
            // readers rely on their own default encoding.
            writer = new PrintWriter(filename, "UTF-8");
            writer.println("<AquariusDispatch Version=\"1\" Revision=\"0\">");
            writer.println("  <ApplicationParent>");
            writer.println("    <Credit>");
            writer.println("      <Creator Company=\"WatsonHealth\" Product=\"Merge PACS\" Module=\"Viewer\" ProductVersion=\"8.0.0\" ModuleVersion=\"8.0.0\" ModuleDescription=\"Release\"></Creator>");
            // Date and time fields are written unpadded, for example Month="3" and
            // Millisecond="7". MILLI_OF_SECOND gives a value from 0 to 999.
            writer.println("      <CreatedTime Year=\"" + now.getYear() + "\" Month=\"" + now.getMonthValue() + "\" Day=\"" + now.getDayOfMonth() + "\" Hour=\"" + now.getHour() + "\" Minute=\"" + now.getMinute() + "\" Second=\"" + now.getSecond() + "\" Millisecond=\"" + now.get(ChronoField.MILLI_OF_SECOND) + "\" Bias=\"" + aBias + "\"></CreatedTime>");
            writer.println("    </Credit>");
            writer.println("  </ApplicationParent>");
            writer.println("  <ApplicationChild>");
            writer.println("    <Credit>");
            writer.println("      <Creator Company=\"TeraRecon, Inc.\" Product=\"Aquarius\" Module=\"" + xmlAttr(getModule()) + "\" ProtocolName=\"\" ProductVersion=\"4.4.0\" ModuleVersion=\"4.4.0\" ModuleDescription=\"Unknown\"></Creator>");
            writer.println("      <CreatedTime Year=\"" + now.getYear() + "\" Month=\"" + now.getMonthValue() + "\" Day=\"" + now.getDayOfMonth() + "\" Hour=\"" + now.getHour() + "\" Minute=\"" + now.getMinute() + "\" Second=\"" + now.getSecond() + "\" Millisecond=\"" + now.get(ChronoField.MILLI_OF_SECOND) + "\" Bias=\"" + aBias + "\"></CreatedTime>");
            writer.println("    </Credit>");
            writer.println("  </ApplicationChild>");
            writer.println("  <DispatchCommand CommandString=\"Open\">");
            writer.println("    <DisplayInfo PosX=\"0\" PosY=\"0\"/>");
            writer.println("  </DispatchCommand>");
            writer.println("  <DispatchParameter>");
            writer.println("    <AquariusCommonOutput Version=\"2.1\" Revision=\"1.0\">");
            writer.println("      <VolumeDICOMLUT>");
            // One VolumeDICOMEntry per series, in list order. The study-level patient attributes
            // are repeated in every entry, and each value passes through xmlAttr.
            for (Series series : serieses) {
                writer.println("    <VolumeDICOMEntry UUID=\"xx.xx.xx.xx\" StudyInsUID=\"" + xmlAttr(study.getStudyInstanceUID()) + "\" SeriesInsUID=\"" + xmlAttr(series.getSeriesInstanceUID()) + "\" SliceCount=\"\" ");
                writer.println("        AETitle=\"" + xmlAttr(TerareconConfigurations.getInstance().getSourceAe()) + "\" HostName=\"" + xmlAttr(TerareconConfigurations.getInstance().getSourceHost()) + "\" IPAddress=\"" + xmlAttr(TerareconConfigurations.getInstance().getSourceIp()) + "\" Port=\"" + xmlAttr(TerareconConfigurations.getInstance().getSourcePort()) + "\"");
                writer.println("        PatientName=\"" + xmlAttr(study.getPatientName()) + "\" PatientID=\"" + xmlAttr(study.getPatientID()) + "\" PatientSex=\"" + xmlAttr(study.getPatientSex()) + "\" PatientBirthDate=\"" + xmlAttr(study.getPatientBirthDate()) + "\" SeriesDescription=\"" + xmlAttr(series.getSeriesDescription()) + "\"");
                writer.println("    >");
                writer.println("      <SOPInstance UUID=\"\"></SOPInstance>");
                writer.println("    </VolumeDICOMEntry>");
            }
            writer.println("      </VolumeDICOMLUT>");
            writer.println("    </AquariusCommonOutput>");
            writer.println("  </DispatchParameter>");
            writer.println("</AquariusDispatch>");
        } catch (Exception e) {
            logger.error("Could not write to Terarecon XML.");
            filename = null;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        return filename;
    }


    /**
     * Runs the configured executable with the launch arguments and registers the process under the
     * study UID, the same key that dispose passes to closeInstance. It then records a launch
     * event. Only an IOException from exec is caught.
     */
    private void executeTerarecon(String xmlFile, long hwnd, int width, int height) {
        String cmd = TerareconConfigurations.getInstance().getExePath() + " " + getContext(hwnd, width, height, xmlFile);
        try {
            Process exec = Runtime.getRuntime().exec(cmd);
            TerareconConfigurations.getInstance().addProcesss(this.getStudy().getStudyInstanceUID(), exec);
            // The logged command has the configured password replaced by a mask.
            logger.info("startTerarecon() executed (" + cmd.replace(TerareconConfigurations.getInstance().getPassword(), "Password:xxxxx") + ").");
            TorvodorEvent torvodorEvent = new TorvodorEvent(5867, Event.Events.TerareconLaunchEvent.getEventName(), Event.Events.TerareconLaunchEvent.getEventName(), "Study", "TeraReconLaunch",
                    ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()), ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
            torvodorEvent.logTerareconEvent(TerareconConfigurations.getInstance().getTorvodorEventData(study));

        } catch (IOException e) {
            logger.error("Could not start Terarecon (" + cmd.replace(TerareconConfigurations.getInstance().getPassword(), "Password:xxxxx") + ").", e);
        }

    }

    /**
     * Builds the argument line. parentWindow carries the native handle the viewer embeds into,
     * sizeW and sizeH carry the parent's size, and -f carries the XML path. The custom color text
     * is joined onto the format string itself, not passed as an argument.
     */
    private String getContext(long hwnd, int width, int height, String xmlFile) {
        return String.format("-NoSplashScreen -HidePatientList -em -Integration MergePacs -parentWindow %d -posX 0 -posY 0 -sizeW %d -sizeH %d -l \"%s\" -p \"%s\" -f %s \"%s\" %d -SkinName Darkroom -CloseButtonOnTitlebar 1 -CustomColor " + TerareconConfigurations.getInstance().getCustomColorXML(), hwnd, width, height, TerareconConfigurations.getInstance().getUserName(), TerareconConfigurations.getInstance().getPassword(), xmlFile, TerareconConfigurations.getInstance().getTerareconServerIP(), 1200);

    }

    /**
     * The class lock makes the check-and-create atomic across instances. At JVM exit the hook asks
     * the configuration to close every registered viewer instance.
     */
    private void addShutdownHook() {
        synchronized (TerareconComponent.class) {
            if (shutdownHookThread == null) {
                shutdownHookThread = new Thread("TerareconShutdownAllThread") {

                    @Override
                    @SuppressWarnings("synthetic-access")
                    public void run() {
                        TerareconConfigurations.getInstance().closeAllInstances();
                    }

                };
                Runtime.getRuntime().addShutdownHook(shutdownHookThread);
            }
        }
    }

    /**
     * Calls updateLocation every 3 seconds after a 5-second delay. The viewer window can appear in
     * the parking spot after canvas is already showing, and no hierarchy event would announce
     * that. updateLocation cancels this task once the move succeeds.
     */
    private void scheduleCheckStartupTask() {
        synchronized (startupTasklock) {
            checkStartupTask = scheduler.scheduleAtFixedRate(() -> {

                Runnable runnable = () -> {
                    if (!disposed) {
                        updateLocation();
                    }
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();

                } else {
                    try {
                        SwingUtilities.invokeAndWait(runnable);
                    } catch (Exception exception) {
                        logger.error("Error Occurred while invoke the thread : ", exception);
                    }

                }

            }, 5, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Moves the viewer into canvas when it is parked and canvas is realized. Moves it to a new
     * parking spot when it sits in canvas and canvas is no longer realized. Does nothing in the
     * other two combinations.
     */
    private void updateLocation() {
        logger.debug("updateLocation called.");

        if ((parkingSpot != null) && canvasRealized()) {
            logger.debug("Terarecon is parked and canvas is now realized, switching...");

            // Must find the terarecon window in the parkingSpot.
            long terareconHwnd = getTerareconHwnd(parkingSpot);
            // The viewer process may not have created its window yet. The startup poll retries in
            // 3 seconds.
            if (terareconHwnd == 0) {
                logger.debug("Awaiting Terarecon realization.");
            } else {
                // The listener is replaced so that its getParent reports the canvas instead of the
                // parking spot.
                stopListeningToTerarecon();
                startListeningToTerarecon(canvas);
                logger.debug("Reparenting Terarecon to our canvas.");
                // Reparents the viewer window into canvas and sizes it to the canvas.
                TerareconComponentNative.update(terareconHwnd, TerareconComponentNative.getHwnd(canvas), canvas.getWidth(), canvas.getHeight());
                parkingSpot = null;
                synchronized (startupTasklock) {
                    // cancel(false) does not interrupt, so a run already in progress on the
                    // scheduler thread finishes normally.
                    if ((checkStartupTask != null) && (!checkStartupTask.isCancelled()) && (!checkStartupTask.isDone())) {
                        logger.debug("Cancelling startup checking task.");
                        checkStartupTask.cancel(false);
                        checkStartupTask = null;
                    }
                }
                // Flushes queued commands now that the viewer is in place. They still wait if data
                // has not finished loading.
                executePendingCommands();
            }
        } else if ((parkingSpot == null) && (!canvasRealized())) {
            // A fresh parking spot is reserved so that the native window keeps a live parent while
            // canvas is hidden or detached.
            logger.debug("Terarecon in use but our canvas is no longer realized, parking...");

            // Must find the terarecon window in the canvas.
            long terareconHwnd = getTerareconHwnd(canvas);
            if (terareconHwnd == 0) {
                logger.error("Can't find Terarecon in unrealized canvas.");
            } else {
                logger.debug("Reparenting Terarecon to parking spot.");
                parkingSpot = contentPane.reserveParkedCanvas();
                stopListeningToTerarecon();
                startListeningToTerarecon(parkingSpot);
                TerareconComponentNative.update(terareconHwnd, TerareconComponentNative.getHwnd(parkingSpot), parkingSpot.getWidth(), parkingSpot.getHeight());
            }

        }

    }

    /**
     * Registers a listener whose getParent returns the given window. It replaces the field without
     * unregistering any earlier listener, so callers that move the viewer call
     * stopListeningToTerarecon first.
     */
    private void startListeningToTerarecon(Component parent) {
        terareconListener = new TerareconComponentNative.TerareconListener() {

            @Override
            @SuppressWarnings("synthetic-access")
            public Component getParent() {

                return parent;
            }

            @Override
            @SuppressWarnings("synthetic-access")
            public void handle(final String msg) {

                // Native messages arrive on whatever thread the native side uses. invokeLater
                // moves their handling onto the event dispatch thread in arrival order.
                SwingUtilities.invokeLater(() -> handleTerareconMessage(msg));

            }

        };
        TerareconComponentNative.listen(terareconListener);
    }

    /**
     * Dispatches on the message prefix. Messages that carry values are expected in the form
     * Name(args), with the text read between the opening bracket and the first ')'.
     */
    private void handleTerareconMessage(String msg) {
        if (msg.startsWith("OnFullDataLoadedInfo")) {
            // The flag is set before the flush so that the flush actually runs the queued
            // commands.
            dataFullyLoaded = true;
            executePendingCommands();

        } else if (msg.startsWith("OnManipulatorType")) {
            // Mode changes reported before the data has loaded are ignored.
            if (dataFullyLoaded) {
                // Example: "OnManipulatorType(Zoom)" gives "Zoom", which maps to mouseModeZoom.
                String terareconMouseMode = msg.substring("OnManipulatorType(".length(), msg.indexOf(')'));

                String pacsMouseMode = terareconMouseModeToPacs.get(terareconMouseMode);
                if (pacsMouseMode != null) {
                    String currentPacsMouseMode = contentPane.getStudyWindowManager().getMouseModeManager().GetMouseModeSet(0).getCurrentMouseMode().getName();
                    // The host is updated only when its current mode differs from the one
                    // reported.
                    if (!pacsMouseMode.equals(currentPacsMouseMode)) {
                        contentPane.getStudyWindowManager().getMouseModeManager().mouseModeUpdate(pacsMouseMode);
                    }
                } else {
                    logger.debug("Terarecon Mouse Mode of '" + terareconMouseMode + "' not recognized.");
                }
            }
        } else if (msg.startsWith("OnWLChanged")) {
            // Example: "OnWLChanged(400,40)" gives ["400", "40"], so windowCenter becomes 400 and
            // windowWidth becomes 40. The first value is the center.
            String[] widthAndCenter = msg.substring("OnWLChanged(".length(), msg.indexOf(')')).split(",");
            if (widthAndCenter.length == 2) {
                try {
                    // If the second value cannot be parsed, for example " 40" with a leading
                    // space, the center has already been updated while the width keeps its old
                    // value.
                    windowCenter = Integer.parseInt(widthAndCenter[0]);
                    windowWidth = Integer.parseInt(widthAndCenter[1]);

                } catch (Exception e) {
                    logger.error("Could not parse OnWLChanged message.");
                }
            } else {
                logger.error("Unexpected format of OnWLChanged message.");
            }

        } else if (msg.startsWith("OnWLInverted")) {
            // Only "true", ignoring case, gives true. Any other text inside the brackets gives
            // false.
            inverted = Boolean.parseBoolean(msg.substring("OnWLInverted(".length(), msg.indexOf(')')));

        } else if (msg.startsWith("OnQuitClicked")) {

            // Finds the study window that holds this component. If none holds it, owner stays null
            // and is passed to CloseStudyWindow as is.
            StudyWindow owner = null;
            for (StudyWindow studyWindow : contentPane.getStudyWindowManager().getWindows()) {
                if (studyWindow.getThirdPartyComponent() == this) {
                    owner = studyWindow;
                    break;
                }
            }
            new CloseStudyWindow().execute(owner);

        } else if (msg.startsWith("OnWorkflowChanged")) {
            // Example: "OnWorkflowChanged(SelectedWorkflow=PET,WorkflowList=General;PET)" has its
            // brackets removed and is split on ",". The first part, split on "=", gives module
            // "PET". The second part gives General and PET, which are added to modules.
            // SelectedWorkflow must come first.
            String newModule = null;
            String newMsg = msg.replace("(", "").replace(")", "");
            String[] selectedWorkflow = null;

            if (newMsg.contains("SelectedWorkflow=") && newMsg.contains("WorkflowList=")) {
                selectedWorkflow = newMsg.split(",");

                if (selectedWorkflow.length > 0) {
                    String[] SelectedWorkflowValues = selectedWorkflow[0].split("=");

                    if (SelectedWorkflowValues.length > 1) {
                        newModule = SelectedWorkflowValues[1];
                    }
                }
            }

            if (!StringUtils.isNullOrEmpty(newModule)) {
                module = newModule;
                if ((selectedWorkflow != null) && (selectedWorkflow.length > 1)) {
                    String[] WorkflowList = selectedWorkflow[1].split("=");
                    if ((WorkflowList != null) && (WorkflowList.length > 1)) {
                        String[] WorkflowListValues = WorkflowList[1].split(";");
                        if (WorkflowListValues != null) {
                            modules.addAll(Arrays.asList(WorkflowListValues));
                        }
                    }
                }
            } else {
                logger.warn("Unexpected OnWorkflowChanged message format [" + msg + "].");
            }
        }
    }

    /**
     * After this call no native messages reach the component until a new listener is registered.
     */
    private void stopListeningToTerarecon() {
        TerareconComponentNative.unlisten(terareconListener);
        terareconListener = null;
    }

    /**
     * Resizes only when both dimensions are non-zero and the viewer is inside canvas. A parked
     * viewer keeps its parking spot's size.
     */
    private void resizeTerarecon() {
        if ((canvas.getWidth() != 0) && (canvas.getHeight() != 0)) {
            long terareconHwnd = getTerareconHwnd(canvas);

            if (terareconHwnd == 0) {
                logger.debug("Canvas resized but Terarecon not present in canvas.");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Resizing Terarecon to [" + canvas.getWidth() + ", " + canvas.getHeight() + "].");
                }
                TerareconComponentNative.update(terareconHwnd, TerareconComponentNative.getHwnd(canvas), canvas.getWidth(), canvas.getHeight());
            }
        }

    }

    /**
     * Appends the command and then tries to flush, so commands run in call order. A command runs
     * at once if the viewer is already found and loaded.
     */
    private void executeCommand(Command command) {
        if (logger.isDebugEnabled()) {
            logger.debug("Request to execute command: " + command.toString() + ".");
        }

        pendingCommands.add(command);
        executePendingCommands();
    }

    /**
     * Runs the queue only when a viewer window is found, in canvas or else in the parking spot,
     * and its data has loaded. Otherwise the queue is left untouched.
     */
    private void executePendingCommands() {
        long terareconHwnd = getTerareconHwnd();

        if ((terareconHwnd == 0) || (!dataFullyLoaded)) {
            if (logger.isDebugEnabled() && (!pendingCommands.isEmpty())) {
                logger.debug("Terarecon viewer not yet found, " + String.valueOf(pendingCommands.size()) + " pending commands on hold.");
            }
        } else {
            Iterator<Command> iterator = pendingCommands.iterator();
            while (iterator.hasNext()) {
                Command pendingCommand = iterator.next();
                if (pendingCommand.run(terareconHwnd)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Successfully executed: " + pendingCommand.toString() + ".");
                    }
                } else {
                    logger.warn("Failed to execute: " + pendingCommand.toString() + ".");
                }
                // Removed whether or not run succeeded, so a failed command is dropped.
                iterator.remove();
            }
        }
    }

    /**
     * Quits a viewer that can be found and returns its parking spot. With no viewer found, it
     * either cancels a launch still waiting for the parking spot or records the spot as dead for a
     * later cleanup. It always drops queued commands and the loaded flag, cancels startup polling
     * and stops listening.
     */
    private void stopTerarecon() {
        long terareconHwnd = getTerareconHwnd();

        if (terareconHwnd != 0) {
            logger.info("Stopping terarecon viewer [" + terareconHwnd + "].");
            TerareconComponentNative.quit(terareconHwnd);
            if (parkingSpot != null) {
                logger.debug("Returning parking spot.");
                contentPane.returnParkedCanvas(parkingSpot);
                parkingSpot = null;
            }
        } else {
            if (parkingSpot == null) {
                logger.warn("Was expecting the Terarecon viewer to be in a parking spot, it must have died.");
            } else {
                // Same lock as the parking-spot poll, so the poll cannot launch while this
                // decision is made.
                synchronized (parkingSpotlock) {
                    if ((checkParkingSpotTask != null) && (!checkParkingSpotTask.isCancelled()) && (!checkParkingSpotTask.isDone())) {
                        logger.info("Terarecon viewer was never started since parking spot wasn't realized.");

                        checkParkingSpotTask.cancel(true);
                        checkParkingSpotTask = null;
                    } else {
                        logger.warn("Terarecon viewer not found, will look for it in the future.");

                        synchronized (deadParkingSpots) {
                            // nanoTime is monotonic, so the 30-second age check in cleanup is not
                            // affected by wall-clock changes.
                            deadParkingSpots.put(parkingSpot, System.nanoTime());
                        }

                    }
                }

                // The spot is left for cleanup to return, or has not been used at all.
                parkingSpot = null;
            }
        }
        // A restarted viewer must report its data loaded again before any command is sent to it.
        dataFullyLoaded = false;
        pendingCommands.clear();
        synchronized (startupTasklock) {
            if ((checkStartupTask != null) && (!checkStartupTask.isCancelled()) && (!checkStartupTask.isDone())) {
                logger.debug("Cancelling viewer startup check.");

                checkStartupTask.cancel(false);
                checkStartupTask = null;
            }
        }
        if (terareconListener != null) {
            stopListeningToTerarecon();
        }
    }

    /**
     * Looks in canvas first, then in the parking spot. Returns 0 when neither holds a viewer
     * window.
     */
    private long getTerareconHwnd() {
        long terareconHwnd = getTerareconHwnd(canvas);
        if (terareconHwnd == 0) {
            terareconHwnd = getTerareconHwnd(parkingSpot);
        }
        return terareconHwnd;
    }

    /**
     * Returns 0 without asking the native side when the parent has no native handle.
     */
    private long getTerareconHwnd(Canvas parent) {
        long terareconHwnd = 0;
        long parentHwnd = TerareconComponentNative.getHwnd(parent);
        if (parentHwnd != 0) {
            terareconHwnd = TerareconComponentNative.getTerareconHwnd(parentHwnd);
        }
        return terareconHwnd;
    }

    /**
     * Stops the viewer before removing the listeners and shutting down the scheduler. shutdownNow
     * also interrupts a poll that is running. It then sweeps the dead parking spots recorded by
     * any instance.
     */
    private void cleanup() {
        stopTerarecon();
        canvas.removeComponentListener(componentListener);
        canvas.removeHierarchyListener(hierarchyListener);
        scheduler.shutdownNow();
        // Make sure we don't leak on terarecon "dead" parking spots.

        synchronized (deadParkingSpots) {
            if (!deadParkingSpots.isEmpty()) {
                // Recovered spots are collected first and removed after the loop, because removing
                // entries while iterating the entry set would throw
                // ConcurrentModificationException.
                Set<Canvas> clearedParkingSpots = new HashSet<Canvas>(deadParkingSpots.keySet().size());
                for (Map.Entry<Canvas, Long> deadParkingSpotEntry : deadParkingSpots.entrySet()) {
                    Canvas deadParkingSpot = deadParkingSpotEntry.getKey();
                    long terareconHwnd = getTerareconHwnd(deadParkingSpot);
                    // A viewer that shows up late in a dead spot is quit, and the canvas is
                    // returned to the content pane.
                    if (terareconHwnd != 0) {
                        TerareconComponentNative.quit(terareconHwnd);
                        contentPane.returnParkedCanvas(deadParkingSpot);
                        clearedParkingSpots.add(deadParkingSpot);
                        logger.info("Dead parking spot recovered.");
                    } else {
                        // Check if terarecon viewer may have been destroyed but not reported as such.
                        Long timeOfDeath = deadParkingSpotEntry.getValue();
                        // Example: a spot recorded at time t and swept at t plus 31 seconds has a
                        // difference of 31,000,000,000, which exceeds MAX_RECOVER_VALUE, so it is
                        // returned. At t plus 10 seconds it stays for a later sweep.
                        if (System.nanoTime() - timeOfDeath > MAX_RECOVER_VALUE) {
                            // Yes, it died. Restore the canvas.
                            contentPane.returnParkedCanvas(deadParkingSpot);
                            clearedParkingSpots.add(deadParkingSpot);
                            logger.info("Dead parking spot recovered after 30 seconds.");
                        }
                    }
                }
                // Clear spots I recovered.
                for (Canvas clearedParkingSpot : clearedParkingSpots) {
                    deadParkingSpots.remove(clearedParkingSpot);
                }
            }
        }

    }

    // These methods are required by the interface.
    // ---------------------------------------------------------------------------------------------

    @Override
    public Component getComponent() {
        // Still returns canvas after dispose. It only logs the misuse.
        validateThread();

        if (disposed) {
            logger.error("getComponent() called on disposed third party component.");
        }
        return canvas;
    }

    /**
     * Does nothing when the study UID and the ordered series UIDs match the current ones. If the
     * viewer has loaded, it sends the new context to it. Otherwise it stops the viewer, stores the
     * new study and series, re-authenticates and starts again.
     */
    @Override
    public void setStudySeries(Study study, List<Series> series) {
        validateThread();
        validateStudySeries(study, series);
        if (logger.isDebugEnabled()) {
            StringBuilder seriesStr = new StringBuilder();
            for (Series s : series) {
                if (seriesStr.length() > 0) {
                    seriesStr.append(", ");
                }
                seriesStr.append(s.getSeriesInstanceUID());
            }
            logger.debug("setStudySeries() called with study: " + study.getStudyInstanceUID() + ", series: "
                    + seriesStr.toString() + ".");
        }

        if (disposed) {
            logger.error("setStudySeries() called on a disposed object.");
        } else {
            boolean studyDiffers = !this.study.getStudyInstanceUID().equals(study.getStudyInstanceUID());

            // The comparison depends on order: [A, B] against [B, A] counts as different and
            // triggers a change.
            boolean seriesDiffers = this.serieses.size() != series.size();
            for (int s = 0; !seriesDiffers && (s < this.serieses.size()); s++) {
                if (!this.serieses.get(s).getSeriesInstanceUID().equals(series.get(s).getSeriesInstanceUID())) {
                    seriesDiffers = true;
                }
            }

            if (!(studyDiffers || seriesDiffers)) {
                logger.debug("setStudySeries() is taking no action as nothing has changed.");
            } else if (dataFullyLoaded) {
                // The running viewer can take the new context directly.
                executeCommand(new ContextCommand(study, series));
            } else {
                // Otherwise restart the viewer with the new study and series.
                stopTerarecon();
                // Stored after stopTerarecon and before startTerarecon, because the new launch
                // writes its XML from these fields.
                this.study = study;
                this.serieses = series;
                // A cancelled login leaves the viewer stopped while the new study and series stay
                // stored.
                if (!authenticateTerarecon()) {
                    return;
                }

                startTerarecon();
            }
        }
    }

    @Override
    public Study getStudy() {
        validateThread();

        return study;
    }

    @Override
    public List<Series> getSeries() {
        validateThread();

        return serieses;
    }

    /**
     * The first call runs cleanup and marks the component disposed. A repeated call only logs an
     * error.
     */
    @Override
    public void dispose() {
        validateThread();

        logger.debug("dispose() called.");
        if (disposed) {
            logger.error("Component is already disposed.");
        } else {
            cleanup();
            disposed = true;
        }
        // Runs on every call, including a repeated one. It closes the instance registered under
        // the current study's UID.
        TerareconConfigurations.getInstance().closeInstance(this.getStudy().getStudyInstanceUID());
        logger.debug("dispose() completed.");
    }

}
