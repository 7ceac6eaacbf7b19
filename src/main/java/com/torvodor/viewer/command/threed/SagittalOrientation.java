/*
 * Sagittal orientation command that adds nothing and behaves exactly like LeftOrientation.
 */
package com.torvodor.viewer.command.threed;

public class SagittalOrientation extends LeftOrientation {        
}
