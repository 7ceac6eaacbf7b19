/*
 * Switches a study window to the next prior or comparison study of the study it shows, for
 * comparing exams. Calls from a primary or floatable window act on the owner's comparison cycle
 * window instead. doExecute walks the study manager's chain via getPrior, skipping studies that
 * cannot be loaded or are already open, until a study with an image window is shown, the chain
 * ends, or it returns to a starting study. The sign of m_advance picks the direction and m_mode
 * picks prior or comparison lookup, and any key modifier flips the mode for one call only.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.ui.LayoutModel;

import org.apache.log4j.Logger;

public class OpenNextPrior extends StudyWindowCommandAdapter {

    private static Logger m_logger = Logger.getLogger( OpenNextPrior.class );

    /**
     * Only the sign matters: positive passes true and negative passes false as getPrior's third
     * argument; zero fails the assert when assertions are enabled and otherwise acts as positive.
     */
    private int m_advance = 1; // reference prior by default if no args given

    // 0 = prior mode, 1 = comparison mode
    private int m_mode = 0;

    public OpenNextPrior() {
        this( 1 );
    }

    public OpenNextPrior( int advance ) {
        this( advance, 0 );
    }

    public OpenNextPrior( int advance, int mode ) {
        super();
        m_advance = advance;
        m_mode = mode;
    }

    public void execute( Object source ) {
        if( getModifiers() != 0 ) {
            // inverse mode behavior if invoked with any modifiers
            int oldMode = m_mode;
            // Mode 0 becomes 1 and 1 becomes 0; the field is restored after doExecute so the flip
            // lasts for this call only.
            m_mode = m_mode == 0 ? 1 : 0;
            doExecute(source);
            m_mode = oldMode;
                }
        else {
            // use current mode
            doExecute(source);
        }
    }

    private void doExecute( Object source ) {
        StudyWindow studyWindow=findStudyWindow( source );

        // Keep track of original study that we're extending priors or comparison if no window is opened
        Study orgComparisonStudy = studyWindow.getStudy();

        String currentStudyInstanceUID = orgComparisonStudy.getStudyInstanceUID();

        if( studyWindow.getOwner().isPrimaryStudyWindow( studyWindow ) ||
            studyWindow.isFloatableStudyWindow()
        ){
            // The primary window itself is never replaced; the comparison cycle window is the one
            // that changes study.
            studyWindow = studyWindow.getOwner().getComparisonStudyCycleWindow();
        }

        // If the cycle window shows no study yet, the walk starts from the original window's study
        // UID.
        if( studyWindow.getStudy() != null )
            {
            currentStudyInstanceUID = studyWindow.getStudy().getStudyInstanceUID();
            }
        String startStudyInstanceUID = currentStudyInstanceUID;
        String nextPrior=getNextPrior( studyWindow.getStudyManager(), currentStudyInstanceUID  );
        // A null from the first lookup means the chain is empty, so nothing changes.
        if( nextPrior==null ){
            m_logger.info( "No priors found for study:" + currentStudyInstanceUID);
            return;
        }
        while( true )
        {
            Study aNextStudy = studyWindow.getStudyManager().getStudyLoadIfNeeded( nextPrior );
            // Studies that fail to load or are already open in another window are passed over and
            // the walk continues.
            if( aNextStudy != null &&
                !studyWindow.getOwner().isStudyOpen( aNextStudy ) ) {
                studyWindow.setStudy( aNextStudy );

                /**
                 * If study contains key images, cache it if the user has privilege to use auto-caching.
                 *
                 * Show Montage -- Only if the study has key images.
                 */
                KeyImageManager aNextPriorKeyImageManager = studyWindow.getStudyManager().getKeyImageManager( nextPrior );
                boolean hasKeyImages = ( aNextPriorKeyImageManager != null && aNextPriorKeyImageManager.getNumKeyImages() > 0 );

                // Caching needs both key images and the auto-cache privilege; the study is added
                // to the cache manager before caching is started.
                if( hasKeyImages && PreferenceManager.getInstance().hasPrivilege( "vw.canautocache" ) )
                {
                    ImageCacheManager.getInstance().addStudy( nextPrior );
                    ImageCacheManager.getInstance().cacheStudy( nextPrior );
                }
                
                if( hasKeyImages ) {
                    // The series preference wins over the montage preference: the layout is set to
                    // 1 x 1 and the first series window is replaced by a key image series window.
                    if( PreferenceManager.getInstance().getPreferenceAsBoolean( "showComparisonKeyImageMontageAsSeries", false ) ) {
                        studyWindow.setLayoutModel( new LayoutModel( 1, 1 ) );
                        SeriesKeyImageWindow keyImageSeriesWindow = new SeriesKeyImageWindow( studyWindow.getSeriesWindowManager( ), studyWindow.getStudyManager().getKeyImageManager( nextPrior), (LayoutModel)null );
                        studyWindow.getSeriesWindowManager().replaceComponent( studyWindow.getSeriesWindowManager().getWindows()[0], keyImageSeriesWindow );
                    } else if( PreferenceManager.getInstance().getPreferenceAsBoolean( "showComparisonKeyImageMontage", false ) ) {
                        // The key image window is opened for the study just set, which has the
                        // same UID as nextPrior.
                        new OpenKeyImageWindow( ).execute( studyWindow.getStudyWindowManager( ), studyWindow.getStudyWindowManager( ).getStudyManager( ).getKeyImageManager( studyWindow.getStudy( ).getStudyInstanceUID( ) ) );
                    }
                }

                ImageWindow anImageWindow = studyWindow.getFirstImageWindow();
                // A shown study with no image window does not end the walk; the study stays set
                // and the loop moves on to the next prior.
                if( anImageWindow != null ) {
                    studyWindow.getFirstImageWindow().setSelected( true );
                    return;
                }
            }

        	// We've come full circle-stop it here
            if( nextPrior.equals( orgComparisonStudy.getStudyInstanceUID( ) ) || nextPrior.equals( startStudyInstanceUID ) || nextPrior.equals( currentStudyInstanceUID ) ) {
                return;
            }
            // get next prior
            currentStudyInstanceUID=nextPrior;
            nextPrior=getNextPrior( studyWindow.getStudyManager(), currentStudyInstanceUID );
            if( nextPrior==null ){
                m_logger.info( "doExecute: no priors found second pass" );
                return;
            }
        }
    }
    private String getNextPrior(StudyManager theStudyManager, String theCurrentStudyInstanceUID){
        // Whether unread studies may be returned by getPrior follows this preference and defaults
        // to true.
        boolean allowUnreadRapidReview = PreferenceManager.getInstance().getPreferenceAsBoolean(
                "allowUnreadInRapidReview", true);
        String nextPrior=null;
        // getPrior's third argument is true for forward (positive advance) and its fourth is true
        // in comparison mode (m_mode 1), giving the four combinations below.
        if( m_mode==0 )
        {
            if( m_advance < 0 )
            {
                nextPrior = theStudyManager.getPrior( theCurrentStudyInstanceUID, allowUnreadRapidReview, false, false );
            }
            else
            {
                assert( m_advance > 0 );
                nextPrior = theStudyManager.getPrior( theCurrentStudyInstanceUID, allowUnreadRapidReview, true, false );
            }
        }
        else
        {
            assert( m_mode==1 );
            if( m_advance < 0 )
            {
                nextPrior = theStudyManager.getPrior( theCurrentStudyInstanceUID, allowUnreadRapidReview, false, true );
            }
            else
            {
                assert( m_advance > 0 );
                nextPrior = theStudyManager.getPrior( theCurrentStudyInstanceUID, allowUnreadRapidReview, true, true );
            }
        }
        return nextPrior;
    }
}
