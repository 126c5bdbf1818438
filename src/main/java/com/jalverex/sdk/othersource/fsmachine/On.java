/*
 * Pairs a message name with its callback; addHandlers reads both package-private fields to build
 * one state's lookup table.
 */
package com.jalverex.sdk.othersource.fsmachine;

import java.util.ArrayList;

/**
 * Binds a message name to the callback that handles it in one state of an FSMachine.
 */
public class On {
    public interface OnCB {
        void on(String name, ArrayList args);
    }

    final String name;
    final OnCB cb;

    public On(String name, OnCB cb) {
        this.name = name;
        this.cb = cb;
    }
}
