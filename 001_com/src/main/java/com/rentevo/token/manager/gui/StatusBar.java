package com.rentevo.token.manager.gui;

import javax.swing.JLabel;

/**
 * The status line of the token manager window: shows the step in progress.
 */
public class StatusBar extends JLabel {

	public StatusBar() {
		super(" ");
	}

	public void setMessage(String message) {
		setText(message);
	}
}
