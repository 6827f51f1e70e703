// Stand-in for the host's source spec metadata: a field derived by an expression; the field takes the set's name.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.types.Type;

public class ExpressionSet extends DerivedFieldSet {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(ExpressionSet.class);

	private String expression;
	private Type type;
	private long precision;
	private int scale;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public long getPrecision() {
		return precision;
	}

	public void setPrecision(long precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
