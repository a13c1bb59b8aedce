/*
 * Single-method click callback that NormalDialog buttons call.
 */
package com.flyco.dialog.listener;

/**
 * Stand-in for FlycoDialog's button listener (the library is not served by any registry):
 * called when the dialog button it was given for is clicked.
 */
public interface OnBtnClickL {
    void onBtnClick();
}
