package com.velsavia.fourier;

/**
 * An {@link Objective} under the name that the registration code gives it.
 */
public interface Evaluator extends Objective
{
}
