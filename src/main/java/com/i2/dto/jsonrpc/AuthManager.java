/*
 * Authenticates JSON-RPC callers against the username and encrypted secret in auth.conf, issues
 * RSA-signed JWTs on success, and checks such tokens later. auth pulls out the fields, auth_inner
 * reduces them to a result code, and buildAuthRetMsg turns that code into a reply that carries a
 * fresh token only when the code is 0. auth_inner reads the caller IP that HttpsSeverHandler
 * stores in JRpcServer before each request. It keeps failure counters and unlock times in static
 * maps that every call shares.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.i2.dto.Constants;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthManager {
    private final static AuthManager INSTANCE = new AuthManager();

    private final static Logger logger = LogManager.getLogger(AuthManager.class.getName());

    /**
     * Holds the last token issued by buildAuthRetMsg and its expiry; tokenValidate checks the
     * signature and claims and never reads these fields.
     */
    private String token;

    private LocalDateTime tokenExpirationTime;

    /**
     * Failure counts run from 1 to 5; the next wrong attempt sets an unlock time LOCK_TIME minutes
     * ahead, which the log reports as 300 seconds.
     */
    private static final int LIMIT_COUNT = 5;
    private static final int LOCK_TIME = 5;

    /**
     * Token lifetime in hours when token_expire is unset or empty.
     */
    private static final int DEFAULT_TOKEN_EXPIRE_TIME = 12;

    /**
     * Failure counts and unlock times: the first pair is keyed by the submitted username and the
     * second by the client IP string. They are concurrent maps because every request reads and
     * writes them.
     */
    private static final ConcurrentMap<String, Integer> limitMap = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, LocalDateTime> limitTimeMap = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Integer> ipLimitMap = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, LocalDateTime> ipLimitTimeMap = new ConcurrentHashMap<>();

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Absent username or secret keys stay empty strings, which auth_inner reports as a parameter
     * error. Any exception, including null params or a signing failure, becomes an ERROR_UNKNOWN
     * reply.
     */
    public final Object auth(final JSONObject params) {
        try {
            JSONObject jObject = params;
            String username = "";
            String secret = "";
            if (jObject.containsKey("username")) {
                username = jObject.getString("username");
            }
            if (jObject.containsKey("secret")) {
                secret = jObject.getString("secret");
            }
            int ret = auth_inner(username, secret);
            if (ret == Constants.ERROR_RPC_AUTH_FAIL) {
                logger.info("user [{}] auth failed", username);
            } else if (ret == 0) {
                logger.info("user [{}] auth successful", username);
            }

            return buildAuthRetMsg(ret);
        } catch (Exception e) {
            return buildRetMsg(Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * The error field holds the code negated. For code 0 the lifetime comes from token_expire; if
     * it is unset, the lifetime is 12 hours, so exp = now + 12 × 3600 × 1000 = 43,200,000 ms
     * later, and the long literals keep that product from overflowing int. A non-numeric setting
     * throws, and auth then answers ERROR_UNKNOWN.
     */
    private JSONObject buildAuthRetMsg(final int error) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("error", error * -1);
        if (0 == error) {
            String tokenExpire = SystemConfig.getInstance().getConfigByKey("token_expire");
            int expireTime = DEFAULT_TOKEN_EXPIRE_TIME;
            if (!Strings.isNullOrEmpty(tokenExpire)) {
                expireTime = Integer.parseInt(tokenExpire);
            }
            Date now = new Date();
            final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                    .issueTime(now)
                    .expirationTime(new Date(now.getTime() + expireTime * 3600L * 1000L))
                    .build();
            final SignedJWT signedJWT = RSATools.jwtSign(claimsSet);
            token = signedJWT.serialize();
            tokenExpirationTime = LocalDateTime.now().plusHours(expireTime);
            ret.put("token", token);
        }
        return ret;
    }

    /**
     * Blank fields give ERROR_AGENT_PARAM_WRONG before any file or lock state is touched.
     * Otherwise the result starts as ERROR_RPC_AUTH_FAIL and then passes through an IP stage
     * followed by a username stage.
     */
    private int auth_inner(String username, String secret) {
        int ret = 0;
        if (username == null || username.trim().isEmpty() || secret == null || secret.trim().isEmpty()) {
            ret = Constants.ERROR_AGENT_PARAM_WRONG;
        }
        if (ret == 0) {
            ret = Constants.ERROR_RPC_AUTH_FAIL;
            try {
                // A missing auth.conf, or one that lacks either key, fails as AUTH_FAIL without
                // touching any counter.
                File authFile = new File(Utils.getConfPath() + "auth.conf");
                if (!authFile.exists()) {
                    logger.error("No authentication file, auth.conf, found");
                    return ret;
                }

                Properties props   = Utils.loadConf(Utils.getConfPath() + "auth.conf");
                if (!props.containsKey("username") || !props.containsKey("secret")) {
                    return ret;
                }
                String localUsername = props.getProperty("username").trim();
                String localSecret = props.getProperty("secret").trim();

                // The client secret arrives RSA-encrypted and the stored one AES-encrypted. Both
                // stages compare the decrypted bytes, and an empty result on either side never
                // matches. A decryption error ends in the catch as ERROR_UNKNOWN.
                byte[] clientSecretBytes = RSATools.rsaDecrypt(secret);
                byte[] localSecretBytes = AESTools.decryptAES256(localSecret);
                String clientAddress = JRpcServer.getInstance().getClientAddress();

                LocalDateTime now = LocalDateTime.now();
                // IP stage: an unlock time still in the future returns ERROR_RPC_LOCKED and logs
                // the remaining seconds. An expired one clears both IP entries and skips IP
                // counting for this attempt, so the username stage alone decides.
                LocalDateTime ipUnlockTime = ipLimitTimeMap.get(clientAddress);
                if (Objects.nonNull(ipUnlockTime)) {
                    if (now.isBefore(ipUnlockTime)) {
                        ret = Constants.ERROR_RPC_LOCKED;
                        long second = Duration.between(now, ipUnlockTime).toMillis() / 1000;
                        logger.info("access denied: IP [{}] is locked, will be unlocked after [{}] seconds", clientAddress, second);
                        return ret;
                    } else {
                        ipLimitTimeMap.remove(clientAddress);
                        ipLimitMap.remove(clientAddress);
                        logger.info("IP [{}] is unlocked", clientAddress);
                    }
                } else {
                    // Correct credentials reset the IP counter and set the result to 0, which a
                    // username lock can still turn into ERROR_RPC_LOCKED.
                    if (localUsername.equals(username)
                            && clientSecretBytes.length != 0
                            && localSecretBytes.length != 0
                            && Arrays.equals(clientSecretBytes, localSecretBytes)) {
                        ipLimitMap.remove(clientAddress);
                        ret = 0;
                    } else {
                        // For one IP, the first failure stores 1 and the next four raise it to 5.
                        // The sixth sees 5 ≥ LIMIT_COUNT, records an unlock time unless one
                        // already exists, and returns before the username stage runs.
                        if (Objects.isNull(ipLimitMap.get(clientAddress))) {
                            ipLimitMap.put(clientAddress, 1);
                        } else {
                            Integer count = ipLimitMap.get(clientAddress);
                            if (count >= LIMIT_COUNT) {
                                if (Objects.isNull(ipLimitTimeMap.get(clientAddress))) {
                                    ipLimitTimeMap.put(clientAddress, now.plusMinutes(LOCK_TIME));
                                }
                                ret = Constants.ERROR_RPC_LOCKED;
                                logger.info("access denied: IP [{}] is locked, will be unlocked after [{}] seconds", clientAddress, LOCK_TIME * 60);
                                return ret;
                            }
                            count++;
                            ipLimitMap.put(clientAddress, count);
                        }
                    }
                }

                // Applies the same rules keyed by username, but without early returns: a lock sets
                // ERROR_RPC_LOCKED and falls through to the wipe below. After an expired lock is
                // cleared, the result from the IP stage stands.
                LocalDateTime userUnlockTime = limitTimeMap.get(username);
                if (Objects.nonNull(userUnlockTime)) {
                    if (now.isBefore(userUnlockTime)) {
                        ret = Constants.ERROR_RPC_LOCKED;
                        long second = Duration.between(now, userUnlockTime).toMillis() / 1000;
                        logger.info("access denied: user [{}] is locked, will be unlocked after [{}] seconds", username, second);
                    } else {
                        limitTimeMap.remove(username);
                        limitMap.remove(username);
                        logger.info("user [{}] is unlocked", username);
                    }
                } else {
                    if (localUsername.equals(username)
                            && clientSecretBytes.length != 0
                            && localSecretBytes.length != 0
                            && Arrays.equals(clientSecretBytes, localSecretBytes)) {
                        limitMap.remove(username);
                        ret = 0;
                    } else {
                        if (Objects.isNull(limitMap.get(username))) {
                            limitMap.put(username, 1);
                        } else {
                            Integer count = limitMap.get(username);
                            if (count >= LIMIT_COUNT) {
                                if (Objects.isNull(limitTimeMap.get(username))) {
                                    limitTimeMap.put(username, now.plusMinutes(LOCK_TIME));
                                }
                                ret = Constants.ERROR_RPC_LOCKED;
                                logger.info("access denied: user [{}] is locked, will be unlocked after [{}] seconds", username, LOCK_TIME * 60);
                            } else {
                                count++;
                                limitMap.put(username, count);
                            }
                        }
                    }
                }
                Arrays.fill(localSecretBytes, (byte) 0);
                Arrays.fill(clientSecretBytes, (byte) 0);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, AuthManager.class.getName()));
                ret = Constants.ERROR_UNKNOWN;
            }
        }
        return ret;
    }

    public JSONObject buildRetMsg(final int error) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("error", error * -1);
        return jsonObject;
    }

    /**
     * Returns true only when the token parses as a signed JWT, verifies against the RSA public key
     * named i2 under the security path, and the current time lies strictly between its iat and exp
     * claims. A blank token returns false at once. Parse, key or cast errors, and a missing claim
     * (which makes the date comparison throw), are logged and give false.
     */
    public boolean tokenValidate(final JSONObject params) {
        try {
            String apiToken = params.getString("token");
            if(!StringUtils.isNotBlank(apiToken)) {
                return false;
            }

            final SignedJWT jwt = SignedJWT.parse(apiToken);

            final PublicKey publicKey = RSATools.getPublicKey(Utils.getSecurityPath(), "i2");
            final JWSVerifier verifier = new RSASSAVerifier((RSAPublicKey) publicKey);

            Date now = new Date();
            return jwt.verify(verifier) &&
                    (now.before(jwt.getJWTClaimsSet().getExpirationTime())) &&
                    (now.after(jwt.getJWTClaimsSet().getIssueTime()));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
}
