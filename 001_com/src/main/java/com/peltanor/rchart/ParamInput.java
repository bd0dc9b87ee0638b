/*
 * Modal AWT dialog that asks for one text value, titled and labelled with the given name. OK,
 * Enter in the text field and Cancel all go to actionPerformed, which closes the dialog; closing
 * the window disposes it without touching the fields, so cancelled stays true. The caller reads
 * cancelled and result once the dialog is gone.
 */
package com.peltanor.rchart;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog asking the value of an SQL parameter [%NAME] of the chart's data.
 */
public class ParamInput extends Dialog implements ActionListener {

	/** True if the dialog was closed without OK. */
	public boolean cancelled = true;

	/** The value entered. */
	public String result = "";

	private TextField field = new TextField(20);
	/**
	 * Kept as a field so actionPerformed can tell Cancel apart by event source.
	 */
	private Button cancel = new Button("Cancel");

	public ParamInput(Frame parent, String name) {
		super(parent, name, true);
		setLayout(new BorderLayout());
		add("North", new Label(name));
		add("Center", field);
		Button ok = new Button("OK");
		Panel buttons = new Panel();
		buttons.add(ok);
		buttons.add(cancel);
		add("South", buttons);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		field.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		// Any source other than Cancel (the OK button, or Enter in the field) stores the text as
		// the result.
		if (e.getSource() != cancel) {
			result = field.getText();
			cancelled = false;
		}
		dispose();
	}
}
