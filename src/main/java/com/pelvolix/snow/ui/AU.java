package com.pelvolix.snow.ui;

/**
 * The menu's name for Assets.
 */
public class AU extends Assets {
}
