package fenveto;

/** The superclass of the analysis's keys. */
public abstract class FenvetoKey {
}
