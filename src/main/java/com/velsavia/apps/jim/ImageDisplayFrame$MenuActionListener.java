package com.velsavia.apps.jim;

import com.velsavia.platform.ErrorReporter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ImageDisplayFrame$MenuActionListener
implements ActionListener {

	ImageDisplayFrame$MenuActionListener(final ImageDisplayFrame $owner) {
		this.owner = $owner;
	}


	final ImageDisplayFrame owner;

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatch matches exact command strings. A menu label with no matching branch reaches the
		// InternalError at the end.
		final String command = e.getActionCommand();

		if (command.equals("Load ...")) {
			this.owner.loadImageDialog();
		}

		else if (command.equals("Reload")) {
			this.owner.loadFile(this.owner.currentFile, true, true);
		}

		else if (command.equals("Image Converter ...")) {
			this.owner.showImageConverter();
		}

		else if (command.equals("Raw Data Converter ...")) {
			this.owner.showRawDataConverter();
		}

		else if (command.equals("Picture Converter ...")) {
			this.owner.showPictureConverter();
		}

		else if (command.equals("DICOM Query/Retrieve ...")) {
			this.owner.showDicomQueryRetrieve();
		}

		else if (command.equals("Image Anonymiser ...")) {
			this.owner.showImageAnonymiser();
		}

		else if (command.equals("Unload")) {
			this.owner.unloadImage();
		}

		else if (command.equals("File Manager ...")) {
			this.owner.showFileManager();
		}

		else if (command.equals("Save As ...")) {
			// Null name and class mean no fast-save preset, unlike fast-save items, which supply
			// both.
			ImageDisplayFrame.saveFileSet(this.owner, (String)null, (Class)null, false);
		}

		else if (command.equals("Manage Fast Save Lists ...")) {
			ImageDisplayFrame.manageFastSaveLists(this.owner);
		}

		else if (command.equals("Spawn")) {
			// Only master main frames and movie frames spawn a copy. Other frame types ignore
			// Spawn.
			if (this.owner instanceof MasterMainDisplayFrame) {
				new MainDisplayFrame((MasterMainDisplayFrame)this.owner).setVisible(true);
			}
			else if (this.owner instanceof MovieFrame) {
				final MovieFrame movieFrame = new MovieFrame((MovieFrame)this.owner);
				movieFrame.setVisible(true);
			}
		}

		else if (command.equals("Interpolated")) {
			this.owner.getCurrentView().getCanvas().repaint();
			// Dependent controls are enabled only while Interpolated is ticked.
			this.owner.interpolatedDependent.setEnabled(this.owner.interpolatedItem.isSelected());
		}

		else if (command.equals("Zoom ...")) {
				ImageDisplayFrame.showZoomDialog(this.owner);
		}

		else if (command.equals("Profiles")) {
			this.owner.showProfiles();
		}

		else if (command.equals("Ortho Views")) {
			this.owner.showOrthoViews();
		}

		else if (command.equals("Overlay Image")) {
			this.owner.showOverlayImage();
		}

		else if (command.equals("Image Stats")) {
			this.owner.showImageStats();
		}

		else if (command.equals("Exit") || command.equals("Close")) {
			// Exit and Close share one path by clicking the close item, so its listeners run.
			this.owner.closeItem.doClick();
		}

		else if (command.equals("About")) {
			ImageDisplayFrame.showAbout(this.owner);
		}

		else if (command.equals("Disclaimer")) {
			this.owner.showDisclaimer();
		}

		else if (command.equals("Error Console")) {
			ErrorReporter.showConsole();
		}

		else {
			// Unknown commands fail loudly instead of being silently ignored.
			throw new InternalError(command + " not implemented");
		}

	}

} // class ImageDisplayFrame$MenuActionListener
