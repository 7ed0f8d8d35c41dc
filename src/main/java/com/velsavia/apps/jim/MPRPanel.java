package com.velsavia.apps.jim;

import javax.swing.JPanel;

/**
 * SKELETON MPRPanel
 */
class MPRPanel extends JPanel
{
}
