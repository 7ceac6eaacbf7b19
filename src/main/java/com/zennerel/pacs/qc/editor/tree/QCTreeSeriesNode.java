package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.study.model.Series;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCDSPImageModel;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The series node which contains information specific to a series. The series user object
 * ({@link Series} or {@link SeriesSummary}) is put in the super class {@link DefaultQCTreeNode}
 * user object .
 * 
 */
public class QCTreeSeriesNode extends DefaultQCTreeNode
{
    private static final long serialVersionUID = -3291103359623798370L;

    /** Icon displayed when series node is closed. */
    private static Icon COLLAPSED_SERIES_ICON;
    
    /** Icon displayed when series node is open. */
    private static ImageIcon EXPAND_SERIES_ICON;
    
    /** The study node in which the series belongs to. */
    private QCTreeStudyNode itsStudyNode; 
    
    /**
     * Holds the same object passed to the super constructor. Its runtime type, Series or
     * SeriesSummary, decides which cast getSeries and the UID lookups use.
     */
    private Object itsSelectedObject;
    
    /**
     * Icons are picked once, when the class loads, from the light UI setting at that moment. A
     * later look and feel change does not update them.
     */
    static 
    {
        if (LookAndFeelManager.useLightUI())
        {
            COLLAPSED_SERIES_ICON = ImageLoader.getImageIcon("seriesopen_dark.png");
            EXPAND_SERIES_ICON = ImageLoader.getImageIcon("seriesclose_dark.png");
            
        }
        else
        {
            COLLAPSED_SERIES_ICON = ImageLoader.getImageIcon("seriesopen.png");
            EXPAND_SERIES_ICON = LoadImages.getImage("rtsl/expanded.svg", 16);
        }
    }
    
    /**
     * Constructs the series node for the Torvodor series object it should be of type {@link  Series}. 
     * 
     * @param theSeries The series user object specific to every series node.
     * @param theStudyNode The parent study node, this information is required for table data model of the study.
     * 
     */
    
    public QCTreeSeriesNode(Series theSeries, QCTreeStudyNode theStudyNode)
    {
       super(theSeries);
       itsStudyNode = theStudyNode;
       itsSelectedObject= theSeries;
    }
    
    /**
     * Constructs the series node for the Torvodor series object it should be of type {@link SeriesSummary}. 
     * 
     * @param theSeriesSummary The series user object specific to every series node.
     * @param theStudyNode The parent study node, this information is required for table data model of the study.
     * 
     */
    
    public QCTreeSeriesNode(SeriesSummary theSeriesSummary, QCTreeStudyNode theStudyNode)
    {
       super(theSeriesSummary);
       itsStudyNode = theStudyNode;
       itsSelectedObject = theSeriesSummary;
    }
    
    /**
     * Returns the series object which belongs to this series node. 
     * 
     * @return series object.
     */
    
    public Object getSeries()
    {
        // Callers get either a Series or a SeriesSummary and must test the type before using it.
        if (itsSelectedObject instanceof Series)
           return (Series) getUserObject();
        else 
           return (SeriesSummary) getUserObject();
    }
    
    @Override
    public String getLabelText()
    { 
        return QCFormatTextUtil.getSeriesLabel(getSeries()); 
    }
    
    @Override
    public Icon getIcon(boolean theExpanded)
    {
        return theExpanded ? EXPAND_SERIES_ICON : COLLAPSED_SERIES_ICON;
    }
    
    @Override
    protected AbstractQCTableDataModel getTableModelImpl()
    {
       // Only a DSP node built from a full Series builds its own image model, fresh on each call.
       // SeriesSummary nodes and all non-DSP nodes always delegate to the study node.
       if (itsStudyNode.isDSPFlag() && itsSelectedObject instanceof Series)
       {
             final Series series = (Series) itsSelectedObject;
             return new QCDSPImageModel(series.getImageList()); 
       }
       else
       {
           // Requires a non-null study node. The model is looked up by this series' instance UID.
           return itsStudyNode.getSeriesImageModel(getSeriesInstanceUID()); 
       }
       
    }  

    /**
     * Returns the series instances uid of the series specified in this
     * series node. It is obtained from the series user object.
     * 
     * @return series instance uid.
     */
    
    private String getSeriesInstanceUID()
    {
        String aSeriesInstanceUID;
        if (itsSelectedObject instanceof Series)
           aSeriesInstanceUID = ((Series) getSeries()).getSeriesInstanceUID();
        else 
           aSeriesInstanceUID = ((SeriesSummary) getSeries()).getSeriesInstanceUID();

        return aSeriesInstanceUID;
    }
    /**
     * Returns study instance uid of the study to which this series belongs to.
     * 
     * @return study instance uid
     */
    
    public String getStudyInstanceUID()
    {
        // A SeriesSummary carries no study UID here, so it is read from the parent study node.
        // That node's study object must then cast to TorvodorStudy.
        if (itsSelectedObject instanceof Series)
           return ((Series) getSeries()).getStudyInstanceUID();
        else 
           return ((TorvodorStudy)itsStudyNode.getStudy()).getStudyInstanceUID(); 
    }
    
    @Override
    public boolean sameAs(DefaultQCTreeNode theNodetoCompare)
    {
        final boolean isSametype = theNodetoCompare != null && 
                 theNodetoCompare instanceof QCTreeSeriesNode;
        if(isSametype)
        {
            final String aSeriesInsuid = getSeriesInstanceUID();
            final String aSeriesInsuidToCompare = ((QCTreeSeriesNode) theNodetoCompare)
                    .getSeriesInstanceUID();
            // Compares UIDs ignoring case. This node's UID must be non-null, while the other
            // node's UID may be null and then simply gives false.
            return aSeriesInsuid.equalsIgnoreCase(aSeriesInsuidToCompare) ? true : false;
        }
        // series nodes are not same
        return false;
    }
}
