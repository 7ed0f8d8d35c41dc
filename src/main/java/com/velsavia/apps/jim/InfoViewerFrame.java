package com.velsavia.apps.jim;

import com.velsavia.util.DoneButton;
import com.velsavia.util.FileChooser;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;
import com.velsavia.util.VelsaviaEditorPane;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A frame that shows HTML formatted Image info.
 */
class InfoViewerFrame extends JFrame
{
	/**
	 * Unscaled size; WIDTH and HEIGHT below pass it through UIScaling, so edit these base values
	 * rather than the scaled ones.
	 */
	private final static int BASE_WIDTH = 500;

	private final static int BASE_HEIGHT = 325;

	/**
	 * Default width of an InfoViewerFrame.
	 */
	final static int WIDTH = UIScaling.scaleInt(BASE_WIDTH);

	/**
	 * Default height of an InfoViewerFrame.
	 */
	final static int HEIGHT = UIScaling.scaleInt(BASE_HEIGHT);

	private static final String MENU_FILE = "File";

	private static final String MENU_EDIT = "Edit";

	private static final String WRITE_PLAIN_TEXT_LABEL = "Write Plain Text";

	private static final String WRITE_HTML_LABEL = "Write HTML";

	private static final String FIND_LABEL = "Find";

	final JLabel infoLabel = new JLabel("General image information:");

	/**
	 * The ImageDisplayFrame that this InfoViewerFrame shows information for.
	 */
	protected final ImageDisplayFrame imageFrame;

	/*
	 * The pane containing the image info.
	 */
	protected final VelsaviaEditorPane editorPane;

	/*
	 * The scroll pane containing the image information.
	 */
	protected final JScrollPane scrollPane;

	/**
	 * The button for terminating interaction with the info viewer.
	 */
	protected final DoneButton doneButton;

	/* the text to write to a text only file. */
	String plainText = null;

	/*
	 * The find dialog.
	 */
	JDialog findDialog = null;

	/*
	 * The index of the last match found.
	 */
	protected int lastFoundIndex;

	private static final String NO_IMAGE_HTML = "<B>No image loaded</B>";

