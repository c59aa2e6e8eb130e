/*
 * Enum of mediation options; it holds a single constant.
 */
package com.renroto.tools;

public enum Mediation {
    Ironsource
}
