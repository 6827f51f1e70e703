/*
 * Turns the latest profile run of a scorecard's first profile task into persisted score results,
 * and can then email alerts about score changes. computeAndPersistScores loads the run through the
 * profile DAO, keeps only its distinct value count results, and matches them to scorecard metrics
 * by record and field name. Each metric's score is the share of rows whose value is in its
 * valid-value list, and each group gets a weight-averaged percentage. After the save, the alert
 * path compares current and previous scores against three-band thresholds to decide what goes into
 * a single mail. The remaining methods validate arguments, time the calls and hand reads,
 * migration and purge requests to the two DAOs, which must be injected before use.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.core.exception.IllegalArgumentException;
import com.valmeto.ds.common.exceptions.EmailManagerException;
import com.valmeto.ds.server.DataServiceManager;
import com.valmeto.ds.server.EmailManager;
import com.valmeto.ds.server.EmailMessage;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.task.notification.email.EmailContactDetails;
import com.valmeto.metadata.profile.AlertConfig;
import com.valmeto.metadata.profile.EmailConfig;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.ProfileResultNotFoundException;
import com.valmeto.profiling.services.api.ScoreMetricsPurgeException;
import com.valmeto.profiling.services.api.ScorePersistException;
import com.valmeto.profiling.services.api.ScoreSummaryResultsException;
import com.valmeto.profiling.services.api.ScorecardResultManager;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.apiimpl.dao.ScorecardResultManagerDAO;
import com.valmeto.profiling.services.apiimpl.purge.PurgeRequest;
import com.valmeto.profiling.services.apiimpl.purge.PurgeResultSchedulerTaskHelper;
import com.valmeto.profiling.services.apiimpl.purge.impl.ScorecardPurgeRequestImpl;
import com.valmeto.profiling.services.apiimpl.scheduler.SchedulerFacadeFactoryEnum;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.FilterValue;
import com.valmeto.profiling.services.model.HistoricalValidValues;
import com.valmeto.profiling.services.model.ModelIFactory;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.ResultsSummaryDetailSortOption;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.AlertDetails;
import com.valmeto.profiling.services.model.persist.result.FieldFunctionResult;
import com.valmeto.profiling.services.model.persist.result.FunctionResultIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileRunIdentifier;
import com.valmeto.profiling.services.model.persist.result.ProfileRunResult;
import com.valmeto.profiling.services.model.persist.result.ScoreGroupResult;
import com.valmeto.profiling.services.model.persist.result.ScoreSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ScorecardIdentifier;
import com.valmeto.profiling.services.model.persist.result.ScorecardSummaryResult;
import com.valmeto.profiling.services.model.persist.result.TrendSummaryResult;
import com.valmeto.profiling.services.model.persist.result.ValidValue;
import com.valmeto.profiling.services.model.persist.result.summary.DistinctValueCountResultSummary;
import com.valmeto.profiling.services.model.persist.result.summary.FieldFunctionResultSummary;
import com.valmeto.profiling.services.model.persist.result.verbose.FieldVerboseSummaryData;
import com.valmeto.profiling.services.model.persist.resultview.functionview.FieldFunctionView;
import com.valmeto.profiling.services.model.persist.scorecard.RangeValue;
import com.valmeto.profiling.services.model.persist.scorecard.Score;
import com.valmeto.profiling.services.model.persist.scorecard.ScoreGroup;
import com.valmeto.profiling.services.model.persist.scorecard.Scorecard;
import com.valmeto.profiling.services.model.persist.scorecard.Threshold;
import com.valmeto.profiling.services.util.DataProfileValidator;
import com.valmeto.profiling.services.util.MessageParserUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

/**
 * A {@code ScorecardResultManagerImpl} class simply makes a call to Data access
 * class in order to get {@link TrendSummaryResult} and
 * {@link ScorecardSummaryResult}object for the requested values
 */
public class ScorecardResultManagerImpl implements ScorecardResultManager {

	/**
	 * Shared by every instance; carries the debug timings and the errors that the notification and
	 * persist paths log instead of throwing.
	 */
	private static ProfilingLogger log = ProfilingLogger.getLogger(ScorecardResultManagerImpl.class);
	/**
	 * Used to load the latest run with its status and the per-value rows of a distinct count
	 * result, and it gets the same target connection as the scorecard DAO. It is dereferenced
	 * without a null check, so it must be injected before any compute call.
	 */
	private ProfileResultManagerDAO profileResultManagerDAO;

	/**
	 * Handles all scorecard reads, saving of summaries, alert detail lookup, migration and purge
	 * inserts; most public methods dereference it without a null check.
	 */
	private ScorecardResultManagerDAO scorecardResultManagerDAO;

	/**
	 * Assigned only after validation and both DAO connection updates succeed, so a failed
	 * setTargetConnection call leaves the earlier value in place.
	 */
	private TargetConnectInfo targetConnectInfo;

	/**
	 * 
	 * SetProfileResultsManagerDAO
	 * 
	 * @param profileResultManagerDAO
	 */
	public void setProfileResultManagerDAO(final ProfileResultManagerDAO profileResultManagerDAO) {
		// Injection point for the profile DAO; computeAndPersistScores and setTargetConnection
		// need it set first.
		this.profileResultManagerDAO = profileResultManagerDAO;
	}

	/**
	 * 
	 * getProfileResultManagerDAO
	 * 
	 * @return ProfileResultManagerDAO
	 */
	public ProfileResultManagerDAO getProfileResultManagerDAO() {
		return profileResultManagerDAO;
	}

	/**
	 * 
	 * SetScorecardResultsManagerDAO
	 * 
	 * @param scorecardResultManagerDAO
	 */
	public void setScorecardResultManagerDAO(final ScorecardResultManagerDAO scorecardResultManagerDAO) {
		// Injection point for the scorecard DAO; every fetch, persist, migrate and purge method
		// calls through it.
		this.scorecardResultManagerDAO = scorecardResultManagerDAO;
	}

	/**
	 * 
	 * getScorecardResultManagerDAO
	 * 
	 * @return ScorecardResultManagerDAO
	 */
	public ScorecardResultManagerDAO getScorecardResultManagerDAO() {
		return scorecardResultManagerDAO;
	}

