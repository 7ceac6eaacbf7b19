/*
 * Rebuilds a bordered summary of a worklist filter set as a two-column grid of name and value
 * labels. setFilters clears the panel and passes one shared GridBagConstraints through the
 * multi-value, string and status passes in that order. Each added row advances the constraint's
 * gridy, so rows appear in that order. Physician filters hold provider IDs, which are resolved to
 * display names through the provider web service. Dictionary translation, dimension names and
 * status descriptions come from the WorklistManagementService given at construction, and two
 * static helpers pull day and hour counts out of time-constraint strings for the study date row.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.management.worklist.definition.filters.PhysicianFilterPanel;
import com.torvodor.viewer.synth.ui.widget.TextAreaLabel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;
import com.zennerel.worklist.filter.StatusFilter;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class FilterSummaryPanel extends JPanel {
    
	/**
	 * Supplies the dictionary for multi-value filters and the dimension names and status
	 * descriptions; a null service fails as soon as a multi-value or status filter with values is
	 * shown.
	 */
	private final WorklistManagementService service;
        
    public FilterSummaryPanel(WorklistManagementService service) {
        this.service = service;
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(168, 191, 175)),
                "Filters", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));
        setLayout(new GridBagLayout());   
        setName("panel_FilterSummaryPanel");
    }
   
    public void setFilters(final FilterSet filters) {         
        // Clearing first keeps repeated calls from stacking rows; a null set leaves the panel
        // empty but still titled.
        removeAll();
        if (filters != null) {
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(5, 4, 5, 10);
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = 0;
            updateMultiValueFilters(filters, c);
            updateStringFilters(filters, c);
            updateStatusFilters(filters, c);           
        } 
        // Children change after the panel may already be laid out, so layout and painting are
        // requested again.
        revalidate();
        repaint();
    }
    
    /**
     * Adds one grid row at the current gridy: the name cell in column 0 keeps its preferred width,
     * while the value cell in column 1 takes all extra horizontal space. gridy is then advanced so
     * the next call lands on the row below.
     */
    private void addFilterComponents(GridBagConstraints c, String filterName, String value) {
        c.gridx = 0;  
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;        
        TextAreaLabel nameLabel = new TextAreaLabel(filterName);  
        add(nameLabel, c);
        c.fill = GridBagConstraints.HORIZONTAL; 
        c.weightx = 1;
        c.gridx = 1;
        // we are converting filter name to label name as the label name can be anything here
        TextAreaLabel valueLabel = new TextAreaLabel(value);
        valueLabel.setName("TextAreaLabel_"+filterName);
        add(valueLabel, c);
        c.gridy++;        
    }
    
    private void updateMultiValueFilters (FilterSet filters, GridBagConstraints c) {
        for(FilterSet.MultiValueTag tag : FilterSet.MultiValueTag.values()) {
            updateMultiFilter(tag, filters.getMultiValueFilter(tag), c);
        }        
    }    
    
    private void updateMultiFilter(FilterSet.MultiValueTag tag, MultiValueFilter filter, GridBagConstraints c) {
        // Filters that are null or have no values add no row.
        if (filter != null && filter.getValues() != null && filter.getValues().length != 0) {
            String[] filterValues = filter.getValues();
            if (tag == FilterSet.MultiValueTag.ReadingPhysician || tag == FilterSet.MultiValueTag.ReferringPhysician) {
                // Physician filter values must be integer provider IDs; a non-numeric value makes
                // parseInt throw NumberFormatException, which propagates out of setFilters.
                ArrayList<Integer> ids = new ArrayList<>();
                for (String id : filterValues) {
                    ids.add(Integer.parseInt(id));
                }
                ProviderServiceClient webService = WebServiceClientCache.getInstance().getProviderServiceClient(ViewerApplication.getServerRootURL() + "/");
                final List<ProviderWS> providers = webService.getProviderByIDList(ids);
                // The array is sized to the number of providers returned, so names follow the
                // returned list's order and count rather than the ID list's.
                filterValues = new String[providers.size()];
                for (int i = 0; i < filterValues.length; i++) {
                    filterValues[i] = PhysicianFilterPanel.getDisplayName(providers.get(i));
                }                
            }
            // Exclusion filters get a " Not " prefix before the translated values, and the row
            // label is the dictionary's name for the tag.
            String displayVal = (filter.isInclude() ? "" : " Not ") + 
                        service.getDictionary().getTranslatedList(filterValues, tag);
                addFilterComponents(c, WorklistDictionary.getFilterTagName(tag), displayVal);            
        }
    }
    
    private void updateStringFilters(FilterSet filters, GridBagConstraints c) {
        //  Due In
        String value  = filters.getStringFilter(FilterSet.StringTag.DueIn); 
        if(!StringUtils.isNullOrEmpty(value)) {
            this.addFilterComponents(c, "Due In", value);
        }
        // FromDate and ToDate share one builder so they yield a single "Study date" row. With
        // FromDate "d3" and ToDate "d1h2" the text is "from 3 day(s) ago to 1 day(s) 2 hours(s)
        // into the future", and with only ToDate it starts with " to ".
        StringBuilder builder = new StringBuilder();
        //From Date           
        value  = filters.getStringFilter(FilterSet.StringTag.FromDate);
        if(!StringUtils.isNullOrEmpty(value)) {
            builder.append("from ");
            String days = getDaysFromString(value);
            if(!StringUtils.isNullOrEmpty(days)){
                builder.append(days).append(" day(s) ");
            } 
            String hours = getHoursFromString(value);
            if(!StringUtils.isNullOrEmpty(hours)){
                builder.append(hours).append(" hours(s) ");
            }             
            builder.append("ago");            
        } 
        // To Date
        value  = filters.getStringFilter(FilterSet.StringTag.ToDate);
        if(!StringUtils.isNullOrEmpty(value)) {
            builder.append(" to ");
            String days = getDaysFromString(value);
            if(!StringUtils.isNullOrEmpty(days)){
                builder.append(days).append(" day(s) ");
            }
             String hours = getHoursFromString(value);
            if(!StringUtils.isNullOrEmpty(hours)){
                builder.append(hours).append(" hours(s) ");
            }             
            builder.append("into the future");	             
        } 
        // The row is omitted only when both date filters are null or empty.
        if(builder.length() > 0) {
            addFilterComponents(c, "Study date", builder.toString());
        }        
        //  Patient Age
        value  = filters.getStringFilter(FilterSet.StringTag.PatientAge); 
        if(!StringUtils.isNullOrEmpty(value)) {
            this.addFilterComponents(c, "Patient Age", value);
        }
    }
    
    private void updateStatusFilters(FilterSet filters, GridBagConstraints c) {
        StatusFilter statusFilters[][] = filters.getStatusFilters();
        // The filters of each inner array are shown joined with "and";
        // the inner arrays themselves are shown joined with "or".
        if (statusFilters != null && statusFilters.length != 0) {
            for (int i = 0; i < statusFilters.length; i++) {
                StatusFilter[] expressions = statusFilters[i];
                StringBuilder sb = new StringBuilder();
                for (StatusFilter dimExp : expressions) {
                    String dimensionName = service.getDimensionName(dimExp.getDimensionID());
                    String value = service.getStatusFilterDescription(dimExp.getStatuses());
                    String include =  dimExp.isInclude() ? "" : " Not";
                    // Dimensions whose status description is null or empty are skipped, yet the
                    // group's row is still added, possibly holding only its prefix.
                    if(!StringUtils.isNullOrEmpty(value)){
                        if(sb.length() > 0) {sb.append(" and ");};                    
                         sb.append(dimensionName).append(include).append(" ( ").append(value).append( " )");
                    }
                }
                // The first group is indented four spaces under the "Status" label; later groups
                // get an "or " prefix and a blank label so they read as continuation rows.
                sb.insert(0, (i==0)? "    " : "or ");
                addFilterComponents(c, (i == 0) ? "Status" : " ", sb.toString());
            }
        }
    }
    
    /**
     * Returns the digits right after the first "h" that is followed by a digit, or an empty string
     * for null, empty or unmatched input; "d1h2" gives "2". Splitting the match on "h" leaves an
     * empty first element, so index 1 holds the number.
     */
    public static String getHoursFromString(String timeConstraintString) {
        String result = "";
        if (!StringUtils.isNullOrEmpty(timeConstraintString)) {
                // the number following the first "h" in the constraint
            Pattern TimeConstraintPattern = Pattern.compile("h[\\d]+");
                Matcher aMAtch = TimeConstraintPattern.matcher(timeConstraintString);
                if (aMAtch.find()) {
                        String days = aMAtch.group();
                        if (!StringUtils.isNullOrEmpty(days)) {
                            String[] daysNum = days.split("h");
                            result = daysNum[1];
                        }
                }
        }
        return result;
    }
        
    /**
     * Works the same way for days but allows a leading minus: "d-2h5" gives "-2", while a string
     * with no "d" followed by digits gives an empty string.
     */
    public static String getDaysFromString(String timeConstraintString) {
        String result = "";
        if (!StringUtils.isNullOrEmpty(timeConstraintString)) {
                // the possibly negative number following the first "d" in the constraint
            Pattern TimeConstraintPattern = Pattern.compile("d-?[\\d]+");
                Matcher aMAtch = TimeConstraintPattern.matcher(timeConstraintString);
                if (aMAtch.find()) {
                        String days = aMAtch.group();
                        if (!StringUtils.isNullOrEmpty(days)) {
                            String[] daysNum = days.split("d");
                            result = daysNum[1];
                        }
                }
        }
        return result;
    }        
}
