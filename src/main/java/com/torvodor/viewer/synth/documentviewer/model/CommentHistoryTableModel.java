package com.torvodor.viewer.synth.documentviewer.model;

import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The models data in a tabular format to a comment history table.
 */
public class CommentHistoryTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final int FLAG_COLUMNINDEX = 0;
	private static final int COMMENTS_COLUMNINDEX = 1;
	private static final int BY_COLUMNINDEX = 2;
	private static final int AT_COLUMNINDEX = 3;

	private static final String[] itsColumnTitles = { "", "Comments", "By",
			"Commented At" };
	
	private ArrayList<SharedComment> itsComments = null;
	private String itsErCommentPrefix;

	/**
	 * Creates a new instance.
	 * 
	 * @param theErCommentPrefix text to add to the beginning of comments that were created via the ER workflow.  May be <code>null</code>.
	 */
	public CommentHistoryTableModel(String theErCommentPrefix) {
		itsErCommentPrefix = theErCommentPrefix;
	}

	@Override
	public int getColumnCount() {
		return itsColumnTitles.length;
	}

	@Override
	public int getRowCount() {
		return itsComments == null ? 0 : itsComments.size();
	}

	@Override
	public String getColumnName(int theColumn) {
		// theColumn must be 0 to 3; any other index throws.
		return itsColumnTitles[theColumn];
	}

	@Override
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		Object aValue = null;
		if (theRowIndex >= 0 && itsComments != null
				&& theRowIndex < itsComments.size()) {
			SharedComment aData = itsComments.get(theRowIndex);
			boolean aJailedImagesFixed = false;
			// Comments starting with this text count as fixed even without a creator or an "E"
			// flag.
			if(aData.getCommentContent() !=null && aData.getCommentContent().startsWith("Jailed images have been fixed")){
				aJailedImagesFixed = true;
			}
			switch (theColumnIndex) {
			case FLAG_COLUMNINDEX:
				final String errorFlag = aData.getErrorFlag();
				// Workflow type takes precedence over the error flag. An "E" flag is not matched
				// here and falls through to the checks below.
				if ("VC".equals(aData.getWorkflowType()))
					aValue = 6;
				else if ("SN_VC".equals(aData.getWorkflowType()))
					aValue = 5;
				else if ("SN".equals(aData.getWorkflowType()))
					aValue = 4;
				else if ("G".equals(errorFlag))
					aValue = 2;
				else if ("R".equals(errorFlag))
					aValue = 1;
				else if ("C".equals(errorFlag))
					aValue = 3;
				if (aValue != null)
					break;
				// Fallback: no creator gives 1, an "E" flag or the fixed-images text gives 2,
				// anything else gives 3. A null creator with flag "E" still gives 1.
				if ((aData.getCreatorUserId() == null) && !aJailedImagesFixed)
					aValue = 1;
				else if ("E".equals(aData.getErrorFlag()) || aJailedImagesFixed)
					aValue = 2;
				else
					aValue = 3;
				break;
			case COMMENTS_COLUMNINDEX:
				StringBuilder aComment = new StringBuilder();
				if ("ER".equalsIgnoreCase(aData.getWorkflowType()) && itsErCommentPrefix != null)
					aComment.append(itsErCommentPrefix);

				// A null content is appended as the text "null".
				aComment.append(aData.getCommentContent());
				aValue = aComment.toString();
				break;
			case BY_COLUMNINDEX:
				aValue = UserDetailsManager.getInstance().getFormattedDisplayName(aData.getCommenter());
				break;
			case AT_COLUMNINDEX:
				// Needs a non-null comment date.
				aValue = UIUtilities.getDefaultDateTimeFormat().format(
						aData.getCommentDate().toGregorianCalendar().getTime());
				break;
			}
		}
		return aValue;
	}

	/**
	 * @return the comments for this model as an unmodifiable
	 *         <code>List</code>, or <code>null</code> if no comments are set.
	 */
	public List<SharedComment> getComments() {
		return itsComments == null ? null : Collections
				.unmodifiableList(itsComments);
	}

	/**
	 * Setter for the <code>itsComments</code> data value.
	 * 
	 * @param theComments
	 *            the comments to set
	 */
	public void setComments(List<SharedComment> theComments) {
		// Copies the list, so later changes to the caller's list do not reach the table. No change
		// event is fired here; callers must fire one.
		itsComments = (theComments == null) ? null : new ArrayList<SharedComment>(
				theComments);
	}

	/**
	 * @return SharedComment the SharedComment at the given index
	 */
        public SharedComment SharedCommentbasedOnIndex(int theIndex) {
            // Throws if comments were never set or the index is out of range.
            return itsComments.get(theIndex);
        }

}
