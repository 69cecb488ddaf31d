/*
 * Holds the login endpoint URLs, client identifiers, issuer, redirect URI, scopes and a JSON array
 * of feature settings, all set once through the constructor and read back through getters. Only
 * getShouldUseEIDLogin inspects the feature settings.
 */
package com.melrevia.mobile.android.befrank.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfiguration {
    String loginUrl;
    String portaalUrl;
    String brokerUrl;
    String exchangeTokenUrl;
    String clientId;
    String eidasClientId;
    String issuer;
    String redirectUri;
    String brokerAppAcs;
    String brokerDigidAppAcs;
    String scopes;
    JSONArray featureSettings;

    public AppConfiguration(String loginUrl, String portaalUrl, String brokerUrl, String exchangeTokenUrl, String clientId, String eidasClientId, String issuer, String redirectUri, String brokerAppAcs, String brokerDigidAppAcs, String scopes, JSONArray featureSettings) {
        this.loginUrl = loginUrl;
        this.portaalUrl = portaalUrl;
        this.brokerUrl = brokerUrl;
        this.exchangeTokenUrl = exchangeTokenUrl;
        this.clientId = clientId;
        this.eidasClientId = eidasClientId;
        this.issuer = issuer;
        this.redirectUri = redirectUri;
        this.brokerAppAcs = brokerAppAcs;
        this.brokerDigidAppAcs = brokerDigidAppAcs;
        this.scopes = scopes;
        this.featureSettings = featureSettings;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getPortaalUrl() {
        return portaalUrl;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public String getExchangeTokenUrl() {
        return exchangeTokenUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getEidasClientId() {
        return eidasClientId;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getBrokerAppAcs() {
        return brokerAppAcs;
    }

    public String getBrokerDigidAppAcs() {
        return brokerDigidAppAcs;
    }

    public String getScopes() {
        return scopes;
    }

    /**
     * Scans the feature settings in order and returns the enabled value of the first entry whose
     * featureFlag is EID_LOGIN. parseBoolean gives true only for "true" in any letter case, so
     * "yes" or "1" read as false. No matching entry also gives false.
     */
    public Boolean getShouldUseEIDLogin() {
        try {
            for (int i=0;i<featureSettings.length();i++) {
                JSONObject featureSetting = featureSettings.getJSONObject(i);

                if (featureSetting.getString("featureFlag").equals("EID_LOGIN")) {
                    return Boolean.parseBoolean(featureSetting.getString("enabled"));
                }
            }
        } catch (Exception e) {
            // A null array, a non-object entry or an entry without featureFlag or enabled throws
            // here and makes the whole answer false, even if a later entry would have matched.
            return false;
        }

        return false;
    }
}
