package zenritix.crypto.km.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the numeric status codes and their message texts. The codes are constants, while each
 * message lives in a static field shared by every instance. Creating any instance reloads all
 * messages for the whole process.
 */
public final class ZenritixStatus {
    /** 조회 구분: 아이디. */
    public final static int ID = 0x0001;
    /** 조회 구분: 암호. */
    public final static int PASS = 0x0002;
    /** 조회 구분: 주민등록번호. */
    public final static int SSN = 0x0003;
    /** 조회 구분: 직원번호. */
    public final static int EMPNO = 0x0004;
    
    /** 암호화. */
    public final static int ENCRYPT = 0x0001;
    /** 복호화. */
    public final static int DECRYPT = 0x0002;
    /** 캐릭터셋. */
    public final static String UTF_8 = "UTF-8";
    public final static String EUC_KR = "EUC-KR";

    /* 처리 결과 */
    /** 관리자에 의한 처리 결과: 성공. */
    public final static int STAT_M_SUCCESSED = 1;                       // Success
    public final static int STAT_M_FAILED = -1;                         // Failure

    /** 디렉토리에 해당 서비스 사용자가 없음. */
    public final static int STAT_E_DN_NOT_EXIST = 10000;
    public static String sSTAT_E_DN_NOT_EXIST = null;
    /** setId 호출 시 유효하지 않은 사용자 아이디. */
    public final static int STAT_E_ID_NOT_EXIST = 10001;
    public static String sSTAT_E_ID_NOT_EXIST = null;
    /** 보안 정책에 기반한 유효한 인증서 정책 OID가 일치하지않음. */
    public final static int STAT_E_POID_NO_MATCH = 10002;
    public static String sSTAT_E_POID_NO_MATCH = null;
    /** 해당 사용자의 암호 문자열이 아닌 경우. */
    public final static int STAT_E_PW_NO_MATCH = 10003;
    public static String sSTAT_E_PW_NO_MATCH = null;
    /** 동일사용자의 중복 로그인이 비허용된 시스템에서, 기존에 장애등의 사유로 로그아웃되지 않은 정보가 LDAP 시스템에 로그인정보가 남아 있는 경우. */
    public final static int STAT_E_OVERLAP_LOGIN = 10004;
    public static String sSTAT_E_OVERLAP_LOGIN = null;
    /** 사용 금지자로 등록되어 해당 서비스 이용을 할 수 없는 사용자. */
    public final static int STAT_E_USER_DISABLE = 10010;
    public static String sSTAT_E_USER_DISABLE = null;
    /** 더이상 서비스 이용을 하지 않는 사용자. 이용을 중지하고 서비스의 탈퇴자로 LDAP 디렉토리에 등록된 사용자. 만료자. */
    public final static int STAT_E_USER_WITHDRAW = 10011;
    public static String sSTAT_E_USER_WITHDRAW = null;
    /** 서비스 가입 신청을 하고 가입 승인이 나지 않아 승인 대기값으로 설정된 사용자. */
    public final static int STAT_E_USER_REQ_JOIN = 10012;
    public static String sSTAT_E_USER_REQ_JOIN = null;
    /** 일정 기간 사용자 암호를 변경하지 않은 경우. */
    public final static int STAT_E_USER_CHG_PWD = 10013;
    public static String sSTAT_E_USER_CHG_PWD = null;
    /** 식별번호 및 식별번호 설정이 필요한 사용자가 식별번호를 자신의 인증서에 설정되어 있지 않을 경우. */
    public final static int STAT_E_USER_VID_EMPTY = 10014;
    public static String sSTAT_E_USER_VID_EMPTY = null;
    /** 식별번호 및 식별번호 설정이 필요한 사용자 정보가 누락된 경우. */
    public final static int STAT_E_USER_SSN_EMPTY = 10015;
    public static String sSTAT_E_USER_SSN_EMPTY = null;
    /** 식별번호 인증을 통과하지 못한 경우. */
    public final static int STAT_E_USER_VID_CHECK_FAIL = 10016;
    public static String sSTAT_E_USER_VID_CHECK_FAIL = null;
    /** 사용자를 위한 정책등록이 입력되어 있지 않거나 유효화(valid) 되어있지 않거나 정책등록의 시작시간과 종료시간의 범위에 벗어난 경우. */
    public final static int STAT_E_PLCY_NO_VALID = 10020;
    public static String sSTAT_E_PLCY_NO_VALID = null;
    /** 정책 등록의 인증허용 시간대역을 벗어나 인증을 실패한 경우. */
    public final static int STAT_E_PLCY_NO_AUTHABLE_TIME = 10021;
    public static String sSTAT_E_PLCY_NO_AUTHABLE_TIME = null;
    /** 정책 등록의 IP 대역을 벗어나 인증을 실패한 경우. */
    public final static int STAT_E_PLCY_NO_IP_ALLOW = 10022;
    public static String sSTAT_E_PLCY_NO_IP_ALLOW = null;
    /** 사용자가 설정하여 입력하고자 하는 비밀번호 길이가 최소 길이보다 작은 경우. */
    public final static int STAT_E_PLY_NO_PASS_MIN_LENGTH = 10023;
    public static String sSTAT_E_PLY_NO_PASS_MIN_LENGTH = null;
    /** LDAP 정책조회에서 구분자가 일치않음. */
    public final static int STAT_E_PLY_CODE_SET = 10024;
    public static String sSTAT_E_PLY_CODE_SET = null;

