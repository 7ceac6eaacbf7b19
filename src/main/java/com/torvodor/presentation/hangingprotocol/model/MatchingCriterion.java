/*
 * Decides how well one image set fits a single hanging-protocol criterion and returns a score of
 * 0, 1 or 2. A criterion either compares one field of the set, read by getFieldValue and
 * lower-cased, against a stored value using an Operation, or, when no operation is set, evaluates
 * a named series rule that is fetched from a ClientSideRuleContext and cached. setDefaultValue
 * fills in field, operation and value from a default image set, which has to be set first.
 * Equality and hashing compare values ignoring case except for regular expressions, and compare
 * only the rule name for rule-based criteria.
 */
package com.torvodor.presentation.hangingprotocol.model;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.SeriesConditionTarget;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class MatchingCriterion implements Serializable
{

	private static final long	serialVersionUID	= -6983338266269785975L;
	private static final Logger	itsLogger			= Logger.getLogger(MatchingCriterion.class);

	// Match scores
	public static final int		NO_MATCH			= 0;
	public static final int		NON_EXACT_MATCH		= 1;
	/**
	 * Scores rise with match quality: EXACT_MATCH means the field equals the value with no
	 * wildcard, and NON_EXACT_MATCH means a partial or wildcard match.
	 */
	public static final int		EXACT_MATCH			= 2;

	public enum Operation {

		CONTAINS, DOES_NOT_CONTAIN, EQUALS, DOES_NOT_EQUAL, STARTS_WITH, DOES_NOT_START_WITH, ENDS_WITH, DOES_NOT_END_WITH, REGULAR_EXPRESSION;

		public String toString()
		{
			// Turns the constant name into display text, e.g. DOES_NOT_START_WITH becomes "does
			// not start with".
			String aFixedName = name().toLowerCase().replace("_", " ");
			return aFixedName;
		}
	};

	public enum Field {

		SERIES_DESCRIPTION, SERIES_NUMBER, MODALITY, PROCESSING_DESCRIPTION, VIEW_MODIFIER, VIEW_CODE, LATERALITY;

		public String toString()
		{
			// Same conversion as Operation, e.g. PROCESSING_DESCRIPTION becomes "processing
			// description".
			String aFixedName = name().toLowerCase().replace("_", " ");
			return aFixedName;
		}
	};

	private Field				itsField;
	private Operation			itsOperation;
	private String				itsValue;
	private String				itsRuleName;

	// used to cache the instantiated rule
	transient private	Rule				itsRule;

	/**
	 * Transient like itsRule, so after deserialization it is null and setDefaultValue does nothing
	 * until it is set again.
	 */
	transient private ReadOnlyImageSet	itsDefaultImageSet;

	/**
	 *
	 * @param theRuleContext
	 *            the rule context to use, or null to create one
	 * @param theSet
	 *            the ImageSet for which we're trying to adjudicate
	 * @return the match score for this MatchingCriterion and the given
	 *         ImageSet
	 */
	public int isMatch(ClientSideRuleContext theRuleContext, ImageSet theSet)
	{
		int aScore = NO_MATCH;
		// A set operation takes precedence: the rule name is used only when itsOperation is null.
		if (itsOperation != null)
		{
			// maybe * was specified to seek out any
			if (StringUtils.isNullOrEmpty(itsValue))
			{
				// An empty value matches anything only for CONTAINS; every other operation scores
				// NO_MATCH.
				if (Operation.CONTAINS.equals(itsOperation)) // "is any"
				{
					aScore = NON_EXACT_MATCH;
				}
			}
			else if (itsValue.equals("*") && itsOperation.equals(Operation.CONTAINS)) // "is any"
				aScore = NON_EXACT_MATCH;
			else if (itsValue.equals("*") && itsOperation.equals(Operation.DOES_NOT_CONTAIN)) // "is not"
				aScore = NO_MATCH;
			else
			{
				// An invalid REGULAR_EXPRESSION pattern throws out of this branch, since only the
				// rule branch below catches exceptions.
				String aFieldValue = getFieldValue(theSet);
				// The field value is always lower-cased; a REGULAR_EXPRESSION pattern is not, and
				// is matched ignoring case.
				aScore = useOperation(aFieldValue.toLowerCase());

				if (itsLogger.isDebugEnabled())
				{
					itsLogger.debug("Tried: " + aFieldValue + " " + itsOperation + " " + itsValue + " . Result:" + String.valueOf(aScore));
				}
			}
		}
		else if (!StringUtils.isNullOrEmpty(itsRuleName))
		{
			// Series Level rule context
			try
			{

				// Needs the study's owner and its server info; a null anywhere along this chain is
				// caught below and scores NO_MATCH.
				String aServerURL = theSet.getStudy().getOwner().getServerInfo().getURL().toExternalForm();

				// A context supplied by the caller is reused; otherwise a new one is built for
				// this server on each call.
				ClientSideRuleContext aRuleContext = theRuleContext;

				if (aRuleContext == null)
					aRuleContext = new ClientSideRuleContext(aServerURL);

				// The condition target is built from the first image in the set
				SeriesConditionTarget aConditionTarget = new SeriesConditionTarget(theSet.getFirstImage().getDICOMObject(), aServerURL, theSet, null);

				// The rule is fetched only while itsRule is null, so later calls reuse the cached
				// rule without another lookup.
				if (itsRule == null)
					itsRule = aRuleContext.getRule(itsRuleName, Rule.Type.SERIES);

				if (itsRule == null)
				{
					itsLogger.error("Failed to instantiate Rule " + itsRuleName);
					aScore = NO_MATCH;
				}
				else
					aScore = itsRule.evaluate(aConditionTarget, aRuleContext, new RuleDepthTracker());
			}
			catch (Exception ex)
			{
				itsLogger.error("Failed to evaluate SeriesRule " + itsRuleName, ex);
				aScore = NO_MATCH;
			}
		}
		return aScore;
	}

	public void setDefaultImageSet(ReadOnlyImageSet theImageSet)
	{
		itsDefaultImageSet = theImageSet;
	}

	public ReadOnlyImageSet getDefaultImageSet()
	{
		return itsDefaultImageSet;
	}

	public void setDefaultValue()
	{
		// Without a default image set, field, operation and value are all left as they are.
		if (itsDefaultImageSet == null)
			return;

		// aInit records that the field was chosen here, so only a defaulted field may fall back to
		// SERIES_NUMBER below.
		boolean aInit = false;
		if (itsField == null)
		{
			itsField = Field.SERIES_DESCRIPTION;
			aInit = true;
		}
		// Coded fields need an exact equality match and free-text fields use CONTAINS; each call
		// overwrites any operation and value set earlier.
		if (itsField == Field.MODALITY || itsField == Field.VIEW_CODE || itsField == MatchingCriterion.Field.LATERALITY || itsField == MatchingCriterion.Field.VIEW_MODIFIER)
			itsOperation = Operation.EQUALS;
		else
			itsOperation = Operation.CONTAINS;
		itsValue = getFieldValue(itsDefaultImageSet);
		// For init case if there are no series descriptions
		if (StringUtils.isNullOrEmpty(itsValue) && aInit)
		{
			// The operation stays CONTAINS from the SERIES_DESCRIPTION case.
			itsField = MatchingCriterion.Field.SERIES_NUMBER;
			itsValue = getFieldValue(itsDefaultImageSet);
		}
	}

	private String getFieldValue(ReadOnlyImageSet theSet)
	{
		// The image of element 0 supplies the per-image fields and is the fallback source of the
		// series UID.
		Image anImage = theSet.getImageSetElement(0).getImage();
		String aSeriesInstanceUID = (theSet.getFirstImage() != null && theSet.getFirstImage().getOwner() != null) ? theSet.getFirstImage().getOwner().getSeriesInstanceUID() : null;
		if (aSeriesInstanceUID == null)
			aSeriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
		// An unknown series yields "" whatever itsField is.
		Series aSeries = theSet.getStudy().getSeries(aSeriesInstanceUID);
		if (aSeries == null)
		{
			itsLogger.warn("No Series found for ImageSet:" + theSet.getImageFrameCount());
			return "";
		}

		String aFieldValue = null;
		if (itsField == MatchingCriterion.Field.SERIES_NUMBER)
		{
			// A subset number of 0 means the whole series; otherwise the value is the set number
			// and subset number joined by a dot, e.g. set 3 subset 2 gives "3.2".
			if (theSet.getImageSubsetNumber() == 0)
				aFieldValue = aSeries.getSeriesNumber();
			else
				aFieldValue = theSet.getImageSetNumber() + "." + theSet.getImageSubsetNumber();
		}
		else if (itsField == MatchingCriterion.Field.SERIES_DESCRIPTION)
		{
			// prefer the image set's own description
			aFieldValue = theSet.getImageSetDescription();
			if (aFieldValue == null)	// else use series description
				aFieldValue = aSeries.getSeriesDescription();
		}
		else if (itsField == MatchingCriterion.Field.PROCESSING_DESCRIPTION)
		{
			if (anImage != null)
			{
				try
				{
					aFieldValue = anImage.getDICOMObject().getString("AcquisitionDeviceProcessingDescription");
				}
				catch (DICOMProxyException anException)
				{
					itsLogger.warn("Could not obtain Acquisition Device Processing Description.", anException);
				}
			}
		}
		else if (itsField == MatchingCriterion.Field.MODALITY)
		{
			aFieldValue = aSeries.getModality();
			if (aFieldValue == null)
			{
				// When the series has no modality, the first modality in the study's set is used;
				// CopyOnWriteArraySet iterates in insertion order.
				CopyOnWriteArraySet<String> aModalities = theSet.getStudy().getSeriesModalities();
				if (aModalities != null && !aModalities.isEmpty())
					aFieldValue = aModalities.iterator().next();
			}
		}
		else if (itsField == MatchingCriterion.Field.VIEW_CODE)
		{
			if (anImage != null)
				aFieldValue = anImage.getViewCode();
		}
		else if (itsField == MatchingCriterion.Field.VIEW_MODIFIER)
		{
			if (anImage != null)
				aFieldValue = anImage.getViewModifierCode();
		}
		else if (itsField == MatchingCriterion.Field.LATERALITY)
		{
			if (anImage != null)
				aFieldValue = anImage.getLaterality(0);
		}
		// A null from any branch, or a null itsField matching no branch, becomes "", so callers
		// can lower-case the result without a null check.
		return (aFieldValue == null) ? "" : aFieldValue;
	}

	public boolean isDICOMObjectRequired()
	{
		// Every Field constant is listed, so this is false only when itsField is null and the rule
		// name is null.
		return (itsField == MatchingCriterion.Field.LATERALITY) || (itsField == MatchingCriterion.Field.VIEW_MODIFIER) || (itsField == MatchingCriterion.Field.VIEW_CODE) || (itsField == MatchingCriterion.Field.PROCESSING_DESCRIPTION) || isRuleBased() || (itsField == MatchingCriterion.Field.SERIES_DESCRIPTION) || (itsField == MatchingCriterion.Field.SERIES_NUMBER) || (itsField == MatchingCriterion.Field.MODALITY);
	}

	/**
	 * based on the itsOperation which adjudicates whether a match has
	 * occured or not for the given theFieldValue
	 * 
	 * @param theFieldValue
	 * @return the match score for the given theFieldValue based on the
	 *         itsOperation
	 */
	private int useOperation(String theFieldValue)
	{
		// Non-regex values are lower-cased in place, so itsValue itself changes and getValue
		// returns the lower-cased text afterwards; the field value arrives already lower-cased.
		int aScore = NO_MATCH;

		// For now, all operations will convert to lower case except regExp
		if (itsOperation != Operation.REGULAR_EXPRESSION)
			itsValue = itsValue.toLowerCase();

		if (itsOperation == Operation.EQUALS)
		{
			if (theFieldValue.equals(itsValue))
				aScore = EXACT_MATCH;
		}
		else if (itsOperation == Operation.DOES_NOT_EQUAL)
		{
			if (!theFieldValue.equals(itsValue))
				aScore = EXACT_MATCH;
		}
		else if (itsOperation == Operation.REGULAR_EXPRESSION)
		{
			// matches() requires the whole field value to fit the pattern, not just a substring;
			// the pattern is compiled again on each call.
			if (Pattern.compile(itsValue, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(theFieldValue).matches())
			{
				// A regex scores EXACT_MATCH only when the pattern text equals the field value
				// literally, ignoring case.
				if (theFieldValue.equalsIgnoreCase(itsValue))
					aScore = EXACT_MATCH;
				else
					aScore = NON_EXACT_MATCH;
			}
		}
		else
		{
			// See if the itsValue is contained within theFieldValue
			String aFieldStr = theFieldValue;
			boolean aStartsWith = false;
			boolean anEndsWith = false;
			boolean aContains = true;

			// For the remaining operations, '*' separates literal parts that must appear in order.
			boolean aHasWildCard = (itsValue.indexOf('*') >= 0);
			// split drops trailing empty strings, so a value made only of '*' characters gives
			// zero parts, and a leading '*' gives an empty first part that is found at index 0.
			String[] aMatchStrings = itsValue.split("\\*");
			int aTotalParts = aMatchStrings.length;

			if (aTotalParts == 0)	// maybe only wildcard specfied (which matches anything)
			{
				aScore = NON_EXACT_MATCH;
				return aScore;
			}

			// Example: field "ct chest" and value "ct*st": "ct" is found at 0 and sets
			// aStartsWith, then "st" is found at 6, and 6+2 equals length 8, which sets
			// anEndsWith; the wildcard keeps the CONTAINS score at NON_EXACT_MATCH.
			for (int i = 0; i < aTotalParts; i++)
			{
				String aMatchStr = aMatchStrings[i];
				int anInd = aFieldStr.indexOf(aMatchStr);
				if (anInd < 0)
				{
					aContains = false;
					aStartsWith = false;
					anEndsWith = false;
					break;
				}
				if (i == 0)
					aStartsWith = (anInd == 0);
				if (i == (aTotalParts - 1))
				{
					anEndsWith = ((anInd + aMatchStr.length()) == aFieldStr.length());
				}
				// The remainder keeps the matched part itself, so the next search starts where
				// this part starts, not past its end.
				aFieldStr = aFieldStr.substring(anInd);
			}
			// Without a wildcard there is one part, and starting and ending with it means the
			// value equals the field; e.g. "chest" in "ct chest" starts at 3, so CONTAINS and
			// ENDS_WITH give only NON_EXACT_MATCH.
			boolean anExactMatch = !aHasWildCard && aStartsWith && anEndsWith;
			if (itsOperation == Operation.CONTAINS)
			{
				if (aContains)
					aScore = (anExactMatch) ? EXACT_MATCH : NON_EXACT_MATCH;
			}
			else if (itsOperation == Operation.DOES_NOT_CONTAIN)
			{
				// Negated operations score either EXACT_MATCH or NO_MATCH, never NON_EXACT_MATCH.
				if (!aContains)
					aScore = EXACT_MATCH;
			}
			else if (itsOperation == Operation.STARTS_WITH)
			{
				if (aStartsWith)
					aScore = (anExactMatch) ? EXACT_MATCH : NON_EXACT_MATCH;
			}
			else if (itsOperation == Operation.DOES_NOT_START_WITH)
			{
				if (!aStartsWith)
					aScore = EXACT_MATCH;
			}
			else if (itsOperation == Operation.ENDS_WITH)
			{
				if (anEndsWith)
					aScore = (anExactMatch) ? EXACT_MATCH : NON_EXACT_MATCH;
			}
			else if (itsOperation == Operation.DOES_NOT_END_WITH)
			{
				if (!anEndsWith)
					aScore = EXACT_MATCH;
			}
		}
		return aScore;
	}

	public Operation getOperation()
	{
		return itsOperation;
	}

	public void setOperation(Operation operation)
	{
		itsOperation = operation;
	}

	public Field getField()
	{
		return itsField;
	}

	public void setField(Field field)
	{
		itsField = field;
	}

	public String getValue()
	{
		return itsValue;
	}

	public void setValue(String value)
	{
		// Null and empty are both stored as "", which isMatch treats as the "is any" case.
		itsValue = (StringUtils.isNullOrEmpty(value)) ? "" : value;
	}

	public String getRuleName()
	{
		return itsRuleName;
	}

	public void setRuleName(String theRuleName)
	{
		itsRuleName = theRuleName;
	}

	public boolean isRuleBased()
	{
		// A non-null empty name counts as rule-based here, while isMatch and equals act only on a
		// non-empty name.
		return (itsRuleName != null);
	}

	/*
	 * Values are compared case-insensitively, except for regular
	 * expressions.
	 */
	public boolean equals(Object o)
	{
		if ((o == null) || !(o instanceof MatchingCriterion))
		{
			return false;
		}
		MatchingCriterion that = (MatchingCriterion) o;

		if (this == that)
		{
			return true;
		}
		// Rule-based criteria compare by rule name alone, ignoring field, operation and value.
		if (!StringUtils.isNullOrEmpty(itsRuleName))
		{
			return itsRuleName.equals(that.itsRuleName);
		}
		// block for lower case comparison
		String thisVal = null;
		// Null and empty values both normalize to null, so they compare equal.
		if (!StringUtils.isNullOrEmpty(this.getValue()))
			thisVal = Operation.REGULAR_EXPRESSION.equals(this.getOperation()) ? this.getValue() : this.getValue().toLowerCase();
		String thatVal = null;
		if (!StringUtils.isNullOrEmpty(that.getValue()))
			thatVal = Operation.REGULAR_EXPRESSION.equals(that.getOperation()) ? that.getValue() : that.getValue().toLowerCase();

		return new EqualsBuilder().append(getField(), that.getField()).append(getOperation(), that.getOperation()).append(thisVal, thatVal).isEquals();
	}

	public int hashCode()
	{
		// Mirrors equals, using the rule name alone or else field, operation and the same
		// normalized value, so equal criteria hash alike.
		if (!StringUtils.isNullOrEmpty(itsRuleName))
			return itsRuleName.hashCode();
		String aVal = StringUtils.isNullOrEmpty(getValue()) ? null : (Operation.REGULAR_EXPRESSION.equals(getOperation()) ? getValue() : getValue().toLowerCase());
		return new HashCodeBuilder().append(getField()).append(getOperation()).append(aVal).toHashCode();
	}
}