	/**
	 * The constructor for making an InfoViewerFrame.
	 *
	 * @param frame          the ImageDisplayFrame that this InfoViewerFrame shows information for.
	 * @param geometry       the geometry of the frame (if known).
	 */
	public InfoViewerFrame(final ImageDisplayFrame frame,
						   final WindowGeometry geometry
	) {
		super("Image Info (" + frame.getFrameName() + ")");
		// Movie frames share this viewer, so only the title word changes for them.
		if (frame instanceof MovieFrame) {
			this.setTitle("Movie Info (" + frame.getFrameName() + ")");
		}
		this.imageFrame = frame;
		this.setIconImages(InfoIcon.getImages());

		final InfoViewerFrame.InfoViewerMenuActionListener listener =
			new InfoViewerFrame.InfoViewerMenuActionListener(this);

		final JMenuBar bar = new JMenuBar();

		// File menu
		final JMenu fileMenu = new JMenu(MENU_FILE);
		fileMenu.setMnemonic(KeyEvent.VK_F);

		JMenuItem item = new JMenuItem(WRITE_PLAIN_TEXT_LABEL);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
			ActionEvent.CTRL_MASK));
		item.addActionListener(listener);
		fileMenu.add(item);

		item = new JMenuItem(WRITE_HTML_LABEL);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,
			ActionEvent.CTRL_MASK));
		item.addActionListener(listener);
		fileMenu.add(item);

		// Edit menu
		final JMenu editMenu = new JMenu(MENU_EDIT);
		editMenu.setMnemonic(KeyEvent.VK_E);

		item = new JMenuItem(FIND_LABEL);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
			ActionEvent.CTRL_MASK));
		item.addActionListener(listener);
		editMenu.add(item);

		bar.add(fileMenu);
		bar.add(editMenu);
		this.setJMenuBar(bar);

		// Starts with the "no image" message until setInfoText supplies real content.
		this.editorPane = new VelsaviaEditorPane("text/html", NO_IMAGE_HTML);
		this.editorPane.setEditable(false);
		this.editorPane.setPreferredSize(new Dimension(InfoViewerFrame.WIDTH, InfoViewerFrame.HEIGHT));
		this.scrollPane = new JScrollPane(this.editorPane);

		final Container contentPane = this.getContentPane();
		this.doneButton = new DoneButton(this,
			"Done", "Finish with Info Viewer");

		final GridBagLayout layout = new GridBagLayout();
		contentPane.setLayout(layout);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(layout);
		// An empty panel in column 0 takes all spare width (weightx 1.0), which pushes the Done
		// button in column 1 to the right edge.
		GridBagConstrainer.constrain(buttonPanel,
			new JPanel(),
			0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel,
			this.doneButton,
			1, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.EAST,
			0.0, 0.0,
			0, 0, 0, 2);

		GridBagConstrainer.constrain(contentPane,
			this.infoLabel, 0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST,
			0, 0,
			0, 0, 0, 0);

		// The scroll pane is the only component with vertical weight, so it alone grows when the
		// frame is resized.
		GridBagConstrainer.constrain(contentPane,
			this.scrollPane, 0, 1,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.NORTH,
			1, 3,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(contentPane,
			buttonPanel,
			0, 3,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.SOUTH,
			1, 0,
			0, 0, 0, 0);

		// Packed first so a supplied geometry can then override the packed location and size.
		this.pack();

		// position
		if (geometry != null) {
			geometry.setLocation(this);
			geometry.setSize(this);
		} else {
			this.setLocation(20, 20);
		}

		// Runs after positioning so a geometry or the default location that is off screen is
		// pulled back into view.
		FrameUtils.makeFullyVisible(this);
	} // constructor

	/**
	 * Writes the info shown on this frame to a file as either HTML or plain text.
	 *
	 * @param html true to write HTML; false to write text only.
	 */
	public void writeInfo(final boolean html) {
		JFileChooser fc;
		if (html) {
			fc = new FileChooser.SaveChooser(new String[]{"html", "HTML"},
				"Hypertext Markup Language (HTML)", null);
		} else {
			fc = new FileChooser.SaveChooser(new String[]{"txt", "TXT"},
				"Text", null);
		}
		if (fc.showDialog(this, "Write") == JFileChooser.APPROVE_OPTION) {
			final File f = fc.getSelectedFile();
			this.imageFrame.showStatus("writing info to " + f.toString());

			boolean append = false;
			if (f.exists()) {
				final Object[] options = {"Overwrite", "Append", "Cancel"};
				// The custom options map by index onto the standard return codes: 0 Overwrite is
				// YES_OPTION, 1 Append is NO_OPTION, and Cancel or closing the dialog falls to the
				// default case.
				switch (JOptionPane.showOptionDialog(this,
					"Warning: output file " + f.getName() + " already exists",
					"Select an option",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[0])) {
					case JOptionPane.YES_OPTION:
						append = false;
						break;
					case JOptionPane.NO_OPTION:
						append = true;
						break;
					default: // Cancel or dialog closed
						// Returns before busyCursors, so there is no cursor state to restore on
						// this path.
						return;
				}
			}

			this.imageFrame.busyCursors();
			try {
				f.getCanonicalPath();
				// The append flag comes from the dialog; it stays false when the file is new.
				// Autoflush is on.
				final PrintStream ps = new PrintStream(new FileOutputStream(f.getAbsolutePath(), append), true);
				try {
					this.printInfo(ps, html);
				} finally {
					if (ps != null) ps.close();
				}
			} catch (IOException e) {
				this.imageFrame.showError("write of image info failed: " + e.getMessage());
			} finally {
				// Cursors are restored and the status is set whatever the write outcome, including
				// after an error.
				this.imageFrame.readyCursors();
				this.imageFrame.showStatus("write of info finished.");
			}
		} else
			this.imageFrame.showStatus("write of info cancelled.");
	} // writeInfo

	/**
	 * Prints the Image Info to a PrintStream
	 *
	 * @param stream the PrintStream to print to.
	 * @param html   true to print as HTML.
	 */
	public void printInfo(final PrintStream stream, final boolean html) {
		// HTML output is the editor pane's current text. Plain text output is the stored string,
		// and nothing is written when it is null, as in the "no image" state.
		if (html) {
			stream.print(this.editorPane.getText());
		} else if (this.plainText != null) {
			stream.print(this.plainText);
		}
	}

	/**
	 * Shows a dialog for entering a search string
	 */
	public void showFindDialog() {
		// The dialog is created once, on first use, and the same instance is reused afterwards.
		if (this.findDialog == null)
			this.findDialog = new FindDialog(this);
		this.findDialog.setVisible(true);
	}

	/*
	 * Shows that there is no image loaded.
	 */
	void showNoImage() {
		this.setNoImageText();
		// Restores the frame if it was iconified before showing it.
		this.setState(Frame.NORMAL);
		this.setVisible(true);
	}

	void showInfo(final String html,
				  final String plainText
	) {
		this.setInfoText(html, plainText);
		this.setState(Frame.NORMAL);
		this.setVisible(true);
	}

	void setNoImageText() {
		this.setInfoText(InfoViewerFrame.NO_IMAGE_HTML, null);
	}

	/*
	 * Sets the text to the HTML input.
	 */
	void setInfoText(final String html,
					 final String plainText
	) {
		// plainText is updated at once, but the HTML is set later on the event thread, so for a
		// short time the two can describe different images.
		this.plainText = plainText;

		final InfoViewerFrame frame = this;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.editorPane.setText(html);
				// Moves the caret to 0 and scrolls to the top so that new content is not shown at
				// the previous scroll position.
				frame.editorPane.setCaretPosition(0); // scroll to beginning
				frame.editorPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
				frame.editorPane.revalidate();
			}
		});
	} // setInfoText

	/**
	 * Searches for string in image info.
	 *
	 * @param searchString the string to search for
	 * @param backwards    true to go backwards
	 * @param matchCase    true for case sensitive search
	 * @param next         true to search next (start searching from next char)
	 * @return the index of the next occurrence of the string; search wraps around if necessary.
	 * @returns -1 if string not found.
	 */
	public int search(final String searchString,
					  boolean backwards,
					  final boolean matchCase,
					  final boolean next
	) {
		final Document doc = this.editorPane.getDocument();
		String text = null;

		// If getText fails, text stays null and findIndex returns -1 for it.
		try {
			text = doc.getText(0, doc.getLength());
			// An empty or null search string leaves the current selection untouched.
			if (searchString == null || searchString.length() == 0) return -1;
		} catch (BadLocationException e) {
			System.err.println("Bad text location in InfoViewerFrame.search()");
		}

		// A backwards search starts just past the end of the selection and a forward search starts
		// at its beginning; with next set, findIndex then steps over the current match.
		int pos = 0;
		if (backwards)
			pos = this.editorPane.getSelectionEnd() + 1;
		else
			pos = this.editorPane.getSelectionStart();
		final int result = InfoViewerFrame.findIndex(text, searchString, pos, backwards, matchCase, next);

		if (result >= 0) {
			// found one
			if (!backwards) {
				this.editorPane.setSelectionStart(result);
				this.editorPane.setSelectionEnd(result + searchString.length());
			} else {
				this.editorPane.setSelectionStart(result - searchString.length());
				this.editorPane.setSelectionEnd(result);
			}
			this.editorPane.getCaret().setSelectionVisible(true);
			this.lastFoundIndex = result;
		}

		return result;
	} // search

	/*
	 * Searches for a given string from a certain position.
	 * <p>
	 * The search wraps around if necessary.
	 *
	 * @param inString    the string to be searched in.
	 * @param searchString    the string to search for.
	 * @param pos    the position in the string to start the search.
	 * @param bkwds    true to search backwards; false to search forwards.
	 * @param matchCase    true if text matching should be case sensitive.
	 * @param nxt    true if we want the next occurrence from pos; false if we want the first occurrence up to pos.
	 * @returns the index of the string in inString (the end of the match when searching backwards).
	 * @returns -1 if string not found.
	 */
	static int findIndex(String inString,   // the string to search in
						 String searchString,   // the string to search for
						 int pos,    // the position in the text to start the search
						 final boolean bkwds,   // true to search backwards
						 final boolean matchCase,   // true for case sensitive match
						 final boolean nxt   // true to search for next string
	) {
		// Null or empty text or search string returns -1 before any other work.
		if (inString == null || inString.length() == 0) return -1;
		if (searchString == null || searchString.length() == 0) return -1;

		// check for case sensitivity
		if (!matchCase) {
			inString = inString.toUpperCase();
			searchString = searchString.toUpperCase();
		}

		// Example: text "abcabc", search "abc", selection [3,6], backwards. pos = 7, minus 3 gives
		// 4, substring(0,4) is "abca", its last match is at 0, so 3 is returned and the selection
		// becomes [0,3].
		if (nxt) {
			if (!bkwds)
				pos += searchString.length(); // skip at least the current string
			else
				pos -= searchString.length(); // skip at least the current string
		}
		// Clamps pos to 0..length-1. For a backwards search this means a match ending at the very
		// last character is found only by the wrap-around branch.
		if (pos < 0) pos = 0;
		if (pos >= inString.length()) pos = inString.length() - 1;

		int found;
		if (!bkwds) {
			// forward search
			found = inString.indexOf(searchString, pos);
			if (found >= 0)
				return found;
			else
				return inString.indexOf(searchString, 0); // wrap around to the beginning
		} else {
			// backward search
			found = inString.substring(0, pos).lastIndexOf(searchString);
			if (found >= 0) {
				return found + searchString.length();
			} else {
				// search failed; wrap around and search from the end
				found = inString.lastIndexOf(searchString);
				if (found >= 0) {
					return found + searchString.length();
				} else
					return -1;
			}
		}
	} // findIndex

	/**
	 * The ActionListener for Menu buttons and keyboard accelerators.
	 */
	final static class InfoViewerMenuActionListener
		implements ActionListener {
		InfoViewerFrame frame;

		InfoViewerMenuActionListener(final InfoViewerFrame frame) {
			this.frame = frame;
		}

		public void actionPerformed(final ActionEvent e) {
			// Menu items are the only sources registered, so the cast holds. Dispatch compares
			// against the same label constants used to build the items.
			final String actionCommand = ((JMenuItem) e.getSource()).getActionCommand();
			if (actionCommand.equals(InfoViewerFrame.WRITE_PLAIN_TEXT_LABEL)) {
				this.frame.writeInfo(false);
			} else if (actionCommand.equals(InfoViewerFrame.WRITE_HTML_LABEL)) {
				this.frame.writeInfo(true);
			} else if (actionCommand.equals(InfoViewerFrame.FIND_LABEL)) {
				this.frame.showFindDialog();
			}
		} // actionPerformed

	} // class InfoViewerMenuActionListener

} // class InfoViewerFrame
