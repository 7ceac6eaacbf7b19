/*
 * Command bound to a fixed step number that moves the source's study window manager to that
 * absolute hanging protocol step through a new UseHangingProtocol.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.command.study.UseHangingProtocol;
import com.torvodor.viewer.container.ImageViewerContentPane;

import org.apache.log4j.Logger;

public class HandleHPStep extends AppWindowCommandAdapter
{
	private static Logger m_logger = Logger.getLogger(HandleHPStep.class);

	/**
	 * Step number for this command.
	 */
	private int m_stepNumber;

	public HandleHPStep(int stepNumber)
	{
		m_stepNumber = stepNumber;
	}

	/**
	 * @return Returns the stepNumber.
	 */
	public int getStepNumber()
	{
		return m_stepNumber;
	}

	@Override
	public void execute(Object source)
	{
		ImageViewerContentPane appWindow = findAppWindow(source);
		
		UseHangingProtocol aUseProtocol = new UseHangingProtocol(appWindow.getStudyWindowManager());
		// The step number is absolute, not relative to the current step, and each call builds a
		// fresh UseHangingProtocol.
		aUseProtocol.useAbsoluteHangingProtocolStep(m_stepNumber);
		
	}
	
}
