package com.torvodor.viewer.synth.anatomicalbodypart;

/**
 * An interface used to notify listeners that Abp rules data has been modified.
 * 
 * 
 */
interface AbpRulesUpdateListener {
    /**
     * Carries no data; listeners must re-read the rules themselves after a change.
     */
    public void rulesUpdated();
}
