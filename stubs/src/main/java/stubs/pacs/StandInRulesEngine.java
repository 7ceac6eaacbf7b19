/*
 * Stand-in for the PACS server, which can't be had here: the RulesEngineWebService operations that
 * the viewer calls (the rules of the rule manager, hanging protocols and integrations: a name and the
 * XML of its condition, by rule type), answering from rules.properties and keeping the rules the
 * viewer adds, updates and deletes while the server runs. The server (StandInPacsServer) publishes
 * the class on the project's own service interface.
 */
package stubs.pacs;

import com.zennerel.pacs.services.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** RulesEngineWebService: rules "rule.N.name", "rule.N.type" and "rule.N.condition" of rules.properties. */
public class StandInRulesEngine {

    /** The rules of each type: name to condition XML, in the order they were added. */
    private final Map<Type, Map<String, String>> itsRules = new EnumMap<Type, Map<String, String>>(Type.class);

    /** The rules engine of the running server, whose STUDY rules the hanging protocols' rule criteria name. */
    private static StandInRulesEngine itsCurrent;

    static StandInRulesEngine current() {
        return itsCurrent;
    }

    public StandInRulesEngine() throws IOException {
        itsCurrent = this;
        Properties aData = StandInData.properties("rules.properties");
        for (Type aType : Type.values()) {
            itsRules.put(aType, new LinkedHashMap<String, String>());
        }
        for (int i = 1; aData.getProperty("rule." + i + ".name") != null; i++) {
            itsRules.get(Type.valueOf(aData.getProperty("rule." + i + ".type").trim()))
                .put(aData.getProperty("rule." + i + ".name").trim(), aData.getProperty("rule." + i + ".condition"));
        }
    }

    public synchronized List<String> getRuleNames(Type theType) {
        return new ArrayList<String>(itsRules.get(theType).keySet());
    }

    public synchronized int getRuleCount(Type theType) {
        return itsRules.get(theType).size();
    }

    public synchronized boolean ruleExists(String theName, Type theType) {
        return itsRules.get(theType).containsKey(theName);
    }

    public synchronized String getConditionXml(String theName, Type theType) {
        return itsRules.get(theType).get(theName);
    }

    /** @return false if a rule of that name and type exists already. */
    public synchronized boolean addRule(String theName, String theConditionXml, Type theType) {
        return itsRules.get(theType).putIfAbsent(theName, theConditionXml) == null;
    }

    /**
     * Renames theOriginalName (theName when null or empty: a rule just added by its name) to theName with the new condition; false if the
     * rule is not there. The new name may be taken: the rule editor reserves it with addRule before the update.
     */
    public synchronized boolean updateRule(String theName, String theOriginalName, String theConditionXml, Type theType) {
        Map<String, String> aRules = itsRules.get(theType);
        theOriginalName = theOriginalName == null || theOriginalName.isEmpty() ? theName : theOriginalName;
        if (!aRules.containsKey(theOriginalName)) {
            return false;
        }
        aRules.remove(theOriginalName);
        aRules.put(theName, theConditionXml);
        return true;
    }

    public synchronized boolean deleteRule(String theName, Type theType) {
        return itsRules.get(theType).remove(theName) != null;
    }
}
