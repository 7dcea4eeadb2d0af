/*
 * Callback interface with a single apply method that takes no arguments and returns nothing.
 */
package fenveto;

public interface WorklistJob {
    public void apply();
}
