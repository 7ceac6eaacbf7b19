package com.torvodor.study.model;

import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.StringUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * SUV inputs are kept as trimmed strings, where blank means unknown. When a setter rejects its
 * input, it blanks the field and returns false, so a setter never leaves rejected text stored.
 */
public class SUVParameters {


    /* Constructors
     * ============
     */


    public SUVParameters() {
        clear();
    }


    /**
     * With a null source every field stays null, unlike the no-arg constructor, which sets them
     * all to blank.
     */
    public SUVParameters(SUVParameters theSource) {
        if (theSource != null) {
            itsGender = theSource.itsGender;
            itsWeight = theSource.itsWeight;
            itsHeight = theSource.itsHeight;
            itsSUVUnits = theSource.itsSUVUnits;
            itsTotalDose = theSource.itsTotalDose;
            itsDecayCorrection = theSource.itsDecayCorrection;
            itsRadStartTime = theSource.itsRadStartTime;
            itsSeriesTime = theSource.itsSeriesTime;
            itsHalfLife = theSource.itsHalfLife;
        } // if
    }


    /* Fields
     * ======
     */


    private String itsGender;
    private String itsWeight;
    private String itsHeight;
    private String itsSUVUnits;
    private String itsTotalDose;
    private String itsDecayCorrection;
    private String itsRadStartTime;
    private String itsSeriesTime;
    private String itsHalfLife;


    /* Constants
     * =========
     */


    public static final double MEGABECQUERELS_PER_MILLICURIE = 37.0; // => 1 mCi = 37 MBq


    /**
     * Blank is included so that an unknown gender is accepted. Matching is case-sensitive after
     * trimming, so "m" is rejected and stored as blank.
     */
    public static final List<String> GENDER_OPTIONS = Arrays.asList("", "M", "F", "O");


    /**
     * Blank is included so that an unknown correction is accepted. Matching is case-sensitive, so
     * "start" is rejected.
     */
    public static final List<String> DECAY_CORRECTION_OPTIONS = Arrays.asList("", "NONE", "ADMIN", "START");


    /**
     * Weight and height within 0.01 of each other count as equal. For example, "70.004" matches
     * "70", but "70.02" does not.
     */
    private static double itsFloatComparisonTolerance = 0.01;


    /* Public methods
     * ==============
     */


    public void clear() {
        itsGender = "";
        itsWeight = "";
        itsHeight = "";
        itsSUVUnits = "";
        itsTotalDose = "";
        itsDecayCorrection = "";
        itsRadStartTime = "";
        itsSeriesTime = "";
        itsHalfLife = "";
    }


    public String getGender() {
        return itsGender;
    }

    /**
     * If theGender is null or not one of GENDER_OPTIONS, the gender is set to blank string.
     */
    public boolean setGender(String theGender) {
        itsGender = theGender == null ? "" : theGender.trim();
        if (!GENDER_OPTIONS.contains(itsGender)) {
            itsGender = "";
            return false;
        } // if
        return true;
    }


    public String getWeight() {
        return itsWeight;
    }


    /**
     * If theWeight is null, then the weight is assumed unknown and set to blank string.
     *
     * @param theWeight may be null
     */
    public boolean setWeight(String theWeight) {
        // The trimmed original text is kept, not a normalised number. For example, " 70.50 " is
        // stored as "70.50".
        itsWeight = (theWeight == null || "NaN".equals(theWeight)) ? "" : theWeight.trim();
        if (itsWeight.length() > 0) {
            try {
                Double.parseDouble(itsWeight);
            } catch (Exception ex) {
                itsWeight = "";
                return false;
            } // try
        } // if
        return true;
    }


    public String getHeight() {
        return itsHeight;
    }


    /**
     * If theHeight is null, then the height is assumed unknown and set to blank string.
     *
     * @param theHeight may be null
     */
    public boolean setHeight(String theHeight) {
        // Same rules as setWeight: blank for null or "NaN", and blank plus false when the text
        // won't parse.
        itsHeight = (theHeight == null || "NaN".equals(theHeight)) ? "" : theHeight.trim();
        if (itsHeight.length() > 0) {
            try {
                Double.parseDouble(itsHeight);
            } catch (Exception ex) {
                itsHeight = "";
                return false;
            } // try
        } // if
        return true;
    }


    public String getSUVUnits() {
        return itsSUVUnits;
    }


    /**
     * No validation is done, so this always returns true.
     */
    public boolean setSUVUnits(String theSUVUnits) {
        itsSUVUnits = theSUVUnits == null ? "" : theSUVUnits.trim();
        return true;
    }


    public String getTotalDose() {
        return itsTotalDose;
    }


