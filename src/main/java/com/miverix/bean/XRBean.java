/*
 * Empty type: it has no fields or methods, so it carries no data.
 */
package com.miverix.bean;

public class XRBean {
}
