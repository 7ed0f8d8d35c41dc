/*
 * Turns expression text into a tree of Expression nodes by recursive descent, one method per
 * precedence level: parseSum for + and -, parseProduct for * and /, parseUnary for signs and ^,
 * and parsePrimary for numbers, names, calls and parentheses. Every level reads and advances the
 * shared text and cursor fields, which parse resets, so parses on one instance must not overlap.
 * Names resolve against a map filled beforehand by setParameters or addParameters. The nested node
 * classes evaluate, differentiate symbolically, fold constant subtrees and print as Java source.
 */
package com.velsavia.e;

import com.velsavia.expression.Variable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses real-valued expressions of named parameters, such as <code>a*exp(-pow((x-mu)/sigma, 2)) + 1.5e-3</code>.
 * <p>
 * The operators are + - * / and ^ (power, right-associative), with unary minus; parentheses group. The functions
 * are exp, log (natural), log10, sqrt, abs, sin, cos, tan, asin, acos, atan, pow(a, b), atan2(y, x), min(a, b) and
 * max(a, b); the constants pi and e. Function and constant names are reserved: no parameter may take them.
 */
public class ExpressionParser
{
	/**
	 * A name here makes parsePrimary read exactly one argument before the closing parenthesis.
	 */
	private static final List<String> FUNCTIONS1 = Arrays.asList("exp", "log", "log10", "sqrt", "abs", "sin", "cos",
																  "tan", "asin", "acos", "atan");
	/**
	 * Read as name(a, b) with a comma between; pow is built as a '^' Operation rather than a
	 * Function node.
	 */
	private static final List<String> FUNCTIONS2 = Arrays.asList("pow", "atan2", "min", "max");
	private static final List<String> CONSTANTS = Arrays.asList("pi", "e");

	/**
	 * Keyed by name, so a later parameter with the same name replaces an earlier one.
	 */
	private final Map<String, Parameter> parameters = new HashMap<>();
	private String text;
	private int pos;

	/**
	 * @param name a name.
	 * @return true if the name is that of a function or constant, and so may not name a parameter.
	 */
	public static boolean isReservedName(final String name)
	{
		return FUNCTIONS1.contains(name) || FUNCTIONS2.contains(name) || CONSTANTS.contains(name);
	}

	/**
	 * Sets the parameters that expressions may use, replacing any set before.
	 *
	 * @param params the parameters.
	 * @throws IllegalArgumentException if a parameter takes a reserved name.
	 */
	public void setParameters(final List<? extends Parameter> params)
	{
		// Clearing first makes the new list the only source of names.
		this.parameters.clear();
		this.addParameters(params);
	}

	/**
	 * Adds to the parameters that expressions may use.
	 *
	 * @param params the parameters.
	 * @throws IllegalArgumentException if a parameter takes a reserved name.
	 */
	public void addParameters(final List<? extends Parameter> params)
	{
		for (Parameter p : params)
		{
			// The check runs per parameter, so when a reserved name throws, the parameters ahead
			// of it in the list are already in the map.
			if (isReservedName(p.getName()))
				throw new IllegalArgumentException("\"" + p.getName() + "\" is a reserved name");
			this.parameters.put(p.getName(), p);
		}
	}

	/**
	 * Parses an expression.
	 *
	 * @param expression the expression string.
	 * @return the expression.
	 * @throws ParseException2 if the string is not a valid expression of the parameters.
	 */
	public Expression parse(final String expression)
			throws ParseException2
	{
		this.text = expression;
		this.pos = 0;
		// Parsing starts at the lowest precedence and stops at the first character no level can
		// use.
		final Expression e = this.parseSum();
		this.skipSpace();
		// Leftover text is an error; e.g. "2e" parses as the number 2 and leaves 'e' here, since
		// an exponent needs a digit after it.
		if (this.pos < this.text.length())
			throw new ParseException2("unexpected '" + this.text.charAt(this.pos) + "'", this.pos);
		return e;
	}

