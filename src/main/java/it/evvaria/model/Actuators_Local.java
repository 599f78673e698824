package it.evvaria.model;

/**
 * Declares an empty public class with no fields or methods.
 */
public class Actuators_Local {
}
