// Stand-in for the host's transformation engine: a machine that runs the session's mapping for real over JDBC.
package com.valmeto.sdk.dtm;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.sdk.dtm.statistics.EdtmMappingExecutionStats;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The session's mapping must be a JdbcMapping (what the mapping generator stand-in makes): the
 * machine opens its JDBC source, runs its SELECT with the parameter values, honours the run's row
 * limit, and hands the rows to the mapping's target on a thread of its own. Output rows are
 * written to the caller's stream (Java serialization stands in for the host's encoded XML) and
 * read back through complexValueHandler(). Cancelling the returned future stops the run.
 */
public class TransformationMachine {
	/** Kinds of column values, each with the platform type reported for it. */
	private enum Kind {
		INTEGER, BIGINT, DECIMAL, DOUBLE, DATE, BINARY, TEXT, STRING
	}

	private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	private final Session session;
	private final Logger logger;
	private final ExecutionContext context;
	private final CountDownLatch described = new CountDownLatch(1);
	private volatile Kind[] kinds;
	private volatile Parameter[] outputParameters;
	private volatile Throwable failure;
	private volatile Statement statement;
	private volatile EdtmMappingExecutionStats statistics;
	private volatile OutputStream output;
	private volatile boolean stopped;
	private long rows;
	private Run run;

	TransformationMachine(Session session, Logger logger, TransformationMachineConfiguration config) {
		this.session = session;
		this.logger = logger;
		this.context = config == null ? null : config.getExecutionContext();
	}

	/** The stand-in encodes with Java serialization, so the stream is used as it is. */
	public OutputStream markOutputStreamAsEncodedXML(OutputStream out) {
		return out;
	}

	public InputStream markInputStreamAsEncodedXML(InputStream in) {
		return in;
	}

	public Future<SimpleValueOutputs> submitOperation(ComplexValueInputs inputs) {
		return submitOperation(inputs, null);
	}

	/**
	 * Starts the run and returns at once. Output rows go to out (when the mapping's target is
	 * output rows and out is given); out is closed when the run ends.
	 */
	public synchronized Future<SimpleValueOutputs> submitOperation(ComplexValueInputs inputs, final OutputStream out) {
		if (run != null) {
			throw new IllegalStateException("An operation was already submitted to this machine");
		}
		Mapping mapping = session.getMapping();
		if (!(mapping instanceof JdbcMapping)) {
			throw new IllegalArgumentException("The engine runs only mappings made by the mapping generator, not "
					+ (mapping == null ? null : mapping.getName()));
		}
		final JdbcMapping jdbcMapping = (JdbcMapping) mapping;
		output = out;
		run = new Run(new Callable<SimpleValueOutputs>() {
			@Override
			public SimpleValueOutputs call() throws Exception {
				return execute(jdbcMapping, out);
			}
		});
		Thread thread = new Thread(run, "TransformationMachine_" + jdbcMapping.getName());
		thread.setDaemon(true);
		thread.start();
		return run;
	}

	public ComplexValueHandler complexValueHandler() {
		return new ComplexValueHandler(this);
	}

	/** The single output parameter; waits until the run has opened its source. */
	public Parameter[] outputParameters() {
		try {
			described.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the run", e);
		}
		if (outputParameters == null) {
			throw new IllegalStateException("The run failed: " + (failure == null ? "no output" : failure.getMessage()),
					failure);
		}
		return outputParameters;
	}

	/** Stops the run if it is still going. */
	public synchronized void dispose() {
		if (run != null && !run.isDone()) {
			run.cancel(true);
		}
	}

	Type[] columnTypes() {
		Kind[] columnKinds = kinds;
		Type[] types = new Type[columnKinds.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = platformType(columnKinds[i]);
		}
		return types;
	}

