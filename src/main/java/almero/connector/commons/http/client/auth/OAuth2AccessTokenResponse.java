/*
 * Holds the two token-endpoint fields Jackson fills by their snake_case names; a reply without
 * expires_in leaves expiresIn at 0.
 */
package almero.connector.commons.http.client.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token endpoint's answer; expires_in is in seconds.
 */
public class OAuth2AccessTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
