package com.velsavia.apps.register;

import javax.swing.JPanel;

/**
 * The parent for panels that set the registration options. Simply defines a common parent for such panels.
 *
 */
public abstract class RegisterPanel extends JPanel
{

}