    /** LDAP조회 프로세스에서 에러가 발생함. */
    public final static int STAT_E_LDAP_PROCESS = 10100;
    public static String sSTAT_E_LDAP_PROCESS = null;
    /** 모종의 이유로 LDAP 서버가 오류를 냄(LDAP 도메인서비스 인증 서버 구성이 이상 현상). */
    public final static int STAT_E_LDAP_GW_INTERNAL = 10101;
    public static String sSTAT_E_LDAP_GW_INTERNAL = null;
    /** LDAP(SLAPD) 데몬이 구동되지 않았거나, LDAP 서버 네트웍 구성이 잘못된 경우. */
    public final static int STAT_E_LDAP_GW_NO_RESP = 10102;
    public static String sSTAT_E_LDAP_GW_NO_RESP = null;
    /** LDAP 서버 연결설정을 위한 사용자 및 사용자 비밀번호 정보가 일치없어 연결을 할 수 없는 경우. */
    public final static int STAT_E_LDAP_CONNECT = 10103;
    public static String sSTAT_E_LDAP_CONNECT = null;
    /** LDAP 서버조회/입력 시 데이터를 암호화/복호화 하는 중에 에러가 발생, LDAP 디렉토리 암호화 AP 모듈 설정이 잘못된 경우. */
    public final static int STAT_E_LDAP_ENCDEC_DATA = 10104;
    public static String sSTAT_E_LDAP_ENCDEC_DATA = null;

    /** 통신 모듈 규반 인증 처리 결과: 성공. */
    public final static int COMM_M_SUCCESSED = 10200;
    public static String sCOMM_M_SUCCESSED = null;
    /** 클라이언트/서버의 통신 프로토콜 버전이 비일치(상이)한 경우. */
    public final static int STAT_E_CONF_PROTOCOL_VER = 10201;
    public static String sSTAT_E_CONF_PROTOCOL_VER = null;
    /** 클라이언트/서버에 송수신되는 는 전송 데이터의 암호화 설정 상태가 비일치(상이)한 경우. */
    public final static int STAT_E_CONF_PROTOCOL_ENC = 10202;
    public static String sSTAT_E_CONF_PROTOCOL_ENC = null;
    /** 통신용 데이터 파라미터가 정상적이지 않습니다(규약상 값이 비어짐, 정해진 크기가 아닐때 등등.). */
    public final static int STAT_E_MSG_FORMAT = 10203;
    public static String sSTAT_E_MSG_FORMAT = null;
    /** 파라미터의 인코딩 정보가 일치하지 않은 경우. */
    public final static int STAT_E_ENCODING = 10204;
    public static String sSTAT_E_ENCODING = null;
    /** 요청한 통신업무가 서버에 등록되어 있지 않거나 서비스가 지원되지 않음. */
    public final static int STAT_E_NOT_COMM_SERVICE = 10205;
    public static String sSTAT_E_NOT_COMM_SERVICE = null;
    /** 서버 암호화 통신이 불가능한 설정임. */
    public final static int STAT_M_CRYPTO_DISABLE = 10299;
    public static String sSTAT_M_CRYPTO_DISABLE = null;