	private SimpleValueOutputs execute(JdbcMapping mapping, OutputStream out) throws Exception {
		Connection connection = null;
		ObjectOutputStream rowStream = null;
		try {
			if (out != null) {
				rowStream = new ObjectOutputStream(out);
			}
			connection = DriverManager.getConnection(mapping.getUrl(), mapping.getUser(), mapping.getPassword());
			PreparedStatement select = connection.prepareStatement(mapping.getSql());
			statement = select;
			for (int i = 0; i < mapping.getParameters().size(); i++) {
				select.setObject(i + 1, mapping.getParameters().get(i));
			}
			if (context != null && context.getNumTestRows() > 0) {
				select.setMaxRows(context.getNumTestRows());
			}
			log(Level.INFO, "Mapping " + mapping.getName() + ": reading " + mapping.getSql());
			ResultSet resultSet = select.executeQuery();
			describe(resultSet.getMetaData());
			if (mapping.getTarget() == JdbcMapping.Target.DELIMITED_FILE) {
				writeFile(mapping, resultSet);
			} else if (mapping.getTarget() == JdbcMapping.Target.OUTPUT_ROWS && rowStream != null) {
				writeRows(resultSet, rowStream);
			} else {
				while (resultSet.next()) {
					checkStopped();
					rows++;
				}
			}
			// Before the end of the rows: a caller that returns on it may close the log.
			statistics = new EdtmMappingExecutionStats(null, null);
			log(Level.INFO, "Mapping " + mapping.getName() + " succeeded: " + rows + " rows read");
			if (rowStream != null) {
				rowStream.writeObject(null);
				rowStream.flush();
			}
			return new SimpleValueOutputs();
		} catch (Throwable t) {
			failure = t;
			if (stopped) {
				statistics = new EdtmMappingExecutionStats(null, null);
				log(Level.INFO, "Mapping " + mapping.getName() + " stopped after " + rows + " rows");
				throw new InterruptedException("The run was stopped");
			}
			String code = t instanceof SQLException ? "SQL_" + ((SQLException) t).getSQLState() : "DTM_1";
			statistics = new EdtmMappingExecutionStats(code, String.valueOf(t.getMessage()));
			log(Level.SEVERE, "Mapping " + mapping.getName() + " failed after " + rows + " rows: " + t);
			if (rowStream != null && !(t instanceof IOException)) {
				try {
					rowStream.writeObject(String.valueOf(t.getMessage()));
					rowStream.flush();
				} catch (IOException ignored) {
					// the reader has gone
				}
			}
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw new IllegalStateException(t);
		} finally {
			statement = null;
			described.countDown();
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ignored) {
					// already closed
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
					// already closed
				}
			}
		}
	}

	private void describe(ResultSetMetaData metaData) throws SQLException {
		int count = metaData.getColumnCount();
		Kind[] columnKinds = new Kind[count];
		ComplexType rowType = new ComplexType();
		for (int i = 0; i < count; i++) {
			columnKinds[i] = kindOf(metaData.getColumnType(i + 1));
			StructuralFeature column = new StructuralFeature();
			column.setName(metaData.getColumnLabel(i + 1));
			column.setType(platformType(columnKinds[i]));
			rowType.getFeatures().add(column);
		}
		StructuralFeature output = new StructuralFeature();
		output.setName("rows");
		kinds = columnKinds;
		outputParameters = new Parameter[] { new Parameter(output, rowType) };
		described.countDown();
	}

	private void writeRows(ResultSet resultSet, ObjectOutputStream rowStream) throws Exception {
		while (resultSet.next()) {
			checkStopped();
			Object[] row = new Object[kinds.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = value(resultSet, i + 1, kinds[i]);
			}
			rowStream.writeObject(row);
			rowStream.flush();
			rows++;
			if (rows % 1000 == 0) {
				rowStream.reset();
			}
		}
	}

	private void writeFile(JdbcMapping mapping, ResultSet resultSet) throws Exception {
		String delimiter = mapping.getDelimiter();
		String lineSeparator = System.getProperty("line.separator");
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mapping.getFile()),
				mapping.getCharset()));
		try {
			if (mapping.isIncludeHeader()) {
				for (int i = 0; i < mapping.getHeader().size(); i++) {
					writer.write(i == 0 ? "" : delimiter);
					writer.write(quote(mapping.getHeader().get(i), delimiter));
				}
				writer.write(lineSeparator);
			}
			while (resultSet.next()) {
				checkStopped();
				for (int i = 0; i < kinds.length; i++) {
					if (i > 0) {
						writer.write(delimiter);
					}
					Object value = value(resultSet, i + 1, kinds[i]);
					if (value == null) {
						continue;
					}
					switch (kinds[i]) {
					case INTEGER:
					case BIGINT:
					case DOUBLE:
						writer.write(value.toString());
						break;
					case DECIMAL:
						writer.write(((BigDecimal) value).toPlainString());
						break;
					case DATE:
						writer.write(quote(dateFormat.format((Date) value), delimiter));
						break;
					case BINARY:
						writer.write(quote("binary", delimiter));
						break;
					default:
						writer.write(quote((String) value, delimiter));
					}
				}
				writer.write(lineSeparator);
				rows++;
			}
		} finally {
			writer.close();
		}
	}

	/** Double quotes around the text; in a comma-delimited file an inner quote is doubled. */
	private static String quote(String text, String delimiter) {
		String body = ",".equals(delimiter) ? text.replace("\"", "\"\"") : text;
		return "\"" + body + "\"";
	}

	private static Object value(ResultSet resultSet, int index, Kind kind) throws SQLException {
		Object value;
		switch (kind) {
		case INTEGER:
			value = Integer.valueOf(resultSet.getInt(index));
			break;
		case BIGINT:
			value = Long.valueOf(resultSet.getLong(index));
			break;
		case DECIMAL:
			value = resultSet.getBigDecimal(index);
			break;
		case DOUBLE:
			value = Double.valueOf(resultSet.getDouble(index));
			break;
		case DATE:
			Timestamp timestamp = resultSet.getTimestamp(index);
			value = timestamp == null ? null : new Date(timestamp.getTime());
			break;
		case BINARY:
			value = resultSet.getBytes(index) == null ? null : Boolean.TRUE;
			break;
		default:
			value = resultSet.getString(index);
		}
		return resultSet.wasNull() ? null : value;
	}

	private static Kind kindOf(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return Kind.INTEGER;
		case Types.BIGINT:
			return Kind.BIGINT;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return Kind.DECIMAL;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return Kind.DOUBLE;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Kind.DATE;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return Kind.BINARY;
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return Kind.TEXT;
		default:
			return Kind.STRING;
		}
	}

	private static Type platformType(Kind kind) {
		switch (kind) {
		case INTEGER:
			return Platform.integerDT;
		case BIGINT:
			return Platform.bigIntegerDT;
		case DECIMAL:
			return Platform.decimalDT;
		case DOUBLE:
			return Platform.doubleDT;
		case DATE:
			return Platform.dateDT;
		case BINARY:
			return Platform.binaryDT;
		case TEXT:
			return Platform.textDT;
		default:
			return Platform.stringDT;
		}
	}

	private void checkStopped() throws InterruptedException {
		if (stopped || Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("The run was stopped");
		}
	}

	private void log(Level level, String message) {
		if (logger != null) {
			logger.log(level, message);
		}
	}

	/**
	 * The run as a future: cancelling it also cancels the statement that is running and closes the
	 * output stream, so that a run waiting for its reader ends too.
	 */
	private final class Run extends FutureTask<SimpleValueOutputs> implements Future<SimpleValueOutputs> {
		Run(Callable<SimpleValueOutputs> callable) {
			super(callable);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean cancelled = super.cancel(mayInterruptIfRunning);
			stopped = true;
			Statement running = statement;
			if (running != null) {
				try {
					running.cancel();
				} catch (SQLException ignored) {
					// the statement has ended
				}
			}
			OutputStream out = output;
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
					// already closed
				}
			}
			return cancelled;
		}

		@Override
		public EdtmMappingExecutionStats getStatistics() {
			return statistics;
		}
	}
}
