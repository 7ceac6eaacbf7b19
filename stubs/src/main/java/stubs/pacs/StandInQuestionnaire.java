/*
 * Stand-in for the PACS server, which can't be had here: the QuestionnaireService operations that
 * the viewer calls, answering from the data file questionnaire.properties (StandInData). The server
 * (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.Answer;
import com.torvodor.viewer.remote.client.PatientAnswer;
import com.torvodor.viewer.remote.client.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import net.java.dev.jaxb.array.StringArray;

/** QuestionnaireService: the questions, answers and the patients' answers of questionnaire.properties. */
public class StandInQuestionnaire {

    /** The questions and answers that the technologist's questionnaire holds for the order, each pair a question and its answer. */
    public List<StringArray> getTechQuestionsAnswers(String thePatientId, String thePtIdIssuer, String theAccession) throws IOException {
        Properties aData = StandInData.properties("questionnaire.properties");
        List<Question> aQuestions = StandInData.beans(aData, "question", Question.class);
        List<Answer> anAnswers = StandInData.beans(aData, "answer", Answer.class);
        List<StringArray> aPairs = new ArrayList<StringArray>();
        for (PatientAnswer aPatientAnswer : StandInData.beans(aData, "patientAnswer", PatientAnswer.class)) {
            if (aPatientAnswer.getPatientId().equals(thePatientId) && Objects.equals(aPatientAnswer.getAccessionNumber(), theAccession)
                && (thePtIdIssuer == null || thePtIdIssuer.isEmpty() || thePtIdIssuer.equals(aPatientAnswer.getPtIdIssuer()))) {
                StringArray aPair = new StringArray();
                for (Question aQuestion : aQuestions) {
                    if (aQuestion.getId().equals(aPatientAnswer.getQuestionId())) {
                        aPair.getItem().add(aQuestion.getQuestionText());
                    }
                }
                for (Answer anAnswer : anAnswers) {
                    if (anAnswer.getId().equals(aPatientAnswer.getAnswerId())) {
                        aPair.getItem().add(anAnswer.getAnswerText());
                    }
                }
                aPairs.add(aPair);
            }
        }
        return aPairs;
    }
}
