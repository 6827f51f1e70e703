package com.valmeto.profiling.services.model.persist.result.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.dialect.Dialect;
import org.hibernate.type.BooleanType;

/**
 * A Hibernate boolean kept as 0 or 1 in an integer column, such as IDP_PROFILE_RUN.IS_LATEST, which native
 * SQL sets to 0 and 1. HQL may compare the property with 1 as well as with true; both become 1 in SQL.
 */
public class NumericBooleanType extends BooleanType {
	private static final long serialVersionUID = 1L;

	@Override
	public Object get(ResultSet rs, String name) throws SQLException {
		int value = rs.getInt(name);
		return rs.wasNull() ? null : Boolean.valueOf(value != 0);
	}

	@Override
	public void set(PreparedStatement st, Object value, int index) throws SQLException {
		st.setInt(index, ((Boolean) value).booleanValue() ? 1 : 0);
	}

	@Override
	public int sqlType() {
		return Types.INTEGER;
	}

	@Override
	public String getName() {
		return "numeric_boolean";
	}

	@Override
	public String objectToSQLString(Object value, Dialect dialect) {
		return ((Boolean) value).booleanValue() ? "1" : "0";
	}
}
