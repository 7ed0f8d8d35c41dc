/*
 * Defines what every node of a parsed expression tree supports: evaluation with the current
 * parameter values, a constancy test, symbolic differentiation, constant folding and conversion to
 * Java source. Nodes nest, so each call recurses from the root through the whole tree.
 */
package com.velsavia.e;

import com.velsavia.expression.Variable;

/**
 * A real-valued expression of parameters, as made by the {@link ExpressionParser}.
 */
public interface Expression
{
	/**
	 * @return the value of the expression, with the parameters' current values.
	 */
	double evaluate();

	/**
	 * @return true if the value of the expression does not depend on any parameter.
	 */
	boolean isConstant();

	/**
	 * @param var a variable.
	 * @return the derivative of the expression with respect to the variable.
	 */
	Expression differentiate(Variable var);

	/**
	 * @return an equivalent expression with its constant parts worked out.
	 */
	Expression reduce();

	/**
	 * @return the expression in Java syntax.
	 */
	String toJava();

	/**
	 * @return the expression with any defined parameters expanded; parameters hold plain values, so this is the
	 * expression itself.
	 */
	default Expression expand()
	{
		return this;
	}
}
