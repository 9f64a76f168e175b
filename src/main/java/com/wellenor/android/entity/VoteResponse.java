/*
 * Gson wrapper whose data field holds the record the server returns after a vote.
 */
package com.wellenor.android.entity;

public class VoteResponse {
    private VoteResponseData data;

    public VoteResponseData getData() {
        return data;
    }
}
