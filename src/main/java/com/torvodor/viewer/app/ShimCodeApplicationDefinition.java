/*
 * Holds one downloadable application's name, version, runtime arguments, start and shutdown
 * executables, file list and per-file checksums, filled in by fromXML from a DOM node. fromXML
 * looks at the node's direct children and hands each recognised element's text to the matching
 * setter. The files element's element children become both the ordered file list and a map from
 * each file's text to its checksum attribute, which getCheckSum then reads.
 */
package com.torvodor.viewer.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object which represent the shim application.
 */
public class ShimCodeApplicationDefinition
{

  /**
   * Element names are compared exactly against getNodeName, so they are case-sensitive and include
   * any namespace prefix.
   */
  private static final String PRODUCT_NAME = "product.name";
  private static final String PRODUCT_VERSION = "product.version";
  private static final String PORDUCT_FILES = "product.files";
  private static final String PRODUCT_RUNTIME_ARGUMENTS = "product.runtimeArguments";
  private static final String PRODUCT_MAIN_SHUTDOWN_EXECUTABLE = "product.mainShutdownExecutable";
  private static final String PRODUCT_MAINEXECUTABLE = "product.mainExecutable";
  /**
   * Attribute on each file element, not a child element.
   */
  private static final String PRODUCT_FILE_CHECKSUM = "checksum";

  private String name;
  private String version;
  /**
   * The whole runtime-arguments text kept as a single string; it is not split.
   */
  private String args;
  private List<String> files;
  /**
   * Keyed by the exact file text taken from the XML, the same strings that are stored in files.
   */
  private Map<String, String> checksum;
  private String mainExecutable;
  /**
   * Holds the shutdown executable read from product.mainShutdownExecutable.
   */
  private String killBatProcess;

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName(final String name)
  {
    this.name = name;
  }

  /**
   * @return the version
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * @param version
   *          the version to set
   */
  public void setVersion(final String version)
  {
    this.version = version;
  }

  /**
   * @return the args
   */
  public String getArgs()
  {
    return args;
  }

  /**
   * @param args
   *          the args to set
   */
  public void setArgs(final String args)
  {
    this.args = args;
  }

  /**
   * @return the files
   */
  public List<String> getFiles()
  {
    return files;
  }

  /**
   * @param files
   *          the files to set
   */
  public void setFiles(final List<String> files)
  {
    this.files = files;
  }

  /**
   * @param fileName
   *          the file whose checksum is requested
   * @return the checksum of the given file
   */
  public String getCheckSum(String fileName)
  {
    // Needs a checksum map, either from setCheckSum or from a files element in fromXML; otherwise
    // the field is null and this throws NullPointerException. Returns null for a name that is not
    // a key.
    return checksum.get(fileName);
  }

  /**
   * @param checksum
   *          the checksum to set
   */
  public void setCheckSum(final Map<String, String> checksum)
  {
    this.checksum = checksum;
  }

  public String getMainExecutable()
  {
    return mainExecutable;
  }

  public void setMainExecutable(String mainExecutable)
  {
    this.mainExecutable = mainExecutable;
  }

  public String getMainShutdownExecutable()
  {
    return this.killBatProcess;
  }

  public void setMainShutdownExecutable(String killBatProcess)
  {
    this.killBatProcess = killBatProcess;
  }

  /**
   * Returns null for a null node. Text is taken untrimmed, unknown elements are skipped, and a
   * repeated element overwrites the earlier value, so for two product.version children the last
   * one wins.
   */
  public static ShimCodeApplicationDefinition fromXML(Node shimRootNode)
  {
    if (shimRootNode == null)
    {
      return null;
    }
    final ShimCodeApplicationDefinition app = new ShimCodeApplicationDefinition();
    NodeList aRootChildNode = shimRootNode.getChildNodes();
    for (int index = 0; index < aRootChildNode.getLength(); index++)
    {
      Node appProperty = aRootChildNode.item(index);
      if (appProperty == null)
      {
        continue;
      }
      // Text and comment children report names such as "#text", so they fall through to default.
      switch (appProperty.getNodeName())
      {
        case PRODUCT_NAME:
          app.setName(appProperty.getTextContent());
          break;
        case PRODUCT_VERSION:
          app.setVersion(appProperty.getTextContent());
          break;
        case PRODUCT_RUNTIME_ARGUMENTS:
          app.setArgs(appProperty.getTextContent());
          break;
        case PRODUCT_MAIN_SHUTDOWN_EXECUTABLE:
          app.setMainShutdownExecutable(appProperty.getTextContent());
          break;
        case PRODUCT_MAINEXECUTABLE:
          app.setMainExecutable(appProperty.getTextContent());
          break;
        // Uses the constant exactly as it is spelled; its value is still "product.files".
        case PORDUCT_FILES:
          NodeList fileNodes = appProperty.getChildNodes();
          // The capacity counts every child node, whitespace text included, so it is only an upper
          // bound.
          List<String> files = new ArrayList<>(fileNodes.getLength());
          Map<String, String> checksumMap = new HashMap<String, String>();
          for (int fileIndex = 0; fileIndex < fileNodes.getLength(); fileIndex++)
          {
            Node fileNode = fileNodes.item(fileIndex);
            // Skips whitespace text and comments between file elements; only elements are treated
            // as file entries.
            if (fileNode.getNodeType() != Node.ELEMENT_NODE)
            {
              continue;
            }
            Element file = (Element) fileNode;
            files.add(file.getTextContent());
            // A repeated file name shows up twice in the list, but the map keeps only the last
            // checksum. A missing attribute yields an empty value.
            checksumMap.put(file.getTextContent(), file.getAttribute(PRODUCT_FILE_CHECKSUM));
          }
          // A second files element replaces both the list and the map from the first.
          app.setFiles(files);
          app.setCheckSum(checksumMap);
          break;
        default:
          break;
      }
    }
    return app;
  }

}
