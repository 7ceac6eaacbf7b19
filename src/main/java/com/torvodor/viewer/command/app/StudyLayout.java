/*
 * Applies a grid LayoutModel to an app window's StudyWindowManager. execute(Object) finds the
 * manager from its source and then either applies a preset chosen by numeric id or, in toggle
 * mode, switches between the default layout and the manager's stored toggle layout.
 * execute(String) maps names "Study Layout 1" to "Study Layout 9" to the same presets, and
 * execute(LayoutModel) applies a model directly. The last two work on m_studyContainer, which must
 * be set by a constructor or inside execute(Object). Unknown or null input falls back to
 * LayoutModel(1,1).
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.ui.LayoutModel;

import org.apache.log4j.Logger;

/**
 * Change the study container to have the specified layout.
 */
public class StudyLayout extends AppWindowCommandAdapter
{
	public StudyLayout()
	{
		// Id 0 matches no preset, so executing this command logs a warning and applies
		// LayoutModel(1,1).
		this(0);
	}

	public StudyLayout(int layoutID)
	{
		this((StudyWindowManager)null);
		m_layoutID = 	layoutID;
	}

	/**
	 * Builds a toggle command; execute(Object) will switch between the default layout and the
	 * toggle layout.
	 */
	public StudyLayout(String isToogleAction)
	{
		this((StudyWindowManager)null);
		if (Boolean.getBoolean("true")){}
		itsToggleAction = true;
	}

	/**
	 * With a manager supplied, execute(Object) does nothing, because it acts only while
	 * m_studyContainer is null. The String and LayoutModel overloads use the supplied manager.
	 */
	public StudyLayout(StudyWindowManager studyContainer)
	{
		m_studyContainer = studyContainer;
	}

	public StudyLayout(StudyWindowManager container, int i)
	{
	}


	@Override
	public void execute(Object source)
	{
		// The field holds the resolved manager only for this call and is cleared before returning,
		// so each later call resolves it again from its source.
		if (m_studyContainer == null)
		{
			ImageViewerContentPane appWindow = findAppWindow(source);
			m_studyContainer = appWindow.getStudyWindowManager();
			if (!itsToggleAction){
				// Ids 1 to 9 map to fixed LayoutModel arguments, for example 5 gives
				// LayoutModel(2,1). Any other id logs a warning and uses (1,1).
				switch (m_layoutID)
				{
				case 1:
					m_studyContainer.setLayoutModel(new LayoutModel(1,1),true);
					break;
				case 2:
					m_studyContainer.setLayoutModel(new LayoutModel(1,2),true);
					break;
				case 3:
					m_studyContainer.setLayoutModel(new LayoutModel(1,3),true);
					break;
				case 4:
					m_studyContainer.setLayoutModel(new LayoutModel(1,4),true);
					break;
				case 5:
					m_studyContainer.setLayoutModel(new LayoutModel(2,1),true);
					break;
				case 6:
					m_studyContainer.setLayoutModel(new LayoutModel(3,0),true);
					break;
				case 7:
					m_studyContainer.setLayoutModel(new LayoutModel(3,1),true);
					break;
				case 8:
					m_studyContainer.setLayoutModel(new LayoutModel(3,2),true);
					break;
				case 9:
					m_studyContainer.setLayoutModel(new LayoutModel(3,3),true);
					break;
				default:
					m_logger.warn("execute: invalid layout: " + m_layoutID);
					m_studyContainer.setLayoutModel(new LayoutModel(1,1),true);
					break;
				}
				m_studyContainer = null;
				return;
			}

			LayoutModel aCurrentLayoutModel = m_studyContainer.getLayoutModel();
			LayoutModel aToggleLayoutModel = m_studyContainer.getToggleLayoutModel();
			// A non-default layout goes back to 1x1. A default layout switches to the toggle
			// layout, if one is stored. Both paths call execute(LayoutModel), which relies on the
			// field still being set here.
			if (!m_studyContainer.isDefaultLayout(aCurrentLayoutModel)){
				execute(new LayoutModel(1, 1));
			} else if (m_studyContainer.isDefaultLayout(aCurrentLayoutModel)){
				if (aToggleLayoutModel != null){
					execute(aToggleLayoutModel);
				}
			}

			m_studyContainer = null;
		}
	}

	public void execute(String source)
	{
		// A null name falls back to 1x1 and returns without revalidating.
		if (source == null)
		{
			m_logger.warn("execute: null source");
			m_studyContainer.setLayoutModel(new LayoutModel(1,1),true);
			return;
		}

		// Names match case-insensitively, so "study layout 5" gives LayoutModel(2,1).
		if (source.equalsIgnoreCase("Study Layout 1"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(1,1),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 2"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(1,2),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 3"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(1,3),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 4"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(1,4),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 5"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(2,1),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 6"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(3,0),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 7"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(3,1),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 8"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(3,2),true);
		}
		else if (source.equalsIgnoreCase("Study Layout 9"))
		{
			m_studyContainer.setLayoutModel(new LayoutModel(3,3),true);
		}
		else
		{
			m_logger.warn("execute: invalid source: " + source);
			m_studyContainer.setLayoutModel(new LayoutModel(1,1), true);
		}
		// Revalidating makes the container lay out again with the new model.
		m_studyContainer.revalidate();
	}

	public void execute(LayoutModel theLayoutModel)
	{

		// A null model falls back to 1x1 and returns without revalidating.
		if (theLayoutModel == null){
			m_logger.warn("execute: null source");
			m_studyContainer.setLayoutModel(new LayoutModel(1,1),true);
			return;
		}
		m_studyContainer.setLayoutModel(theLayoutModel, true);
		m_studyContainer.revalidate();
	}
	private static Logger m_logger = Logger.getLogger(StudyLayout.class);

	private StudyWindowManager m_studyContainer;
	private int m_layoutID;

	private boolean itsToggleAction = false;

}
