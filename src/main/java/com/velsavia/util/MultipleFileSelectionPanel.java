/*
 * Lets the user build a list of files and directories through a chooser, and edit it with remove
 * and clear buttons. The list model holds exactly what was chosen, and getFiles expands it only
 * when asked. Expansion walks each directory recursively in sorted order and applies the optional
 * filter to files but never to directories, so a directory is always descended into. The same
 * filter is given to the chooser, so it shapes both what the user sees and what getFiles returns.
 */
package com.velsavia.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

/**
 * A panel in which the user selects several files and directories; the files selected are those chosen,
 * and those found in the directories chosen and their sub-directories.
 */
public class MultipleFileSelectionPanel extends JPanel
{
	/**
	 * Holds the entries as chosen, with directories unexpanded. Duplicates are kept out by
	 * File.equals, which compares paths, so one file reached by two paths, or a file also inside a
	 * chosen directory, can still be returned twice.
	 */
	private final DefaultListModel<File> listModel = new DefaultListModel<>();

	private final JList<File> list = new JList<>(this.listModel);

	private final FileFilter filter;

	/**
	 * Creates the panel.
	 *
	 * @param parent          the parent of the file chooser.
	 * @param directoriesOnly true if only directories may be chosen.
	 * @param filter          the files accepted, or null for all files.
	 */
	public MultipleFileSelectionPanel(final Component parent, final boolean directoriesOnly, final FileFilter filter)
	{
		this.filter = filter;
		JButton addButton = new JButton("Add ...");
		addButton.setToolTipText("Add files or directories");
		addButton.addActionListener(e -> {
			// A new chooser is made on every click, so it always opens in the working directory
			// rather than where the user last browsed.
			JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
			chooser.setMultiSelectionEnabled(true);
			chooser.setFileSelectionMode(directoriesOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
			if (filter != null)
				chooser.setFileFilter(filter);
			if (chooser.showDialog(parent, "Add") == JFileChooser.APPROVE_OPTION)
				for (File file : chooser.getSelectedFiles())
					if (!this.listModel.contains(file))
						this.listModel.addElement(file);
		});
		JButton removeButton = new JButton("Remove");
		removeButton.setToolTipText("Remove the files or directories selected in the list");
		removeButton.addActionListener(e -> {
			// Removal is by value, not by index, so removing one entry never shifts the positions
			// of the others still to be removed.
			for (File file : this.list.getSelectedValuesList())
				this.listModel.removeElement(file);
		});
		JButton clearButton = new JButton("Clear");
		clearButton.setToolTipText("Remove all the files and directories");
		clearButton.addActionListener(e -> this.listModel.clear());

		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JScrollPane(this.list), 0, 0, 1, 4,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 2);
		int row = 0;
		for (JButton button : new JButton[] {addButton, removeButton, clearButton})
		{
			button.setMargin(ComponentUtils.NULL_INSETS);
			GridBagConstrainer.constrain(this, button, 1, row++, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0.0, 0.0, 0, 0, 2, 0);
		}
	}

	/**
	 * Gets the files selected: those chosen, and those found in the directories chosen, in order.
	 *
	 * @return the files.
	 */
	public File[] getFiles()
	{
		List<File> files = new ArrayList<>();
		for (int i = 0; i < this.listModel.size(); i++)
			this.addFiles(this.listModel.get(i), files);
		return files.toArray(new File[0]);
	}

	private void addFiles(File file, List<File> files)
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			// listFiles gives null when a directory cannot be read; such a directory is skipped
			// instead of failing the whole selection.
			if (children != null)
			{
				Arrays.sort(children);
				for (File child : children)
					this.addFiles(child, files);
			}
		}
		else if (this.filter == null || this.filter.accept(file))
			files.add(file);
	}
}
