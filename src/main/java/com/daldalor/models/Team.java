/*
 * Reads a team from JSON, with each text field defaulting to an empty string and its team_urls
 * array turned into TeamURL objects. toJSONObject writes the same keys, rebuilding the array from
 * the list.
 */
package com.daldalor.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Team extends BaseModel {

    private static final String kID = "id";
    private static final String kName = "name";
    private static final String kNickname = "nickname";
    private static final String kAbbreviation = "abbreviation";
    private static final String kLogo = "logo";
    private static final String kTeamUrls = "team_urls";

    public String id;
    public String name;
    public String nickname;
    public String abbreviation;
    public String logo;

    /**
     * Created empty in baseInit, which the base constructor runs before updateData, so the parsing
     * loop always has a list to add to.
     */
    public ArrayList<TeamURL> teamURLs;

    public Team() {super();}
    public Team(JSONObject dataJSON) {
        super(dataJSON);
    }

    @Override
    protected void baseInit() {
        teamURLs = new ArrayList<>();
    }

    @Override
    protected void updateData(JSONObject dataJSON) {
        if (dataJSON != null) {
            try {

                // Unlike the other models, a missing id here becomes an empty string rather than
                // null.
                id = stringForKeyReturnEmpty(kID, dataJSON);
                name = stringForKeyReturnEmpty(kName, dataJSON);
                nickname = stringForKeyReturnEmpty(kNickname, dataJSON);
                abbreviation = stringForKeyReturnEmpty(kAbbreviation, dataJSON);
                logo = stringForKeyReturnEmpty(kLogo, dataJSON);

                JSONArray teamUrlsJSONArray = jsonArrayForKey(kTeamUrls, dataJSON);
                // Entries are appended, so calling updateData again on the same Team adds the new
                // URLs after the old ones. A non-object element makes getJSONObject throw, and the
                // catch keeps the URLs added before it and drops the rest.
                for (int i = 0; i < teamUrlsJSONArray.length(); i++) {
                    JSONObject teamUrlJSONObject = teamUrlsJSONArray.getJSONObject(i);
                    TeamURL teamURL = new TeamURL(teamUrlJSONObject);
                    teamURLs.add(teamURL);
                }

            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }


    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            json.put(kID, id);
            json.put(kName, name);
            json.put(kNickname, nickname);
            json.put(kAbbreviation, abbreviation);
            json.put(kLogo, logo);

            JSONArray teamURLArray = new JSONArray();
            // Each URL is serialized by its own toJSONObject, and an empty list still writes an
            // empty array rather than leaving out the key.
            for (TeamURL teamURL : teamURLs) {
                teamURLArray.put(teamURL.toJSONObject());
            }
            json.put(kTeamUrls, teamURLArray);

        } catch (Exception e) {
            Log.w("Daldalor", e);
        }

        return json;
    }

}
