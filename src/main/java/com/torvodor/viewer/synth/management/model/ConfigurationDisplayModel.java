package com.torvodor.viewer.synth.management.model;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.ui.BooleanRenderer;
import com.zennerel.pacs.services.ConfigurationDto;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Table model that displays configuration settings and their values.
 */
public class ConfigurationDisplayModel extends AbstractSelectionTableModel implements TableCellToolTipProvider {

	private static final long serialVersionUID = -537484975827587L;

	//===================================================================================================
	// Class Constants
	//---------------------------------------------------------------------------------------------------

	/**
	 * The index of the name column.
	 */
	public static final int CONFIGURATION_COLUMNINDEX = DERIVED_START_COLUMNINDEX;

	/**
	 * The index of the value column.
	 */
	public static final int VALUE_COLUMNINDEX = DERIVED_START_COLUMNINDEX + 1;

	//===================================================================================================
	// Class Instance Data
	//---------------------------------------------------------------------------------------------------
	private boolean itsCellToolTipsAreEnabled = true;
	/**
	 * Shared by every instance. The static block fills it before any constructor runs, so super
	 * receives all three headers. List order gives the column index: selection, setting name,
	 * value.
	 */
	private static List<TemplateColumnHeader> itsHeaderList = new ArrayList<TemplateColumnHeader>();
	static {
		itsHeaderList.add(new TemplateColumnHeader("", SwingConstants.CENTER,Boolean.class, 10,10, 10, new BooleanRenderer()));
		itsHeaderList.add(new TemplateColumnHeader("Setting", SwingConstants.CENTER,String.class, 150, 40, 40, null));
		itsHeaderList.add(new TemplateColumnHeader("Value", SwingConstants.CENTER, JLabel.class, 150, 40, 40, null));
	}
	//===================================================================================================
	// Constructor
	//---------------------------------------------------------------------------------------------------
	/**
	 * Initialize the model to display the provided data
	 * objects.
	 *
	 * @param  theDtos The list of configuration values for which to construct a table model.
	 */
	public ConfigurationDisplayModel( List<ConfigurationDto> theDtos ) {
		// theDtos must be non-null. Rows are built after super because the base class leaves
		// itsData unset.
		super( itsHeaderList );

		itsData = new ArrayList<AbstractSelectionRowData>( theDtos.size() );

		for( ConfigurationDto aDto : theDtos ) {
			itsData.add( new ConfigurationRowData( aDto ) );
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object getValueAt( int row, int col ) {
		Object data = null;

		// Column 1 shows the DTO name and column 2 its value; other indexes give null.
		if( col == SELECT_COLUMNINDEX ) {
			data = super.getValueAt( row, col );
		} else if( col == CONFIGURATION_COLUMNINDEX ) {
			data = ((ConfigurationRowData) itsData.get( row )).getConfigurationDto().getName();
		} else if( col == VALUE_COLUMNINDEX ) {
			data = ((ConfigurationRowData) itsData.get( row )).getConfigurationDto().getValue();
		}

		return data;
	}

	/**
	 * Returns the configuration ID for the provided row index.
	 *
	 * @param row The row index for which to return the configuration ID.
	 * @return The configuration ID for the provided row index.
	 */
	public Object getConfigurationDtoID( int row ) {
		return ((ConfigurationRowData) itsData.get( row )).getConfigurationDto().getId();
	}

	//===================================================================================================
	// TableCellToolTipProvider Implementation
	//---------------------------------------------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	public String getToolTipForCell( int theRow, int theColumn ) {
		// Only value cells have a tooltip: the source of the value, or "Default" when the source
		// is null or empty. Out-of-range rows give null.
		if( theColumn == VALUE_COLUMNINDEX && (theRow >= 0) && (theRow < getRowCount()) ) {
			ConfigurationDto aDto = ((ConfigurationRowData) itsData.get( theRow )).getConfigurationDto();
			String aValueSource = aDto.getSource();
			if( StringUtils.isNullOrEmpty( aValueSource ) ) {
				aValueSource = "Default";
			}
			return aValueSource;
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void setCellToolTipsEnabled( boolean theValue ) {
		itsCellToolTipsAreEnabled = theValue;
	}

	/** {@inheritDoc} */
	@Override
	public boolean areCellToolTipsEnabled() {
		return itsCellToolTipsAreEnabled;
	}

	/**
	 * Whether the value is a default value for this configuration.
	 *
	 * @param  theRow The row index for which to determine the default value.
	 * @return Whether the value is a default value for this configuration.
	 */
	public Boolean isDefaultValue( int theRow ) {
		// True when the source is null, empty, or starts with "Default" (case-sensitive). Rows of
		// other types never count as default.
		if( itsData.get( theRow ) instanceof ConfigurationRowData ) {
			ConfigurationDto aDto = ((ConfigurationRowData) itsData.get( theRow )).getConfigurationDto();
			String aValueSource = aDto.getSource();
			if( StringUtils.isNullOrEmpty( aValueSource ) || aValueSource.startsWith( "Default" ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Refreshes this model with the new set of configuration DTOs.
	 *
	 * @param  theDtos The new set of configuration DTOs for which to refresh the model.
	 */
	public void refresh( List<ConfigurationDto> theDtos ) {
		// The same list is refilled in place and a full data-changed event is fired. The rebuilt
		// rows start unselected.
		itsData.clear();

		for( ConfigurationDto aDto : theDtos ) {
			itsData.add( new ConfigurationRowData( aDto ) );
		}

		fireTableDataChanged();
	}
}
