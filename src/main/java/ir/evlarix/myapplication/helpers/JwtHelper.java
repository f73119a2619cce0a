package ir.evlarix.myapplication.helpers;

import android.content.Context;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Map;

/**
 * Signs request parameters as an HS256 JWT, one claim per map entry. The server checks the
 * signature with the same key.
 */
public class JwtHelper {
    public static final String Key = "evlarix-app-request-signing-key";

    public JwtHelper(Context context) {
    }

    public String JwtGenerator(Map<String, String> data) {
        JWTCreator.Builder builder = JWT.create();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.withClaim(entry.getKey(), entry.getValue());
        }
        return builder.sign(Algorithm.HMAC256(Key));
    }
}
