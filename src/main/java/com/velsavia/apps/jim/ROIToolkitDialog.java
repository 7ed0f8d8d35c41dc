package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.Beep;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * SKELETON ROIToolkitDialog
 */
public class ROIToolkitDialog
{
	// members

	/**
	 * Listens to key presses in the ROI set.
	 */
	final static class ROISelectKeyListener implements KeyListener
	{
		final ROIToolkitDialog dialog;

		ROISelectKeyListener ( ROIToolkitDialog dialog )
		{
			this.dialog = dialog;
		}

		@Override
		public void keyPressed ( KeyEvent event )
		{
		}

		@Override
		public void keyTyped ( KeyEvent event )
		{
			// Shortcuts fire only on unmodified keys, and never while the user is typing into a text
			// field or a menu item.
			if ( !event.isAltDown() && !event.isMetaDown() && !event.isControlDown() && !( event.getComponent() instanceof JTextComponent ) && !( event.getComponent() instanceof JMenuItem ) ) {
				ViewableImage image = this.dialog.frame.getViewableImage();
				// Acts only when an image is loaded and the ROI toolkit dialog is showing.
				if ( image != null && this.dialog.frame.roiToolkitDialog != null && this.dialog.frame.roiToolkitDialog.isVisible() ) {
					List selectedROIs = image.getSelectedROIs();
					// key typed events carry the escape character, not a key code
					if ( event.getKeyChar() == 27 ) {
						this.dialog.frame.cancelROIAction();
					} else {
						// The switch uses the resolved key. The colour value below uses the raw typed
						// character.
						char key = AcceleratorMapping.resolveKey( event.getKeyChar() );
						// ROI shortcuts are ignored while the frame is in interactive mode.
						if ( !this.dialog.frame.isInteractiveMode() ) {
							switch ( key ) {
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
									// With nothing selected, a colour key only beeps and reports the
									// error in both the dialog and the frame.
									if ( selectedROIs.size() <= 0 ) {
										Beep.boop();
										this.dialog.setStatusMessage( "invalid keyboard action" );
										this.dialog.frame.showStatus( "invalid keyboard action" );
									} else {
										Iterator iterator = selectedROIs.iterator();

										while( iterator.hasNext() ) {
											ROI roi = ( ROI ) iterator.next();
											// The digit character becomes the colour number. For
											// example, '5' (53) - 48 gives colour 5.
											roi.setUserColour( ( byte ) ( event.getKeyChar() - 48 ) );
											// Each ROI's slice is flagged as changed separately, since
											// the selection can span several slices.
											this.dialog.frame.setROIsChanged( roi.getSlice(), true );
										}

										// The views are refreshed once after all selected ROIs are
										// recoloured, not once per ROI.
										this.dialog.frame.updateROIDetail();
										this.dialog.frame.repaintROIs();
										this.dialog.frame.updateRoamingViews();
									}
									break;
								// All of these keys, and any key not listed, do nothing here. '9' is
								// not a colour key.
								case ';':
								case ':':
								case '=':
								case '?':
								case '@':
								case 'A':
								case 'B':
								case 'C':
								case 'D':
								case 'E':
								case 'F':
								case 'G':
								case 'H':
								case 'I':
								case 'K':
								case 'L':
								case 'M':
								case 'N':
								case 'O':
								case 'P':
								case 'Q':
								case 'R':
								case 'S':
								case 'T':
								case 'U':
								case 'V':
								case 'W':
								case 'X':
								case 'Y':
								case 'Z':
								case '[':
								case '\\':
								case ']':
								case '^':
								case '_':
								case '`':
								case 'a':
								case 'b':
								case 'c':
								case 'd':
								case 'e':
								case 'f':
								case 'g':
								case 'h':
								case 'i':
								case 'k':
								case 'l':
								case 'm':
								case 'n':
								case 'o':
								case 'p':
								case 'q':
								case 'r':
								case 's':
								case 't':
								case 'u':
								case 'v':
								case 'w':
								case 'x':
								case 'y':
								default:
									break;
								case '<':
									// '<' and '>' call selectSliceROIs with -1 and +1 respectively.
									this.dialog.frame.selectSliceROIs( -1 );
									break;
								case '>':
									this.dialog.frame.selectSliceROIs( 1 );
									break;
								case 'j':
									// Passes the current selection, read before any action in this
									// handler.
									this.dialog.frame.selectOverlappingROIs( selectedROIs );
									break;
								// The DEL character (0x7F) deletes the ROIs. This is the last case, so
								// it needs no break.
								case '\u007f':
									this.dialog.frame.deleteROIs();
							}
						}
					}
				}
			}
		}

		@Override
		public void keyReleased ( KeyEvent event )
		{
		}
	}

	/**
	 * Turns ROI statistics display on or off from the stats toggle.
	 */
	final static class StatsOnOffActionListener implements ActionListener
	{
		final ROIToolkitDialog dialog;

		StatsOnOffActionListener ( ROIToolkitDialog dialog )
		{
			this.dialog = dialog;
		}

		@Override
		public void actionPerformed ( ActionEvent event )
		{
			// Any other active tool is deselected before the stats state changes.
			if ( this.dialog.otherToolButton.isSelected() ) {
				this.dialog.deselectOtherTool();
			}

			// Turning stats on disables ROI operations. Turning stats off does not re-enable them
			// here.
			if ( this.dialog.statsToggle.isSelected() ) {
				this.dialog.setROIOperationsEnabled( false );
			}

			if ( !this.dialog.statsToggle.isSelected() ) {
				this.dialog.statsPanel.clearStats();
			} else {
				// The cursors are restored even if the stats update throws.
				try {
					this.dialog.frame.busyCursors();
					this.dialog.frame.updateROIStats();
				} finally {
					this.dialog.frame.readyCursors();
				}
			}

		}
	}

}
