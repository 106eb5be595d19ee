/*
 * Holds one mutable static int counter, id, which starts at zero.
 */
package com.calvevo.kurento;

public class Constant {
    public static int id = 0;
}
