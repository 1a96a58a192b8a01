package org.taldavik.modules.seqcore.sequences.physicalproperties;

/**
 * define what an experimental condition can do...
 *
 */
public interface ExperimentalConditions {
    
    /**
     * Get the temperature of the experiment
     */
    public double getTemperature();
    
    /**
     * Get the salt concentration of the experiment
     */
    public double getSalt();
}
