/*
 * Declares a class with no fields or methods.
 */
package com.zalvetia.vcammini.view;

public class InputWindow {
}
