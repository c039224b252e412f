/*
 * Shows a small settings window for a SimpleSocketTool, where the user picks text or hex operating
 * mode and whether sent data is echoed. CreateSettingsWindow builds the frame on the Swing event
 * thread and places it next to the main window. The controls start from the tool's intSettings
 * array. Picking a mode radio button changes the send field's caret listener at once. Save & Exit
 * writes both choices back into intSettings, sets the send field's tooltip for the chosen mode and
 * disposes the window.
 */
package com.priralin.simplesockettool;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

public class SSTsettingWindow extends JFrame {
	private static final long serialVersionUID = -1202710097630202863L;
	private JPanel contentPane;
	/**
	 * Holds the window made by the latest CreateSettingsWindow call; each call replaces it.
	 */
	private static SSTsettingWindow frame;
	private ButtonGroup modeGroup = new ButtonGroup();
	private final Action saveExit = new SaveExit();
	private SimpleSocketTool sst;
	JRadioButton rdbtnTextMode = new JRadioButton("Text Mode");
	JCheckBox checkBox = new JCheckBox("");

	/**
	 * Create the frame.
	 */
	public SSTsettingWindow(final SimpleSocketTool sst) {
		setResizable(false);
		this.sst = sst;
		setTitle("Settings");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Opens 50 pixels right of and below the main frame's top-left corner, so
		// SimpleSocketTool.window must already be set before this constructor runs.
		setBounds(SimpleSocketTool.window.frmMain.getLocation().x+50,
				SimpleSocketTool.window.frmMain.getLocation().y+50,
				256, 187);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		SpringLayout sl_contentPane = new SpringLayout();
		contentPane.setLayout(sl_contentPane);
		rdbtnTextMode.setToolTipText("The normal text mode for send/recieve");
		
		// checkMode is already set here because field initializers run before the constructor
		// body, even though the field is declared further down.
		rdbtnTextMode.addActionListener(checkMode);
		sl_contentPane.putConstraint(SpringLayout.NORTH, rdbtnTextMode, 5, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, rdbtnTextMode, 125, SpringLayout.WEST, contentPane);
		// A nonzero slot 0 means text mode: 1 selects this button, and 0 selects the hex button at
		// the matching hex line.
		rdbtnTextMode.setSelected(sst.intSettings[0]!=0);
		contentPane.add(rdbtnTextMode);
		
		// The group keeps the two mode buttons mutually exclusive, so exactly one stays selected.
		modeGroup.add(rdbtnTextMode);
		
		rdbtnHexMode = new JRadioButton("HEX Mode");
		rdbtnHexMode.addActionListener(checkMode);
		rdbtnHexMode.setToolTipText("Select this option to be able to send and view Hexadecimal values");
		sl_contentPane.putConstraint(SpringLayout.NORTH, rdbtnHexMode, 0, SpringLayout.SOUTH, rdbtnTextMode);
		sl_contentPane.putConstraint(SpringLayout.WEST, rdbtnHexMode, 125, SpringLayout.WEST, contentPane);
		rdbtnHexMode.setSelected(sst.intSettings[0]==0);
		contentPane.add(rdbtnHexMode);
		
		modeGroup.add(rdbtnHexMode);
		
		JLabel lblOperating = new JLabel("Operating");
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblOperating, 10, SpringLayout.NORTH, rdbtnTextMode);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblOperating, 5, SpringLayout.WEST, contentPane);
		contentPane.add(lblOperating);
		
		JLabel lblMode = new JLabel("Mode:");
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblMode, 2, SpringLayout.SOUTH, lblOperating);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblMode, 0, SpringLayout.WEST, lblOperating);
		contentPane.add(lblMode);
		
		JButton btnSaveExit = new JButton("Save & Exit");
		btnSaveExit.setToolTipText("Save current settings and exit");
		// setAction takes the button's label and tooltip from the action's NAME and
		// SHORT_DESCRIPTION, replacing the text set above.
		btnSaveExit.setAction(saveExit);
		sl_contentPane.putConstraint(SpringLayout.WEST, btnSaveExit, 10, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnSaveExit, -10, SpringLayout.SOUTH, contentPane);
		contentPane.add(btnSaveExit);
		
		JLabel lblEchoSentData = new JLabel("Echo sent data:");
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblEchoSentData, 17, SpringLayout.SOUTH, lblMode);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblEchoSentData, 0, SpringLayout.WEST, lblMode);
		contentPane.add(lblEchoSentData);
		
		checkBox.setToolTipText("Add a new line starting with \"S:\" for each send operation");
		checkBox.setSelected(true);
		sl_contentPane.putConstraint(SpringLayout.NORTH, checkBox, 0, SpringLayout.NORTH, lblEchoSentData);
		sl_contentPane.putConstraint(SpringLayout.WEST, checkBox, 0, SpringLayout.WEST, rdbtnHexMode);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, checkBox, 0, SpringLayout.SOUTH, lblEchoSentData);
		// Overrides the default selection set above, so the box shows the stored echo flag:
		// nonzero checks it, 0 leaves it unchecked.
		checkBox.setSelected(sst.intSettings[1]!=0);
		contentPane.add(checkBox);
	}
	
	
	/**
	 * Open the settings window.
	 */
	static void CreateSettingsWindow(final SimpleSocketTool sst) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// If construction throws, for example because the main window is not yet set,
					// the stack trace is printed and no window appears.
					frame = new SSTsettingWindow(sst);
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Writes the controls back into the shared settings only when the user clicks the button, then
	 * closes the window.
	 */
	private class SaveExit extends AbstractAction {
		private static final long serialVersionUID = 6324441787261916901L;
		public SaveExit() {
			putValue(NAME, "Save & Exit");
			putValue(SHORT_DESCRIPTION, "Save settings and exit this window");
		}
			@Override
		public void actionPerformed(ActionEvent e) {
			//0 Mode
			//1 echo send data
			sst.intSettings[0] = rdbtnTextMode.isSelected()?1:0;
			// Slot 0 gets 1 for text mode and 0 for hex, and slot 1 gets 1 when echo is checked,
			// the same encoding the constructor reads.
			sst.intSettings[1] = checkBox.isSelected()?1:0;
			// The tooltip follows the saved mode; in hex mode it describes the byte format, e.g.
			// "4A 41 56 41" for four bytes.
			if(sst.intSettings[0]==1){
				sst.txtSendContent.setToolTipText("Enter text to send, use ENTER to add newline");
			}else{
				sst.txtSendContent.setToolTipText("Enter byte value to send in format [00-FF][space][00-FF], ex: 4A 41 56 41");
			}
			// The caret listener is not touched here because CheckMode already changed it when the
			// mode button was clicked.
			SSTsettingWindow.this.dispose();
		}
	}
	private final Action checkMode = new CheckMode();
	private class CheckMode extends AbstractAction {
		private static final long serialVersionUID = -2068153491797710734L;

			@Override
		public void actionPerformed(ActionEvent e) {
			// Hex mode attaches the hex caret listener to the send field, and text mode removes
			// it. It is removed first, so choosing hex again does not attach a second copy.
			sst.txtSendContent.removeCaretListener(sst.hexInputTextfield);
			if(rdbtnHexMode.isSelected())
				sst.txtSendContent.addCaretListener(sst.hexInputTextfield);
		}
	}
	/**
	 * Set in the constructor and read by CheckMode when a mode button is clicked.
	 */
	private JRadioButton rdbtnHexMode;
}
