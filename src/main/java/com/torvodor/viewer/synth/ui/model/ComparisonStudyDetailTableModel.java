/*
 * Declares an empty public class that holds no state and no behaviour.
 */
package com.torvodor.viewer.synth.ui.model;

public class ComparisonStudyDetailTableModel
{
}
