/*
 * Outcome codes for server calls, from success to specific account and validation failures.
 */
package com.wellenor.android.entity;

public enum ResponseStatus {
    SUCCESS(), FAIL(), UNAUTHORIZED(), EMAIL_ALREADY_USED(), ACCOUNT_NOT_ACTIVE(), WRONG_PASSWORD(), COUNTRY_INVALID(), STATE_INVALID()
}
