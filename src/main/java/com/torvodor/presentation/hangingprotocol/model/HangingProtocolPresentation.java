/*
 * Holds a hanging protocol as an ordered list of presentation steps, plus the state used while
 * stepping through it. The outer class tracks the current step and the current quadrant step. It
 * answers next/previous questions from the size of the steps list and from the quadrant counts of
 * the attached image windows. Each PresentationStep arranges StudyPanel grid cells and
 * FloatingWindow panels, and getAllPanels joins them in a fixed order that the comparison, copy
 * and regex-check methods walk by index. Steps are Serializable, so copyPresentationStep can
 * deep-copy one through an in-memory object stream.
 */
package com.torvodor.presentation.hangingprotocol.model;

import com.torvodor.viewer.container.ImageWindow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class HangingProtocolPresentation 
{
	/**
	 * The only field not marked transient; every other field holds session state, and
	 * initTransientData resets just the two step counters.
	 */
	private List<PresentationStep> steps;
	private transient boolean showUnviewedImages=false;
	private transient int currentStep;	
	private transient int currentQuadrantStep;	
	private transient ArrayList<ImageWindow> quadrantImageWindows;
	private transient Integer protocolId;
	private transient String protocolName;
	private transient String protocolDescription;
	private transient List<String> comparisonStudyIds;
	/**
	 * Latched by setShowUnviewedImages(true); nothing in this class ever sets it back to false, so
	 * it records whether the unviewed-images view was shown at any time.
	 */
	private transient boolean hasUnviewedImagesStepBeeingShown=false;
	
	/**
	 * Steps are indexed from zero, so with three steps and currentStep 2 this gives 2 < 2, which
	 * is false, and navigation stops at the last step.
	 */
	public boolean hasNextStep()
	{
		return 	(getSteps()!=null && getCurrentStep()<getSteps().size()-1);
	}

	/**
	 * True if any window still has a quadrant beyond the current one. With windows of 2 and 4
	 * quadrants and currentQuadrantStep 3, the second window gives 3 < 4, so the answer is true.
	 * Null entries in the list are ignored.
	 */
	public boolean hasNextQuadrantStep()
	{
		if (getQuadrantImageWindows()==null)
		{
			return false;
		}
		
		for (ImageWindow aWindow: getQuadrantImageWindows())
		{
			if (aWindow!=null && getCurrentQuadrantStep()<aWindow.getQuadrantCount())
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasPrevStep()
	{
		return (getSteps()!=null && getCurrentStep()>0);
	}

	/**
	 * Uses a bound of 1, not 0, unlike hasPrevStep, so quadrant step 1 is the first position that
	 * cannot go back. It does not look at the windows' quadrant counts.
	 */
	public boolean hasPrevQuadrantStep()
	{
		return (getQuadrantImageWindows()!=null && getCurrentQuadrantStep()>1);
	}

	

	/**
	 * Returns the largest quadrant count among the non-null windows, for example 4 for windows
	 * with 2 and 4 quadrants. A null window list gives 0.
	 */
	public int getTotalQuadrantSteps() 
	{
		int aMax=0;
		if (getQuadrantImageWindows()==null)
		{
			return 0;
		}
		for (ImageWindow aWindow: getQuadrantImageWindows())
		{
			if (aWindow!=null && aWindow.getQuadrantCount()>aMax)
			{
				aMax=aWindow.getQuadrantCount();
			}
		}
		return aMax;
	}

	/**
	 * Leaves the id, name, flags, comparison ids and window list untouched; only the two counters
	 * go back to 0.
	 */
	public void initTransientData() 
	{
		currentStep=0;
		currentQuadrantStep=0;
	}

	public List<PresentationStep> getSteps() 
	{
		return steps;
	}

	public void setSteps(List<PresentationStep> steps) 
	{
		this.steps = steps;
	}

	public int getCurrentStep() 
	{
		return currentStep;
	}

	/**
	 * Moving to any step, even the same one, turns off the unviewed-images view, but it does not
	 * clear the latched hasUnviewedImagesStepBeeingShown flag.
	 */
	public void setCurrentStep(int currentStep) 
	{
		this.currentStep = currentStep;
		showUnviewedImages=false;
	}

	
	public boolean isShowUnviewedImages() {
		return showUnviewedImages;
	}

	
	public void setShowUnviewedImages(boolean showUnviewedImages) 
	{
		this.showUnviewedImages = showUnviewedImages;
		if (showUnviewedImages)
		{
			hasUnviewedImagesStepBeeingShown=true;
		}
	}
	
	public boolean hasBeenUnviewedImagesShown()
	{
		return hasUnviewedImagesStepBeeingShown;
	}

	public int getCurrentQuadrantStep() 
	{
		return currentQuadrantStep;
	}

	public void setCurrentQuadrantStep(int currentQuadrantStep) 
	{
		this.currentQuadrantStep = currentQuadrantStep;
	}

	public String getProtocolDescription() {
		return protocolDescription;
	}

	public void setProtocolDescription(String protocolDescription) {
		this.protocolDescription = protocolDescription;
	}


	public Integer getProtocolId() {
		return protocolId;
	}


	public void setProtocolId(Integer protocolId) {
		this.protocolId = protocolId;
	}


	public String getProtocolName() {
		return protocolName;
	}


	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	
	synchronized public List<String> getComparisonStudyIds() 
	{
		return comparisonStudyIds;
	}

	/**
	 * Copies the argument into a list this object owns, so later changes to the caller's list do
	 * not reach it. A null or empty argument leaves an empty list rather than null. The getter
	 * returns that same live list, and both methods lock on this object.
	 */
	synchronized public void setComparisonStudyIds(List<String> comparisonStudyIds) 
	{
		if (this.comparisonStudyIds==null)
		{
			this.comparisonStudyIds = new ArrayList<String>();
		}
		else
		{
			if (!this.comparisonStudyIds.isEmpty())
			{
				this.comparisonStudyIds.clear();
			}
		}
		
		if (comparisonStudyIds!=null && !comparisonStudyIds.isEmpty())
		{
			this.comparisonStudyIds.addAll(comparisonStudyIds);
		}
	}

	
	public ArrayList<ImageWindow> getQuadrantImageWindows() 
	{
		return quadrantImageWindows;
	}

	
	public void setQuadrantImageWindows(ArrayList<ImageWindow> quadrantImageWindows) 
	{
		this.quadrantImageWindows = quadrantImageWindows;
	}




	/**
	 * Each constant overrides toString with its display text, so printing a constant or showing it
	 * in a list gives the sentence, not the constant name.
	 */
	public static enum SkipCondition
	{
		NEVER_MATCH_50
		{
			public String toString() 
			{
				return "NEVER Skip Step: use series matching criteria if half or more viewports match";
			}
			
		},
		NEVER_MATCH_1
		{
			public String toString() 
			{
				return "NEVER Skip Step: use series matching criteria if one or more viewports do not match";
			}
			
		},
		
		IF_ONE_DOES_NOT_MATCH
		{
			public String toString() 
			{
				return "If ONE viewport does not match";
			}
			
		},
		IF_ALL_DO_NOT_MATCH
		{
			public String toString() 
			{
				return "If ALL viewports do not match";
			}
			
		},
		
		IF_PRIOR_NOT_FOUND
		{
			
			public String toString() 
			{
				return "If prior study in any viewport is not found";
			}
		},
		
		IF_ALL_PRIORS_NOT_FOUND
		{
			
			public String toString() 
			{
				return "If priors in all viewports are not found";
			}
		};
	};

	/**
	 * One screen arrangement of a protocol: an outer rows by cols layout, optional weights per row
	 * and column, grid panels, floating panels and the rule for skipping the step when matching
	 * fails.
	 */
	public static class PresentationStep implements Serializable
	{
		private static final long serialVersionUID = 1L;
	
		private int stepNumber;
		private int studyLayoutRows; // the whole layout rows
		private int studyLayoutCols; // the whole layout cols
		/**
		 * Nothing in this class checks the weight array lengths against studyLayoutRows or
		 * studyLayoutCols.
		 */
		private float[] studyLayoutRowWeights;
		private float[] studyLayoutColWeights;
		private boolean skipIfNoMatch;
		private SkipCondition skipCondition;
		private boolean displayMgThumbnailviewer=true;
		private ArrayList<StudyPanel> studyPanels;
		private ArrayList<FloatingWindow> studyWindows;
		
		public ArrayList<StudyPanel> getStudyPanels() 
		{
			return studyPanels;
		}
		public void setStudyPanels(ArrayList<StudyPanel> studyPanels) 
		{
			this.studyPanels = studyPanels;
		}
		
		public ArrayList<FloatingWindow> getStudyWindows() 
		{
			return studyWindows;
		}
		public void setStudyWindows(ArrayList<FloatingWindow> studyWindows) 
		{
			this.studyWindows = studyWindows;
		}
		
		/**
		 * Builds a new list on every call, with grid panels first and then floating windows.
		 * Index-based pairing in the comparison and copy methods relies on this order. Null lists
		 * add nothing, so the result is never null.
		 */
		public List<StudyPanel> getAllPanels()
		{
			List<StudyPanel> allPanels = new ArrayList<StudyPanel>();
			if (getStudyPanels()!=null)
			{
				allPanels.addAll(getStudyPanels());
			}
			if (getStudyWindows()!=null)
			{
				allPanels.addAll(getStudyWindows());
			}
			
			return allPanels;
		}
		public int getStepNumber() {
			return stepNumber;
		}
		public void setStepNumber(int stepNumber) {
			this.stepNumber = stepNumber;
		}
		
		public int getStudyLayoutCols() {
			return studyLayoutCols;
		}
		public void setStudyLayoutCols(int studyLayoutCols) {
			this.studyLayoutCols = studyLayoutCols;
		}
		public float[] getStudyLayoutColWeights() 
		{
			return studyLayoutColWeights;
		}
		public void setStudyLayoutColWeights(float[] studyLayoutColWeights) 
		{
			this.studyLayoutColWeights = studyLayoutColWeights;
		}
		public int getStudyLayoutRows() 
		{
			return studyLayoutRows;
		}
		public void setStudyLayoutRows(int studyLayoutRows) 
		{
			this.studyLayoutRows = studyLayoutRows;
		}
		public float[] getStudyLayoutRowWeights() 
		{
			return studyLayoutRowWeights;
		}
		public void setStudyLayoutRowWeights(float[] studyLayoutRowWeights) 
		{
			this.studyLayoutRowWeights = studyLayoutRowWeights;
		}
		public boolean isSkipIfNoMatch() {
			return skipIfNoMatch;
		}
		public void setSkipIfNoMatch(boolean skipIfNoMatch) {
			this.skipIfNoMatch = skipIfNoMatch;
		}

		public SkipCondition getSkipCondition() {
			return skipCondition;
		}
		public void setSkipCondition(SkipCondition skipCondition) {
			this.skipCondition = skipCondition;
		}
		/**
		 * An explicit skipCondition wins: only the two NEVER_* constants make the step
		 * unskippable. When skipCondition is null, the older boolean decides, so skipIfNoMatch
		 * false means the step is never skipped.
		 */
		public boolean isStepNotSkippable()
		{
			if (getSkipCondition()!=null)
			{
				return (getSkipCondition()==SkipCondition.NEVER_MATCH_1 || getSkipCondition()==SkipCondition.NEVER_MATCH_50);
			}
			else
			{
				return !isSkipIfNoMatch();
			}
		}
		
		public boolean isDisplayMgThumbnailviewer() 
		{
			return displayMgThumbnailviewer;
		}
		public void setDisplayMgThumbnailviewer(boolean displayMgThumbnailviewer) 
		{
			this.displayMgThumbnailviewer = displayMgThumbnailviewer;
		}
		
		/**
		 * Total panel counts must match, and so must the grid panel counts, so that the
		 * grid/floating split lines up. For example, 2 grid + 1 floating against 1 grid + 2
		 * floating has 3 panels on each side but fails at the grid size check. Weights, the skip
		 * rule and displayMgThumbnailviewer are not compared.
		 */
		public boolean isLayoutEqual(PresentationStep theOtherPresentationStep)
		{
			if (theOtherPresentationStep==null)
			{
				return false;
			}
			if (getAllPanels()==null || theOtherPresentationStep.getAllPanels()==null || getAllPanels().size()!=theOtherPresentationStep.getAllPanels().size())
			{
				return false; 
			}
			if ((getStudyPanels()!=null && theOtherPresentationStep.getStudyPanels()==null) ||(getStudyPanels()==null && theOtherPresentationStep.getStudyPanels()!=null) )
			{
				return false;
			}
			
			if (getStudyPanels()!=null && (getStudyPanels().size()!=theOtherPresentationStep.getStudyPanels().size()))
			{
				return false;
			}

			if (getStudyLayoutCols()!=theOtherPresentationStep.getStudyLayoutCols() || getStudyLayoutRows()!=theOtherPresentationStep.getStudyLayoutRows() )
			{
				return false;
			}
			
			int studyPanelIndex=0;
			for (StudyPanel studyPanel: getAllPanels())
			{
				StudyPanel otherStudyPanel = theOtherPresentationStep.getAllPanels().get(studyPanelIndex++);
				if ( (studyPanel==null && otherStudyPanel!=null) || (studyPanel!=null && otherStudyPanel==null) )
				{
					return false;
				}
				
				if (studyPanel!=null && !studyPanel.isLayoutEqual(otherStudyPanel))
				{
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Runs the full layout check first, so the per-panel loop can index the other step's
		 * panels without a size mismatch.
		 */
		public boolean isMatchingCriteriaEqual(PresentationStep theOtherPresentationStep)
		{
			if (!isLayoutEqual(theOtherPresentationStep))
			{
				return false;
			}			
			int studyPanelIndex=0;
			for (StudyPanel studyPanel: getAllPanels())
			{
				StudyPanel otherStudyPanel = theOtherPresentationStep.getAllPanels().get(studyPanelIndex++);
				
				if ( (studyPanel==null && otherStudyPanel!=null) || (studyPanel!=null && otherStudyPanel==null) )
				{
					return false;
				}
				
				if (studyPanel!=null && !studyPanel.isMatchingCriteriaEqual(otherStudyPanel))
				{
					return false;
				}
			}
			
			return true;
		}
		
		public boolean isSeriesDisplayedEqual(PresentationStep theOtherPresentationStep)
		{
			return false;
		}
		
		// they must be in the same layout
		// copies only display/matching criteria
		// does not touch display...
		public void copyMatchingCriteria(PresentationStep otherPresentation)
		{
			int studyPanelIndex=0;

			for (StudyPanel studyPanel: getAllPanels())
			{
				StudyPanel otherStudyPanel = otherPresentation.getAllPanels().get(studyPanelIndex++);
				
				int verPortIndex=0;
				// Pairs viewports by index, so the other panel must have at least as many
				// viewports as this one.
				for (ViewPort viewPort: studyPanel.getStudySettings().getViewPorts())
				{
					ViewPort otherViewPort=otherStudyPanel.getStudySettings().getViewPorts().get(verPortIndex++);
					if (viewPort!=null && otherViewPort!=null)
					{
					   // Assigns the other viewport's criteria objects directly to this viewport.
					   viewPort.setMatchingCriteria(otherViewPort.getMatchingCriteria());
					   
					   
					   viewPort.setMatchingCriteriaOverlay(otherViewPort.getMatchingCriteriaOverlay());
					   
					   viewPort.setSkipHangingAlreadyDisplayedSeries(otherViewPort.isSkipHangingAlreadyDisplayedSeries());
					   viewPort.setSkipHangingAlreadyDisplayedSeriesOverlay(otherViewPort.isSkipHangingAlreadyDisplayedSeriesOverlay());
					   				   
					}
				}
				
			}
			
			// Only the SkipCondition is copied; skipIfNoMatch keeps this step's own value.
			setSkipCondition(otherPresentation.getSkipCondition());
			
			
		}
		
		/**
		 * Checks every REGULAR_EXPRESSION criterion by compiling it. It stops at the first
		 * expression that fails, appends only that expression's text to the buffer for the caller
		 * to report, and rethrows the same exception. Any later expressions are not checked.
		 */
		public void testRegularExpressionMatchingCriteria(StringBuffer theBuffer) throws PatternSyntaxException
		{
			for (StudyPanel studyPanel: getAllPanels())
			{
				for (ViewPort viewPort: studyPanel.getStudySettings().getViewPorts())
				{
					if (viewPort!=null  && viewPort.getMatchingCriteria()!=null)
					{
						for (MatchingCriterion mc: viewPort.getMatchingCriteria())
						{
							if (MatchingCriterion.Operation.REGULAR_EXPRESSION.equals(mc.getOperation()))
							{
								String anExpr=mc.getValue();
								try
								{
									Pattern.compile(anExpr);
								}
								catch (PatternSyntaxException anException)
								{
									theBuffer.append(anExpr);
									throw anException;
								}
							}
						}
					}
				}
			}
		}

		/**
		 * The deep copy goes through Java serialization, so every object reachable from this step
		 * must be Serializable, or writeObject throws NotSerializableException, which is an
		 * IOException. Enum values come back as the same constants.
		 */
		public PresentationStep copyPresentationStep() throws IOException, ClassNotFoundException
		{
		    //Write to memory
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    ObjectOutputStream out = new ObjectOutputStream(bos);
		    out.writeObject(this);
		    out.flush();
		    out.close();
	
		    //Read back into a new object 
		    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		    PresentationStep aDeepCopy = (PresentationStep) in.readObject();
		    return aDeepCopy;
		}
		
		/**
		 * Merges each panel's map in getAllPanels order, so a key present in two panels ends up
		 * with the later panel's study UID.
		 */
		public Map<Integer, String> getComparisonStudiesMap()
		{
			Map<Integer, String> comparisonStudies = new HashMap<Integer,String>();
			
			for (StudyPanel studyPanel: getAllPanels())
			{
				comparisonStudies.putAll(studyPanel.getComparisonStudiesMap());
			}
			
			return comparisonStudies;
		}


	}
	
	/**
	 * One study area whose series grid size and viewports live in its StudySettings.
	 */
	public static class StudyPanel implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private StudySettings studySettings;

		public StudySettings getStudySettings() 
		{
			return studySettings;
		}

		public void setStudySettings(StudySettings studySettings) 
		{
			this.studySettings = studySettings;
		}
		
		/**
		 * Compares the series grid dimensions and whether the viewport lists are null on both
		 * sides or on neither. Viewport counts and contents are not compared here.
		 */
		public boolean isLayoutEqual(StudyPanel otherStudyPanel)
		{
			if (otherStudyPanel==null)
			{
				return false;
			}
			if (getStudySettings()==null || otherStudyPanel.getStudySettings()==null)
			{
				return false;
			}
			
			if (getStudySettings().getSeriesLayoutCols()!=otherStudyPanel.getStudySettings().getSeriesLayoutCols() || getStudySettings().getSeriesLayoutRows()!=otherStudyPanel.getStudySettings().getSeriesLayoutRows())
			{
				return false;
			}
			
			if ((getStudySettings().getViewPorts()==null && otherStudyPanel.getStudySettings().getViewPorts()!=null) ||
			   (getStudySettings().getViewPorts()!=null && otherStudyPanel.getStudySettings().getViewPorts()==null))
			{
				return false;
			}
			
			return true;
		}
		
		public boolean isMatchingCriteriaEqual(StudyPanel otherStudyPanel)
		{
			if (otherStudyPanel==null)
			{
				return false;				
			}
			if (getStudySettings()==null || otherStudyPanel.getStudySettings()==null)
			{
				return false;
			}
			
			if (getStudySettings().getSeriesLayoutCols()!=otherStudyPanel.getStudySettings().getSeriesLayoutCols() || getStudySettings().getSeriesLayoutRows()!=otherStudyPanel.getStudySettings().getSeriesLayoutRows())
			{
				return false;
			}
			
			if ((getStudySettings().getViewPorts()==null && otherStudyPanel.getStudySettings().getViewPorts()!=null) ||
			   (getStudySettings().getViewPorts()!=null && otherStudyPanel.getStudySettings().getViewPorts()==null))
			{
				return false;
			}
			
			// Two panels whose viewport lists are both null pass the layout check above, but fail
			// here. So such panels count as equal in layout yet not in matching criteria.
			if ((getStudySettings().getViewPorts()==null || otherStudyPanel.getStudySettings().getViewPorts()==null) ||
			   (getStudySettings().getViewPorts().size()!=otherStudyPanel.getStudySettings().getViewPorts().size()))
			{
				return false;
			}
			
			
			int aViewPortIndex=0;
			ViewPort otherViewPort;
			// Sizes were checked to be equal just above, so the index stays in range. Each
			// viewport of this panel is expected to be non-null.
			for (ViewPort aViewPort: getStudySettings().getViewPorts())
			{
				otherViewPort=otherStudyPanel.getStudySettings().getViewPorts().get(aViewPortIndex++);
			
				if (!aViewPort.isMatchingCriteriaEqual(otherViewPort))
				{
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Maps each viewport's study UID by slot: 0 for a study type of exactly PRIMARY, and the
		 * parsed number for types containing COMPARISON. Other types, null settings and null study
		 * types are skipped. When two viewports give the same key, the later one wins.
		 */
		public Map<Integer, String> getComparisonStudiesMap()
		{
			Map<Integer, String> comparisonStudies= new HashMap<Integer, String>();
			
			if (getStudySettings()==null || getStudySettings().getViewPorts()==null)
			{
				return comparisonStudies;
			}

			String aStudyType;
			for (ViewPort viewPort:getStudySettings().getViewPorts())
			{
				if (viewPort.getSeriesSettings()==null || viewPort.getSeriesSettings().getStudyType()==null)
				{
					continue;
				}
				
				aStudyType=viewPort.getSeriesSettings().getStudyType();
				
				if ("PRIMARY".equals(aStudyType))
				{
					comparisonStudies.put(0,viewPort.getSeriesSettings().getStudyInstanceUID());
				}
				else if (aStudyType.contains("COMPARISON"))
				{
					// the comparison index follows "COMPARISON" and one separator character
					int aInd=aStudyType.indexOf("COMPARISON");
					// For "COMPARISON_2", indexOf gives 0 and the substring starts at 0 + 10 + 1 =
					// 11, giving "2", so the key is 2. A suffix that is not numeric throws
					// NumberFormatException.
					int aComp=Integer.parseInt(aStudyType.substring(aInd+"COMPARISON".length()+1));
					
					comparisonStudies.put(aComp,viewPort.getSeriesSettings().getStudyInstanceUID());
				}	
			}	
			
			return comparisonStudies;
		}
	}
	
	// this is a virtual floating window only for layout on a monitor but 
	// physically all windows should be on the same screen and same layout
	public static class FloatingWindow extends StudyPanel  implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Position and size in plain ints. Because the class extends StudyPanel, these panels are
		 * included in getAllPanels and in every comparison, after the grid panels.
		 */
		private int leftX;
		private int topY;
		private int width;
		private int height;
		
		public int getHeight() 
		{
			return height;
		}
		public void setHeight(int height) 
		{
			this.height = height;
		}
		public int getLeftX() 
		{
			return leftX;
		}
		public void setLeftX(int posX) 
		{
			this.leftX = posX;
		}
		public int getTopY() 
		{
			return topY;
		}
		public void setTopY(int posY) 
		{
			this.topY = posY;
		}
		public int getWidth() 
		{
			return width;
		}
		public void setWidth(int width) 
		{
			this.width = width;
		}
	}

}
