package com.torvodor.util;

/**
 * The fields and operations of the study matching criteria of hanging protocols, as the
 * protocol editor offers them. The constant names are those of the service's Field and
 * Operation values.
 */
public class MatchingCriteria
{
    public enum Field
    {
        STUDY_MODALITY, STUDY_DESCRIPTION, STATION_NAME, ANATOMICAL_BODY_PART, AETITLE, INSTITUTION_NAME,
        STUDY_DATE, SERIES_MODALITY, SERIES_DESCRIPTION, SERIES_NUMBER;

        public String toString()
        {
            // For example, STUDY_MODALITY displays as "study modality".
            return name().toLowerCase().replace("_", " ");
        }
    }

    public enum Operation
    {
        CONTAINS, DOES_NOT_CONTAIN, EQUALS, DOES_NOT_EQUAL, STARTS_WITH, DOES_NOT_START_WITH, ENDS_WITH,
        DOES_NOT_END_WITH, INCLUDES, DOES_NOT_INCLUDE, IS_OLDER, REGULAR_EXPRESSION;

        public String toString()
        {
            // For example, DOES_NOT_CONTAIN displays as "does not contain".
            return name().toLowerCase().replace("_", " ");
        }
    }

    private MatchingCriteria()
    {
    }

    /**
     * @return the fields of a primary study criterion: all but the study date.
     */
    public static Field[] getPrimaryStudyFields()
    {
        return new Field[] {Field.STUDY_MODALITY, Field.STUDY_DESCRIPTION, Field.STATION_NAME, Field.ANATOMICAL_BODY_PART,
            Field.AETITLE, Field.INSTITUTION_NAME, Field.SERIES_MODALITY, Field.SERIES_DESCRIPTION, Field.SERIES_NUMBER};
    }

    /**
     * @return the fields of a comparison study criterion: all of them, the study date included.
     */
    public static Field[] getComparisonStudyFields()
    {
        return Field.values();
    }

    /**
     * @return the operations on text fields: all but those on body part lists and study age.
     */
    public static Operation[] getNonAbpOperations()
    {
        return new Operation[] {Operation.CONTAINS, Operation.DOES_NOT_CONTAIN, Operation.EQUALS, Operation.DOES_NOT_EQUAL,
            Operation.STARTS_WITH, Operation.DOES_NOT_START_WITH, Operation.ENDS_WITH, Operation.DOES_NOT_END_WITH,
            Operation.REGULAR_EXPRESSION};
    }

    /**
     * @return the operations on the anatomical body part.
     */
    public static Operation[] getAbpOperations()
    {
        return new Operation[] {Operation.INCLUDES, Operation.DOES_NOT_INCLUDE};
    }

    /**
     * @return the operations on the series fields, the same as on the other text fields.
     */
    public static Operation[] getSeriesOperations()
    {
        return getNonAbpOperations();
    }
}
