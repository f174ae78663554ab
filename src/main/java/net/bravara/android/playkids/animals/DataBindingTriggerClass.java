/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package net.bravara.android.playkids.animals;

public class DataBindingTriggerClass {}
