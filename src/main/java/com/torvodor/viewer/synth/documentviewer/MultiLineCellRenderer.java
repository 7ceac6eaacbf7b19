package com.torvodor.viewer.synth.documentviewer;

/**
 * Renders a cell's text wrapped over as many lines as it needs, growing the row to fit: the
 * document viewer's {@link CommentAreaCellRenderer} under the name its tables use.
 */
public class MultiLineCellRenderer extends CommentAreaCellRenderer {

	private static final long serialVersionUID = 1L;
}
