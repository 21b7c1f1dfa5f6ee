// Stand-in for the Kakao SDK (com.kakao.util.exception.KakaoException). The Kakao sign-in service
// is not rebuilt; this only lets the app's code run.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public enum ErrorType {
        UNKNOWN
    }

    private final ErrorType errorType;

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
