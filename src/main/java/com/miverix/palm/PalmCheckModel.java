/*
 * An empty public class in the palm package with no fields or methods.
 */
package com.miverix.palm;

public class PalmCheckModel {
}
