package com.torvodor.viewer.command;

import java.util.HashMap;

/** 
* This is an interface defined for POJO's who wants to populate viewer commands dynamically
*/

public interface ViewerCommandInterface
{
  /**
   * These are the keys of each inner command map. The outer map uses the prefixed names below as
   * its keys.
   */
  public static final String COMMAND_CLASS = "commandClass";
  public static final String COMMAND_NAME = "commandName";
  public static final String COMMAND_DESCRIPTION = "commandDescription";
  /**
   * The name is appended to these prefixes unchanged, so spaces and parentheses from a display
   * name stay in the key.
   */
  public static final String ROUTE_STUDY_PREFIX = "Route_Study_to_";
  public static final String SEND_KEYIMAGES_PREFIX = "Send_KeyImages_to_";
  public static final String SELECT_XML_PREFIX = "Select_XML_Integration_";
  public static final String MARKFORCLOSE_XML_PREFIX = "MarkForClose_XML_Integration_";

  /**
  * The implementor of this init, should call the specific method that will populate the viewer commands dynamically for the interested entity
  */
  public void generateViewerCommands(HashMap<String, HashMap<String, String>> aViewerCommands)throws Exception;
}
