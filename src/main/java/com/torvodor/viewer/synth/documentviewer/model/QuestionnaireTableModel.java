package com.torvodor.viewer.synth.documentviewer.model;

import com.torvodor.viewer.remote.client.QuestionnaireServiceClient;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.documentviewer.QuestionnaireData;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Table model for the Questionnaire table
 */
public class QuestionnaireTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final int COLUMN_COUNT = 2;

	/** Attributes */
	private ArrayList<String> itsColumnNames;
	/**
	 * Starts empty, so a failed load leaves a table with zero rows rather than a null list.
	 */
	private ArrayList<QuestionnaireData> itsData = new ArrayList<QuestionnaireData>();

	private static Logger itsLog = Logger.getLogger(QuestionnaireTableModel.class);

	public QuestionnaireTableModel(ServerContext theServerContext, String thePatientID,
			String thePtIdIssuer, String theAccession, String theStudyInstanceUID) {
		// Fill column names
		itsColumnNames = new ArrayList<String>();
		itsColumnNames.add("Acuity Questions");
		itsColumnNames.add("Answers");

		// Load Questionnaire answers
		LoadQuestionnaire(theServerContext, thePatientID, thePtIdIssuer, theAccession,
				theStudyInstanceUID);
	}

	/**
	 * Load Questionnaire answers from remote server
	 * 
	 * @param theServerContext
	 *            the remote server context
	 * @param thePatientID
	 *            patient id
	 * @param thePtIdIssuer
	 *            patient id issuer
	 * @param theAccession
	 *            the study accession number
	 * @param theStudyInstanceUID
	 *            the study instance UID
	 */
	private void LoadQuestionnaire(ServerContext theServerContext, String thePatientID,
			String thePtIdIssuer, String theAccession, String theStudyInstanceUID) {
		// A client is obtained for this server's URL from the shared cache.
		QuestionnaireServiceClient aQuestionClient = WebServiceClientCache.getInstance()
				.getQuestionnaireServiceClient(theServerContext.getServerUrl());

		try {
			List<String[]> aTechQuestionAnswers = aQuestionClient.getTechQuestionsAnswers(
					thePatientID, thePtIdIssuer, theAccession);

			if (aTechQuestionAnswers != null) {
				for (String[] aQAPair : aTechQuestionAnswers) {
					// Only entries of exactly two strings, question then answer, become rows. Null
					// entries and entries of any other length are skipped.
					if (aQAPair != null && aQAPair.length == 2) {
						QuestionnaireData aQAData = new QuestionnaireData();
						aQAData.setQuestionText(aQAPair[0]);
						aQAData.setAnswerText(aQAPair[1]);
						itsData.add(aQAData);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and not rethrown. The table keeps whatever rows were added
			// before it, possibly none.
			itsLog.error("Could not read server's response", e);
		}

	}

	/**
	 * Returns the number of columns (will always be 2 in this case)
	 * 
	 * @return The ColumnCount value
	 */
	@Override
	public int getColumnCount() {
		return QuestionnaireTableModel.COLUMN_COUNT;
	}

	/**
	 * Gets the number of rows in the model
	 * 
	 * @return The RowCount value
	 */
	@Override
	public int getRowCount() {
		return itsData.size();
	}

	/**
	 * Gets the value of the cell at theRowIndex and theColumnIndex
	 * 
	 * @param theRowIndex
	 *            Table row index
	 * @param theColumnIndex
	 *            Table column index
	 * @return The ValueAt value
	 */
	@Override
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		// The row is looked up before the column is checked, so the row index must be valid even
		// for an unknown column.
		QuestionnaireData aData = itsData.get(theRowIndex);
		switch (theColumnIndex) {
		case 0:
			return aData.getQuestionText();
		case 1:
			return aData.getAnswerText();
		default:
			return null;
		}
	}

	/**
	 * Returns the name of the column at theColumnIndex
	 * 
	 * @param theColumnIndex
	 *            Table column index
	 * @return column name
	 */
	@Override
	public String getColumnName(int theColumnIndex) {
		if ((theColumnIndex < itsColumnNames.size()) && (theColumnIndex > -1)) {
			String string = itsColumnNames.get(theColumnIndex);
			return string;
		} else
			return super.getColumnName(theColumnIndex);
	}

}
