package com.valmeto.profiling.services.util.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The service's messages. Each constant's text is kept under its name in the
 * idp_exception_messages bundle and formatted with its arguments.
 */
public enum IdpMsg {
	DUPLICATE_TABLES_FOUND,
	INVALID_NO_OF_COLUMNS_IN_PK,
	INVALID_PK_COLUMN,
	FK_TABLE_NOT_EXISTS,
	INVALID_NO_OF_COLUMNS_IN_FK,
	FK_COLUMN_NOT_EXISTS;

	private static final String BUNDLE = "idp_exception_messages";

	public static String getText(IdpMsg key, Object... args) {
		return key.getText(Locale.getDefault(), args);
	}

	public String getText(Locale locale, Object... args) {
		return MessageFormat.format(ResourceBundle.getBundle(BUNDLE, locale).getString(name()), args);
	}
}
