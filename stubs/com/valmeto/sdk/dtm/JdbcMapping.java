// Stand-in for the host's transformation engine: the one kind of mapping the stand-in engine runs, a JDBC SELECT and where its rows go.
package com.valmeto.sdk.dtm;

import com.valmeto.metadata.common.mapping.Mapping;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A mapping that reads the rows of a SELECT (with its parameter values) over JDBC and hands them
 * to its target: output rows streamed back to the caller, a delimited file, or nothing (the rows
 * are only read and counted).
 */
public class JdbcMapping extends Mapping {
	private static final long serialVersionUID = 1L;

	/** Where the rows read go. */
	public enum Target {
		OUTPUT_ROWS, DELIMITED_FILE, NONE
	}

	private String url;
	private String user;
	private String password;
	private String sql;
	private final ArrayList<Object> parameters = new ArrayList<Object>();
	private Target target = Target.NONE;
	private File file;
	private String charset = "UTF-8";
	private String delimiter = ",";
	private boolean includeHeader;
	private final ArrayList<String> header = new ArrayList<String>();

	public JdbcMapping(String name) {
		setName(name);
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/** The JDBC source the SELECT runs against. */
	public void setSource(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/** The values bound to the SELECT's placeholders, in order. */
	public List<Object> getParameters() {
		return parameters;
	}

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public File getFile() {
		return file;
	}

	public String getCharset() {
		return charset;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public boolean isIncludeHeader() {
		return includeHeader;
	}

	/** Column names of the header line. */
	public List<String> getHeader() {
		return header;
	}

	/**
	 * Sends the rows to a delimited file: string and date values in double quotes, numbers bare,
	 * a null value as an empty field, fields joined by the delimiter, one row a line.
	 */
	public void setDelimitedFileTarget(File file, String charset, String delimiter, boolean includeHeader) {
		this.target = Target.DELIMITED_FILE;
		this.file = file;
		this.charset = charset;
		this.delimiter = delimiter;
		this.includeHeader = includeHeader;
	}
}
