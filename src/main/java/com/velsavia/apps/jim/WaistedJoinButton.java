/*
 * Builds an icon-only toolbar button that tells a new ROIEditActionListener which edit was
 * requested, here joining irregular ROIs at their closest point. The image comes from a static
 * byte array decoded once into a shared ImageIcon when the class is first loaded. Each constructed
 * button scales that shared icon through UIScaling, tags itself with the "WaistedJoin" action
 * command, and attaches its own listener built from the given MainDisplayFrame. Code that reacts
 * to the button can match the public actionCommand constant rather than repeating the literal
 * string. The constructor needs no particular call order from its caller, since all setup happens
 * inside it.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Class for the "Waisted Join" button of the ROI editor.
 *
 */
final class WaistedJoinButton extends JButton
{
	/** The action command for this button. */
	public static final String actionCommand = "WaistedJoin";

	/** Constructor. */
	public WaistedJoinButton(MainDisplayFrame mainFrame)
	{
		// The no-argument JButton constructor creates a button with no text and no icon.
		// Everything the user sees is set by the following calls, so the button ends up showing an
		// image alone and never a text label.
		super();
		// The static icon field is declared below the constructor, but static initializers run
		// when the class is initialized, before any instance can be built. So icon is already
		// decoded here. The shared ImageIcon is never set on the button directly: it is passed
		// through UIScaling.scaleImage, and whatever that call returns becomes this button's icon.
		// Because the call is made per instance, every new button asks for its own scaled image
		// from the same source icon.
		this.setIcon(UIScaling.scaleImage(icon));
		// The margin is the space between the button's border and its icon. Taking it from
		// ComponentUtils.NULL_INSETS, rather than keeping the look-and-feel default, gives every
		// button built this way the same padding that constant defines.
		this.setMargin(ComponentUtils.NULL_INSETS);
		// The button has no text, so this tooltip is the only place its purpose is spelled out to
		// the user. Changing the wording changes only what appears on hover and has no effect on
		// which edit runs.
		this.setToolTipText("Join Irregular ROIs at their closest point");
		// Swing copies this string into each ActionEvent the button fires, where a listener reads
		// it with getActionCommand(). Using the public constant instead of a literal keeps this
		// button and any code comparing against WaistedJoinButton.actionCommand in step. Renaming
		// the constant's value changes what every such listener receives from this button.
		this.setActionCommand(WaistedJoinButton.actionCommand);
		// A fresh ROIEditActionListener is created for each button and given the same
		// MainDisplayFrame that was passed to this constructor. Clicks on this button reach only
		// that listener instance, which receives the action command set on the line above. Nothing
		// fires during construction, so setting the command before adding the listener is an
		// ordering of convenience, not a requirement.
		this.addActionListener(new ROIEditActionListener(mainFrame));
	} // constructor