    /**
     * If theTotalDose is null, then the total dose is assumed unknown and is set to blank string.
     *
     * @param theTotalDose may be null
     */
    public boolean setTotalDose(String theTotalDose) {
        // Same rules as setWeight: blank for null or "NaN", and blank plus false when the text
        // won't parse.
        itsTotalDose = (theTotalDose == null || "NaN".equals(theTotalDose)) ? "" : theTotalDose.trim();
        if (itsTotalDose.length() > 0) {
            try {
                Double.parseDouble(itsTotalDose);
            } catch (Exception ex) {
                itsTotalDose = "";
                return false;
            } // try
        } // if
        return true;
    }


    public String getDecayCorrection() {
        return itsDecayCorrection;
    }


    /**
     * If theDecayCorrection is null, then the Decay Correction type is assumed unknown and set to blank string.
     *
     * @param theDecayCorrection may be null
     */
    public boolean setDecayCorrection(String theDecayCorrection) {
        itsDecayCorrection = theDecayCorrection == null ? "" : theDecayCorrection.trim();
        if (!DECAY_CORRECTION_OPTIONS.contains(itsDecayCorrection)) {
            itsDecayCorrection = "";
            return false;
        } // if
        return true;
    }


    public String getRadStartTime() {
        return itsRadStartTime;
    }


    /**
     * If theRadStartTime is null, then the start time is assumed unknown and set to blank string.
     *
     * @param theRadStartTime may be null
     */
    public boolean setRadStartTime(String theRadStartTime) {
        itsRadStartTime = (theRadStartTime == null) ? "" : theRadStartTime.trim();
        if (itsRadStartTime.length() > 0) {
            // The text is kept only if DICOMTimeFormat returns a Date. A null result blanks the
            // field and returns false.
            Date aDate = DICOMTimeFormat.parse(itsRadStartTime, true);
            if (aDate == null) {
                itsRadStartTime = "";
                return false;
            } // if
        } // if
        return true;
    }


    public String getSeriesTime() {
        return itsSeriesTime;
    }


    /**
     * If theSeriesTime is null, then the series time is assumed unknown and set to blank string.
     *
     * @param theSeriesTime may be null
     */
    public boolean setSeriesTime(String theSeriesTime) {
        itsSeriesTime = (theSeriesTime == null) ? "" : theSeriesTime.trim();
        if (itsSeriesTime.length() > 0) {
            // Same rule as setRadStartTime: the text is kept only if a Date comes back.
            Date aDate = DICOMTimeFormat.parse(itsSeriesTime, true);
            if (aDate == null) {
                itsSeriesTime = "";
                return false;
            } // if
        } // if
        return true;
    }


    public String getHalfLife() {
        return itsHalfLife;
    }


    /**
     * If theHalfLife is null, then the half life is assumed unknown and is set to blank string.
     *
     * @param theHalfLife may be null
     */
    public boolean setHalfLife(String theHalfLife) {
        // Same rules as setWeight: blank for null or "NaN", and blank plus false when the text
        // won't parse.
        itsHalfLife = (theHalfLife == null || "NaN".equals(theHalfLife)) ? "" : theHalfLife.trim();
        if (itsHalfLife.length() > 0) {
            try {
                Double.parseDouble(itsHalfLife);
            } catch (Exception ex) {
                itsHalfLife = "";
                return false;
            } // try
        } // if
        return true;
    }


    /**
     * This does NOT compare all the fields of this class - just the SUV demographic factors i.e. weight, height, gender.
     */
    public boolean hasSameDemographicsAs(SUVParameters that) {
        // Gender is compared ignoring case. Both objects' gender fields must be non-null.
        if (!this.itsGender.equalsIgnoreCase(that.itsGender)) return false;
        if (!areEqualAsDoubles(this.itsWeight, that.itsWeight, itsFloatComparisonTolerance)) return false;
        if (!areEqualAsDoubles(this.itsHeight, that.itsHeight, itsFloatComparisonTolerance)) return false;
        return true;
    }

    
    /* Private methods
     * ===============
     */


    private boolean areEqualAsDoubles(String theString1, String theString2, double tol) {
        // Blank or null on both sides counts as equal, because both values are unknown.
        if (    StringUtils.isNullOrEmpty(theString1)
             && StringUtils.isNullOrEmpty(theString2))
        {
            return true;
        } // if

        // If exactly one side is blank, the values are unequal.
        if (    StringUtils.isNullOrEmpty(theString1)
                != StringUtils.isNullOrEmpty(theString2))
        {
            return false;
        } // if

        try {
            double aDouble1 = Double.parseDouble(theString1);
            double aDouble2 = Double.parseDouble(theString2);
            return (Math.abs(aDouble1 - aDouble2) <= tol); // difference within tolerance => "equal"
        } catch (Exception ex) {
            // Unparseable text compares unequal, even to identical text.
            return false;
        } // try
    }

}
