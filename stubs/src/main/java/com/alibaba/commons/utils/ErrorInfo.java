// Stand-in for the maker's common library: an error code with its description.
package com.alibaba.commons.utils;

/**
 * An error reported to listeners: a code and a text for the user or the log.
 */
public class ErrorInfo {

    private final Integer errorCode;
    private final String errorDesc;

    public ErrorInfo(int errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    @Override
    public String toString() {
        return "ErrorInfo[" + errorCode + ", " + errorDesc + "]";
    }
}
