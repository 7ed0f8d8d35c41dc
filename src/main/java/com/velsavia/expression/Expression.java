package com.velsavia.expression;

/**
 * An expression of parameters, under the name that some callers give {@link com.velsavia.e.Expression}.
 */
public interface Expression extends com.velsavia.e.Expression
{
}
