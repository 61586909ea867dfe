/*
 * Error numbers kept as interface constants; every field of an interface is implicitly public,
 * static and final, so any class implementing ErrCode can use these names without qualification.
 */
package com.nortenor.exception;

public interface ErrCode {

    /**
     * Codes 500 to 517 cover missing files and socket failures; 502 to 509 are unassigned.
     */
    public final int ERR_API_FILE_NOT_FOUND = 500;
    public final int ERR_API_PRIKEY_FILE_NOT_FOUND = 501;
    public final int ERR_API_SOCKET_CREATE = 510;
    public final int ERR_API_SOCKET_INVALID = 511;
    public final int ERR_API_SOCKET_RECEIVE = 512;
    public final int ERR_API_SOCKET_CONNECT = 513;
    public final int ERR_API_RECVDATA_OVERFLOW = 514;
    public final int ERR_API_RECVDATA_MIN = 515;
    public final int ERR_API_VERIFY_RECV_DATA = 516;
    public final int ERR_API_SOCKET_TIMEOVER = 517;
    
    /**
     * The 520 to 537 range covers file access, library loading and initialization state; 538 to
     * 549 stay free.
     */
    public final int ERR_API_FILE_APPEND = 520;
    public final int ERR_API_FILE_READ = 521;
    public final int ERR_API_PMILIB_LOAD = 530;
    public final int ERR_API_PKILIB_LOAD = 531;
    public final int ERR_API_INFO_NONE = 532;
    public final int ERR_API_PKI_LOAD = 533;
    public final int ERR_API_PKI_UNLOAD = 534;
    public final int ERR_API_NOT_INITIALIZE = 535;
    public final int ERR_API_ALREADY_INITIALIZED = 536;
    public final int ERR_API_MEMORY_ALLOCATE = 537;
    public final int ERR_API_NONE_COMP_CODE = 550;

    /**
     * From 551 the codes name a required input that was absent, continuing from 550 above.
     */
    public final int ERR_API_NONE_ID = 551;
    public final int ERR_API_NONE_APP_CODE = 552;
    public final int ERR_API_NONE_BASE64_ENC_KEY = 553;
    public final int ERR_API_NONE_BASE64_ENC_TXT = 554;
    public final int ERR_API_NONE_BASE64_DEC_TXT = 555;
    public final int ERR_API_NONE_HASH_DEC_DATA = 556;
    public final int ERR_API_NONE_ENC_DATA = 557;
    public final int ERR_API_NONE_ITEM = 558;
    public final int ERR_API_NONE_CONFIGURE_FILE_PATH = 559;
    public final int ERR_API_NONE_TIME_STAMP = 560;
    
    /**
     * Codes 561 to 564 cover empty received data and session or timestamp mismatch.
     */
    public final int ERR_API_RECEIVE_DATA_ZERO_LEN = 561;
    public final int ERR_API_NONE_SESSION_KEY = 562;
    public final int ERR_API_NO_MATCH_SESSION_ID = 563;
    public final int ERR_API_NO_MATCH_TIME_STAMP = 564;
    
    public final int ERR_API_KEY_EXCHANGE = 565;
    public final int ERR_API_LOADCERT = 566;
    
    /**
     * Values run without gaps from 567 to 576; keep each new code distinct, since two names
     * sharing a number could not be told apart by value.
     */
    public final int ERR_API_HASH_IN_EMPTY_DATA = 567;
    public final int ERR_API_HASH_DATA_MIN_LEN = 568;
    public final int ERR_API_HASH_VALUE_COMPARE = 569;
    public final int ERR_API_HASH_FUNCTION = 570;
    public final int ERR_API_TIMESTAMP_DATA_MIN_LEN = 571;
    public final int ERR_API_NONE_PROFILE_KEY_NAME = 572;
    public final int ERR_API_NONE_PROFILE_APP_NAME = 573;
    public final int ERR_API_NONE_SIGNED_DATA = 574;
    public final int ERR_API_NONE_CONFIG_PATH = 575;
    public final int ERR_API_NONE_SSN = 576;
}
