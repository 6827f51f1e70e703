// Stand-in for the host's profile model: when a scorecard score raises an alert. The types are the score bands ("RED", "YELLOW", "GREEN") that alert when a score lies in them; upward and downward restrict alerts on band crossings to rising or falling scores.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;
import com.valmeto.imf.icore.IMFObject;

import java.util.ArrayList;
import java.util.List;

public class AlertConfig extends IMFObject {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(AlertConfig.class);

	private final List<String> type = new ArrayList<String>();
	private boolean upward;
	private boolean downward;

	public List<String> getType() {
		return type;
	}

	public boolean isUpward() {
		return upward;
	}

	public void setUpward(boolean upward) {
		this.upward = upward;
	}

	public boolean isDownward() {
		return downward;
	}

	public void setDownward(boolean downward) {
		this.downward = downward;
	}
}
