package com.velsavia.geom3d;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A Control Panel for the {@link ImageDisplayCanvas3D}. 
 * <p>
 * It provides controls over the rendering, such as showing a bounding box, showing the axes,
 * slice cut-out and the lighting.
 */
class ControlPanel3D extends JPanel
  {
  /**
   * The unit vector along the x-axis.
   */
  private static final Vector3d X_AXIS = new Vector3d( 1.0, 0.0, 0.0 );

  /**
   * The unit vector along the y-axis.
   */
  private static final Vector3d Y_AXIS = new Vector3d( 0.0, 1.0, 0.0 );

  /**
   * The unit vector along the z-axis.
   */
  private static final Vector3d Z_AXIS = new Vector3d( 0.0, 0.0, 1.0 );

  /**
   * The label for the x- cut-out button and slider.
   */
  private static final String X_MINUS_LABEL = "X-";

  /**
   * The label for the x+ cut-out button and slider.
   */
  private static final String X_PLUS_LABEL = "X+";


  /**
   * The label for the y- cut-out button and slider.
   */
  private static final String Y_MINUS_LABEL = "Y-";

  /**
   * The label for the y+ cut-out button and slider.
   */
  private static final String Y_PLUS_LABEL = "Y+";

  /**
   * The label for the z- cut-out button and slider.
   */
  private static final String Z_MINUS_LABEL = "Z-";
  
  /**
   * The label for the z+ cut-out button and slider.
   */
  private static final String Z_PLUS_LABEL = "Z+";
    
  /**
   * Check box to show the bounding box.
   */
  final JCheckBox showBoundingBoxCheckBox = new JCheckBox( "Show bounding box" );

  /**
   * Check box to constrain mouse rotation.
   */
  final JCheckBox constrainedRotateCheckBox = new JCheckBox( "Constrained rotation" );

  /**
   * Check box to show the axes.
   */
  final JCheckBox showAxesCheckBox = new JCheckBox( "Show axes" );

  /**
   * Contains the panel of radio buttons for the constraint axis.
   */
  private final JPanel constraintAxisPanel = new JPanel();

  /**
   * A button to constrain rotation about the x axis.
   */
  final JRadioButton constrainedXButton = new JRadioButton( "x-axis" );

  /**
   * A button to constrain rotation about the y axis.
   */
  final JRadioButton constrainedYButton = new JRadioButton( "y-axis" );

  /**
   * A button to constrain rotation about the z axis.
   */
  final JRadioButton constrainedZButton = new JRadioButton( "z-axis" );

  /**
   * A reference to the image display canvas.
   */
  final ImageDisplayCanvas3D imageDisplayCanvas3D;
  
  /**
   * Spinner to set the ambient light level.
   */
  final JSpinner ambientLightSpinner = new JSpinner( new SpinnerNumberModel( 0.5, 0.0, 1.0, 0.05 ) );

  /**
   * Spinner to set the directional light brightness.
   */
  final JSpinner directionalLightSpinner = new JSpinner( new SpinnerNumberModel( 0.5, 0.0, 1.0, 0.05 ) );

  /**
   * A small button to cut out the volume with smaller column indices.
   */
  private final JToggleButton cutOutColMinusButton = new JToggleButton( X_MINUS_LABEL );

  /**
   * A small button to cut out the volume with larger column indices.
   */
  private final JToggleButton cutOutColPlusButton = new JToggleButton( X_PLUS_LABEL );

  /**
   * A small button to cut out the volume with smaller row indices.
   */
  private final JToggleButton cutOutRowMinusButton = new JToggleButton( Y_MINUS_LABEL );

  /**
   * A small button to cut out the volume with larger row indices.
   */
  private final JToggleButton cutOutRowPlusButton = new JToggleButton( Y_PLUS_LABEL );

  /**
   * A small button to cut out the volume with smaller slice indices.
   */
  private final JToggleButton cutOutSliceMinusButton = new JToggleButton( Z_MINUS_LABEL );

  /**
   * A small button to cut out the volume with larger slice indices.
   */
  private final JToggleButton cutOutSlicePlusButton = new JToggleButton( Z_PLUS_LABEL );

  /**
   * Check box to flip all objects in the x direction.
   */
  private final JCheckBox flipColCheckBox = new JCheckBox( "Flip" );

  /**
   * Check box to flip all objects in the y direction.
   */
  private final JCheckBox flipRowCheckBox = new JCheckBox( "Flip" );

  /**
   * Check box to flip all objects in the z direction.
   */
  private final JCheckBox flipSliceCheckBox = new JCheckBox( "Flip" );

  /**
   * The maximum values on the sliders.
   */
  private static final int CUTOUT_SLIDER_MAX = 128;

  /**
   * Slider to select the position of the cut-out along the X axis.
   */
  private final JSlider xSlider = new JSlider( -CUTOUT_SLIDER_MAX, CUTOUT_SLIDER_MAX, 0 );

  /**
   * Slider to select the position of the cut-out along the Y axis.
   */
  private final JSlider ySlider = new JSlider( -CUTOUT_SLIDER_MAX, CUTOUT_SLIDER_MAX, 0 );

  /**
   * Slider to select the position of the cut-out along the Z axis.
   */
  private final JSlider zSlider = new JSlider( -CUTOUT_SLIDER_MAX, CUTOUT_SLIDER_MAX, 0 );

  /**
   * The LightDirectionWidget, for setting the direction of the directional light.
   */
  final LightDirectionWidget lightDirectionWidget = new LightDirectionWidget();

  
  /**
   * The constructor of the ControlPanel3D.
   *
   * @param imageDisplayCanvas3D the ImageDisplayCanvas3D that we should listen to, and adjust.
   */
  ControlPanel3D( final ImageDisplayCanvas3D imageDisplayCanvas3D )
    {
    // The canvas may be null; every listener and helper below checks for that and then does
    // nothing.
    this.imageDisplayCanvas3D = imageDisplayCanvas3D;
    if ( this.imageDisplayCanvas3D != null )
      {
      // The canvas is matched to the initial check box states, because those listeners only run on
      // later user clicks.
      this.imageDisplayCanvas3D.setShowBoundingBox( this.showBoundingBoxCheckBox.isSelected() );
      this.imageDisplayCanvas3D.setShowAxes( this.showAxesCheckBox.isSelected() );
      }

    this.setLayout( new GridBagLayout() );

    /*
     * Set up the show bounding box checkbox.
     */
    this.showBoundingBoxCheckBox.addActionListener( new ActionListener()
      {
      public void actionPerformed( ActionEvent e )
        {
        if ( imageDisplayCanvas3D != null )
          imageDisplayCanvas3D.setShowBoundingBox( showBoundingBoxCheckBox.isSelected() );
        }
      } );
    this.showBoundingBoxCheckBox.setToolTipText( "Select to show a box that encloses the 3-D objects" );

    /*
     * Set up the showAxes check box.
     */
    this.showAxesCheckBox.addActionListener( new ActionListener()
      {
        @Override
        public void actionPerformed( ActionEvent e )
          {
          if ( imageDisplayCanvas3D != null )
            imageDisplayCanvas3D.setShowAxes( showAxesCheckBox.isSelected() );
          }
      } );
    this.showAxesCheckBox.setToolTipText( "Select to show a the coordinate axes" );
    
    /*
     * Set up the constrainedRotate panel and checkbox.
     */
    this.constrainedRotateCheckBox.setSelected( false );
    // The axis buttons stay disabled until constrained rotation is turned on; the check box
    // listener enables or disables all three together.
    this.constrainedXButton.setEnabled( false );
    this.constrainedYButton.setEnabled( false );
    this.constrainedZButton.setEnabled( false );
    this.constrainedXButton.addActionListener( new ActionListener()
      {
      public void actionPerformed( ActionEvent e )
        {
        setAxisOfRotation();
        }
      } );
    this.constrainedYButton.addActionListener( new ActionListener()
      {
      public void actionPerformed( ActionEvent e )
        {
        setAxisOfRotation();
        }
      } );
    this.constrainedZButton.addActionListener( new ActionListener()
      {
      public void actionPerformed( ActionEvent e )
        {
        setAxisOfRotation();
        }
      } );
    this.constrainedRotateCheckBox.addActionListener( new ActionListener()
      {
      public void actionPerformed( ActionEvent e )
        {
        final boolean selected = constrainedRotateCheckBox.isSelected();
        constrainedXButton.setEnabled( selected );
        constrainedYButton.setEnabled( selected );
        constrainedZButton.setEnabled( selected );
        // The axis is sent again on every toggle, so clearing the check box passes a null axis and
        // removes the constraint.
        setAxisOfRotation();
        }
      } );
    this.constrainedRotateCheckBox.setToolTipText( "Select to constrain rotation so that the slice " +
                                                  "direction is always vertical");
    this.constraintAxisPanel.setLayout( new GridBagLayout() );
    ButtonGroup bg = new ButtonGroup();
    bg.add( this.constrainedXButton );
    bg.add( this.constrainedYButton );
    bg.add( this.constrainedZButton );
    // Z is the default axis. setSelected does not fire the ActionListener, so the canvas is only
    // told when the user acts.
    this.constrainedZButton.setSelected( true );
    this.constrainedXButton.setToolTipText( "Select to constrain mouse rotation about the image x-axis" );
    this.constrainedYButton.setToolTipText( "Select to constrain mouse rotation about the image y-axis" );
    this.constrainedZButton.setToolTipText( "Select to constrain mouse rotation about the image z-axis" );
    // There is one "About" label for each radio button row.
    GridBagConstrainer.constrain( this.constraintAxisPanel, new JLabel( "About" ),
                                  0, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 20, 0, 0 );  // padding
    GridBagConstrainer.constrain( this.constraintAxisPanel, new JLabel( "About" ),
                                  0, 1, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 20, 0, 0 );  // padding
    GridBagConstrainer.constrain( this.constraintAxisPanel, new JLabel( "About" ),
                                  0, 2, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 20, 0, 0 );  // padding
    GridBagConstrainer.constrain( this.constraintAxisPanel, this.constrainedXButton,
                                  1, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 2, 0, 0 );  // padding
    GridBagConstrainer.constrain( this.constraintAxisPanel, this.constrainedYButton,
                                  1, 1, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 2, 0, 0 );  // padding
    GridBagConstrainer.constrain( this.constraintAxisPanel, this.constrainedZButton,
                                  1, 2, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 2, 0, 0 );  // padding
    // This empty filler takes all spare space in the grid, so the labels and buttons stay packed
    // at the top left.
    GridBagConstrainer.constrain( this.constraintAxisPanel, new JPanel(),
                                  0, 3, 2, 1,
                                  GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                  1.0, 1.0,
                                  0, 0, 0, 0 );  // padding

    /*
     * Set up the ambient & directional light spinners.
     */
    this.directionalLightSpinner.addChangeListener( new ChangeListener()
      {
      public void stateChanged( ChangeEvent e )
        {
        if ( imageDisplayCanvas3D != null )
          imageDisplayCanvas3D.setDirectionalLightBrightness(((Double)directionalLightSpinner.getValue()).floatValue() );
        }
      } );
    this.directionalLightSpinner.setToolTipText( "Sets the brightness of the directional light" );

    this.ambientLightSpinner.addChangeListener( new ChangeListener()
      {
      public void stateChanged( ChangeEvent e )
        {
        if ( imageDisplayCanvas3D != null )
          imageDisplayCanvas3D.setAmbientLightBrightness(((Double)ambientLightSpinner.getValue()).floatValue() );
        }
      } );
    this.ambientLightSpinner.setToolTipText( "Sets the brightness of the ambient light" );

    /*
     * Set up the light direction widget.
     */
    this.lightDirectionWidget.addChangeListener( new ChangeListener()
      {
      @Override
      public void stateChanged( ChangeEvent e )
        {
        if ( imageDisplayCanvas3D != null )
          imageDisplayCanvas3D.setDirectionalLightDirection( lightDirectionWidget.getLightDirection() );
        }
      } );


    JPanel lightDirectionPanel = new JPanel();
    lightDirectionPanel.setLayout( new GridBagLayout() );
    GridBagConstrainer.constrain( lightDirectionPanel, new JLabel( "Light direction: " ),
                                  0, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 5, 0, 0 );  // padding
    GridBagConstrainer.constrain( lightDirectionPanel, this.lightDirectionWidget,
                                  1, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 0, 0, 5 );  // padding
    
    /*
     * Set up the cut-plane panel.
     */
    ButtonGroup colCutButtons = new ButtonGroup();
    // Each axis has its own ButtonGroup, so choosing one side of an axis clears the other side.
    // Nothing is selected until the defaults are set further down.
    colCutButtons.add( this.cutOutColMinusButton );
    colCutButtons.add( this.cutOutColPlusButton );
    ButtonGroup rowCutButtons = new ButtonGroup();
    rowCutButtons.add( this.cutOutRowMinusButton );
    rowCutButtons.add( this.cutOutRowPlusButton );
    ButtonGroup sliceCutButtons = new ButtonGroup();
    sliceCutButtons.add( this.cutOutSliceMinusButton );
    sliceCutButtons.add( this.cutOutSlicePlusButton );
    
    // Tick spacing equal to the full range puts major ticks only at the two ends. That is where
    // the label table places the minus and plus labels.
    this.xSlider.setMajorTickSpacing( CUTOUT_SLIDER_MAX * 2 );
    this.xSlider.setPaintLabels( true );
    this.xSlider.setToolTipText( "Sets the column (x) location of the cut plane and cut-out" );
    this.ySlider.setMajorTickSpacing( CUTOUT_SLIDER_MAX * 2 );
    this.ySlider.setPaintLabels( true );
    this.ySlider.setToolTipText( "Sets the row (y) location of the cut plane and cut-out" );
    this.zSlider.setMajorTickSpacing( CUTOUT_SLIDER_MAX * 2 );
    this.zSlider.setPaintLabels( true );
    this.zSlider.setToolTipText( "Sets the slice (z) location of the cut plane and cut-out" );
    Hashtable<Integer, JLabel> xSliderLabels = new Hashtable<>();
    Hashtable<Integer, JLabel> ySliderLabels = new Hashtable<>();
    Hashtable<Integer, JLabel> zSliderLabels = new Hashtable<>();
    this.cutOutColMinusButton.setToolTipText("The low-numbered columns will be cut out of the volume");
    this.cutOutColPlusButton.setToolTipText("The high-numbered columns will be cut out of the volume");
    this.cutOutRowMinusButton.setToolTipText("The low-numbered rows will be cut out of the volume");
    this.cutOutRowPlusButton.setToolTipText("The high-numbered rows will be cut out of the volume");
    this.cutOutSliceMinusButton.setToolTipText("The low-numbered slices will be cut out of the volume");
    this.cutOutSlicePlusButton.setToolTipText("The high-numbered slices will be cut out of the volume");
    // The end labels reuse the cut-out button texts, tying each slider end to the matching cut-out
    // button.
    xSliderLabels.put( -CUTOUT_SLIDER_MAX, new JLabel( X_MINUS_LABEL ) );
    xSliderLabels.put( CUTOUT_SLIDER_MAX, new JLabel( X_PLUS_LABEL ) );
    this.xSlider.setLabelTable( xSliderLabels );
    ySliderLabels.put( -CUTOUT_SLIDER_MAX, new JLabel( Y_MINUS_LABEL ) );
    ySliderLabels.put( CUTOUT_SLIDER_MAX, new JLabel( Y_PLUS_LABEL ) );
    this.ySlider.setLabelTable( ySliderLabels );
    zSliderLabels.put( -CUTOUT_SLIDER_MAX, new JLabel( Z_MINUS_LABEL ) );
    zSliderLabels.put( CUTOUT_SLIDER_MAX, new JLabel( Z_PLUS_LABEL ) );
    this.zSlider.setLabelTable( zSliderLabels );
    ActionListener flipListener = new ActionListener()
      {
      @Override
      public void actionPerformed( ActionEvent e )
        {
        if ( imageDisplayCanvas3D != null )
          {
          // The flip transform is applied first, then the cut-out is rebuilt because both its
          // point and its type depend on the flip boxes, then the axes are updated.
          imageDisplayCanvas3D.setFlipTransform( getFlipVector() );
          setCutOut();
          updateAxes();
          }
        }
      };
    this.flipColCheckBox.addActionListener( flipListener );
    this.flipRowCheckBox.addActionListener( flipListener );
    this.flipSliceCheckBox.addActionListener( flipListener );
    this.flipColCheckBox.setToolTipText("Select to flip all objects in the column (x) direction");
    this.flipRowCheckBox.setToolTipText("Select to flip all objects in the row (y) direction");
    this.flipSliceCheckBox.setToolTipText("Select to flip all objects in the slice (z) direction");


    final JPanel cutPlanePanel = new JPanel();
    cutPlanePanel.setBorder( new TitledBorder( "Cut plane" ) );
    cutPlanePanel.setLayout( new GridBagLayout() );
    GridBagConstrainer.constrain( cutPlanePanel, new JLabel( "Cut out:" ),
                                  0, 0, 1, 3,
                                  GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                                  0.0, 0.0,
                                  5, 0,  0, 10 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.cutOutColMinusButton,
                                  1, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.cutOutColPlusButton,
                                  2, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.cutOutRowMinusButton,
                                  1, 1, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.cutOutRowPlusButton,
                                  2, 1, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.cutOutSlicePlusButton,
                                  1, 2, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.cutOutSliceMinusButton,
                                  2, 2, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, new JLabel( "Plane position:" ),
                                  3, 0, 1, 3,
                                  GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                                  0.0, 0.0,
                                  5, 5,  0, 10 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.xSlider,
                                  4, 0, 1, 1,
                                  GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                  1.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.ySlider,
                                  4, 1, 1, 1,
                                  GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                  1.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.zSlider,
                                  4, 2, 1, 1,
                                  GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                  1.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.flipColCheckBox,
                                  5, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.NORTHEAST,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.flipRowCheckBox,
                                  5, 1, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.NORTHEAST,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( cutPlanePanel, this.flipSliceCheckBox,
                                  5, 2, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.NORTHEAST,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    // Zero margins keep the toggle buttons as small as their labels.
    Insets noInsets = ComponentUtils.NULL_INSETS;
    this.cutOutColMinusButton.setMargin( noInsets );
    this.cutOutRowMinusButton.setMargin( noInsets );
    this.cutOutSlicePlusButton.setMargin( noInsets );
    this.cutOutColPlusButton.setMargin( noInsets );
    this.cutOutRowPlusButton.setMargin( noInsets );
    this.cutOutSliceMinusButton.setMargin( noInsets );
    // One button in each group is selected, so every axis has a defined side before the first
    // setCutOut call. getCutOutType reads only column plus, row minus and slice plus, so these
    // defaults make all three of its arguments true.
    this.cutOutSlicePlusButton.setSelected( true );
    this.cutOutRowMinusButton.setSelected( true );
    this.cutOutColPlusButton.setSelected( true );

    ActionListener cutOutListener = new ActionListener()
      {
      public void actionPerformed( ActionEvent e )
        {
        setCutOut();
        }
      };
    this.cutOutColMinusButton.addActionListener( cutOutListener );
    this.cutOutRowMinusButton.addActionListener( cutOutListener );
    this.cutOutSlicePlusButton.addActionListener( cutOutListener );
    this.cutOutColPlusButton.addActionListener( cutOutListener );
    this.cutOutRowPlusButton.addActionListener( cutOutListener );
    this.cutOutSliceMinusButton.addActionListener( cutOutListener );
    ChangeListener sliderListener = new ChangeListener()
      {
      // JSlider fires change events throughout a drag, so the cut-out is rebuilt at every
      // intermediate position.
      public void stateChanged( ChangeEvent e )
        {
        setCutOut();
        }
      };
    this.xSlider.addChangeListener( sliderListener );
    this.ySlider.addChangeListener( sliderListener );
    this.zSlider.addChangeListener( sliderListener );

    /*
     * Attach components to the panel.
     */
    GridBagConstrainer.constrain( this, this.showBoundingBoxCheckBox,
                                  0, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 0,  0, 5 );  // padding
    GridBagConstrainer.constrain( this, this.constrainedRotateCheckBox,
                                  0, 1, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 0,  0, 5 );  // padding
    GridBagConstrainer.constrain( this, this.constraintAxisPanel,
                                  0, 2, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( this, this.showAxesCheckBox,
                                  0, 3, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( this, new JLabel( "Directional light level: " ),
                                  1, 0, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( this, this.directionalLightSpinner,
                                  2, 0, 1, 1,
                                  GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                  1.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( this, new JLabel( "Ambient light level: " ),
                                  1, 1, 1, 1,
                                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                                  0.0, 0.0,
                                  0, 0,  0, 0 );  // padding
    GridBagConstrainer.constrain( this, this.ambientLightSpinner,
                                  2, 1, 1, 1,
                                  GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                  1.0, 0.0,
                                  0, 0,  0, 0 );  // padding    
    // With both weights at 1.0, the light direction panel takes the extra space in the top-level
    // grid.
    GridBagConstrainer.constrain( this, lightDirectionPanel,
                                  3, 0, 1, 1,
                                  GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                  1.0, 1.0,
                                  0, 0,  0, 0 );  // padding
    // REMAINDER lets the cut-plane panel span all remaining columns and rows from its starting
    // cell.
    GridBagConstrainer.constrain( this, cutPlanePanel,
                                  1, 2, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER,
                                  GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                  1.0, 0.0,
                                  0, 0,  0, 0 );  // padding

    // set the initial state of the 3D canvas
    if ( this.imageDisplayCanvas3D != null )
      imageDisplayCanvas3D.setFlipTransform( getFlipVector() );
    setCutOut();
    } // constructor


  /**
   * Get whether constrained rotation is required.
   */
  boolean getConstrainedRotate()
    {
    return this.constrainedRotateCheckBox.isSelected();
    } // get whether mouse rotations are constrained


  /**
   * Set the axis of rotation.
   * This method is fired by listeners on the selection of the constrained rotate checkbox or radio
   * buttons.
   */
  void setAxisOfRotation()
    {
    // Null means unconstrained. It stays null when the check box is clear, whichever radio button
    // is selected.
    Vector3d axisOfRotation = null;
    if ( this.constrainedRotateCheckBox.isSelected() )
      {
      // The shared static axis vectors are passed each time, not new instances.
      if ( this.constrainedXButton.isSelected() )
        axisOfRotation = X_AXIS;
      else if ( this.constrainedYButton.isSelected() )
        axisOfRotation = Y_AXIS;
      else if ( this.constrainedZButton.isSelected() )
        axisOfRotation = Z_AXIS;
      }

    if ( this.imageDisplayCanvas3D != null )
      this.imageDisplayCanvas3D.setConstrainedRotate( axisOfRotation );
    } // setAxisOfRotation()



  /**
   * Sets the cutOut components in the canvas so that the desired cut-out is performed.
   */
  void setCutOut()
    {
    // The point and the type are both read at the time of the call, so this reflects the latest
    // slider, button and flip state.
    if ( this.imageDisplayCanvas3D != null )
      this.imageDisplayCanvas3D.setCutOut( this.getCutOutPoint(), this.getCutOutType() );
    } // setCutOut()

  /**
   * Update the axes in the canvas.
   */
  void updateAxes()
    {
    if ( this.imageDisplayCanvas3D != null )
      this.imageDisplayCanvas3D.updateAxes();
    } // updateAxes()
  
  
  /**
   * Gets the desired flipping vector in volume coordinates.
   *
   * @return the flipping vector, with -1 for each flipped direction and 1 otherwise.
   */
  Vector3d getFlipVector()
    {
    // A new vector is built on each call from the current check box states, so callers can change
    // it freely.
    return  new Vector3d( (this.flipColCheckBox.isSelected() ? -1.0d: 1.0d),
                          (this.flipRowCheckBox.isSelected() ? -1.0d: 1.0d),
                          (this.flipSliceCheckBox.isSelected() ? -1.0d: 1.0d) );
    } // getFlipVector()

  
  /**
   * Set the desired flipping vector in volume coordinates.
   *
   * @param flipVecVect The flipping vector in volume coordinates.
   */
  void setFlipVector( Vector3d flipVecVect )
    {
    // Only the sign of each component is tested: any negative value selects flip, and zero or
    // positive clears it.
    this.flipColCheckBox.setSelected( flipVecVect.x<0d );
    this.flipRowCheckBox.setSelected( flipVecVect.y<0d );
    this.flipSliceCheckBox.setSelected( flipVecVect.z<0d );
    // setSelected does not fire the check boxes' ActionListeners, so the canvas has to be updated
    // here. This is the same sequence the flip listener runs on a user click.
    if ( this.imageDisplayCanvas3D != null )
      {
      this.imageDisplayCanvas3D.setFlipTransform( this.getFlipVector() );
      this.setCutOut();
      this.updateAxes();
      }
    } // setFlipVector()

  

  /**
   * Get the cut-out point, which defines the location of the cut plane.
   *
   * @return the cut-out point, scaled by the size of the bounding box, with the flipping applied.
   */
  Point3f getCutOutPoint()
    {
    if ( this.imageDisplayCanvas3D != null )
      {
      Cuboid boundingBox = this.imageDisplayCanvas3D.getBoundingBox();
      if ( boundingBox != null )
        {
        final float xSize =  boundingBox.getPixelXSize()*boundingBox.getNCols();
        final float ySize =  boundingBox.getPixelYSize()*boundingBox.getNRows();
        final float zSize =  boundingBox.getPixelZSize()*boundingBox.getNSlices();
        // Slider values run from -CUTOUT_SLIDER_MAX to +CUTOUT_SLIDER_MAX, so the plane moves from
        // minus half to plus half of the box extent on each axis. For example, 256 columns of size
        // 0.5 give xSize 128, and a slider value of 64 gives x = 0.5 * 64 * 128 / 128 = 32.
        final float x = 0.5f * ((float)xSlider.getValue()) * xSize / ((float)CUTOUT_SLIDER_MAX);
        final float y = 0.5f * ((float)ySlider.getValue()) * ySize / ((float)CUTOUT_SLIDER_MAX);
        final float z = 0.5f * ((float)zSlider.getValue()) * zSize / ((float)CUTOUT_SLIDER_MAX);
        // Each coordinate is multiplied by -1 on a flipped axis, so the plane stays at the same
        // slider position in flipped coordinates.
        Vector3d flip = this.getFlipVector();
        return new Point3f( x * (float)flip.x,
                            y * (float)flip.y,
                            z * (float)flip.z );
        }
      }

    // With no canvas or no bounding box the cut plane is at the origin.
    return new Point3f( 0.0f, 0.0f, 0.0f );
    } // getCutOutPoint()
   
  
  /**
   * Get the current {@link CutOutType}, which defines which side of the cut plane is cut out.
   */
  CutOutType getCutOutType()
    {
    // Each pair of cut-out buttons is in its own ButtonGroup, so one boolean per axis says which
    // side is chosen: column plus, row minus and slice plus are the ones passed. XOR with the flip
    // box inverts that choice when the axis is flipped, in step with getCutOutPoint negating the
    // same coordinate. With the defaults set in the constructor and no flips, all three arguments
    // are true.
    return CutOutType.getInstance( this.cutOutColPlusButton.isSelected() ^ this.flipColCheckBox.isSelected(),
                                   this.cutOutRowMinusButton.isSelected() ^ this.flipRowCheckBox.isSelected(),
                                   this.cutOutSlicePlusButton.isSelected() ^ this.flipSliceCheckBox.isSelected() );
    } // getCutOutType()


  /**
   * Get the selected light direction.
   *
   * @return a Vector3f describing the selected light direction.
   */
  public Vector3f getLightDirection()
    {
    return this.lightDirectionWidget.getLightDirection();
    }

  } // ControlPanel3D
