/*
 * Window-level command whose name follows the sign: a negative amount gives "WindowLeft", zero or
 * more gives "WindowRight".
 */
package com.torvodor.viewer.command.image;

import org.apache.log4j.Logger;

public class Window extends WindowLevel {

    private static Logger m_logger = Logger.getLogger(Window.class);


    public Window(int amount) {
       super(amount < 0 ? "WindowLeft" : "WindowRight" , amount );
    }
}
