/*
 * Checked exception for an ad that carries no NativeMaterial.
 */
package com.elvenor.advlib.__remote__.core.proto.throwable;

public class NoSuchMaterialException extends Exception {

    public NoSuchMaterialException(String message) {
        super(message);
    }
}