	/**
	 * Rejects a null identifier or id before the DAO call, then logs how long the DAO took.
	 */
	@Override
	public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName)
			throws ScoreSummaryResultsException {
		validate(scorecardIdentifier);

		log.debug("Fetch Trend API: ");
		long startTime = System.currentTimeMillis();

		TrendSummaryResult trendSummaryResult = scorecardResultManagerDAO.fetchTrendSummaryResult(scorecardIdentifier,
				scoreName);
		long endTime = System.currentTimeMillis();
		// The seconds figure is the millisecond difference times 0.001, so 1500 ms logs as 1.5.
		log.debug("Time Taken: (ms) " + (endTime - startTime));
		log.debug("Time Taken: (sec) " + ((endTime - startTime) * 0.001));
		return trendSummaryResult;
	}

	@Override
	public TrendSummaryResult fetchGroupTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String groupName,
			int lastNRows) throws ScoreSummaryResultsException {
		validate(scorecardIdentifier);

		log.debug("Fetch Trend API: ");
		long startTime = System.currentTimeMillis();

		// lastNRows is passed to the DAO unchanged; this layer puts no limit on its range.
		TrendSummaryResult trendSummaryResult = scorecardResultManagerDAO.fetchGroupTrendSummaryResult(scorecardIdentifier,
				groupName, lastNRows);
		long endTime = System.currentTimeMillis();
		log.debug("Time Taken: (ms) " + (endTime - startTime));
		log.debug("Time Taken: (sec) " + ((endTime - startTime) * 0.001));
		return trendSummaryResult;
	}

	/**
	 * Shared precondition for the validated fetch methods. It throws the core
	 * IllegalArgumentException, not the java.lang one, so callers catching the standard type will
	 * not see it.
	 */
	private void validate(ScorecardIdentifier scorecardId) {
		if (scorecardId == null) {
			throw IllegalArgumentException.createNullArgumentException("Scorecard Identifier");
		}

		if (scorecardId.getScorecardId() == null) {
			throw IllegalArgumentException.createNullArgumentException("Scorecard ID");
		}

	}

	/**
	 * Same pattern as the trend fetches: validate, call the DAO once, log the elapsed time.
	 */
	@Override
	public ScorecardSummaryResult fetchLatestScoreSummaryResults(ScorecardIdentifier scorecardIdentifier)
			throws ScoreSummaryResultsException {
		validate(scorecardIdentifier);
		log.debug("Fetch Latest Score Summary Results API: ");
		long startTime = System.currentTimeMillis();
		ScorecardSummaryResult scorecardSummaryResult = scorecardResultManagerDAO.fetchLatestScoreSummaryResults(scorecardIdentifier);
		long endTime = System.currentTimeMillis();
		log.debug("Time Taken: (ms) " + (endTime - startTime));
		log.debug("Time Taken: (sec) " + ((endTime - startTime) * 0.001));
		return scorecardSummaryResult;
	}

	/**
	 * compute and persist the score summary results based on the the scorecard and profile run results
	 * 
	 */
	@Override
	public void computeAndPersistScores(Scorecard scorecard)
			throws ScorePersistException, InvalidConnectionException {
		// Only the first profile task is used. An empty task list makes get(0) throw before
		// anything is loaded.
		ProfileTask profileTask = scorecard.getProfileTasks().get(0);
		String prfleTskIdentity = getIdentityString(profileTask);
		ProfileTaskIdentifier profileTaskId = getProfileTaskIdentifier(prfleTskIdentity);
		String scorecardId = getIdentityString(scorecard);
		// The run is null when no run is stored or when its status is not a success, and both
		// cases end in the exception below.
		ProfileRunResult fieldRunResult = getProfileRunResult(profileTaskId);
		if (fieldRunResult == null) {
			throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[] {
					IdpMsg.PROFILE_RUN_UNSUCCESSFUL.getInfaMessage().getMessageWithCode() + prfleTskIdentity });
		}

		// The run's identity holds the version and run keys that tag every result computed from it
		// and select its verbose rows.
		ProfileRunIdentifier runId = (ProfileRunIdentifier) IMFRuntime.getInstance().getIObjectInfo(fieldRunResult)
				.getIdentity();

		long profileVersionKey = runId.getProfileVersionKey();
		long profileRunKey = runId.getProfileRunKey();
		// Get FieldFunctionResults from Profile Run results
		List<FieldFunctionResult> fieldRunList = fieldRunResult.getFieldFunctionResults();
		// Only distinct value count results survive this step; other function results of the run
		// are dropped.
		List<DistinctValueCountResultSummaryInfo> distinctValueCountResultSummaryInfoList = getDistinctValueCountResultSummaryInfo(
				fieldRunList, profileVersionKey, profileRunKey);
		// Builds the whole summary in memory first, so nothing is saved if the field key lookup
		// fails.
		ScorecardSummaryResult scorecardSummary = computeScoreMetrics(scorecard, fieldRunResult,
				distinctValueCountResultSummaryInfoList, profileVersionKey, profileRunKey, scorecardId);
		long start = System.currentTimeMillis();
		// Runs before notification; a failed save throws ScorePersistException, so no mail goes
		// out for unsaved scores.
		persistScoreSummaryResult(scorecardSummary);
		long end = System.currentTimeMillis();
		log.debug("Time Taken: (ms) " + (end - start));
		log.debug("Time Taken: (sec) " + ((end - start) * 0.001));
		
		// The mail is attempted only when at least one group or metric asks for it, which skips
		// the alert detail query otherwise.
		if(isNotificationEnabled(scorecard)) {
			sendNotification(scorecard, scorecardId, scorecardSummary);
		}

	}

	/**
	 * Returns true on the first group or metric with notification turned on. The labelled break
	 * exits both loops at once once a metric matches.
	 */
	private boolean isNotificationEnabled(Scorecard scorecard) {
		boolean isNotificationEnabled = false;
		groups: for(ScoreGroup scoreGroup : scorecard.getGroups()) {
			if(scoreGroup.isEnableNotification()) {
				isNotificationEnabled = true;
				break;
			}
			for(Score score : scoreGroup.getScores()) {
				if(score.isEnableNotification()) {
					isNotificationEnabled = true;
					break groups;
				}
			}
			
		}
		return isNotificationEnabled;
	}

	/**
	 * Collects recipients and per-name alert settings, asks the DAO for current and previous
	 * scores, fills in bands and source data, drops entries with no alert event, and sends one
	 * mail only if something is left. Template and mail failures are logged, not thrown, so the
	 * score computation that called this still counts as successful.
	 */
	private void sendNotification(Scorecard scorecard, String scorecardId,
			ScorecardSummaryResult scorecardSummary) {
		EmailMessage msg = new EmailMessage();
		// The four headers mark the message as high priority for common mail clients.
		msg.addHeader("X-Priority", "1");
		msg.addHeader("Priority","Urgent"); 
		msg.addHeader("Importance", "high");
		msg.addHeader("X-Message-Flag", "Follow up");
		
		EmailConfig globalEmialConfig = scorecard.getGlobalNotificationConfig().getEmailConfig();
		String recipient = null;
		// Every address in the global config is added; recipient only holds the last one and is
		// not read afterwards.
		for(EmailContactDetails details : globalEmialConfig.getToRecipients()) {
			recipient = details.getEmailAddress().getValue();
			msg.addToRecipient(recipient);
		}
		
		// Groups and metrics share this one map keyed by name, so a metric with the same name as a
		// group would replace the group's entry. Every name the DAO returns must be present here,
		// because the lookups below dereference the entry directly.
		Map<String, AlertInfo> scoreNameToAlertInfoMap = new HashMap<String, AlertInfo>();
		List<String> metricNames = new ArrayList<String>();
		List<String> groupNames = new ArrayList<String>();
		Map<String, String> metricToGroupMap = new HashMap<String, String>();
		// A group and its metrics are handled independently: a group can be alerted on without its
		// metrics, and the reverse.
		for(ScoreGroup group : scorecard.getGroups()) {
			if(group.isEnableNotification()) {
				groupNames.add(group.getName());
				AlertInfo alertInfo = new AlertInfo();
				alertInfo.setThreshold(getGroupThreshold(group));
				alertInfo.setAlertConfig(group.getAlertConfig());
				scoreNameToAlertInfoMap.put(group.getName(), alertInfo);
			}
			for(Score metric : group.getScores()) {
				if(metric.isEnableNotification()) {
					boolean isVirtual = metric.getScoreField().isVirtual();
					metricNames.add(metric.getName());
					AlertInfo alertInfo = new AlertInfo();
					alertInfo.setFieldName(metric.getScoreField().getName());
					alertInfo.setVirtual(isVirtual);
					// Fills the rule name only for virtual fields; other metrics keep it unset.
					populateRuleInfo(alertInfo, metric);
					alertInfo.setThreshold(getMetricThreshold(metric));
					alertInfo.setAlertConfig(metric.getAlertConfig());
					scoreNameToAlertInfoMap.put(metric.getName(), alertInfo);
					metricToGroupMap.put(metric.getName(), group.getName());
				}
			}
		}
		// The three collections say which names to fetch, and metricToGroupMap tells the DAO which
		// group each metric belongs to.
		List<AlertDetails> alertDetailsList = getScorecardResultManagerDAO().fetchAlertDetails(metricNames, groupNames,
				metricToGroupMap, scorecardId);
		
		// Group entries carry their metrics in a nested list, so both levels get source and band
		// data; metric entries at the top level are filled directly.
		for(AlertDetails alertDetails : alertDetailsList) {
			if(isGroup(alertDetails)) {
				setSourceInfo(alertDetails, scoreNameToAlertInfoMap);
				setThresholdInfo(alertDetails, scoreNameToAlertInfoMap);
				for(AlertDetails innerAlertDetails : alertDetails.getAlertDetailsList()) {
					setSourceInfo(innerAlertDetails, scoreNameToAlertInfoMap);
					setThresholdInfo(innerAlertDetails, scoreNameToAlertInfoMap);
				}
				continue;
			}
			setSourceInfo(alertDetails, scoreNameToAlertInfoMap);
			setThresholdInfo(alertDetails, scoreNameToAlertInfoMap);
		}
		
		// Edits alertDetailsList in place and returns that same list.
		List<AlertDetails> alertRequiredList = getAlertRequiredList(alertDetailsList, scoreNameToAlertInfoMap);
		
		// An empty list means no threshold event happened, so no subject, sender or body is built
		// and nothing is sent.
		if(alertRequiredList.size() > 0) {
			// Set the mail contents here
			msg.setSubject(globalEmialConfig.getEmailSubject());
			msg.setSender(globalEmialConfig.getSender().getEmailAddress().getValue());
			try {
				// If template parsing fails the error is logged and the message keeps no body, but
				// it is still handed to the mail manager below.
				msg.setContent(MessageParserUtil.parseTemplet(scorecard, alertRequiredList, globalEmialConfig.getEmailBody().getContent()));
			} catch (Exception e) {
				log.error(e.getMessage());
			}
	
			try {
				// The mail manager is fetched per send from the data service singleton rather than
				// held in a field.
				EmailManager emailManager = DataServiceManager.getInstance().getEmailManager();
				emailManager.sendEmail(msg);
			} catch (EmailManagerException e) {
				log.error(e.getMessage());
			}
		}

	}

	/**
	 * A group without its own threshold uses the scorecard's threshold. Both missing leaves a null
	 * that the band checks would dereference.
	 */
	private Threshold getGroupThreshold(ScoreGroup scoreGroup) {
		Threshold threshold = scoreGroup.getThreshold();
		if(threshold == null) {
			threshold = scoreGroup.getScorecard().getThreshold();
		}
		return threshold;
	}

	/**
	 * Same fallback as for groups, but it reaches the scorecard through the metric's group.
	 */
	private Threshold getMetricThreshold(Score metric) {
		Threshold threshold = metric.getThreshold();
		if(threshold == null) {
			threshold = metric.getGroup().getScorecard().getThreshold();
		}
		return threshold;
	}

	/**
	 * For a virtual field, looks through the record's rule bindings for an output with the field's
	 * name and records that binding's mapplet name. Every binding is scanned, so if several match,
	 * the last one wins.
	 */
	private void populateRuleInfo(AlertInfo alertInfo, Score score) {
		boolean isVirtual = score.getScoreField().isVirtual();
		if(isVirtual) {
			String profileableFildName = score.getScoreField().getName();
			SourceSpec sourceSpec = score.getScoreField().getProfileableRecord().getSourceSpec();
			List<DerivedFieldSet> derivedFieldSets = sourceSpec.getDerivedFieldSets();
			for(DerivedFieldSet derivedFieldSet : derivedFieldSets) {
				// Only rule bindings can produce the output; other derived field sets are ignored.
				if(derivedFieldSet instanceof RuleBinding) {
					RuleBinding ruleBinding = (RuleBinding)derivedFieldSet; 
					java.util.Iterator<RuleOutput> ruleOuputItr = ruleBinding.getRuleOutputs().iterator();
					while (ruleOuputItr.hasNext()) {
						RuleOutput nextOutput = ruleOuputItr.next();
						String ruleName = nextOutput.getName();
						// Names are compared exactly, with case counting.
						if(ruleName.equals(profileableFildName)) {
							alertInfo.setRuleName(ruleBinding.getRuleMapplet().getName());
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the groups and metrics for which no alert event happened.
	 * 
	 * @param alertDetailsList
	 * @param scoreNameToAlertInfoMap
	 * @return the groups and metrics that need an alert
	 */
	private List<AlertDetails> getAlertRequiredList(List<AlertDetails> alertDetailsList, Map<String, AlertInfo> scoreNameToAlertInfoMap) {
		// Two passes: the first marks top-level entries without an event and prunes nested metrics
		// without one; the second removes the marked entries but keeps their surviving nested
		// metrics.
		List<AlertDetails> alertNotRequiredList = new ArrayList<AlertDetails>();
		for(AlertDetails alertDetails : alertDetailsList) {
			if(isGroup(alertDetails)) {
				AlertInfo alertInfo = scoreNameToAlertInfoMap.get(alertDetails.getName());
				// A group can lack an event while some of its metrics still have one, so its
				// nested list is pruned in every case.
				if(!isEventHappened(alertDetails, alertInfo)) {
					alertNotRequiredList.add(alertDetails);
				}
				List<AlertDetails> innerAlertNotRequiredList = new ArrayList<AlertDetails>();
				for(AlertDetails innerAlertDetails : alertDetails.getAlertDetailsList()) {
					AlertInfo innerAlertInfo = scoreNameToAlertInfoMap.get(innerAlertDetails.getName());
					if(!isEventHappened(innerAlertDetails, innerAlertInfo)) {
						innerAlertNotRequiredList.add(innerAlertDetails);
					}
				}
				// Removal waits until the loop ends, which avoids changing the nested list while
				// iterating over it.
				alertDetails.getAlertDetailsList().removeAll(innerAlertNotRequiredList);
				continue;
			}
			AlertInfo alertInfo = scoreNameToAlertInfoMap.get(alertDetails.getName());
			if(!isEventHappened(alertDetails, alertInfo)) {
				alertNotRequiredList.add(alertDetails);
			}
		}
		// Nested metrics that kept an event move to the top level. For example, group G with no
		// event holding metric M with an event leaves M as a standalone entry and drops G.
		for(AlertDetails alertDetails : alertNotRequiredList) {
			alertDetailsList.addAll(alertDetails.getAlertDetailsList());
		}
		// Top-level removal also waits until the loop over alertDetailsList is done.
		alertDetailsList.removeAll(alertNotRequiredList);
		return alertDetailsList;
	}

	/**
	 * An entry needs an alert if it either crossed a band edge in a direction the config allows or
	 * now sits in a band the config lists.
	 */
	private boolean isEventHappened(AlertDetails alertDetails, AlertInfo alertInfo) {
		AlertConfig alertConfig = alertInfo.getAlertConfig();
		Threshold threshold = alertInfo.getThreshold();
		boolean crossThresholdEvent = isCrossThresholdEventHappened(alertDetails, alertConfig, threshold);
		boolean liesInEvent = isLiesInEventHappened(alertDetails, alertConfig, threshold);
		return crossThresholdEvent || liesInEvent;
	}

	/**
	 * Types holds the band names RED, YELLOW and GREEN. With range values starting at 0, 60 and
	 * 80, a score of 55 is RED, 70 is YELLOW and 80 is GREEN.
	 */
	private boolean isLiesInEventHappened(AlertDetails alertDetails, AlertConfig alertConfig, Threshold threshold) {
		List<String> types = alertConfig.getType();
		if(types == null || types.isEmpty()) 
			return false;
		// Only the start values of the second and third range count, so the threshold needs at
		// least three range values or get(2) throws.
		int boundry1 = threshold.getRangeValues().get(1).getFromValue();
		int boundry2 = threshold.getRangeValues().get(2).getFromValue();
		String actualType = null;
		double currentScore = alertDetails.getCurrentScore();
		// Fractional scores are compared against the integer edges directly; 59.9 is still below
		// 60 and so RED.
		if(currentScore < boundry1) {
			actualType = "RED"; 
		} else if(currentScore >= boundry2) {
			actualType = "GREEN";
		} else {
			actualType = "YELLOW";
		}
		// An entry in any band not listed raises no lies-in event.
		return types.contains(actualType);	
	}

	/**
	 * Checks whether the move from previous to current score crossed either band edge, filtered by
	 * the configured direction.
	 */
	private boolean isCrossThresholdEventHappened(AlertDetails alertDetails, AlertConfig alertConfig, Threshold threshold) {
		double currentScore = alertDetails.getCurrentScore();
		double previousScore = alertDetails.getPreviousScore();
		// Scores that did not change never cross anything, whatever the config says.
		boolean isFlatTrend = previousScore == currentScore;
		if(isFlatTrend) return false;
		
		boolean isTrendDownward = previousScore > currentScore;
		boolean isUpwardConfig = alertConfig.isUpward();
		// An upward-only config ignores falling scores.
		if(isUpwardConfig && isTrendDownward) return false;
		
		boolean isTrendUpward = previousScore < currentScore;
		boolean isDownwardConfig = alertConfig.isDownward();
		// A downward-only config ignores rising scores.
		if(isDownwardConfig && isTrendUpward) return false;
		
		// These are the same two edges as in the lies-in check. With edges of 60 and 80, a move
		// from 55 to 65 crosses 60 upward. A move from 60 to 70 does not, because the previous
		// score already sat on the edge. A move from 85 to 80 does not cross 80, because 80 is still
		// in the top band, while a move from 80 to 79 crosses 80 downward.
		int boundry1 = threshold.getRangeValues().get(1).getFromValue();
		int boundry2 = threshold.getRangeValues().get(2).getFromValue();
		// A boundary counts as crossed only if the score moved from one band into another.
		if(isTrendUpward && ((previousScore < boundry1 && boundry1 <= currentScore) || (previousScore < boundry2 &&  boundry2 <= currentScore))) {
			return true;
		}  
		if(isTrendDownward && ((previousScore >= boundry1 && boundry1 > currentScore) || (previousScore >=  boundry2 && boundry2 > currentScore))) {
			return true;
		}
		return false;
	}

	/**
	 * Group entries are told apart from metric entries by their field name as the DAO returned it.
	 */
	private static boolean isGroup(AlertDetails alertDetails) {
		return alertDetails.getFieldName().equals("");
	}

	/**
	 * The source band comes from the previous score and the target band from the current score, so
	 * the mail can say which band a score moved from and to. The name must have an entry in the
	 * map.
	 */
	private static void setThresholdInfo(AlertDetails alertDetails, Map<String, AlertInfo> scoreNameToScoreInfoMap) {
		double currentScore = alertDetails.getCurrentScore();
		double previousScore = alertDetails.getPreviousScore();
		Threshold threshold = scoreNameToScoreInfoMap.get(alertDetails.getName()).getThreshold();
		// For example, with ranges 0 to 59, 60 to 79 and 80 to 100, a move from 65 to 85 sets
		// source to the acceptable label and target to the good label.
		String targetBucketType = getBucketType(threshold, currentScore);
		String sourceBucketType = getBucketType(threshold, previousScore);
		alertDetails.setSourceBucketType(sourceBucketType);
		alertDetails.setTargetBucketType(targetBucketType);
	}

	/**
	 * Maps the first, second and third range to the unacceptable, acceptable and good labels. The
	 * labels are looked up on every call.
	 */
	private static String getBucketType(Threshold threshold, double score) {
		String[] bucketType = {IdpMsg.getText(IdpMsg.SCORECARD_MAIL_MESSAGE_UNACCEPTABLE_THRESHOLD_TYPE),
							   IdpMsg.getText(IdpMsg.SCORECARD_MAIL_MESSAGE_ACCEPTABLE_THRESHOLD_TYPE), 
							   IdpMsg.getText(IdpMsg.SCORECARD_MAIL_MESSAGE_GOOD_THRESHOLD_TYPE)};
		int index = 0;
		// Ranges are checked in list order with both ends inclusive, so the first range holding
		// the score wins.
		for(RangeValue rangeValue : threshold.getRangeValues()) {
			int fromValue = rangeValue.getFromValue();
			int toValue = rangeValue.getToValue();
			if(score >= fromValue && score <= toValue) {
				return bucketType[index];
			}
			index++;
		}
		// A score that fits no range gets an empty label.
		return "";
	}

	/**
	 * Copies the metric's field, virtual flag and rule details from the alert settings onto the
	 * entry for use in the mail template; it overwrites whatever the DAO put in the field name.
	 */
	private static void setSourceInfo(AlertDetails alertDetails,
			Map<String, AlertInfo> scoreNameToScoreInfoMap) {
		AlertInfo alertInfo = scoreNameToScoreInfoMap.get(alertDetails.getName());
		alertDetails.setFieldName(alertInfo.getFieldName());
		alertDetails.setIsVirtual(alertInfo.isVirtual());
		alertDetails.setRuleName(alertInfo.getRuleName());
		alertDetails.setRuleType(alertInfo.getRuleType());
	}

	/**
	 * For each group and each score, finds the distinct count results whose record and column name
	 * match the score. It counts the rows whose value is in the score's valid list, derives
	 * fraction, percentage and invalid rows, and adds the weighted percentage to the group
	 * average.
	 */
	private ScorecardSummaryResult computeScoreMetrics(final Scorecard scorecard,
			ProfileRunResult profileRunResult,
			List<DistinctValueCountResultSummaryInfo> distinctValueCountResultSummaryInfoList,
			long profileVersionKey, long profileRunKey, String scorecardIdentity)
			throws ScorePersistException {

		List<ScoreGroup> groupList = scorecard.getGroups();
		
		List<Score> scoreList = null;
		Date timeCreated = profileRunResult.getTimeCreated();
		// The summary's version key, run key, name and identifier are set only when some score
		// matches a distinct count result; with no match it is returned with only its group list
		// filled.
		ScorecardSummaryResult scorecardSummaryResult = (ScorecardSummaryResult)ScorecardSummaryResult.ICLASS.create();
		Map<String, Long> qualifiedNameToFieldKeyMap = null;
		try {
			// Loaded once per call and then used to look up the field key of each scored field.
			qualifiedNameToFieldKeyMap = scorecardResultManagerDAO.getQualifiedFieldNameMapFieldKey(profileVersionKey);
		} catch (SQLException exception) {
			throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS,
					new Object[] { exception.getMessage() });
		}
		// Every group gets a result, including groups whose scores matched nothing, which then get
		// a weighted average of 0.
		for (ScoreGroup scoreGroup : groupList) {
			// one ScoreGroupResult for each Score Group
			ScoreGroupResult scoreGroupResult = (ScoreGroupResult)ScoreGroupResult.ICLASS.create();
			scoreGroupResult.setGroupName(scoreGroup.getName());

			scoreList = scoreGroup.getScores();
			double weightedAverage = 0;
			double totalWeights = 0;

			for (Score score : scoreList) {
				List<ScoreSummaryResult> scoreSummaryResultList =  new ArrayList<ScoreSummaryResult>();

				// datasource identity + field name is the key of the field key map
				String qualifiedFieldName = ProfileCommonUtility.getDatasourceIdentity(score.getScoreField().getProfileableRecord()) + score.getScoreField().getName();

				// Built from the source name, unlike the field key lookup key, which starts from
				// the datasource identity; the two keys serve different maps.
				String qualifiedScoreName = getQualifiedName(score);

				for (DistinctValueCountResultSummaryInfo distinctValueCountResultSummaryInfo :
						distinctValueCountResultSummaryInfoList) {
					// Both names are plain concatenations, so a match requires the record and
					// column parts to be built the same way on both sides.
					if (qualifiedScoreName.equals(getQualifiedName(distinctValueCountResultSummaryInfo))) {
						ScoreSummaryResult scoreSummaryResult = (ScoreSummaryResult)ScoreSummaryResult.ICLASS.create();
						int totalOccurenceCount = 0;

						long totalRecords = distinctValueCountResultSummaryInfo.getTotalRows();
						double validPercentage = 0.0;
						long invalidRows = 0;
						double validRowsPer = 0.0d;

						// These assignments repeat for every match with the same values.
						scorecardSummaryResult.setProfileVersionKey(profileVersionKey);
						scorecardSummaryResult.setProfileRunKey(profileRunKey);
						scorecardSummaryResult.setScorecardName(scorecard.getName());
						
						scoreSummaryResult.setScoreName(score.getName());

						// A set makes each membership test constant time; duplicate valid values
						// count once.
						Set<String> validValues = new HashSet<String>(score.getListofValidValues());

						// Get results summary detail for the column.
						List<FieldVerboseSummaryData> dvcVerboseData = profileResultManagerDAO.getResultsSummaryDetail(
								getResultsSummaryDetailFilter(distinctValueCountResultSummaryInfo.getProfileVersionKey(),
										distinctValueCountResultSummaryInfo.getProfileRunKey(),
										distinctValueCountResultSummaryInfo.getDvcFunctionKey(),
										distinctValueCountResultSummaryInfo.columnName,
										scorecard.getProfileableRecords().get(0)), 0);

						// Adds the occurrence count of every distinct value that is in the valid
						// set. Values are compared exactly, so case or whitespace differences
						// count as invalid.
						for (FieldVerboseSummaryData dvcPropertiesInfo : dvcVerboseData) {
							if (validValues.contains(dvcPropertiesInfo.getActualFieldValue())) {
								totalOccurenceCount += dvcPropertiesInfo.getOccurenceCount();
							}
						}
						// Get total count
						long totalCount = distinctValueCountResultSummaryInfo.getTotalRows();
						// Copies the valid values onto the result; its return value is not needed
						// here.
						getListOfValidValues(score.getListofValidValues(), scoreSummaryResult);

						// Zero total rows gives a score of 0 and no invalid rows instead of a
						// division by zero. This is the case for a distinct count result without
						// summary rows.
						if (totalCount == 0) {
							validRowsPer = 0;
							invalidRows = 0;
						} else {
							// Example: valid values A and B with 30 and 20 occurrences out of 100
							// rows give 0.5, 50 invalid rows and a valid percentage of 50.
							validRowsPer = (double) totalOccurenceCount / totalCount;
							invalidRows = totalCount - totalOccurenceCount;
						}
						scoreSummaryResult.setScoreValue(validRowsPer);
						
						// Calculate the VALID PERCENTAGE
						validPercentage = validRowsPer * 100;
						// The total stored is the one from the distinct count summary, the same
						// figure used as the divisor.
						Long totalRows = totalRecords;
						scoreSummaryResult.setTotalRows(totalRows);
						String scoreIdentity = getIdentityString(score);
						scoreSummaryResult.setMetricIdentifier(scoreIdentity);
						scoreSummaryResult.setValidPercentage(validPercentage);
						scoreSummaryResult.setInvalidRows(invalidRows);
						scoreSummaryResult.setTimeCreated(timeCreated);
						ScorecardIdentifier scorecardIdentifier = (ScorecardIdentifier)ScorecardIdentifier.ICLASS.create();
						scorecardIdentifier.setScorecardId(scorecardIdentity);
						// Every scored field must have an entry in the map; the Long is unboxed to
						// a long here.
						long fieldKey = qualifiedNameToFieldKeyMap.get(qualifiedFieldName);// for each column score there is field key
						scoreSummaryResult.setFieldKey(fieldKey);
						scoreSummaryResult.setWeight(score.getWeight());
						scorecardSummaryResult.setScorecardIdentifier(scorecardIdentifier);
						// The group average weighs percentages, not fractions. Scores of 50 with
						// weight 2 and 80 with weight 1 give (100 + 80) / 3 = 60, and if all
						// weights are zero the group average becomes 0.
						int weight = score.getWeight();
						weightedAverage += validPercentage * weight;
						totalWeights += weight;
						scoreSummaryResultList.add(scoreSummaryResult);
					}
				}
				scoreGroupResult.getScoreSummaryResultList().addAll(scoreSummaryResultList);
			}

			// Calculate the weighted Average
			scoreGroupResult.setWeightedAverage(totalWeights == 0 ? 0 : weightedAverage / totalWeights);
			scoreGroupResult.setMetricGroupIdentifier(getIdentityString(scoreGroup));
			scorecardSummaryResult.getScoreGroupResultList().add(scoreGroupResult);

		}

		// The caller persists this object whole; no part of it is saved here.
		return scorecardSummaryResult;

	}

	/**
	 * getDistinctValueCountResultSummaryInfo is used get the DvcResultSummary information
	 * 
	 * @param fieldRunList - List of FieldFunctionResult from ProfileRunResult
	 * @param profileVersionKey
	 * @param profileRunKey
	 * @return distinctValueCountResultSummaryInfoList
	 */
	private List<DistinctValueCountResultSummaryInfo> getDistinctValueCountResultSummaryInfo(
			List<FieldFunctionResult> fieldRunList, long profileVersionKey, long profileRunKey) {

		// One entry per distinct value count function result; results of other function types
		// are skipped. A null list gives an empty result.
		List<DistinctValueCountResultSummaryInfo> distinctValueCountResultSummaryInfoList = new ArrayList<DistinctValueCountResultSummaryInfo>();
		// A null list gives an empty result.
		if (fieldRunList != null) {
			for (FieldFunctionResult fieldFunctionResult : fieldRunList) {

				// An info object is built for every function result, but it is added to the list
				// only when the type check below passes.
				DistinctValueCountResultSummaryInfo distinctValueCountResultSummaryInfo = new DistinctValueCountResultSummaryInfo();
				distinctValueCountResultSummaryInfo.setProfileVersionKey(profileVersionKey);
				distinctValueCountResultSummaryInfo.setProfileRunKey(profileRunKey);

				// The cast is made before the type is checked, so every function result in the run
				// must carry a field function view.
				String columnName = ((FieldFunctionView) fieldFunctionResult.getFunctionDefinitionView())
						.getProfileableFieldView().getFieldName();
				distinctValueCountResultSummaryInfo.setColumnName(columnName);
				String functionType = fieldFunctionResult.getFunctionDefinitionView().getFunctionType();
				String recordName = ((FieldFunctionView) fieldFunctionResult.getFunctionDefinitionView())
						.getProfileableFieldView().getRecordName();
				distinctValueCountResultSummaryInfo.setRecordName(recordName);
				NumberFormat numFormat = new DecimalFormat();
				numFormat.setMinimumFractionDigits(2);
				numFormat.setMaximumFractionDigits(2);

				// The function key is what later selects this result's per-value rows for the
				// score calculation.
				FunctionResultIdentifier functionResultIdentifier = (FunctionResultIdentifier)IMFRuntime.getInstance()
						.getIObjectInfo(fieldFunctionResult).getIdentity();
				distinctValueCountResultSummaryInfo.setDvcFunctionKey(functionResultIdentifier.getFunctionKey());

				// The type is compared to this exact string with case counting.
				if (functionType.equals("CFN_DISTINCT")) {
					List<FieldFunctionResultSummary> fieldFunctionResultSmryList = fieldFunctionResult
							.getResultRows();
					// When several summary rows exist, the last one's totals win; with none, total
					// rows stays 0, which later gives a score of 0.
					for (FieldFunctionResultSummary ffResultSmry : fieldFunctionResultSmryList) {
						DistinctValueCountResultSummary dvcSmry = (DistinctValueCountResultSummary) ffResultSmry;
						distinctValueCountResultSummaryInfo.setTotalRows(dvcSmry.getTotalRows());
						distinctValueCountResultSummaryInfo.setDistinctValueCount(dvcSmry.getDistinctValue());
						distinctValueCountResultSummaryInfo.setDistinctPercent(dvcSmry.getDistinctPercent());
					}
					distinctValueCountResultSummaryInfoList.add(distinctValueCountResultSummaryInfo);
				}
			}
		}
		return distinctValueCountResultSummaryInfoList;
	}

	/**
	 * get the ProfileRun information from DB based on the profileTaskIdentifier
	 * 
	 * @param profileTaskIdentifier
	 * @return ProfileRunResult
	 * @throws InvalidConnectionException
	 */
	private ProfileRunResult getProfileRunResult(ProfileTaskIdentifier profileTaskIdentifier)
			throws InvalidConnectionException {
		// Returns the latest run only if its status is a success; otherwise null.
		Object result = null;
		ProfileRunResult profileResult = null;
		String status = "";
		Object[] results = null;
		try {
			// The DAO gives back a pair of run object and status string, or null when there is no
			// run.
			result = profileResultManagerDAO.loadLatestProfileRunResults(profileTaskIdentifier.getProfileTaskID());
			if (result != null) {
				results = (Object[]) result;
				// A pair of any other size raises Spring's runtime size exception, which is not
				// caught here and reaches the caller as is.
				if (results.length != 2) {
					throw new IncorrectResultSizeDataAccessException("Expecting profile run result and status", 2,
							results.length);
				}

				profileResult = (ProfileRunResult) results[0];
				status = (String) results[1];

				// Both success spellings are accepted, ignoring case; any other status, including
				// an empty one, discards the run.
				if (!(status.equalsIgnoreCase("Success") || status
						.equalsIgnoreCase("ResultSuccess"))) {
					log.info(IdpMsg.PROFILE_RUN_UNSUCCESSFUL.getInfaMessage().getMessageWithCode()
							+ profileTaskIdentifier.getProfileTaskID());
					// Profile run unsuccessful, so invalid profile. Reset the
					// object to null.
					profileResult = null;
				}
			}
		} catch (DataAccessResourceFailureException darfe) {
			// Connection failures become the service's checked connection exception, tagged with
			// the task id.
			throw new InvalidConnectionException(IdpMsg.INVALID_CONNECTION_FOR_PROFILE,
					new Object[] { profileTaskIdentifier.getProfileTaskID() });
		}
		return profileResult;
	}

	/**
	 * is used to get the identityString based on the object
	 * 
	 * @param object
	 * @return identityString
	 */
	private String getIdentityString(final Object object) {
		// Turns the object's runtime identity into its string form; the task, scorecard, score and
		// group ids stored with the results all come from here.
		return IMFRuntime.getInstance().identityToString(IMFRuntime.getInstance().getIObjectInfo(object).getIdentity());
	}

	/**
	 * This method creates a {@link ProfileTaskIdentifier} from the given string
	 * 
	 * @param identityString
	 * @return
	 */
	private ProfileTaskIdentifier getProfileTaskIdentifier(final String identityString) {
		// Wraps the identity string in a task identifier and rejects a null or blank id with the
		// core IllegalArgumentException.
		ProfileTaskIdentifier profileTaskIdentifier = ProfileTaskIdentifier.ICLASS.create();

		profileTaskIdentifier.setProfileTaskID(identityString);

		if (profileTaskIdentifier == null) {
			throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
		}

		if (profileTaskIdentifier.getProfileTaskID() == null) {
			throw IllegalArgumentException.createNullArgumentException("profileTaskID");
		}

		if (profileTaskIdentifier.getProfileTaskID().trim().equals("")) {

			throw IllegalArgumentException.createEmptyStringArgumentException("profileTaskID");
		}

		return profileTaskIdentifier;
	}

	/**
	 * Get the list of valid values and set it to scoreSummaryResult
	 * 
	 * @param listofValidValues the list of valid values
	 * @param scoreSummaryResult the summary result
	 * @return list of valid values
	 */
	private List<ValidValue> getListOfValidValues(List<String> listofValidValues, ScoreSummaryResult scoreSummaryResult) {
		// Appends to the result's own list, so calling it twice on the same result would duplicate
		// the entries.
		List<ValidValue> validValueList = scoreSummaryResult.getValidValueList();
		for (String validValueString : listofValidValues) {
			ValidValue validValue = (ValidValue)ValidValue.ICLASS.create();
			validValue.setValidValue(validValueString);
			validValueList.add(validValue);
		}
		return validValueList;
	}

	/**
	 * 
	 * @param profileVersionKey profile version key
	 * @param profileRunKey profile run key
	 * @param functionKey functionKey
	 * @param columnName columnName
	 * @param profileableRecord profileable record
	 * @return ResultsSummaryDetailFilter resultsSummaryDetailFilter object returned for above parameters
	 */
	public ResultsSummaryDetailFilter getResultsSummaryDetailFilter(long profileVersionKey, long profileRunKey,
			long functionKey, String columnName, ProfileableRecord profileableRecord) {

		// Builds the query for all per-value rows of one distinct count function on one column, in
		// ascending order.
		ResultsSummaryDetailFilter resultsSummaryDetailFilter = ResultsSummaryDetailFilter.ICLASS.create();

		ProfileResultsIdentifier profileResultsIdentifier = ModelIFactory.I_INSTANCE.createProfileResultsIdentifier();

		// ProfileVersionKey and ProfileRunKey(the two primary keys used to
		// identify results of a profile run), FunctionKeys

		profileResultsIdentifier.setProfileVersionKey(profileVersionKey);
		// The version and run keys together select the run; the function key narrows it to one
		// function result.
		profileResultsIdentifier.setProfileRunKey(profileRunKey);
		profileResultsIdentifier.setProfileFunctionKey(functionKey);

		ResultsSummaryDetailSortOption resultsSummaryDetailSortOption = ModelIFactory.I_INSTANCE.createResultsSummaryDetailSortOption();

		boolean isDescending = false;
		resultsSummaryDetailSortOption.setDescending(isDescending);
		resultsSummaryDetailFilter.setSortOption(resultsSummaryDetailSortOption);

		resultsSummaryDetailFilter.setProfileResultsIdentifier(profileResultsIdentifier);
		// ALL_ROWS asks for every value row; the score calculation needs them all to add up the
		// valid occurrences.
		resultsSummaryDetailFilter.setVerbosePolicy(VerbosePolicy.ALL_ROWS);

		resultsSummaryDetailFilter.setFunctionType(FunctionType.DVC);

		FilterValue filterValue = ModelIFactory.I_INSTANCE.createFilterValue();

		// One filter row with one column value restricts the rows to the given column.
		FilterRowDetails filterRowDetails = ModelIFactory.I_INSTANCE.createFilterRowDetails();
		filterValue.getFilterRows().add(filterRowDetails);

		FilterColumnValue filterColumnValue = ModelIFactory.I_INSTANCE.createFilterColumnValue();
		filterColumnValue.setName(columnName);

		filterRowDetails.getColValues().add(filterColumnValue);
		resultsSummaryDetailFilter.setFilterValue(filterValue);

		// The caller passes the scorecard's first profileable record for every score, whatever
		// record the score belongs to.
		resultsSummaryDetailFilter.setProfileableRecord(profileableRecord);

		return resultsSummaryDetailFilter;

	}

	/**
	 * get the recordName + fieldName which is used as qualified name
	 * 
	 * @param distinctValueCountResultSummaryInfo
	 * @return String qualifiedName
	 */
	private String getQualifiedName(DistinctValueCountResultSummaryInfo distinctValueCountResultSummaryInfo) {
		// For example, record ORDERS and column STATUS give ORDERSSTATUS; with no separator,
		// different splits of the same text collide.
		String qualifiedName = distinctValueCountResultSummaryInfo.getRecordName()
				+ distinctValueCountResultSummaryInfo.getColumnName();
		return qualifiedName;
	}

	/**
	 * get the recordName + fieldName which is used as qualified name
	 * 
	 * @param score
	 * @return String qualifiedColumnName
	 */
	private String getQualifiedName(Score score) {
		// Must produce the same form as the distinct count overload above, or no score will ever
		// match.
		String qualifiedColumnName = getProfileSourceName(score.getScoreField().getProfileableRecord())
				+ score.getScoreField().getName();
		return qualifiedColumnName;
	}

	/**
	 * This method finds the Profile Source Name from a given profilable record
	 * 
	 * @param originalRecord the profilable record
	 */
	private String getProfileSourceName(ProfileableRecord originalRecord) {
		// The source name comes from the common utility; the datasource identity used for field
		// keys is a different value.
		String profileSourceName = ProfileCommonUtility.getSourceName(originalRecord);
		return profileSourceName;
	}

	/**
	 * Wrapper Layer for Persisting
	 * 
	 * @param scorecardSummaryResult scorecardSummaryResult
	 */
	private void persistScoreSummaryResult(ScorecardSummaryResult scorecardSummaryResult)
			throws ScorePersistException {
		try {
			// Runtime failures from the save are logged and rethrown as the checked persist
			// exception so callers handle one type.
			scorecardResultManagerDAO.saveScoreSummaryResults(scorecardSummaryResult);
		} catch (RuntimeException e) {
			log.error(e.getMessage());
			throw new ScorePersistException(IdpMsg.UNABLE_TO_PERSIST_THE_SCORE_METRICS, new Object[] { e.getMessage() });
		}
	}

	/**
	 * 
	 * This is a pojo class which is used to get the distinct value count result summary
	 * information
	 */
	class DistinctValueCountResultSummaryInfo {
		/**
		 * Per function result holder, filled while reading the run and read by the score
		 * calculation. The outer class reads columnName directly as well as through its getter.
		 */
		private long profileVersionKey;
		private long profileRunKey;
		private long fieldKey;
		private long dvcFunctionKey;
		private String columnName;
		private String recordName;
		private long totalRows;
		private long distinctValue;
		private double distinctPercent;

		public long getProfileVersionKey() {
			return profileVersionKey;
		}

		public void setProfileVersionKey(long profileVersionKey) {
			this.profileVersionKey = profileVersionKey;
		}

		public long getProfileRunKey() {
			return profileRunKey;
		}

		public void setProfileRunKey(long profileRunKey) {
			this.profileRunKey = profileRunKey;
		}

		public long getFieldKey() {
			return fieldKey;
		}

		public void setFieldKey(long fieldKey) {
			this.fieldKey = fieldKey;
		}

		public long getDvcFunctionKey() {
			return dvcFunctionKey;
		}

		public void setDvcFunctionKey(long dvcFunctionKey) {
			this.dvcFunctionKey = dvcFunctionKey;
		}

		public String getColumnName() {
			return columnName;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		public String getRecordName() {
			return recordName;
		}

		public void setRecordName(String recordName) {
			this.recordName = recordName;
		}

		public long getTotalRows() {
			return totalRows;
		}

		public void setTotalRows(long totalRows) {
			this.totalRows = totalRows;
		}

		public long getDistinctValueCount() {
			return distinctValue;
		}

		public void setDistinctValueCount(long distinctValue) {
			this.distinctValue = distinctValue;
		}

		public double getDistinctPercent() {
			return distinctPercent;
		}

		public void setDistinctPercent(double distinctPercent) {
			this.distinctPercent = distinctPercent;
		}

	}

	/**
	 * setTargetConnection validates and sets the target connection information
	 * 
	 * @param targetConnection target connection
	 */
	@Override
	public void setTargetConnection(TargetConnectInfo targetConnection) throws InvalidConnectionException {

		// The connection is validated and handed to both DAOs before it is kept. The field therefore
		// changes only when both steps succeed.
		DataProfileValidator.validateTargetConnectInfo(targetConnection);
		// If the scorecard DAO accepts the connection and the profile DAO then fails, the
		// scorecard DAO keeps the new connection while the field keeps the old one.
		try {
			scorecardResultManagerDAO.setTargetConnection(targetConnection);
			profileResultManagerDAO.setTargetConnection(targetConnection);
		} catch (SQLException ice) {

			log.error(ice);
			// The SQL cause is logged but not attached to the thrown exception.
			throw new InvalidConnectionException(IdpMsg.INVALID_CONNECTION, new Object[0]);
		}
		targetConnectInfo = targetConnection;

	}

	public void purgeScoreMetrics(Session session, Date cutOffDate, List<Long> versionList,
			List<Long> runList) throws ScoreMetricsPurgeException {
		// Runs in the caller's Hibernate session; transaction handling is left to the caller.
		ScorecardResultManagerDAO scoreDAO = getScorecardResultManagerDAO();
		scoreDAO.deleteScoreMetircs(session, cutOffDate, versionList, runList);
	}

	@Override
	public void migrate(Scorecard scorecard, String migrateFrom)
			throws ScoreSummaryResultsException, SQLException, ScorePersistException {
		// Pure delegation; migration rules live in the DAO.
		ScorecardResultManagerDAO scoreDAO = getScorecardResultManagerDAO();
		scoreDAO.migrate(scorecard, migrateFrom);
	}

	@Override
	public TrendSummaryResult fetchTrendSummaryResult(ScorecardIdentifier scorecardIdentifier, String scoreName,
			int lastNRuns) throws ScoreSummaryResultsException {
		// This overload makes no validate call, so the identifier reaches the DAO unchecked, and
		// it logs no timing.
		TrendSummaryResult trendSummaryResult = scorecardResultManagerDAO.fetchTrendSummaryResult(scorecardIdentifier,
				scoreName, lastNRuns);
		return trendSummaryResult;
	}

	@Override
	public List<HistoricalValidValues> fetchValidValues(String scorecardIdentifierString, String scoreName,
			List<Date> timeCreatedList) throws ScoreSummaryResultsException {

		// Pure delegation with the identity as a string instead of an identifier object.
		return scorecardResultManagerDAO.fetchValidValues(scorecardIdentifierString, scoreName, timeCreatedList);

	}

	@Override
	public void deleteScorecardResults(ProfileTaskIdentifier profileIdentifier, ScorecardIdentifier scorecardIdentifier)
			throws InvalidConnectionException, ProfileResultNotFoundException {
		/**
		 * Pre-condition check scorecardIdentifier can not be null
		 */
		if (scorecardIdentifier == null) {
			// Only the scorecard identifier is checked here; a null profileIdentifier fails inside
			// the try below and is wrapped in a RuntimeException there.
			throw IllegalArgumentException.createNullArgumentException("scorecardIdentifier");
		}
		/*
		 * Suspend the purge scheduler while the purge request is registered.
		 */
		SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.suspend();
		// A failed registration is logged and rethrown; the scheduler is resumed either way.
		try {
			/**
			 * Create Purge Request Object for Delete Scorecard Results
			 */
			PurgeRequest purgeRequest = new ScorecardPurgeRequestImpl(profileIdentifier.getProfileTaskID(),
					scorecardIdentifier.getScorecardId(),
					"FullPurge", null);

			// The helper is fetched from the same scheduler that was just suspended, and
			// registration happens while it is paused.
			PurgeResultSchedulerTaskHelper schedulerHelper = SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER
					.getScheduleTaskHelper(PurgeResultSchedulerTaskHelper.class);
			/**
			 * All Purge Request are to be inserted with schedulerHelper
			 */
			schedulerHelper.registerPurgeJob(purgeRequest);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure, checked or not, is logged with its stack trace and rethrown unchecked;
			// the finally block still resumes the scheduler.
			throw new RuntimeException(e);
		} finally {
			/*
			 * Resume the scheduler in every case.
			 */
			SchedulerFacadeFactoryEnum.PURGE_JOB_SCHEDULER.resume();
		}

	}

	@Override
	public PurgeRequest insertResultPurgeRequest(PurgeRequest purgeRequest) {
		// Pure delegation; the returned request is whatever the DAO gives back.
		return scorecardResultManagerDAO.insertResultPurgeRequest(purgeRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ScorecardSummaryResult fetchScoreTrendSummaryResults(ScorecardIdentifier scorecardIdentifier)
			throws ScoreSummaryResultsException {
		// Same validate, call and timing pattern as fetchLatestScoreSummaryResults, including its
		// debug text.
		validate(scorecardIdentifier);
		log.debug("Fetch Latest Score Summary Results API: ");
		long startTime = System.currentTimeMillis();
		ScorecardSummaryResult scorecardSummaryResult = scorecardResultManagerDAO.fetchScoreTrendSummaryResults(scorecardIdentifier);
		long endTime = System.currentTimeMillis();
		log.debug("Time Taken: (ms) " + (endTime - startTime));
		log.debug("Time Taken: (sec) " + ((endTime - startTime) * 0.001));
		return scorecardSummaryResult;
	}

}
