/*
 * Reads a game record from JSON and writes the same keys back out through toJSONObject. The
 * manifest URL is the only field that can change after construction.
 */
package com.garbevan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game record: {"id", "name", "icon_url", "background_image_url", "manifest_url", "market_url"}.
 */
public class Game implements JSONSerializable {
    private String gameId;
    private String gameTitle;
    private String iconUrl;
    private String backgroundImageUrl;
    private String manifestUrl;
    private String marketUrl;

    public Game(JSONObject json) {
        gameId = json.optString("id", null);
        gameTitle = json.optString("name", null);
        iconUrl = json.optString("icon_url", null);
        // optString turns a JSON null into "null"; no URL means nothing to download or check
        backgroundImageUrl = json.isNull("background_image_url") ? null : json.optString("background_image_url");
        manifestUrl = json.isNull("manifest_url") ? null : json.optString("manifest_url");
        // Here only an absent key falls back to null, unlike the isNull checks above.
        marketUrl = json.optString("market_url", null);
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public void setManifestURL(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }

    public String getMarketURL() {
        return marketUrl;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so every null field is left out of
            // the result rather than written as JSON null.
            json.put("id", gameId).put("name", gameTitle).put("icon_url", iconUrl)
                .put("background_image_url", backgroundImageUrl).put("manifest_url", manifestUrl)
                .put("market_url", marketUrl);
        } catch (JSONException e) {
            // put fails only for non-finite numbers
        }
        // Returned even if put threw, and then it holds only the keys set before the failure.
        return json;
    }
}
