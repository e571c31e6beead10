package com.norsato.ui.app;

public interface FeedbackSource {
	
	/**
	 * Caption text for this feedback source.
	 */
	String getFeedbackSourceCaption();
	
}
