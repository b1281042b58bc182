/*
 * Standalone program that prints a fixed greeting and exits.
 */
package com.miverix.sdk.gesture;

public class HelloWorld {
    public static void main(String[] args) {
        System.out.println("Hello, World!");
    }
}