    /** 서버 인증서를 읽는 중 오류가 발생. */
    public final static int DSAPI_E_COMM_CANNOT_LOAD_CERT = 10401;
    public static String sDSAPI_E_COMM_CANNOT_LOAD_CERT = null;
    /** 서버 키를 읽는 중 오류가 발생. */
    public final static int DSAPI_E_COMM_CANNOT_LOAD_KEY = 10402;
    public static String sDSAPI_E_COMM_CANNOT_LOAD_KEY = null;
    /** 서버 인증서 암호가 일치하지 않음. */
    public final static int DSAPI_E_COMM_INVALID_PASSWORD = 10403;
    public static String sDSAPI_E_COMM_INVALID_PASSWORD = null;
    /** 서버 인증서로 데이터 복호화 중 오류가 발생함. */
    public final static int DSAPI_E_COMM_ERR_PROCESS_ENV_DATA = 10404;
    public static String sDSAPI_E_COMM_ERR_PROCESS_ENV_DATA = null;
    /** 서버 인증서로 데이터 암호화 중 오류가 발생함. */
    public final static int DSAPI_E_COMM_ERR_MAKE_ENV_DATA = 10405;
    public static String sDSAPI_E_COMM_ERR_MAKE_ENV_DATA = null;
    /** 세션키를 저장하는 중 오류가 발생. */
    public final static int DSAPI_E_COMM_CANNOT_SET_SKEY = 10406;
    public static String sDSAPI_E_COMM_CANNOT_SET_SKEY = null;
    /** 요청하신 세션 아이디가 존재하지 않음. */
    public final static int DSAPI_E_COMM_NOT_EXIST_SID = 10407;
    public static String sDSAPI_E_COMM_NOT_EXIST_SID = null;
    /** 세션키 암호화에 실패하였음. */
    public final static int DSAPI_E_COMM_ERR_ENCRYPT_W_SKEY = 10408;
    public static String sDSAPI_E_COMM_ERR_ENCRYPT_W_SKEY = null;
    /** 세션키 복호화에 실패하였음. */
    public final static int DSAPI_E_COMM_ERR_DECRYPT_W_SKEY = 10409;
    public static String sDSAPI_E_COMM_ERR_DECRYPT_W_SKEY = null;
    /** BASE64 인코딩 오류가 발생함. */
    public final static int DSAPI_E_COMM_ERR_BASE64_ENCODE = 10410;
    public static String sDSAPI_E_COMM_ERR_BASE64_ENCODE = null;
    /** BASE64 디코딩 오류가 발생함. */
    public final static int DSAPI_E_COMM_ERR_BASE64_DECODE = 10411;
    public static String sDSAPI_E_COMM_ERR_BASE64_DECODE = null;
    /** 암복호화 중 해쉬값 체크 오류가 발생함. */
    public final static int DSAPI_E_COMM_ERR_DATA_HASH_CHECK = 10412;
    public static String sDSAPI_E_COMM_ERR_DATA_HASH_CHECK = null;
    /** 암복호화 중 해쉬 생성 오류가 발생함. */
    public final static int DSAPI_E_COMM_ERR_MAKE_HASH_DATA = 10413;
    public static String sDSAPI_E_COMM_ERR_MAKE_HASH_DATA = null;
    /** 전자 서명 검증에 실패하였음. */
    public final static int DSAPI_E_COMM_ERR_VERIFY_SIGN_DATA = 10414;
    public static String sDSAPI_E_COMM_ERR_VERIFY_SIGN_DATA = null;
    /** 인증서 검증 오류가 발생함. */
    public final static int DSAPI_E_COMM_ERR_VERIFY_CERT = 10415;
    public static String sDSAPI_E_COMM_ERR_VERIFY_CERT = null;

