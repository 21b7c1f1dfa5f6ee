// Stand-in for the Kakao SDK (com.kakao.auth.AuthType). The Kakao sign-in service is not rebuilt;
// this only lets the app's code run.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK
}
