package com.torvodor.viewer.synth.ui.common;

import com.torvodor.util.StringUtils;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

public class CopyrightInfoPanel extends JPanel {

  private static final long serialVersionUID = 2681048564014535236L;

  /**
   * Used only to report a failure while initGUI builds the rows.
   */
  private static final Logger itsLogger = Logger.getLogger(CopyrightInfoPanel.class);

  private static final String DEFAULT_FONT = "Tahoma";
  private static final Font FONT_TITLE = new Font(DEFAULT_FONT, Font.BOLD, 14);
  private static final Font FONT_DESCRIPTION = new Font(DEFAULT_FONT, Font.PLAIN, 13);
  private static final Font SOUP_COPYRIGHT = new Font(DEFAULT_FONT, Font.PLAIN, 13);

  private static final String AUTHOR_REDHAT = "Red Hat, Inc.";

  /**
   * These three shared items must stay declared above SOUP_ITEMS. Instance fields initialize in
   * source order, so moving them below would leave them null inside the array initializer, and
   * getDescription would silently drop the "used by" suffix.
   */
  private final SoupItem WILDFLY = new SoupItem("Wildfly", "11.0.0.Final", "application server", "2017", AUTHOR_REDHAT);
  private final SoupItem NETTY_XNIO = new SoupItem("Netty XNIO Transport", "0.1.2.Final", "transport layer used by Wildfly", "2017", AUTHOR_REDHAT);
  private final SoupItem INFINISPAN = new SoupItem("Infinispan", "5.1.2.Final", "A server-side in-memory storage for generating web response", "2012", AUTHOR_REDHAT);

