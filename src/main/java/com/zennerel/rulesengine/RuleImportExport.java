package com.zennerel.rulesengine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes rules files (".rules"): an XML document with one element per rule holding its
 * name, type and condition XML, and imports rules into a RuleContext.
 */
public class RuleImportExport {

    private static final String RULES_ELEMENT = "rules";
    private static final String RULE_ELEMENT = "rule";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String TYPE_ATTRIBUTE = "type";

    /**
     * Thrown when a file is not a readable rules file.
     */
    public static class BadRulesFileException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public BadRulesFileException(final String theMessage, final Throwable theCause) {
            super(theMessage, theCause);
        }
    }

    /**
     * @return the rules in the file, with their condition XML.
     */
    public static List<RuleInfo> readRulesFile(final File theFile) {
        Document aDocument;
        try {
            DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
            aFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            aFactory.setXIncludeAware(false);
            aFactory.setExpandEntityReferences(false);
            aDocument = aFactory.newDocumentBuilder().parse(theFile);
        } catch (Exception ex) {
            throw new BadRulesFileException("Failed to read rules file " + theFile, ex);
        }
        if (!RULES_ELEMENT.equals(aDocument.getDocumentElement().getNodeName())) {
            throw new BadRulesFileException("Not a rules file: " + theFile, null);
        }
        List<RuleInfo> aResult = new ArrayList<RuleInfo>();
        NodeList aNodes = aDocument.getDocumentElement().getElementsByTagName(RULE_ELEMENT);
        for (int i = 0; i < aNodes.getLength(); i++) {
            Element anElement = (Element) aNodes.item(i);
            try {
                aResult.add(new RuleInfo(anElement.getAttribute(NAME_ATTRIBUTE),
                        Rule.Type.valueOf(anElement.getAttribute(TYPE_ATTRIBUTE)), anElement.getTextContent()));
            } catch (IllegalArgumentException ex) {
                throw new BadRulesFileException("Bad rule type in rules file " + theFile, ex);
            }
        }
        return aResult;
    }

    /**
     * Writes the rules, with the condition XML found in the context, to the file.
     * @return the number of rules written.
     */
    public static int exportRulesToFile(final List<RuleInfo> theRules, final RuleContext theContext, final File theFile)
            throws Exception {
        Document aDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element aRoot = aDocument.createElement(RULES_ELEMENT);
        aDocument.appendChild(aRoot);
        int aCount = 0;
        for (RuleInfo aRuleInfo : theRules) {
            String aConditionXml = theContext.getConditionXml(aRuleInfo.getName(), aRuleInfo.getType());
            if (aConditionXml == null) {
                continue;
            }
            Element anElement = aDocument.createElement(RULE_ELEMENT);
            anElement.setAttribute(NAME_ATTRIBUTE, aRuleInfo.getName());
            anElement.setAttribute(TYPE_ATTRIBUTE, aRuleInfo.getType().name());
            anElement.setTextContent(aConditionXml);
            aRoot.appendChild(anElement);
            aCount++;
        }
        Transformer aTransformer = TransformerFactory.newDefaultInstance().newTransformer();
        aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
        aTransformer.transform(new DOMSource(aDocument), new StreamResult(theFile));
        return aCount;
    }

    /**
     * @return the given rules followed by every rule they refer to, directly or indirectly, as found
     *         in the context (each once, with its condition XML).
     */
    public static List<RuleInfo> addDependencies(final List<RuleInfo> theRules, final RuleContext theContext) {
        List<RuleInfo> aResult = new ArrayList<RuleInfo>(theRules);
        for (RuleInfo aRuleInfo : theRules) {
            Rule aRule = theContext.getRule(aRuleInfo.getName(), aRuleInfo.getType());
            if (aRule == null) {
                continue;
            }
            for (RuleInfo aDependency : new RuleDependencyTracker(aRule, theContext).getDependencies()) {
                if (!aResult.contains(aDependency) && theContext.ruleExists(aDependency.getName(), aDependency.getType())) {
                    aResult.add(new RuleInfo(aDependency.getName(), aDependency.getType(),
                            theContext.getConditionXml(aDependency.getName(), aDependency.getType())));
                }
            }
        }
        return aResult;
    }

    /**
     * Adds the rules to the context. A rule that exists already is overwritten when
     * theOverwrite is set, else it is returned as a conflict.
     * @return two lists: the rules imported, and the conflicts.
     */
    public static List<List<RuleInfo>> importRules(final List<RuleInfo> theRules, final boolean theOverwrite,
            final RuleContext theContext) {
        List<RuleInfo> anImported = new ArrayList<RuleInfo>();
        List<RuleInfo> aConflicts = new ArrayList<RuleInfo>();
        for (RuleInfo aRuleInfo : theRules) {
            boolean isDone;
            if (theContext.ruleExists(aRuleInfo.getName(), aRuleInfo.getType())) {
                if (!theOverwrite) {
                    aConflicts.add(aRuleInfo);
                    continue;
                }
                isDone = theContext.updateRule(aRuleInfo.getName(), aRuleInfo.getConditionXml(), aRuleInfo.getType());
            } else {
                isDone = theContext.addRule(aRuleInfo.getName(), aRuleInfo.getConditionXml(), aRuleInfo.getType());
            }
            if (isDone) {
                anImported.add(aRuleInfo);
            }
        }
        List<List<RuleInfo>> aResult = new ArrayList<List<RuleInfo>>();
        aResult.add(anImported);
        aResult.add(aConflicts);
        return aResult;
    }
}
