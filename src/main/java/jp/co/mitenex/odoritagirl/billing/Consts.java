package jp.co.mitenex.odoritagirl.billing;

/**
 * Common constants.
 */
public interface Consts {

    /**
     * Whether to log the debug information or not. 
     */
    static boolean DEBUG = true;
    
}