  /**
   * Array order is display order. Two of the shared items also appear here as entries of their
   * own, while others reference them as dependents.
   */
  private final SoupItem[] SOUP_ITEMS = {
    new SoupItem("Commons Beanutils", "1.9.4", "Reusable Java components, covering various functionalities", "2019", "Apache"),
    new SoupItem("Commons Collections", "3.2.2", "Reusable Java components, covering various functionalities", "2015", "Apache"),
    new SoupItem("Encoder", "1.2.2", "Defend against Cross Site Scripting Vulnerabilities", "2017", "The OWASP Foundation"),
    new SoupItem("HornetQ", "2.2.21", "Used for Messaging", "2012", "JBoss"),
    new SoupItem("Hibernate Commons Annotations", "3.2.0.Final", "Java annotation support", "2010", AUTHOR_REDHAT),
    new SoupItem("Hibernate Commons Annotations", "5.0.1.Final", "Java annotation support", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("Hibernate Core", "3.6.10.Final", "Database access support from the PACS viewer", "2012", AUTHOR_REDHAT),
    new SoupItem("Hibernate Core", "5.1.10.Final", "Database access support", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("Hibernate Search", "5.5.8.Final", "Database searching capability used by Hibernate ORM", "2017", AUTHOR_REDHAT),
    INFINISPAN,
    new SoupItem("Infinispan", "8.2.8.Final", "A cache store", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("IronJacamar", "1.4.6.Final", "An implementation of the JCA specification", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("Java Native Access", "4.3.0", "Create network shares on the server during installation", "2017", "Todd Fast, Timothy Wall, Liang Chen"),
    new SoupItem("JBossWS Stack CXF Resources", "5.1.9.Final", "Provides JAX-WS functionalities", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("JBoss JAXB Introductions", "1.0.2.GA", "JAXB-support", "2009", AUTHOR_REDHAT),
    new SoupItem("JBoss Remote Naming", "1.0.2.Final", "JNDI remote object invocation", "2012", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("JBoss STDIO", "1.0.2.GA", "Logging interface", "2013", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("JDesktop Integration Components", "0.9.5", "Embedded browser in the viewer", "2008", "Armin Chen, Alexey Utkin, George Zhang"),
    new SoupItem("JExcelApi", "2.6.10", "Read from and write to Microsoft Excel spreadsheets in various PACS Tools", "2009", "Andrew Kahn"),
    new SoupItem("JGroups", "3.0.6.Final", "A messaging toolkit", "2012", AUTHOR_REDHAT, INFINISPAN),
    new SoupItem("JipiJapa", "11.0.0.Final", "JPA integration", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("Narayana", "5.5.30.Final", "Transactions toolkit", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("Netty", "3.2.10", "Used for viewer to communicate with server", "2013", "Netty Project Community"),
    NETTY_XNIO,
    new SoupItem("PicketBox", "5.0.2.Final", "Security framework", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("Remoting JMX", "3.0.0.Final", "Remote server access over JMX", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("RESTEasy", "3.0.24", "A framework that provides RESTful Web Services", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("SLF4J: JBoss Log Manager", "1.0.3.GA", "Logging support", "2013", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("StAX Mapper", "1.3.0.Final", "XML reader", "2016", AUTHOR_REDHAT),
    new SoupItem("Undertow", "1.0.1.Final", "The Java Web Server", "2015", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("WildFly Core", "3.0.8.Final", "The core runtime", "2017", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("XNIO NIO Implementation", "3.0.3.GA", "The API definition", "2012", AUTHOR_REDHAT, NETTY_XNIO),
    new SoupItem("XOM", "1.2.10", "XML processing", "2013", AUTHOR_REDHAT, WILDFLY),
    new SoupItem("XTS Jbossxts", "5.5.30.Final", "Supports Web Services Transactions (XTS)", "2017", AUTHOR_REDHAT),
    new SoupItem("Æsh", "0.66.19", "The command-line interface", "2017", AUTHOR_REDHAT, WILDFLY)
  };

  /*
    * Default constructor
    */
  public CopyrightInfoPanel() {
    // The item fields are already initialized when this runs, so the list is complete. A second
    // call would add another full set of components over the same grid rows.
    initGUI();
  }

  /*
    * Initializes GUI components
    */
  public void initGUI() {
    try {
      setLayout(new GridBagLayout());
      Insets cpyInsets = new Insets(5, 5, 5, 0);
      // GridBagLayout stores a copy of the constraints on each add, so this one object is mutated
      // and reused for every component. The anchor, fill and insets set here apply to all rows,
      // while the grid position, width and weight are overwritten per component.
      GridBagConstraints constraints = new GridBagConstraints(0, 0, 0, 1, 2.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, cpyInsets, 0, 0);
      // Each item advances this counter by three. The first item uses rows 0, 1 and 2, the second
      // uses rows 3, 4 and 5.
      int aLayoutRow = 0;

      for (SoupItem item: SOUP_ITEMS) {

        JLabel aLabel = new JLabel();
        constraints.gridx = 0;
        constraints.gridy = aLayoutRow;
        constraints.gridwidth = 1;
        constraints.weightx = 10;
        // Name labels get a weightx of 10 against 1 for descriptions, so most extra horizontal
        // space goes to the name column.
        add(aLabel, constraints);
        aLabel.setFont(FONT_TITLE);
        aLabel.setText(item.getDisplayName());

        JLabel aLabel1 = new JLabel();
        constraints.gridx = 2;
        constraints.gridy = aLayoutRow++;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        add(aLabel1, constraints);
        aLabel1.setFont(FONT_DESCRIPTION);
        aLabel1.setText(item.getDescription());

        JLabel aLabel2 = new JLabel();
        constraints.gridx = 0;
        constraints.gridy = aLayoutRow++;
        constraints.weightx = 2;
        add(aLabel2, constraints);
        aLabel2.setFont(SOUP_COPYRIGHT);
        aLabel2.setText(item.getCopyrightStatement());

        //Add separator line for entries
        constraints.gridx = 0;
        constraints.gridy = aLayoutRow++;
        constraints.weightx = 2;
        add(new JSeparator(), constraints);
      }
    } catch (Exception e) {
      // Components added before the failure stay in the panel, so a partial list can be shown.
      itsLogger.error("Unable to finish creating the CopyrightInfoPanel", e);
    }
  }

  /*
    * Class: SoupItem
    * 
    * SoupItem contains the information and description of the product used in the viewer.
    */
  class SoupItem {

    private String productName;
    private String productVersion;
    private String description;
    private String year;
    private String authors;
    /**
     * Stays null for items built with the five-argument constructor, in which case getDescription
     * adds no "used by" text.
     */
    private SoupItem dependentSoupItem;

    public SoupItem(String productName, String productVersion, String description, String year, String authors) {
      this.productName = productName;
      this.productVersion = productVersion;
      this.description = description;
      this.year = year;
      this.authors = authors;
    }

    public SoupItem(String productName, String productVersion, String description, String year, String authors, SoupItem dependentSoupItem) {
      this(productName, productVersion, description, year, authors);
      this.dependentSoupItem = dependentSoupItem;
    }

    public String getDisplayName() {
      // The version is added only when it is non-empty. Name "Foo" with version "1.0" gives "Foo,
      // 1.0"; with an empty version it gives just "Foo".
      StringBuilder dispName = new StringBuilder(productName);
      if (!StringUtils.isNullOrEmpty(productVersion)) {
        dispName.append(", ").append(productVersion);
      }
      return dispName.toString();
    }

    /**
     * Joins the trimmed description, then " used by " with the dependent's name, then a final
     * period unless one is already there. Description "A cache store" with dependent "Bar" gives
     * "A cache store used by Bar." If both parts are empty, the result is an empty string with no
     * period.
     */
    public String getDescription() {
      StringBuilder descriptionBuilder = new StringBuilder();
      if (!StringUtils.isNullOrEmpty(description)) {
        descriptionBuilder.append(description.trim());
      }
      if (dependentSoupItem != null && !StringUtils.isNullOrEmpty(dependentSoupItem.productName)) {
        descriptionBuilder.append(" used by ").append(dependentSoupItem.productName);
      }
      if (descriptionBuilder.toString().length() > 0 && !descriptionBuilder.toString().endsWith(".")) {
        descriptionBuilder.append(".");
      }

      return descriptionBuilder.toString();
    }

    public String getCopyrightStatement() {
      return new StringBuilder("Copyright © ").append(year).append(" ").append(authors).toString();
    }
  }
}
