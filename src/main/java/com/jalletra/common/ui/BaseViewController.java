package com.jalletra.common.ui;

import com.chonwhite.ui.ViewController;

/**
 * The app's base for pages that are not fragments. Everything it needs (view hooks, lifecycle,
 * bar calls) is on ViewController; this class gives the app's controllers a common type.
 */
public class BaseViewController extends ViewController {
}
