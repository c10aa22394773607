package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x graph object: a view of the JSON a graph request answered.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
