/*
 * Declares accessors that read or assign a Command's label, type, priority, numeric ID and
 * placement flags.
 */
package com.nokia.phone.sdk.concept.ui;

import javax.microedition.lcdui.Command;

public interface CommandAccess {
	void setID(Command command, int id);
	String getLabel(Command command);
	String getLongLabbel(Command command);
	int getType(Command command);
	int getPriority(Command command);
	int getID(Command command);
	boolean isForcedRight(Command command);
	boolean isForcedMiddle(Command command);
}
