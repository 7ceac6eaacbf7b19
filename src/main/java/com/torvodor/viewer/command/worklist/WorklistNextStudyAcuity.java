package com.torvodor.viewer.command.worklist;

/**
 * This command is an alias for WorklistNextStudy.
 *
 */
public class WorklistNextStudyAcuity extends WorklistNextStudy {

}
