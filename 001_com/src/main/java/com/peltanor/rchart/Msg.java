/*
 * Shows a modal dialog with one or two lines of text and an OK button that hides it. The
 * constructor builds the layout: an empty top panel, a grey title label over a message label, and
 * the button at the bottom, at a fixed position and size. actionPerformed is the button's
 * listener.
 */
package com.peltanor.rchart;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Msg extends Dialog implements ActionListener
{
  // Panels for layout

  Panel headerPanel = new Panel ();
  Panel messagePanel = new Panel ();
  Panel buttonPanel = new Panel ();

  // User interface controls

  Label titleLabel = new Label ();
  Label messageLabel = new Label ();

  Button okButton = new Button ("OK");

  //
  // Constructor, the array of strings holds up to two lines of text to display
  //

  public Msg (java.awt.Frame parent, String title , String [] msg)
    {
      super (parent, title, true);

      // horizontal padding

      int hPadding = 10;

      // layout

      setLayout(new BorderLayout());
      messagePanel.setLayout(new BorderLayout());

      // set text

      titleLabel.setBackground (Color.lightGray);
      // msg must hold at least one element; msg[1], when present, fills the message label, and
      // entries past the second are ignored.
      titleLabel.setText(msg[0]);
      messageLabel.setText("");
      if (msg.length > 1) messageLabel.setText (msg[1]);

      // set up button listener

      okButton.addActionListener(this);
      okButton.setActionCommand("OK");
      buttonPanel.add(okButton);

      // build panel

      messagePanel.add("North", titleLabel);
      messagePanel.add("Center", messageLabel);

      add("North", headerPanel);
      add("Center", messagePanel);
      add("South", buttonPanel);

      setBounds(100, 100, 300, 130);
      setBackground (Color.lightGray);
    }

  public void actionPerformed ( ActionEvent e )
    {
      // Reacts only to the command set on the OK button; hide closes the dialog without disposing
      // it.
      if ( e.getActionCommand().compareTo("OK") == 0 ) hide();
    }
}
