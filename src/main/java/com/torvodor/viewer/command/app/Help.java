/*
 * Command with no behaviour of its own; everything it does is inherited from
 * AppWindowCommandAdapter.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.AppWindowCommandAdapter;

public class Help extends AppWindowCommandAdapter{
}
