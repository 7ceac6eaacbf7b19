/*
 * Mutable holder for one table row: a response event name, its study action and its workflow
 * diagnostic status, all plain strings with no checks.
 */
package com.torvodor.viewer.synth.ui.thirdpartyintegration;

public class ViewerResponseEventData
{
    private String itsStudyStatus;
    private String itsStudyAction;
    private String itsResponseEvent;

    public String getResponseEvent()
    {
        return itsResponseEvent;
    }

    public void setResponseEvent(String theResponseEvent)
    {
        itsResponseEvent = theResponseEvent;
    }

    public String getStudyAction()
    {
        return itsStudyAction;
    }

    public void setStudyAction(String theStudyAction)
    {
        this.itsStudyAction = theStudyAction;
    }

    public String getStudyStatus()
    {
        return itsStudyStatus;
    }

    /**
     * Despite the parameter name, this stores the study status shown in the workflow status
     * column.
     */
    public void setStudyStatus(String theWorklistDiagnostic)
    {
        this.itsStudyStatus = theWorklistDiagnostic;
    }

}
