// Stand-in for the host's transformation engine: a cursor over the rows read back from a machine's output stream.
package com.valmeto.sdk.dtm;

import com.valmeto.metadata.common.types.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Date;

/**
 * At the top level next() moves to the next row; inside a row (after
 * beginNestedComplexValueObject) it moves to the next column, whose type and value can then be
 * read.
 */
public class SerializedValueObject {
	private final InputStream inputStream;
	private final Type[] columnTypes;
	private ObjectInputStream in;
	private Object[] pending;
	private boolean ended;
	private Object[] row;
	private boolean nested;
	private int column = -1;

	SerializedValueObject(InputStream inputStream, Type[] columnTypes) {
		this.inputStream = inputStream;
		this.columnTypes = columnTypes;
	}

	/** At the top level: whether another row follows; it waits for the machine to write it. */
	public boolean hasNext() {
		if (nested) {
			return column + 1 < row.length;
		}
		if (pending == null && !ended) {
			pending = readRow();
			ended = pending == null;
		}
		return pending != null;
	}

	public void next() {
		if (nested) {
			if (column + 1 >= row.length) {
				throw new IllegalStateException("No more columns in the row");
			}
			column++;
			return;
		}
		if (!hasNext()) {
			throw new IllegalStateException("No more rows");
		}
		row = pending;
		pending = null;
	}

	public void beginNestedComplexValueObject() {
		if (row == null) {
			throw new IllegalStateException("Not on a row");
		}
		nested = true;
		column = -1;
	}

	public void endCurrentComplexValueObject() {
		nested = false;
		column = -1;
	}

	public Type currentType() {
		return columnTypes[currentColumn()];
	}

	public boolean isNullValue() {
		return row[currentColumn()] == null;
	}

	public int intValue() {
		return ((Number) row[currentColumn()]).intValue();
	}

	public String stringValue() {
		return String.valueOf(row[currentColumn()]);
	}

	public Date dateValue() {
		return (Date) row[currentColumn()];
	}

	public Number numberValue() {
		return (Number) row[currentColumn()];
	}

	private int currentColumn() {
		if (!nested || column < 0) {
			throw new IllegalStateException("Not on a column");
		}
		return column;
	}

	/** The next row, or null at the end. A run that failed ends its stream with its error message. */
	private Object[] readRow() {
		try {
			if (in == null) {
				in = new ObjectInputStream(inputStream);
			}
			Object object = in.readObject();
			if (object instanceof String) {
				throw new IllegalStateException((String) object);
			}
			return (Object[]) object;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the rows of the run: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
