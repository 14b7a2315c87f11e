/*
 * Defines the Factur-X error codes, each bound to a fixed number from 800 to 813, and registers
 * the whole enum with ErrorCodeHelper when the class is initialized.
 */
package com.inet.facturx.error;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

public enum FacturXErrorCode implements ErrorCode {
    FacturError(800),
    ProfileNotFound(801),
    MissingField(802),
    NotAllowedValue(803),
    DoubleValue(804),
    NoValueExpected(805),
    UnknowTypForNode(806),
    InvalidValueType(807),
    InvalidValueToken(808),
    CanReadField(809),
    RequiredDecimalField(810),
    InvalidFacturXML(811),
    NoFacturProfilSelected(812),
    DifferentValues(813);

    static {
        // An enum's static block runs after all constants have been created, so the registered
        // class already holds every constant.
        ErrorCodeHelper.register(FacturXErrorCode.class);
    }

    private int           errorNumber;

    FacturXErrorCode (int num) {
        this.errorNumber = num;
    }

    /**
     * Returns the number passed to the constant's constructor, e.g. 801 for ProfileNotFound.
     */
    public int getErrorCodeNumber() {
        return errorNumber;
    }
}