	private void skipSpace()
	{
		while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos)))
			this.pos++;
	}

	/**
	 * Consumes a character if it is next.
	 */
	private boolean accept(final char c)
	{
		// Every token test skips whitespace first, so spaces may stand between tokens but not
		// inside a number or name: "1 2" leaves "2" unread.
		this.skipSpace();
		if (this.pos < this.text.length() && this.text.charAt(this.pos) == c)
		{
			this.pos++;
			return true;
		}
		return false;
	}

	private void expect(final char c)
			throws ParseException2
	{
		if (!this.accept(c))
			throw new ParseException2("expected '" + c + "'", this.pos);
	}

	private Expression parseSum()
			throws ParseException2
	{
		Expression e = this.parseProduct();
		while (true)
		{
			// Folding into the left operand makes + and - left-associative: "5-2-1" is (5-2)-1 =
			// 2.
			if (this.accept('+'))
				e = new Operation('+', e, this.parseProduct());
			else if (this.accept('-'))
				e = new Operation('-', e, this.parseProduct());
			else
				return e;
		}
	}

	private Expression parseProduct()
			throws ParseException2
	{
		Expression e = this.parseUnary();
		while (true)
		{
			// The same left fold for * and /: "8/4/2" is (8/4)/2 = 1.
			if (this.accept('*'))
				e = new Operation('*', e, this.parseUnary());
			else if (this.accept('/'))
				e = new Operation('/', e, this.parseUnary());
			else
				return e;
		}
	}

	private Expression parseUnary()
			throws ParseException2
	{
		// Unary minus becomes 0 minus the operand, and the operand is itself read by parseUnary,
		// so it covers a following power: "-2^2" is 0-(2^2) = -4.
		if (this.accept('-'))
			return new Operation('-', new Constant(0.0), this.parseUnary());
		if (this.accept('+'))
			return this.parseUnary();
		final Expression base = this.parsePrimary();
		// The exponent is read by parseUnary, giving right-associativity and allowing a signed
		// exponent: "2^3^2" is 2^9 = 512 and "2^-1" is 0.5.
		if (this.accept('^'))
			return new Operation('^', base, this.parseUnary());
		return base;
	}

	private Expression parsePrimary()
			throws ParseException2
	{
		this.skipSpace();
		final int start = this.pos;
		// Reached when an operator or '(' is followed by nothing, as in "1+".
		if (this.pos >= this.text.length())
			throw new ParseException2("unexpected end of expression", this.pos);
		if (this.accept('('))
		{
			final Expression e = this.parseSum();
			this.expect(')');
			return e;
		}
		final char c = this.text.charAt(this.pos);
		// A number is a run of digits and dots, then an optional exponent; extra dots pass this
		// scan and are rejected by Double.parseDouble below, reported at the number's start.
		if (Character.isDigit(c) || c == '.')
		{
			while (this.pos < this.text.length() &&
				   (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.'))
				this.pos++;
			if (this.pos < this.text.length() && Character.toLowerCase(this.text.charAt(this.pos)) == 'e')
			{
				// The exponent is probed through p, and pos moves only if a digit follows the e
				// and its optional sign; otherwise the e stays unread.
				int p = this.pos + 1;
				if (p < this.text.length() && (this.text.charAt(p) == '+' || this.text.charAt(p) == '-'))
					p++;
				if (p < this.text.length() && Character.isDigit(this.text.charAt(p)))
				{
					this.pos = p;
					while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos)))
						this.pos++;
				}
			}
			try
			{
				return new Constant(Double.parseDouble(this.text.substring(start, this.pos)));
			}
			catch (NumberFormatException e)
			{
				throw new ParseException2("invalid number \"" + this.text.substring(start, this.pos) + "\"", start);
			}
		}
		// Names start with a letter or underscore and continue with letters, digits or
		// underscores.
		if (Character.isLetter(c) || c == '_')
		{
			while (this.pos < this.text.length() &&
				   (Character.isLetterOrDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '_'))
				this.pos++;
			final String name = this.text.substring(start, this.pos);
			// Function names are tried before constants and parameters; a reserved name never
			// reaches the map lookup, since addParameters refuses them.
			if (FUNCTIONS1.contains(name) || FUNCTIONS2.contains(name))
			{
				this.expect('(');
				final Expression a = this.parseSum();
				Expression b = null;
				if (FUNCTIONS2.contains(name))
				{
					this.expect(',');
					b = this.parseSum();
				}
				this.expect(')');
				// For one-argument functions b stays null, which the null checks in Function rely
				// on.
				return name.equals("pow") ? new Operation('^', a, b) : new Function(name, a, b);
			}
			if (name.equals("pi"))
				return new Constant(Math.PI);
			if (name.equals("e"))
				return new Constant(Math.E);
			// The parameter object itself becomes the leaf, so expressions parsed with it share
			// it.
			final Parameter p = this.parameters.get(name);
			if (p == null)
				throw new ParseException2("unknown name \"" + name + "\"", start);
			return p;
		}
		// Any other character, such as ')' or '*' where an operand should begin.
		throw new ParseException2("unexpected '" + c + "'", start);
	}

	/**
	 * A constant.
	 */
	static final class Constant implements Expression
	{
		private final double value;

		Constant(final double value)
		{
			this.value = value;
		}

		@Override
		public double evaluate()
		{
			return this.value;
		}

		@Override
		public boolean isConstant()
		{
			return true;
		}

		@Override
		public Expression differentiate(final Variable var)
		{
			return new Constant(0.0);
		}

		@Override
		public Expression reduce()
		{
			return this;
		}

		@Override
		public String toJava()
		{
			return Double.toString(this.value);
		}

		@Override
		public String toString()
		{
			return Double.toString(this.value);
		}
	}

	/**
	 * A binary operation: + - * / or ^.
	 */
	static final class Operation implements Expression
	{
		private final char op;
		private final Expression a;
		private final Expression b;

		Operation(final char op, final Expression a, final Expression b)
		{
			this.op = op;
			this.a = a;
			this.b = b;
		}

		/**
		 * Both operands are evaluated before the switch; any op other than + - * / is taken as a
		 * power.
		 */
		@Override
		public double evaluate()
		{
			final double x = this.a.evaluate();
			final double y = this.b.evaluate();
			switch (this.op)
			{
				case '+':
					return x + y;
				case '-':
					return x - y;
				case '*':
					return x * y;
				case '/':
					return x / y;
				default:
					return Math.pow(x, y);
			}
		}

		@Override
		public boolean isConstant()
		{
			return this.a.isConstant() && this.b.isConstant();
		}

		/**
		 * Both operand derivatives are built first, though the constant-exponent branch uses only
		 * da.
		 */
		@Override
		public Expression differentiate(final Variable var)
		{
			final Expression da = this.a.differentiate(var);
			final Expression db = this.b.differentiate(var);
			switch (this.op)
			{
				case '+':
				case '-':
					return new Operation(this.op, da, db);
				case '*':
					// Product rule: (ab)' = a'b + ab'.
					return new Operation('+', new Operation('*', da, this.b), new Operation('*', this.a, db));
				case '/':
					// Quotient rule: (a/b)' = (a'b - ab')/b^2, with b^2 written as b*b.
					return new Operation('/', new Operation('-', new Operation('*', da, this.b),
															new Operation('*', this.a, db)),
										 new Operation('*', this.b, this.b));
				default:
					// for constant b, d(a^b) = b a^(b-1) a'
					if (this.b.isConstant())
						return new Operation('*', new Operation('*', this.b, new Operation('^', this.a,
																		new Operation('-', this.b, new Constant(1.0)))), da);
					// d(a^b) = a^b * (b' ln a + b a' / a)
					return new Operation('*', this,
										 new Operation('+', new Operation('*', db, new Function("log", this.a, null)),
													   new Operation('/', new Operation('*', this.b, da), this.a)));
			}
		}

		/**
		 * Operands are reduced first, so constants fold bottom-up into a new tree, leaving this
		 * one as it was; (2*3)+a with a non-constant a becomes 6.0+a.
		 */
		@Override
		public Expression reduce()
		{
			final Operation r = new Operation(this.op, this.a.reduce(), this.b.reduce());
			return r.isConstant() ? new Constant(r.evaluate()) : r;
		}

		/**
		 * Power has no Java operator, so it becomes Math.pow; other operations print fully
		 * parenthesised, keeping the tree's grouping whatever Java's precedence.
		 */
		@Override
		public String toJava()
		{
			if (this.op == '^')
				return "Math.pow(" + this.a.toJava() + ", " + this.b.toJava() + ")";
			return "(" + this.a.toJava() + " " + this.op + " " + this.b.toJava() + ")";
		}

		@Override
		public String toString()
		{
			return "(" + this.a + this.op + this.b + ")";
		}
	}

	/**
	 * A function of one or two arguments.
	 */
	static final class Function implements Expression
	{
		private final String name;
		private final Expression a;
		private final Expression b;

		Function(final String name, final Expression a, final Expression b)
		{
			this.name = name;
			this.a = a;
			this.b = b;
		}

		/**
		 * Only the first argument is evaluated up front; b is read only for atan2, min and max,
		 * where it is set.
		 */
		@Override
		public double evaluate()
		{
			final double x = this.a.evaluate();
			switch (this.name)
			{
				case "exp":
					return Math.exp(x);
				case "log":
					return Math.log(x);
				case "log10":
					return Math.log10(x);
				case "sqrt":
					return Math.sqrt(x);
				case "abs":
					return Math.abs(x);
				// signum is not in FUNCTIONS1, so it can't be parsed; it only appears as the
				// derivative of abs.
				case "signum":
					return Math.signum(x);
				case "sin":
					return Math.sin(x);
				case "cos":
					return Math.cos(x);
				case "tan":
					return Math.tan(x);
				case "asin":
					return Math.asin(x);
				case "acos":
					return Math.acos(x);
				case "atan":
					return Math.atan(x);
				case "atan2":
					return Math.atan2(x, this.b.evaluate());
				case "min":
					return Math.min(x, this.b.evaluate());
				default:
					return Math.max(x, this.b.evaluate());
			}
		}

		@Override
		public boolean isConstant()
		{
			return this.a.isConstant() && (this.b == null || this.b.isConstant());
		}

		/**
		 * Most cases set outer, the function's derivative at a, and multiply it by a' after the
		 * switch; atan2 and min/max return directly.
		 */
		@Override
		public Expression differentiate(final Variable var)
		{
			final Expression da = this.a.differentiate(var);
			final Expression outer;
			switch (this.name)
			{
				case "exp":
					outer = this;
					break;
				case "log":
					outer = new Operation('/', new Constant(1.0), this.a);
					break;
				case "log10":
					// d log10(a) = a'/(a ln 10); the factor 1/ln 10, about 0.4343, is folded into
					// one constant.
					outer = new Operation('/', new Constant(1.0 / Math.log(10.0)), this.a);
					break;
				case "sqrt":
					// d sqrt(a) = 0.5/sqrt(a), reusing this node as the denominator.
					outer = new Operation('/', new Constant(0.5), this);
					break;
				case "sin":
					outer = new Function("cos", this.a, null);
					break;
				case "cos":
					outer = new Operation('-', new Constant(0.0), new Function("sin", this.a, null));
					break;
				case "abs":
					// abs differentiates to signum(a), which is 0 at a = 0.
					outer = new Function("signum", this.a, null);
					break;
				case "signum":
					outer = new Constant(0.0);
					break;
				case "tan":
					// d tan(a) = 1 + tan^2(a), reusing this node twice.
					outer = new Operation('+', new Constant(1.0), new Operation('*', this, this));
					break;
				case "asin":
				case "acos":
					// asin and acos share the form ±1/sqrt(1 - a^2), differing only in sign.
					outer = new Operation('/', new Constant(this.name.equals("asin") ? 1.0 : -1.0), new Function("sqrt",
										  new Operation('-', new Constant(1.0), new Operation('*', this.a, this.a)), null));
					break;
				case "atan":
					outer = new Operation('/', new Constant(1.0),
										  new Operation('+', new Constant(1.0), new Operation('*', this.a, this.a)));
					break;
				case "atan2":
					// d atan2(a, b) = (b a' - a b') / (a^2 + b^2)
					return new Operation('/', new Operation('-', new Operation('*', this.b, da),
															new Operation('*', this.a, this.b.differentiate(var))),
										 new Operation('+', new Operation('*', this.a, this.a),
													   new Operation('*', this.b, this.b)));
				// The rewrite keeps the value, e.g. min(3, 5) = (8 - |3 - 5|)/2 = 3, and is then
				// differentiated as ordinary operations and abs.
				default:
					// min(a, b) = (a + b - |a - b|) / 2 and max(a, b) = (a + b + |a - b|) / 2
					return new Operation('/', new Operation(this.name.equals("min") ? '-' : '+',
															new Operation('+', this.a, this.b),
															new Function("abs", new Operation('-', this.a, this.b), null)),
										 new Constant(2.0)).differentiate(var);
			}
			return new Operation('*', outer, da);
		}

		@Override
		public Expression reduce()
		{
			// As in Operation.reduce, a rebuilt node whose arguments are all constant folds into
			// one Constant.
			final Function r = new Function(this.name, this.a.reduce(), this.b == null ? null : this.b.reduce());
			return r.isConstant() ? new Constant(r.evaluate()) : r;
		}

		@Override
		public String toJava()
		{
			// Node names match java.lang.Math methods with the same argument count, so the text is
			// a method call; pow never reaches here because it is parsed into an Operation.
			return "Math." + this.name + "(" + this.a.toJava() + (this.b == null ? "" : ", " + this.b.toJava()) + ")";
		}

		@Override
		public String toString()
		{
			return this.name + "(" + this.a + (this.b == null ? "" : ", " + this.b) + ")";
		}
	}
}
