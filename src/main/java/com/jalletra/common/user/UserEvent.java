package com.jalletra.common.user;

/**
 * Events fired by {@link UserManager}.
 */
public enum UserEvent {
    Login,
    Logout
}
