package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3.x graph user: the names of the account a "me" request answered.
 */
public interface GraphUser extends GraphObject {
    String getFirstName();

    String getLastName();
}
