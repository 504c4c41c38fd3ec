/*
 * Wraps Math.pow and Math.round; round returns its long result as a double.
 */
package com.telbetro.arqoserp;

public class cgMath {

    public double pow( double d, double e){
        return Math.pow( d, e);
    }

    public double round( double v){
        return Math.round( v);
    }
}
