package com.velsavia.apps.cardiac;

/**
 * An enum for the direction of the analysis.
 */
public enum AnalysisDirection
{
	/**
	 * Analysis in the forward direction only.
	 */
	FORWARD,

	/**
	 * Analysis in the backward direction only.
	 */
	BACKWARD,

	/**
	 * Analysis in both the forward and the backward direction.
	 */
	FORWARD_AND_BACKWARD;
} // enum AnalysisDirection
