/*
 * Maps an application name string to the singleton API object that drives that dictation
 * application. Any name it does not recognise yields null, so callers must handle a missing
 * component.
 */
package com.torvodor.viewer.integration.voicelink;

import com.torvodor.viewer.integration.voicelink.api.Powerscribe47;
import com.torvodor.viewer.integration.voicelink.api.Powerscribe48;
import com.torvodor.viewer.integration.voicelink.api.Powerscribe50;
import com.torvodor.viewer.integration.voicelink.api.Talkstation;

public class ApplicationFactory {
	
	private static final String POWERSCRIBE_4_7 = "PowerScribe v4.7.x";
	private static final String POWERSCRIBE_4_8 = "PowerScribe v4.8.x";
	private static final String POWERSCRIBE_5_0 = "PowerScribe v5.0.x";
	private static final String TALKSTATION_4_1 = "TalkStation 4.1.0.x";
	private static final String TALKSTATION_3_0 = "TalkStation 3.0.0.x";
	
	
	public ApplicationFactory(){
		
	}
	
	/**
	 * Matching uses exact, case-sensitive equals on appName, so a null name throws
	 * NullPointerException rather than returning null.
	 */
	public static IVoiceLinkComponent getVoiceLinkApi(String appName){
		if(appName.equals(POWERSCRIBE_4_7)){
			return Powerscribe47.getInstance();
		}else if(appName.equals(POWERSCRIBE_4_8)){
			return Powerscribe48.getInstance();
		}else if(appName.equals(POWERSCRIBE_5_0)){
			return Powerscribe50.getInstance();
		}else if(appName.equals(TALKSTATION_4_1)){
			// Both TalkStation names return the same Talkstation instance.
			return Talkstation.getInstance();
		}else if(appName.equals(TALKSTATION_3_0)){
			return Talkstation.getInstance();
		}else{
			return null;
		}
	}
	
}
