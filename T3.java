import com.valmeto.profiling.services.util.result.*;
import com.valmeto.profiling.services.model.*;
import com.valmeto.profiling.services.model.persist.result.impl.*;
import com.valmeto.profiling.services.model.persist.result.summary.*;
import com.valmeto.profiling.services.model.persist.result.summary.impl.*;
import com.valmeto.profiling.services.model.persist.resultview.functionview.impl.*;
import com.valmeto.profiling.services.model.persist.resultview.sourceview.impl.*;
import com.valmeto.profiling.services.model.persist.result.*;
import com.valmeto.metadata.profile.ProfileTask;
import java.util.*;
public class T3 { public static void main(String[] a) throws Exception {
  ProfileableFieldViewImpl fv = new ProfileableFieldViewImpl(); fv.setFieldName("SSN"); fv.setRecordName("CUST,OMERS");
  FunctionDefinitionViewImpl v = new FunctionDefinitionViewImpl(); v.setFunctionName("DD1"); v.setProfileableFieldView(fv); v.setFunctionType(" cfn_x ");
  com.valmeto.profiling.services.util.ProfileDefinitionUtility.changeFuncType(v); System.out.println("["+v.getFunctionType()+"]");
  FieldFunctionResultImpl ffr = new FieldFunctionResultImpl(); ffr.setFunctionDefinitionView(v);
  DataDomainInferenceResultSummary s = new DataDomainInferenceResultSummary(); s.setSatisfiedCount(7); s.setSatisfiedCountPercent(70f);
  DataDomainMetaDataImpl md = new DataDomainMetaDataImpl(); md.setDataDomainName("SSN domain"); s.setDataDomain(md);
  ffr.getResultRows().add(s);
  FieldRunFunctionResultImpl r = new FieldRunFunctionResultImpl(); r.setFieldFunctionResult(ffr);
  ProfileTask pt = new ProfileTask(); pt.setName("PT1");
  ProfileDDSummaryInfo info = ColumnProfileResultsUtil.getProfileDDSummary(Arrays.<FieldRunFunctionResult>asList(r), pt);
  ProfileExportContext ctx = new ProfileExportContext(); ctx.setFileLocation("/tmp/h1-t2/exp");
  ProfileExportDetail d = ColumnProfileResultsUtil.exportProfileResultsSummary(ctx, info);
  System.out.println(d.getExportFileName()+" "+d.getExportFilePath());
  System.out.println(ColumnProfileResultsUtil.getProfileDDSummary(null, pt).getRows().size());
}}