    /** JNI 사용자 설정 오류가 발생함. */
    public final static int DSAPI_E_USER_ = 10490;
    public static String sDSAPI_E_USER_ = null;
    /** JNI 파라미터 오류가 발생함.(null). */
    public final static int DSAPI_E_JNI_NULL_PARAM = 10491;
    public static String sDSAPI_E_JNI_NULL_PARAM = null;
    /** JNI FID 조회 오류가 발생함. */
    public final static int DSAPI_E_JNI_GET_FID = 10492;
    public static String sDSAPI_E_JNI_GET_FID = null;

    /** 동기화 완료. */
    public final static int SYNCPMI_SUCCESS = 10500;
    public static String sSYNCPMI_SUCCESS = null;
    /** 동기화 실패. */
    public final static int SYNCPMI_FAILED = 10599;
    /**
     * SYNCPMI_FAILED is 10599, which sits outside the 10501 to 10506 run. Range checks over the
     * sync codes should not assume the codes are contiguous.
     */
    public static String sSYNCPMI_FAILED = null;
    /** 동기화 초기화 실패. */
    public final static int SYNCPMI_E_INIT = 10501;
    public static String sSYNCPMI_E_INIT = null;
    /** 동기화할 원본이 리스트에 없음. */
    public final static int SYNCPMI_E_SOURCE = 10502;
    public static String sSYNCPMI_E_SOURCE = null;
    /** 동기화할 목적본이 리스트에 없음. */
    public final static int SYNCPMI_E_TARGET = 10503;
    public static String sSYNCPMI_E_TARGET = null;
    /** 동기화할 원본 데이터 읽기 오류. */
    public final static int SYNCPMI_E_READ_SRC = 10504;
    public static String sSYNCPMI_E_READ_SRC = null;
    /** 동기화할 목적 데이터 쓰기 오류. */
    public final static int SYNCPMI_E_WRITE_TARGET = 10505;
    public static String sSYNCPMI_E_WRITE_TARGET = null;
    /** 동기화할 원본 데이터가 없음. */
    public final static int SYNCPMI_M_NO_DATA = 10506;
    public static String sSYNCPMI_M_NO_DATA = null;

    /** 해당 관리자 아이디가 없음. */
    public final static int ADMIN_E_ID_NOT_EXIST = 10600;
    public static String sADMIN_E_ID_NOT_EXIST = null;

    /** 파일 이름. */
    private static String envStatusFileName = null;

    /**
     * 클래스 생성자 함수.
     */
    public ZenritixStatus(String _envStatusFileName) {
        // The file name is taken only the first time, while the static field is still null. Later
        // constructor arguments are ignored, but init() still runs again with the first name. Use
        // setEnvStatusFileName to point at another file.
        if(envStatusFileName == null) {
            envStatusFileName = _envStatusFileName;
        }
        init();
    }

