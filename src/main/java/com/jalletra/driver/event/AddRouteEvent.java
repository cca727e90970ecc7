/*
 * Lists the possible outcomes of adding a route, each with a fixed integer code returned by
 * getValue.
 */
package com.jalletra.driver.event;

public enum AddRouteEvent {

    SUCC(1),    //修改成功
    FAIL(2),    //修改失败
    ERROR(503),
    DEFAULT_VALUE(99999); //默认


    private int value;


    public int getValue() {
        return value;
    }

    AddRouteEvent(int i) {
        this.value = i;
    }
}
