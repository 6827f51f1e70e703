package com.valmeto.profiling.services.util;

import com.valmeto.profiling.services.model.persist.result.AlertDetails;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;

import java.util.List;
import java.util.Locale;

/**
 * Fills the body template of a scorecard notification mail.
 */
public final class MessageParserUtil {

	/** Replaced by the name of the scorecard. */
	public static final String SCORECARD_NAME = "${scorecardName}";
	/** Replaced by the list of alerts, one line each. */
	public static final String ALERTS = "${alerts}";

	private static final String LINE_SEPARATOR = "\n";
	private static final String INDENT = "  ";

	private MessageParserUtil() {
	}

	/**
	 * The template with ${scorecardName} replaced by the scorecard's name and ${alerts} by one line
	 * per alert, as in "Completeness: 55.00 (Unacceptable) -> 65.00 (Acceptable)". The metrics of a
	 * group follow the group's line, indented. A null template gives an empty text.
	 */
	public static String parseTemplet(Scorecard scorecard, List<AlertDetails> alerts, String template) {
		if (template == null) {
			return "";
		}
		StringBuilder alertText = new StringBuilder();
		for (AlertDetails alert : alerts) {
			appendAlert(alertText, alert, "");
			for (AlertDetails metric : alert.getAlertDetailsList()) {
				appendAlert(alertText, metric, INDENT);
			}
		}
		return template.replace(SCORECARD_NAME, String.valueOf(scorecard.getName()))
				.replace(ALERTS, alertText.toString());
	}

	private static void appendAlert(StringBuilder text, AlertDetails alert, String indent) {
		text.append(indent).append(alert.getName()).append(": ")
				.append(format(alert.getPreviousScore())).append(" (").append(alert.getSourceBucketType()).append(") -> ")
				.append(format(alert.getCurrentScore())).append(" (").append(alert.getTargetBucketType()).append(')')
				.append(LINE_SEPARATOR);
	}

	private static String format(double score) {
		return String.format(Locale.ROOT, "%.2f", score);
	}
}