    /**
     * 메세지 정의 파일에서 메세지를 읽어 초기화하는 함수.
     */
    protected void init() {
        // Every exit path leaves the message fields in one of three states: all reloaded from the
        // file, overwritten by the built-in Korean texts, or left as they were before the call.
        // Other failures are thrown on to the caller.
        try {
            // This uses print, not println, so the "완료." on success finishes the same console
            // line.
            System.out.print("[Env]:메세지 설정 초기화 중...");
            Properties confMsg = new Properties();

            // If the file name is null, this throws NullPointerException, which only the last
            // catch handles, throwing it on.
            FileInputStream fin = new FileInputStream(getEnvStatusFileName());

            try {
                confMsg.load(new BufferedInputStream(fin));
            } finally {
                fin.close();
            }

            // A key missing from the file sets its field to null, replacing any earlier value.
            sSTAT_E_DN_NOT_EXIST = confMsg.getProperty("STAT_E_DN_NOT_EXIST");
            sSTAT_E_ID_NOT_EXIST = confMsg.getProperty("STAT_E_ID_NOT_EXIST");
            sSTAT_E_POID_NO_MATCH = confMsg.getProperty("STAT_E_POID_NO_MATCH");
            sSTAT_E_PW_NO_MATCH = confMsg.getProperty("STAT_E_PW_NO_MATCH");
            sSTAT_E_OVERLAP_LOGIN = confMsg.getProperty("STAT_E_OVERLAP_LOGIN");
            sSTAT_E_USER_DISABLE = confMsg.getProperty("STAT_E_USER_DISABLE");
            sSTAT_E_USER_WITHDRAW = confMsg.getProperty("STAT_E_USER_WITHDRAW");
            sSTAT_E_USER_REQ_JOIN = confMsg.getProperty("STAT_E_USER_REQ_JOIN");
            sSTAT_E_USER_CHG_PWD = confMsg.getProperty("STAT_E_USER_CHG_PWD");
            sSTAT_E_USER_VID_EMPTY = confMsg.getProperty("STAT_E_USER_VID_EMPTY");
            sSTAT_E_USER_SSN_EMPTY = confMsg.getProperty("STAT_E_USER_SSN_EMPTY");
            sSTAT_E_USER_VID_CHECK_FAIL = confMsg.getProperty("STAT_E_USER_VID_CHECK_FAIL");
            
            sSTAT_E_PLCY_NO_VALID = confMsg.getProperty("STAT_E_PLCY_NO_VALID");
            sSTAT_E_PLCY_NO_AUTHABLE_TIME = confMsg.getProperty("STAT_E_PLCY_NO_AUTHABLE_TIME");
            sSTAT_E_PLCY_NO_IP_ALLOW = confMsg.getProperty("STAT_E_PLCY_NO_IP_ALLOW");
            sSTAT_E_PLY_NO_PASS_MIN_LENGTH = confMsg.getProperty("STAT_E_PLY_NO_PASS_MIN_LENGTH");
            sSTAT_E_PLY_CODE_SET = confMsg.getProperty("STAT_E_PLY_CODE_SET");
            
            sSTAT_E_LDAP_PROCESS = confMsg.getProperty("STAT_E_LDAP_PROCESS");
            sSTAT_E_LDAP_GW_INTERNAL = confMsg.getProperty("STAT_E_LDAP_GW_INTERNAL");
            sSTAT_E_LDAP_GW_NO_RESP = confMsg.getProperty("STAT_E_LDAP_GW_NO_RESP");
            sSTAT_E_LDAP_CONNECT = confMsg.getProperty("STAT_E_LDAP_CONNECT");
            sSTAT_E_LDAP_ENCDEC_DATA = confMsg.getProperty("STAT_E_LDAP_ENCDEC_DATA");
            
            sCOMM_M_SUCCESSED = confMsg.getProperty("COMM_M_SUCCESSED");
            sSTAT_E_CONF_PROTOCOL_VER = confMsg.getProperty("STAT_E_CONF_PROTOCOL_VER");
            sSTAT_E_CONF_PROTOCOL_ENC = confMsg.getProperty("STAT_E_CONF_PROTOCOL_ENC");
            sSTAT_E_MSG_FORMAT = confMsg.getProperty("STAT_E_MSG_FORMAT");
            sSTAT_E_ENCODING = confMsg.getProperty("STAT_E_ENCODING");
            sSTAT_E_NOT_COMM_SERVICE = confMsg.getProperty("STAT_E_NOT_COMM_SERVICE");
            sSTAT_M_CRYPTO_DISABLE = confMsg.getProperty("STAT_M_CRYPTO_DISABLE");

            sDSAPI_E_COMM_CANNOT_LOAD_CERT = confMsg.getProperty("DSAPI_E_COMM_CANNOT_LOAD_CERT");
            sDSAPI_E_COMM_CANNOT_LOAD_KEY = confMsg.getProperty("DSAPI_E_COMM_CANNOT_LOAD_KEY");
            sDSAPI_E_COMM_INVALID_PASSWORD = confMsg.getProperty("DSAPI_E_COMM_INVALID_PASSWORD");
            sDSAPI_E_COMM_ERR_PROCESS_ENV_DATA = confMsg.getProperty("DSAPI_E_COMM_ERR_PROCESS_ENV_DATA");
            sDSAPI_E_COMM_ERR_MAKE_ENV_DATA = confMsg.getProperty("DSAPI_E_COMM_ERR_MAKE_ENV_DATA");
            sDSAPI_E_COMM_CANNOT_SET_SKEY = confMsg.getProperty("DSAPI_E_COMM_CANNOT_SET_SKEY");
            sDSAPI_E_COMM_NOT_EXIST_SID = confMsg.getProperty("DSAPI_E_COMM_NOT_EXIST_SID");
            sDSAPI_E_COMM_ERR_ENCRYPT_W_SKEY = confMsg.getProperty("DSAPI_E_COMM_ERR_ENCRYPT_W_SKEY");
            sDSAPI_E_COMM_ERR_DECRYPT_W_SKEY = confMsg.getProperty("DSAPI_E_COMM_ERR_DECRYPT_W_SKEY");
            sDSAPI_E_COMM_ERR_BASE64_ENCODE = confMsg.getProperty("DSAPI_E_COMM_ERR_BASE64_ENCODE");
            sDSAPI_E_COMM_ERR_BASE64_DECODE = confMsg.getProperty("DSAPI_E_COMM_ERR_BASE64_DECODE");
            sDSAPI_E_COMM_ERR_DATA_HASH_CHECK = confMsg.getProperty("DSAPI_E_COMM_ERR_DATA_HASH_CHECK");
            sDSAPI_E_COMM_ERR_MAKE_HASH_DATA = confMsg.getProperty("DSAPI_E_COMM_ERR_MAKE_HASH_DATA");
            sDSAPI_E_COMM_ERR_VERIFY_SIGN_DATA = confMsg.getProperty("DSAPI_E_COMM_ERR_VERIFY_SIGN_DATA");
            sDSAPI_E_COMM_ERR_VERIFY_CERT = confMsg.getProperty("DSAPI_E_COMM_ERR_VERIFY_CERT");

            sDSAPI_E_USER_ = confMsg.getProperty("DSAPI_E_USER_");
            sDSAPI_E_JNI_NULL_PARAM = confMsg.getProperty("DSAPI_E_JNI_NULL_PARAM");
            sDSAPI_E_JNI_GET_FID = confMsg.getProperty("DSAPI_E_JNI_GET_FID");

            sSYNCPMI_SUCCESS = confMsg.getProperty("SYNCPMI_SUCCESS");
            sSYNCPMI_FAILED = confMsg.getProperty("SYNCPMI_FAILED");
            sSYNCPMI_E_INIT = confMsg.getProperty("SYNCPMI_E_INIT");
            sSYNCPMI_E_SOURCE = confMsg.getProperty("SYNCPMI_E_SOURCE");
            sSYNCPMI_E_TARGET = confMsg.getProperty("SYNCPMI_E_TARGET");
            sSYNCPMI_E_READ_SRC = confMsg.getProperty("SYNCPMI_E_READ_SRC");
            sSYNCPMI_E_WRITE_TARGET = confMsg.getProperty("SYNCPMI_E_WRITE_TARGET");
            sSYNCPMI_M_NO_DATA = confMsg.getProperty("SYNCPMI_M_NO_DATA");
            
            sADMIN_E_ID_NOT_EXIST = confMsg.getProperty("ADMIN_E_ID_NOT_EXIST");
            
            // This is reached only when every assignment above has run.
            System.out.println("완료.");
        } catch (IOException e) {
            System.out.println("[Env]:메세지 설정 초기화 중에 오류가 발생했습니다.(원인: " + e.getLocalizedMessage() + ")");
            // The built-in Korean messages are used only when the failure text contains "LANG",
            // matched case-insensitively. Any other I/O failure prints the cause and leaves the
            // fields unchanged, which means all null on the first run.
            if (e.getLocalizedMessage().toUpperCase().indexOf("LANG") >= 0) {
                System.out.println("[Env]:한국어(KOREAN) 설정으로 초기화 됩니다.");
                initBasicMsg();
            }
        } catch (IllegalArgumentException e) {
            System.out.println("[Env]:메세지 설정 초기화 중에 오류가 발생했습니다.(원인: " + e.getLocalizedMessage() + ")");
            // If the failure text mentions SYNC or CRYPTO, the method returns without fallback or
            // exit. The fields keep their previous values.
            if ((e.getLocalizedMessage().toUpperCase().indexOf("SYNC") >= 0) ||
                (e.getLocalizedMessage().toUpperCase().indexOf("CRYPTO") >= 0)) {
                return;
            }
            // As with IOException, the "LANG" match selects the Korean fallback. Any other
            // argument error is thrown on.
            if (e.getLocalizedMessage().toUpperCase().indexOf("LANG") >= 0) {
                System.out.println("[Env]:한국어(KOREAN) 설정으로 초기화 됩니다.");
                initBasicMsg();
            } else {
                throw e;
            }
        } catch (Exception e) {
            System.out.println("[Env]:메세지 설정 초기화 중에 오류가 발생했습니다.(원인: " + e.getLocalizedMessage() + ")");
            // Any other exception, including a null file name, prints the cause and is thrown on.
            throw e;
        }
    }

