/*
 * Hosts a filter set's status filter expressions: one StatusExpressionPanel per saved expression
 * plus a trailing "New Filter" panel whose only role is its add button. Child panels call back
 * into addExpression and removeExpression, which keep the expressionPanels list, the titles and
 * the displayed components in step, with at most 25 expressions. updateFilterSet writes each
 * panel's expression back to the filter set, skipping panels with nothing selected.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.StatusFilter;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class StatusFilterPanel extends JPanel implements FilterDefinitionComponent
{

	private static final long serialVersionUID = -161572459596678723L;
	private final ArrayList<StatusExpressionPanel> expressionPanels;
	private final WorklistDictionary dictionary;
	private final StatusExpressionPanel addNewPanel;

	
	public StatusFilterPanel(FilterSet filterSet, WorklistDictionary dict)
	{
		this.expressionPanels = new ArrayList<StatusExpressionPanel>();
		this.dictionary = dict;
		
		// GridLayout's no-argument form lays all expression panels out side by side in a single
		// row.
		this.setLayout(new GridLayout());
		
		StatusFilter[][] filters=filterSet==null?null:filterSet.getStatusFilters();
		
		if (filters != null)
		{
			int pos =1;
			for (StatusFilter[] expression : filters)
			{
				// Panels are titled by position, so the first saved expression is "Filter 1".
				StatusExpressionPanel sep = new StatusExpressionPanel("Filter " + pos, this, expression, dict);
				expressionPanels.add(sep);
				add(sep);
				pos++;
			}
		}
		// The add panel is kept outside expressionPanels, so it never counts toward the limit or
		// contributes to updateFilterSet.
		addNewPanel = new StatusExpressionPanel("New Filter", this, null, null);
		add(addNewPanel);
		
	}
	
	/**
	 * Removes a component from the panel and removes its reference in the expressionPanel list and then updates the
	 * remaining entries to keep numbering right.
	 * @param panel StatusExpressionPanel
	 */
	
	public void removeExpression(StatusExpressionPanel panel)
	{
		this.remove(panel);
		// The panel must be in the list; otherwise indexOf returns -1 and the removal below throws
		// IndexOutOfBoundsException.
		int index = expressionPanels.indexOf(panel);
		
		expressionPanels.remove(index);
		
		// Only panels after the removed one are renamed; removing Filter 2 of four renames the old
		// Filter 3 and Filter 4 to Filter 2 and Filter 3.
		for(int i=index;i<expressionPanels.size();i++)
		{
			expressionPanels.get(i).setTitle("Filter " + (i+1));
		}
		// The add panel may have been dropped at the 25-expression limit, so it is restored once a
		// slot frees up.
		if(!this.isAncestorOf(addNewPanel))
			this.add(addNewPanel);
		this.repaint();
		this.revalidate();
	}
	
	public void addExpression()
	{
		// The new panel gets an empty expression and the dictionary, so it shows a remove button
		// and no ticks.
		StatusExpressionPanel panel = new StatusExpressionPanel("Filter "+(expressionPanels.size()+1), this,  new StatusFilter[0] , dictionary);
		expressionPanels.add(panel);
		// Removing and re-adding the add panel keeps it after the new panel in the grid.
		this.remove(addNewPanel);
		this.add(panel);
		/*
		 * 
		 * Limit filters to 25
		 * 
		 */
		if (expressionPanels.size() <25)
		{
			// For example, adding the 25th expression makes the size 25, so the add panel is not
			// put back until one is removed.
			this.add(addNewPanel);
		}
		this.repaint();
		this.revalidate();	
	}


	@Override
	public void updateFilterSet(FilterSet filterSet)
	{
		ArrayList<StatusFilter[]> expressions = new ArrayList<StatusFilter[]>();
		
		for (StatusExpressionPanel sep : expressionPanels) {
			StatusFilter[] exp = sep.getExpression();
			// A panel with nothing selected returns null and is dropped, so the saved expressions
			// can be fewer than the panels shown.
			if (exp != null)
				expressions.add(exp);
		}

		
		// With no remaining expressions the status filters are cleared to null rather than set to
		// an empty array.
		if (expressions.size() > 0) {
			filterSet.setStatusFilters(expressions
					.toArray(new StatusFilter[][] {}));
		} else
			filterSet.setStatusFilters((StatusFilter[][]) null);
		
	}
}
