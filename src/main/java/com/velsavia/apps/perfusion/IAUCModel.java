/*
 * Computes iAUC60 for each voxel without any fitting. fit sums trapezia between successive samples
 * of the concentration curve, at the model's time step, until 60 s or the end of the curve. It
 * wraps the single area in an IAUCResult, and computesRMSDiff answers false.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.util.MonitorWorker;

/**
 * The initial area under the concentration curve (iAUC) of DCE-MRI: the integral of the tissue concentration over
 * the first 60 seconds after contrast arrival, by the trapezium rule. Nothing is fitted.
 */
public class IAUCModel extends DCEMRIModel
{
	/** The time over which the area is taken (s). */
	static final float PERIOD = 60.0F;

	/**
	 * Creates the model.
	 */
	public IAUCModel()
	{
		super("iAUC", "initial area under the curve", new String[] {"iAUC60"}, new String[] {"mM s"});
	}

	/**
	 * @return a new instance of the model.
	 */
	public static IAUCModel newInstance()
	{
		return new IAUCModel();
	}

	@Override
	public String getOptionSpecifier()
	{
		return "i";
	}

	@Override
	public boolean computesRMSDiff()
	{
		return false;
	}

	@Override
	public IAUCResult fit(final float[] curve, final int x, final int y, final int slice,
						  final AutoCorrelationEstimate noise, final MonitorWorker monitor)
	{
		final float dt = this.getDt();
		double area = 0.0;
		// The small tolerance keeps a sample that falls at exactly 60 s despite float rounding:
		// with dt = 2 s the loop runs i = 1 to 30, covering 0 to 60 s. A curve of fewer than two
		// samples gives an area of 0.
		for (int i = 1; i < curve.length && i * dt <= PERIOD + 1.0e-4F; i++)
			area += 0.5 * (curve[i - 1] + curve[i]) * dt;
		return new IAUCResult(this, new float[] {(float)area});
	}
}
