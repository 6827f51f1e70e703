// Stand-in for the host's source spec metadata: a rule (a mapplet) applied to source fields, the fields bound to its inputs and its output fields.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.mapping.Mapping;

import java.util.List;

public class RuleBinding extends DerivedFieldSet {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(RuleBinding.class);

	private Mapping ruleMapplet;
	private final List<RuleFieldBinding> ruleFieldBindings = containment();
	private final List<RuleOutput> ruleOutputs = containment();

	public Mapping getRuleMapplet() {
		return ruleMapplet;
	}

	public void setRuleMapplet(Mapping ruleMapplet) {
		this.ruleMapplet = ruleMapplet;
	}

	public List<RuleFieldBinding> getRuleFieldBindings() {
		return ruleFieldBindings;
	}

	public List<RuleOutput> getRuleOutputs() {
		return ruleOutputs;
	}

	/** The source spec the rule is applied in: the one that contains this binding. */
	public SourceSpec getSpec() {
		return (SourceSpec) getContainer();
	}
}