    /**
     * 기본(한국어) 메세지를 설정하는 함수.
     */
    public void initBasicMsg() {
        // This assigns only the fields listed here. sSTAT_E_OVERLAP_LOGIN, sSTAT_E_ENCODING,
        // sSTAT_E_NOT_COMM_SERVICE, sSTAT_E_USER_CHG_PWD, the VID and SSN messages,
        // sSTAT_E_PLY_CODE_SET and sCOMM_M_SUCCESSED keep their previous values, which is null if
        // nothing loaded them.
        sSTAT_E_DN_NOT_EXIST = "해당 DN의 사용자가 없습니다.";
        sSTAT_E_ID_NOT_EXIST = "해당 아이디의 사용자가 없습니다.";
        sSTAT_E_POID_NO_MATCH = "사용자의 인증서 정책이 일치하지 않습니다.";
        sSTAT_E_PW_NO_MATCH = "사용자의 암호가 틀립니다.";
        sSTAT_E_USER_DISABLE = "서비스를 이용할 수 없는 사용자입니다.";
        sSTAT_E_USER_WITHDRAW = "서비스 탈퇴 상태입니다.";
        sSTAT_E_USER_REQ_JOIN = "가입신청 대기 상태입니다.";
        sSTAT_E_PLCY_NO_VALID = "사용자 보안 정책이 없습니다.";
        sSTAT_E_PLCY_NO_AUTHABLE_TIME = "현재 해당 인증시간대가 아닙니다.";
        sSTAT_E_PLCY_NO_IP_ALLOW = "허용 IP대역이 아닙니다.";
        sSTAT_E_PLY_NO_PASS_MIN_LENGTH = "입력하신 비밀번호 길이가 짧습니다.";
        sSTAT_E_LDAP_PROCESS = "LDAP에서 오류가 발생했습니다.";
        sSTAT_E_LDAP_GW_INTERNAL = "LDAP 인증서버 내부 오류가 발생했습니다.";
        sSTAT_E_LDAP_GW_NO_RESP = "LDAP 인증서버로부터 응답이 없습니다.";
        sSTAT_E_LDAP_CONNECT = "LDAP에 연결할 수 없습니다.";
        sSTAT_E_LDAP_ENCDEC_DATA = "LDAP 데이터를 암호화/복호화하는 중 오류가 발생했습니다. 관리자에게 문의하십시요.";
        sSTAT_E_CONF_PROTOCOL_VER = "메세지 프로토콜 버젼이 적합하지 않습니다.";
        sSTAT_E_CONF_PROTOCOL_ENC = "메세지 프로토콜 암호화 설정이 일치하지 않습니다.";
        sSTAT_E_MSG_FORMAT = "메세지 프로토콜 형식이 일치하지 않습니다.";
        sSTAT_M_CRYPTO_DISABLE = "서버 암호화 통신이 불가능한 설정입니다.";
        
        sDSAPI_E_COMM_CANNOT_LOAD_CERT = "서버 인증서를 읽는 중 오류가 발생했습니다.";
        sDSAPI_E_COMM_CANNOT_LOAD_KEY = "서버 키를 읽는 중 오류가 발생했습니다.";
        sDSAPI_E_COMM_INVALID_PASSWORD = "서버 인증서 암호가 일치하지 않습니다.";
        sDSAPI_E_COMM_ERR_PROCESS_ENV_DATA = "서버 인증서로 데이터 복호화 중 오류가 발생했습니다.";
        sDSAPI_E_COMM_ERR_MAKE_ENV_DATA = "서버 인증서로 데이터 암호화 중 오류가 발생했습니다.";
        sDSAPI_E_COMM_CANNOT_SET_SKEY = "세션키를 저장하는 중 오류가 발생했습니다.";
        sDSAPI_E_COMM_NOT_EXIST_SID = "요청하신 세션 아이디가 존재하지 않습니다.";
        sDSAPI_E_COMM_ERR_ENCRYPT_W_SKEY = "세션키 암호화에 실패하였습니다.";
        sDSAPI_E_COMM_ERR_DECRYPT_W_SKEY = "세션키 복호화에 실패하였습니다.";
        sDSAPI_E_COMM_ERR_BASE64_ENCODE = "BASE64 인코딩 오류가 발생했습니다.";
        sDSAPI_E_COMM_ERR_BASE64_DECODE = "BASE64 디코딩 오류가 발생했습니다.";
        sDSAPI_E_COMM_ERR_DATA_HASH_CHECK = "암복호화 중 해쉬값 체크 오류가 발생했습니다.";
        sDSAPI_E_COMM_ERR_MAKE_HASH_DATA = "암복호화 중 해쉬 생성 오류가 발생했습니다.";
        sDSAPI_E_COMM_ERR_VERIFY_SIGN_DATA = "전자 서명 검증에 실패하였습니다.";
        sDSAPI_E_COMM_ERR_VERIFY_CERT = "인증서 검증 오류가 발생했습니다.";

        sDSAPI_E_USER_ = "JNI 사용자 설정 오류가 발생했습니다.";
        sDSAPI_E_JNI_NULL_PARAM = "JNI 파라미터 오류가 발생했습니다.(null)";
        // This message is deliberately set to an empty string rather than left null, so callers
        // that append it get no text instead of "null".
        sDSAPI_E_JNI_GET_FID = "";

        sSYNCPMI_SUCCESS = "동기화 완료";
        sSYNCPMI_FAILED = "동기화 실패";
        sSYNCPMI_E_INIT = "동기화 초기화에 실패하였습니다.";
        sSYNCPMI_E_SOURCE = "동기화할 원본이 리스트에 없을 경우";
        sSYNCPMI_E_TARGET = "동기화할 목적본이 리스트에 없을 경우";
        sSYNCPMI_E_READ_SRC = "동기화할 원본 데이터 읽기 오류가 발생했습니다.";
        sSYNCPMI_E_WRITE_TARGET = "동기화할 목적 데이터 쓰기 오류가 발생했습니다.";
        sSYNCPMI_M_NO_DATA = "동기화할 원본 데이터가 없습니다.";

        sADMIN_E_ID_NOT_EXIST = "해당 관리자 아이디가 없습니다.";
    }

    /**
     * 메세지 기본 정의 파일 이름을 반환하는 함수.
     */
    public String getEnvStatusFileName() {
        // This returns the static name shared by all instances, and may be null before any
        // constructor or setter has run.
        return envStatusFileName;
    }

    /**
     * 메세지 기본 정의 파일 이름을 설정하는 함수.
     */
    public void setEnvStatusFileName(String argStatusFileName) {
        // This changes the name for every instance but does not reload anything. Messages change
        // only when init() next runs, for example from a new constructor call.
        envStatusFileName = argStatusFileName;
    }

}
