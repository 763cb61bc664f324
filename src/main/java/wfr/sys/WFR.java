package wfr.sys;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;

public class WFR {

	// Extracts the system from the file before loading it
	public WFR(WFREFile wfrefile)  throws Exception {
		wfrefile.extractSystem();
		sys=WFRSystem.getInstance(wfrefile); 
	}
	
	// Loads the system without extracting it first
	public WFR(WFREFile wfrefile, boolean commit) throws Exception {
		sys=WFRSystem.getInstance(wfrefile, commit);
	}
	
	private WFRSystem sys;
	
	public WFRSystem getSystem() {
		return sys;
	}


}