	/** the icon for the JButton. */
	private static final ImageIcon icon = new ImageIcon(new byte[]{
					(byte)71, (byte)73, (byte)70, (byte)56, (byte)57, (byte)97, (byte)20, (byte)0, (byte)20, (byte)0,
					(byte)198, (byte)115, (byte)0,
					(byte)255, (byte)0, (byte)0, (byte)255, (byte)1, (byte)1, (byte)255, (byte)2, (byte)2, (byte)255, (byte)3, (byte)3,
					(byte)255, (byte)4, (byte)4, (byte)255, (byte)5, (byte)5, (byte)255, (byte)7, (byte)7, (byte)255, (byte)11, (byte)11,
					(byte)255, (byte)12, (byte)12, (byte)255, (byte)13, (byte)13, (byte)255, (byte)15, (byte)15, (byte)255, (byte)17, (byte)17,
					(byte)255, (byte)19, (byte)19, (byte)255, (byte)20, (byte)20, (byte)255, (byte)22, (byte)22, (byte)255, (byte)23, (byte)23,
					(byte)255, (byte)24, (byte)24, (byte)255, (byte)25, (byte)25, (byte)255, (byte)27, (byte)27, (byte)255, (byte)32, (byte)32,
					(byte)255, (byte)33, (byte)33, (byte)255, (byte)38, (byte)38, (byte)255, (byte)39, (byte)39, (byte)255, (byte)42, (byte)42,
					(byte)255, (byte)44, (byte)44, (byte)255, (byte)45, (byte)45, (byte)255, (byte)50, (byte)50, (byte)255, (byte)51, (byte)51,
					(byte)255, (byte)54, (byte)54, (byte)255, (byte)58, (byte)58, (byte)255, (byte)62, (byte)62, (byte)255, (byte)64, (byte)64,
					(byte)255, (byte)65, (byte)65, (byte)255, (byte)68, (byte)68, (byte)255, (byte)69, (byte)69, (byte)255, (byte)71, (byte)71,
					(byte)255, (byte)72, (byte)72, (byte)255, (byte)75, (byte)75, (byte)255, (byte)78, (byte)78, (byte)255, (byte)81, (byte)81,
					(byte)255, (byte)82, (byte)82, (byte)255, (byte)88, (byte)88, (byte)255, (byte)90, (byte)90, (byte)255, (byte)91, (byte)91,
					(byte)255, (byte)92, (byte)92, (byte)255, (byte)93, (byte)93, (byte)255, (byte)97, (byte)97, (byte)255, (byte)99, (byte)99,
					(byte)255, (byte)104, (byte)104, (byte)255, (byte)108, (byte)108, (byte)255, (byte)111, (byte)111, (byte)255, (byte)114, (byte)114,
					(byte)255, (byte)115, (byte)115, (byte)255, (byte)116, (byte)116, (byte)255, (byte)118, (byte)118, (byte)255, (byte)127, (byte)127,
					(byte)255, (byte)129, (byte)129, (byte)255, (byte)132, (byte)132, (byte)255, (byte)137, (byte)137, (byte)255, (byte)139, (byte)139,
					(byte)255, (byte)141, (byte)141, (byte)255, (byte)145, (byte)145, (byte)255, (byte)149, (byte)149, (byte)255, (byte)150, (byte)150,
					(byte)255, (byte)152, (byte)152, (byte)255, (byte)156, (byte)156, (byte)255, (byte)157, (byte)157, (byte)255, (byte)158, (byte)158,
					(byte)255, (byte)159, (byte)159, (byte)255, (byte)161, (byte)161, (byte)255, (byte)162, (byte)162, (byte)255, (byte)164, (byte)164,
					(byte)255, (byte)166, (byte)166, (byte)255, (byte)168, (byte)168, (byte)255, (byte)169, (byte)169, (byte)255, (byte)170, (byte)170,
					(byte)255, (byte)172, (byte)172, (byte)255, (byte)175, (byte)175, (byte)255, (byte)182, (byte)182, (byte)255, (byte)185, (byte)185,
					(byte)255, (byte)188, (byte)188, (byte)255, (byte)190, (byte)190, (byte)255, (byte)191, (byte)191, (byte)255, (byte)193, (byte)193,
					(byte)255, (byte)195, (byte)195, (byte)255, (byte)205, (byte)205, (byte)255, (byte)210, (byte)210, (byte)255, (byte)211, (byte)211,
					(byte)255, (byte)215, (byte)215, (byte)255, (byte)216, (byte)216, (byte)255, (byte)217, (byte)217, (byte)255, (byte)218, (byte)218,
					(byte)255, (byte)219, (byte)219, (byte)255, (byte)220, (byte)220, (byte)255, (byte)221, (byte)221, (byte)255, (byte)223, (byte)223,
					(byte)255, (byte)228, (byte)228, (byte)255, (byte)230, (byte)230, (byte)255, (byte)231, (byte)231, (byte)255, (byte)233, (byte)233,
					(byte)255, (byte)234, (byte)234, (byte)255, (byte)235, (byte)235, (byte)255, (byte)236, (byte)236, (byte)255, (byte)238, (byte)238,
					(byte)255, (byte)239, (byte)239, (byte)255, (byte)241, (byte)241, (byte)255, (byte)243, (byte)243, (byte)255, (byte)244, (byte)244,
					(byte)255, (byte)247, (byte)247, (byte)255, (byte)248, (byte)248, (byte)255, (byte)249, (byte)249, (byte)255, (byte)251, (byte)251,
					(byte)255, (byte)252, (byte)252, (byte)255, (byte)253, (byte)253, (byte)255, (byte)254, (byte)254,
					(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255,
					(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255,
					(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255,
					(byte)255, (byte)255, (byte)255,
					(byte)33, (byte)249, (byte)4, (byte)1, (byte)10, (byte)0,
					(byte)127, (byte)0, (byte)44, (byte)0, (byte)0, (byte)0, (byte)0, (byte)20, (byte)0, (byte)20,
					(byte)0, (byte)0, (byte)7, (byte)254, (byte)128, (byte)115, (byte)130, (byte)131, (byte)132,
					(byte)132, (byte)102, (byte)76, (byte)112, (byte)133, (byte)130, (byte)97,
					(byte)95, (byte)138, (byte)115, (byte)79, (byte)11, (byte)18, (byte)25, (byte)102, (byte)133,
					(byte)56, (byte)7, (byte)8, (byte)48, (byte)133, (byte)111, (byte)21, (byte)68,
					(byte)112, (byte)40, (byte)51, (byte)132, (byte)82, (byte)13, (byte)92, (byte)97, (byte)19,
					(byte)71, (byte)132, (byte)66, (byte)27, (byte)114, (byte)115, (byte)94,
					(byte)8, (byte)97, (byte)131, (byte)26, (byte)67, (byte)130, (byte)78, (byte)18, (byte)171,
					(byte)130, (byte)39, (byte)63, (byte)131, (byte)30,
					(byte)69, (byte)130, (byte)96, (byte)6, (byte)106, (byte)130, (byte)113, (byte)13, (byte)85,
					(byte)131, (byte)13, (byte)87, (byte)131, (byte)55,
					(byte)47, (byte)130, (byte)66, (byte)33, (byte)132, (byte)44, (byte)57, (byte)130, (byte)90,
					(byte)10, (byte)182, (byte)115, (byte)80, (byte)25,
					(byte)130, (byte)52, (byte)53, (byte)132, (byte)61, (byte)43, (byte)130, (byte)81, (byte)23,
					(byte)132, (byte)89, (byte)14, (byte)130, (byte)45, (byte)60, (byte)132, (byte)73,
					(byte)32, (byte)95, (byte)95, (byte)62, (byte)29, (byte)132, (byte)101, (byte)4, (byte)130,
					(byte)36, (byte)72, (byte)161, (byte)17, (byte)0,
					(byte)246, (byte)26, (byte)132, (byte)112, (byte)1, (byte)105, (byte)115,
					(byte)37, (byte)70, (byte)132, (byte)108, (byte)194, (byte)184, (byte)113, (byte)131, (byte)102,
					(byte)12, (byte)33, (byte)57, (byte)2, (byte)206, (byte)204, (byte)113, (byte)161, (byte)131,
					(byte)208, (byte)145, (byte)7, (byte)246, (byte)0,
					(byte)112, (byte)32, (byte)116, (byte)102, (byte)192, (byte)42,
					(byte)27, (byte)50, (byte)8, (byte)237, (byte)72, (byte)33, (byte)70, (byte)140, (byte)18,
					(byte)12, (byte)132, (byte)184, (byte)48, (byte)16, (byte)164,
					(byte)100, (byte)226, (byte)32, (byte)19, (byte)61, (byte)4, (byte)89, (byte)105, (byte)64,
					(byte)136, (byte)138, (byte)5, (byte)65, (byte)103,
					(byte)10, (byte)144, (byte)17, (byte)212, (byte)230, (byte)192, (byte)22, (byte)65, (byte)112,
					(byte)18, (byte)116, (byte)25, (byte)164, (byte)67,
					(byte)197, (byte)32, (byte)17, (byte)208, (byte)230, (byte)4, (byte)1, (byte)57, (byte)136,
					(byte)4, (byte)145, (byte)162, (byte)64, (byte)6, (byte)97, (byte)81, (byte)208,
					(byte)36, (byte)202, (byte)130, (byte)41, (byte)132, (byte)120, (byte)140, (byte)16, (byte)84,
					(byte)6, (byte)1, (byte)23, (byte)66, (byte)75, (byte)40, (byte)68,
					(byte)200, (byte)69, (byte)104, (byte)13, (byte)4, (byte)40, (byte)115, (byte)98, (byte)176,
					(byte)80, (byte)4, (byte)199, (byte)141, (byte)35, (byte)34, (byte)9, (byte)62, (byte)48,
					(byte)104, (byte)228, (byte)168, (byte)173, (byte)149,
					(byte)28, (byte)4, (byte)104, (byte)6, (byte)5, (byte)2, (byte)0, (byte)59
	});

} // WaistedJoinButton class
