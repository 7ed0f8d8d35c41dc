package com.velsavia.util;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLDocument;

/**
 * A JEditorPane subclass which handles the editor font size as choosen by the user.
 */
public class VelsaviaEditorPane extends JEditorPane
{
   public VelsaviaEditorPane(final String type,
                            final String text)
   {
      super(type, text);
      this.setFontSize();
   } // constructor

   public VelsaviaEditorPane()
   {
      this.setFontSize();
   } // constructor

   /**
    * Set the font size.
    */
   private void setFontSize()
   {
      final float userFontScale = FontSize.getPreferredFontSize().getScalingFactor();
      // The design size is scaled by both the user preference and the UI scale. Example: 1.25 ×
      // 2.0 × 12 gives 30.
      final int fontSize = Math.round(userFontScale * UIScaling.getUIScale() * (float) DESIGN_DEFAULT_FONT_SIZE);

      // Get a handle to the stylesheet of the editor pane and add a new rule which
      // uses our font instance:
      final Font font = new Font("Arial", Font.PLAIN, fontSize);
      // A body rule sets the font size for all text in the pane.
      final String rule = "body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }";
      if (this.getDocument() instanceof HTMLDocument)
      {
         ((HTMLDocument) this.getDocument()).getStyleSheet().addRule(rule);
      }
   } // setFontSize()

   private static final int DESIGN_DEFAULT_FONT_SIZE = 12;
} // VelsaviaEditorPane
