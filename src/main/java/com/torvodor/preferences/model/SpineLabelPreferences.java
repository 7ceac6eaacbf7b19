package com.torvodor.preferences.model;

/**
 * The spine labeling preferences: for each kind of spine study, named by a study description,
 * the vertebra labeling starts at, whether labeling is automatic or manual, and its direction.
 */
public class SpineLabelPreferences
{
    /**
     * The direction in which successive labels go along the spine.
     */
    public enum Direction
    {
        ASCENDING, DESCENDING
    }

    /**
     * How the vertebrae are labeled.
     */
    public enum SpineLabelingMode
    {
        AUTOMATIC, MANUAL
    }

    /**
     * The vertebrae, from head to sacrum; L6 is the transitional sixth lumbar vertebra.
     */
    public enum VertebraeLabel
    {
        C1, C2, C3, C4, C5, C6, C7,
        T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12,
        L1, L2, L3, L4, L5, L6,
        S1
    }

    /**
     * The labeling preference of one kind of study.
     */
    public static class SpineLabel
    {
        private final VertebraeLabel itsStartAt;
        private final SpineLabelingMode itsMode;
        private final Direction itsDirection;
        private final String itsDescription;

        public SpineLabel(VertebraeLabel theStartAt, SpineLabelingMode theMode, Direction theDirection, String theDescription)
        {
            itsStartAt = theStartAt;
            itsMode = theMode;
            itsDirection = theDirection;
            itsDescription = theDescription;
        }

        public VertebraeLabel getStartAt()
        {
            return itsStartAt;
        }

        public SpineLabelingMode getMode()
        {
            return itsMode;
        }

        public Direction getDirection()
        {
            return itsDirection;
        }

        /**
         * @return the study description the preference is for.
         */
        public String getDescription()
        {
            return itsDescription;
        }
    }

    private SpineLabel[] itsSpineLabels = new SpineLabel[0];

    public SpineLabel[] getSpineLabels()
    {
        return itsSpineLabels;
    }

    public void setSpineLabels(SpineLabel[] theSpineLabels)
    {
        itsSpineLabels = theSpineLabels;
    }

    /**
     * @return the position of the vertebra from C1 (0) to S1 (25).
     */
    public static int getVertebraeLabelIndex(VertebraeLabel theLabel)
    {
        return theLabel.ordinal();
    }

    /**
     * @return the vertebra at the position, from C1 (0) to S1 (25).
     */
    public static VertebraeLabel getVertebraeLabel(int theIndex)
    {
        return VertebraeLabel.values()[theIndex];
    }
}
