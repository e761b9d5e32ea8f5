/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.landevel.main;

public class DataBindingTriggerClass {
}
