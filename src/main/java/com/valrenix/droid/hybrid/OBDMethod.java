/*
 * A single-method callback, where implementers put their work in OBDCall.
 */
package com.valrenix.droid.hybrid;

interface OBDMethod {
    public void OBDCall();
}
